package org.w3._2000._09.xmldsig_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DigestMethodType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DigestMethodType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any/>
 *       &lt;/sequence>
 *       &lt;attribute name="Algorithm" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigestMethodType", propOrder = {
    "content"
})
public class DigestMethodType {

    // Text and elements share one array in document order, so items may be String or element
    // objects.
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected Object[] content;
    // Required in the schema, but it stays null until assigned.
    @XmlAttribute(name = "Algorithm", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String algorithm;

    /**
     * Gets a copy of the content property.
     * 
     * <p>
     * An empty array is returned when the property is unset.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link Object}
     * 
     * 
     */
    public Object[] getContent() {
        // Returns an empty array rather than null when unset.
        if (content == null) {
            return new Object[ 0 ] ;
        }
        // Shallow copy: resizing the result does not touch this object, but the elements are the
        // same instances.
        final Object[] oArray = new Object[ content.length ] ;
        System.arraycopy(content, 0, oArray, 0, content.length) ;
        return oArray;
    }

    /**
     * Gets the value of the content property.
     * 
     * <p>
     * This accessor method returns an instance of the property.
     */
    public Object getContent(int index)throws IndexOutOfBoundsException {
        // With no array, any index fails the same way an out-of-range index does.
        if (content == null) {
            throw new IndexOutOfBoundsException() ;
        }
        return content[ index ];
    }

    /**
     * Returns the length of the content property.
     * 
     * <p>
     * Returns 0 when the property is unset.
     */
    public int getContentLength() {
        if (content == null) {
            return  0;
        }
        return content.length;
    }

    /**
     * Sets the value of the content property.
     * 
     * <p>
     * The given items are copied into a new array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link Object}
     * 
     * 
     */
    public void setContent(Object[] values) {
        // Copies the references into a new array, so later changes to the caller's array are not
        // seen; null input throws.
        content = new Object[ values.length ];
        for (int i=0; (i<values.length); i ++) {
            content[i] = values[i];
        }
    }

    /**
     * Sets one item of the content property and returns the given value.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link Object}
     * 
     * 
     */
    public Object setContent(int index, Object value) {
        (content)[index] = value;
        return value;
    }

    /**
     * Gets the value of the algorithm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Sets the value of the algorithm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlgorithm(String value) {
        this.algorithm = value;
    }

}
