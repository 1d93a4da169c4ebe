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
 *                 By default, AgreementMethod only carries value information
 *                 about the algorithm.  However, a few algorithms anticipate
 *                 additional values.  In particular, KA-Nonce may be used
 *                 for associating a nonce with the agreed key.
 *                 This element is annotated as mixed content to allow
 *                 implementation specific elements/text.
 *                 
 * 
 * <p>Java class for AgreementMethodType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AgreementMethodType">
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
@XmlType(name = "AgreementMethodType", propOrder = {
    "content"
})
public class AgreementMethodType {

    // Mixed content, so the array may hold Strings for text runs, JAXBElement wrappers for the
    // three named xmlenc children, and DOM elements or bound objects for any other lax element, in
    // document order.
    @XmlElementRefs({
        @XmlElementRef(name = "OriginatorKeyInfo", namespace = "http://www.w3.org/2001/04/xmlenc#", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "RecipientKeyInfo", namespace = "http://www.w3.org/2001/04/xmlenc#", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "KA-Nonce", namespace = "http://www.w3.org/2001/04/xmlenc#", type = JAXBElement.class, required = false)
    })
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected Object[] content;
    // Marked required for schema output only; nothing here rejects a null algorithm when
    // marshalling.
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
            // The copy is shallow: callers get a new array, but the items are the same objects, so
            // changing an item changes this instance.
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
        // With no array set, every index is out of range, including 0, matching a length of 0.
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
        // A null argument throws NullPointerException here before the field changes; there is no
        // way to clear back to null through this method.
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
        // Writes into the existing array only; it cannot grow it, and throws NullPointerException
        // if no array has been set yet, or IndexOutOfBoundsException past the end.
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
