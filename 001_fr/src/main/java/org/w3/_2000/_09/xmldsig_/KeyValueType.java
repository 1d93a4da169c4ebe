package org.w3._2000._09.xmldsig_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for KeyValueType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="KeyValueType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;choice>
 *           &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}DSAKeyValue"/>
 *           &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}RSAKeyValue"/>
 *           &lt;any/>
 *         &lt;/choice>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValueType", propOrder = {
    "content"
})
public class KeyValueType {

    // One mixed array holds text, the two named key elements wrapped in JAXBElement, and any other
    // element, all in document order.
    @XmlMixed
    @XmlElementRefs({
        // Each of these is wrapped in JAXBElement, so callers must unwrap it to reach the key
        // value.
        @XmlElementRef(name = "DSAKeyValue", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "RSAKeyValue", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class, required = false)
    })
    @XmlAnyElement(lax = true)
    protected Object[] content;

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
        // Unset gives an empty array rather than null.
        if (content == null) {
            return new Object[ 0 ] ;
        }
        // The copy protects the array's length and order only; the contained objects are shared.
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
        // No array means every index is out of range.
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
        // Fails with NullPointerException on null input; callers wanting it unset have no way
        // through this setter.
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

}
