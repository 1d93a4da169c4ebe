package org.w3._2001._04.xmlenc_;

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
 * 
 *       Additional information items concerning the generation of the
 *       EncryptedData or EncryptedKey can be placed in a instance of an
 *       EncryptionProperties element.
 *       
 * 
 * <p>Java class for EncryptionPropertiesType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EncryptionPropertiesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2001/04/xmlenc#}EncryptionProperty" maxOccurs="unbounded"/>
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
@XmlType(name = "EncryptionPropertiesType", propOrder = {
    "encryptionProperty"
})
public class EncryptionPropertiesType {

    // The schema needs at least one EncryptionProperty, but an empty or null array is still
    // accepted and stored.
    @XmlElement(name = "EncryptionProperty", required = true)
    protected EncryptionPropertyType[] encryptionProperty;
    // Bound as an XML ID, so its value should be unique in the document for ID references to
    // resolve; the adapter collapses whitespace when unmarshalling.
    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

    /**
     * Gets a copy of the encryptionProperty property.
     * 
     * @return
     *     a new array holding the items, or an empty array if none is set
     */
    public EncryptionPropertyType[] getEncryptionProperty() {
        if (encryptionProperty == null) {
            return new EncryptionPropertyType[] {
            };
        } else {
            // Shallow copy: the array is new, the EncryptionPropertyType items are shared with
            // this object.
            EncryptionPropertyType[] _jaxbSafeCopy = new EncryptionPropertyType[encryptionProperty.length];
            System.arraycopy(encryptionProperty, 0, _jaxbSafeCopy, 0, encryptionProperty.length);
            return _jaxbSafeCopy;
        }
    }

    /**
     * Gets the encryptionProperty item at the given index.
     * 
     */
    public EncryptionPropertyType getEncryptionProperty(int idx) {
        // Null is treated as empty, so every index throws.
        if (encryptionProperty == null) {
            throw new IndexOutOfBoundsException();
        }
        return encryptionProperty[idx];
    }

    /**
     * Gets the number of encryptionProperty items, or 0 if none is set.
     * 
     */
    public int getEncryptionPropertyLength() {
        if (encryptionProperty == null) {
            return 0;
        } else {
            return encryptionProperty.length;
        }
    }

    /**
     * Sets the encryptionProperty property to a copy of the given array.
     * 
     */
    public void setEncryptionProperty(EncryptionPropertyType[] objects) {
        // Null input throws NullPointerException before any assignment; the field keeps its old
        // value.
        final int len = objects.length;
        this.encryptionProperty = new EncryptionPropertyType[len];
        for (int i = 0; i < len; ++i) {
            this.encryptionProperty[i] = objects[i];
        }
    }

    /**
     * Sets the encryptionProperty item at the given index.
     * 
     * @return
     *     the item that was set
     */
    public EncryptionPropertyType setEncryptionProperty(int idx, EncryptionPropertyType obj) {
        // Replaces one slot in place; index must be below the current length and an array must
        // already exist.
        this.encryptionProperty[idx] = obj;
        return obj;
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
