package org.w3._2001._04.xmlenc_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *       EncryptionMethod is an optional element that
 *       describes the encryption algorithm applied to the cipher data.
 *       If the element is absent, the encryption algorithm must be known
 *       by the recipient or the decryption will fail.
 *       
 * 
 * <p>Java class for EncryptionMethodType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EncryptionMethodType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Algorithm" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptionMethodType", propOrder = {
    "content"
})
public class EncryptionMethodType {

    // Mixed content: items may be Strings for text, JAXBElement wrappers for OAEPparams or
    // KeySize, or other lax elements, kept in document order.
    @XmlElementRefs({
        @XmlElementRef(name = "OAEPparams", namespace = "http://www.w3.org/2001/04/xmlenc#", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "KeySize", namespace = "http://www.w3.org/2001/04/xmlenc#", type = JAXBElement.class, required = false)
    })
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected Object[] content;
    // Required only in the schema sense; a null value is stored and returned unchanged.
    @XmlAttribute(name = "Algorithm", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String algorithm;

    /**
     * Gets a copy of the content property.
     * 
     * @return
     *     a new array holding the content items, or an empty array if none is set
     */
    public Object[] getContent() {
        if (content == null) {
            return new Object[] {
            };
        } else {
            // Shallow copy: reordering the returned array does not affect this object, but
            // changing an item does.
            Object[] _jaxbSafeCopy = new Object[content.length];
            System.arraycopy(content, 0, _jaxbSafeCopy, 0, content.length);
            return _jaxbSafeCopy;
        }
    }

    /**
     * Gets the content item at the given index.
     * 
     */
    public Object getContent(int idx) {
        // A null array behaves as empty, so any index throws, just as index 0 would on a length-0
        // array.
        if (content == null) {
            throw new IndexOutOfBoundsException();
        }
        return content[idx];
    }

    /**
     * Gets the number of content items, or 0 if none is set.
     * 
     */
    public int getContentLength() {
        if (content == null) {
            return 0;
        } else {
            return content.length;
        }
    }

    /**
     * Sets the content property to a copy of the given array.
     * 
     */
    public void setContent(Object[] objects) {
        // Throws NullPointerException on null input before touching the field, so the previous
        // content stays intact.
        final int len = objects.length;
        this.content = new Object[len];
        for (int i = 0; i < len; ++i) {
            this.content[i] = objects[i];
        }
    }

    /**
     * Sets the content item at the given index.
     * 
     * @param idx
     * @return
     *     the item that was set
     */
    public Object setContent(int idx, Object obj) {
        // Needs an array already set and an index below its length; the array never resizes here.
        this.content[idx] = obj;
        return obj;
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
