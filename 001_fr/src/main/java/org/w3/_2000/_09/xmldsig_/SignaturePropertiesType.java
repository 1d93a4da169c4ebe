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
 * <p>Java class for SignaturePropertiesType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SignaturePropertiesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}SignatureProperty" maxOccurs="unbounded"/>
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
@XmlType(name = "SignaturePropertiesType", propOrder = {
    "signatureProperty"
})
public class SignaturePropertiesType {

    // The schema asks for at least one SignatureProperty; this field does not check it.
    @XmlElement(name = "SignatureProperty", required = true)
    protected SignaturePropertyType[] signatureProperty;
    // Whitespace is collapsed before storing, and the value acts as the document-wide XML ID.
    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    /**
     * Gets a copy of the signatureProperty property.
     * 
     * <p>
     * An empty array is returned when the property is unset.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link SignaturePropertyType }
     * 
     * 
     */
    public SignaturePropertyType[] getSignatureProperty() {
        // Unset yields an empty array, never null.
        if (signatureProperty == null) {
            return new SignaturePropertyType[ 0 ] ;
        }
        // Shallow copy: the SignaturePropertyType instances are shared.
        final SignaturePropertyType[] oArray = new SignaturePropertyType[ signatureProperty.length ] ;
        System.arraycopy(signatureProperty, 0, oArray, 0, signatureProperty.length) ;
        return oArray;
    }

    /**
     * Gets the value of the signatureProperty property.
     * 
     * <p>
     * This accessor method returns an instance of the property.
     */
    public SignaturePropertyType getSignatureProperty(int index)throws IndexOutOfBoundsException {
        // Unset is treated as empty for indexed access.
        if (signatureProperty == null) {
            throw new IndexOutOfBoundsException() ;
        }
        return signatureProperty[ index ];
    }

    /**
     * Returns the length of the signatureProperty property.
     * 
     * <p>
     * Returns 0 when the property is unset.
     */
    public int getSignaturePropertyLength() {
        if (signatureProperty == null) {
            return  0;
        }
        return signatureProperty.length;
    }

    /**
     * Sets the value of the signatureProperty property.
     * 
     * <p>
     * The given items are copied into a new array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link SignaturePropertyType }
     * 
     * 
     */
    public void setSignatureProperty(SignaturePropertyType[] values) {
        // Null input throws; later changes to the caller's array are not seen.
        signatureProperty = new SignaturePropertyType[ values.length ];
        for (int i=0; (i<values.length); i ++) {
            signatureProperty[i] = values[i];
        }
    }

    /**
     * Sets one item of the signatureProperty property and returns the given value.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link SignaturePropertyType }
     * 
     * 
     */
    public SignaturePropertyType setSignatureProperty(int index, SignaturePropertyType value) {
        (signatureProperty)[index] = value;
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
