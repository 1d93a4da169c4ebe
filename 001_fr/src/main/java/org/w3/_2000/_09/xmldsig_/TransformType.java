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
 * <p>Java class for TransformType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransformType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}XPath" minOccurs="0"/>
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
@XmlType(name = "TransformType", propOrder = {
    "content"
})
public class TransformType {

    // The optional XPath element is wrapped in JAXBElement; text and other elements follow in
    // document order.
    @XmlMixed
    @XmlElementRef(name = "XPath", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class, required = false)
    @XmlAnyElement(lax = true)
    protected Object[] content;
    // Required by the schema, but null until assigned.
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
        // Unset returns an empty array.
        if (content == null) {
            return new Object[ 0 ] ;
        }
        // Shallow copy of the array only.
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
        // No array means no valid index.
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
        // Null input throws; the new array is independent of the caller's.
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
