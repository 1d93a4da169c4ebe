package org.w3._2000._09.xmldsig_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for ManifestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ManifestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Reference" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Id" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManifestType", propOrder = {
    "reference"
})
public class ManifestType {

    // At least one Reference is expected, but an empty or unset array is accepted here.
    @XmlElement(name = "Reference", required = true)
    protected ReferenceType[] reference;
    // Whitespace is collapsed before the ID is stored, and the value serves as the XML ID for
    // IDREF resolution within a document.
    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    /**
     * Gets a copy of the reference property.
     * 
     * <p>
     * An empty array is returned when the property is unset.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link ReferenceType }
     * 
     * 
     */
    public ReferenceType[] getReference() {
        // Unset yields an empty array, never null.
        if (reference == null) {
            return new ReferenceType[ 0 ] ;
        }
        // A new array, but the ReferenceType objects are the same instances held here.
        final ReferenceType[] oArray = new ReferenceType[ reference.length ] ;
        System.arraycopy(reference, 0, oArray, 0, reference.length) ;
        return oArray;
    }

    /**
     * Gets the value of the reference property.
     * 
     * <p>
     * This accessor method returns an instance of the property.
     */
    public ReferenceType getReference(int index)throws IndexOutOfBoundsException {
        // Unset behaves as length zero for indexed access.
        if (reference == null) {
            throw new IndexOutOfBoundsException() ;
        }
        return reference[ index ];
    }

    /**
     * Returns the length of the reference property.
     * 
     * <p>
     * Returns 0 when the property is unset.
     */
    public int getReferenceLength() {
        if (reference == null) {
            return  0;
        }
        return reference.length;
    }

    /**
     * Sets the value of the reference property.
     * 
     * <p>
     * The given items are copied into a new array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link ReferenceType }
     * 
     * 
     */
    public void setReference(ReferenceType[] values) {
        // The caller's array is not kept; null input throws NullPointerException.
        reference = new ReferenceType[ values.length ];
        for (int i=0; (i<values.length); i ++) {
            reference[i] = values[i];
        }
    }

    /**
     * Sets one item of the reference property and returns the given value.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link ReferenceType }
     * 
     * 
     */
    public ReferenceType setReference(int index, ReferenceType value) {
        (reference)[index] = value;
        return value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
