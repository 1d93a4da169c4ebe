package org.w3._2000._09.xmldsig_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SignatureMethodType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SignatureMethodType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}HMACOutputLength" minOccurs="0"/>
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
@XmlType(name = "SignatureMethodType", propOrder = {
    "content"
})
public class SignatureMethodType {

    // HMACOutputLength arrives wrapped in JAXBElement; any text and other elements share the same
    // array in document order.
    @XmlMixed
    @XmlElementRef(name = "HMACOutputLength", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class, required = false)
    @XmlAnyElement(lax = true)
    protected Object[] content;
    // The schema requires it, but it is null until assigned.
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
     * {@link JAXBElement }
     * {@link Object}
     * 
     * 
     */
    public Object[] getContent() {
        // Returns an empty array, not null, when unset.
        if (content == null) {
            return new Object[ 0 ] ;
        }
        // Only the array is duplicated, not its entries.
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
        // Unset means no index is valid.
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
     * {@link JAXBElement }
     * {@link Object}
     * 
     * 
     */
    public void setContent(Object[] values) {
        // Null input throws; an empty array leaves the property set to length zero.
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
     * {@link JAXBElement }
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
