package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *       The ReferenceType element has the following structure:
 *       
 * 
 * <p>Java class for ReferenceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReferenceType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="URI" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceType", propOrder = {
    "any"
})
public class ReferenceType {

    // Lax wildcard: items are bound objects for known elements, DOM elements otherwise, in
    // document order.
    @XmlAnyElement(lax = true)
    protected Object[] any;
    // Required in the schema only; null is accepted and returned unchanged.
    @XmlAttribute(name = "URI", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String uri;

    /**
     * Gets a copy of the any property.
     * 
     * @return
     *     a new array holding the items, or an empty array if none is set
     */
    public Object[] getAny() {
        if (any == null) {
            return new Object[] {
            };
        } else {
            // Shallow copy: the returned array is independent, the items are not.
            Object[] _jaxbSafeCopy = new Object[any.length];
            System.arraycopy(any, 0, _jaxbSafeCopy, 0, any.length);
            return _jaxbSafeCopy;
        }
    }

    /**
     * Gets the any item at the given index.
     * 
     */
    public Object getAny(int idx) {
        // With no array set, every index is out of range.
        if (any == null) {
            throw new IndexOutOfBoundsException();
        }
        return any[idx];
    }

    /**
     * Gets the number of any items, or 0 if none is set.
     * 
     */
    public int getAnyLength() {
        if (any == null) {
            return 0;
        } else {
            return any.length;
        }
    }

    /**
     * Sets the any property to a copy of the given array.
     * 
     */
    public void setAny(Object[] objects) {
        // Null input throws NullPointerException and leaves the old array in place.
        final int len = objects.length;
        this.any = new Object[len];
        for (int i = 0; i < len; ++i) {
            this.any[i] = objects[i];
        }
    }

    /**
     * Sets the any item at the given index.
     * 
     * @param idx
     * @return
     *     the item that was set
     */
    public Object setAny(int idx, Object obj) {
        // Works only inside an existing array; it never grows it.
        this.any[idx] = obj;
        return obj;
    }

    /**
     * Gets the value of the uri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getURI() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setURI(String value) {
        this.uri = value;
    }

}
