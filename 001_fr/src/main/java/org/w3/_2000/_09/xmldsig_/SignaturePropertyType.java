package org.w3._2000._09.xmldsig_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for SignaturePropertyType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SignaturePropertyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any/>
 *       &lt;/sequence>
 *       &lt;attribute name="Target" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;attribute name="Id" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePropertyType", propOrder = {
    "content"
})
public class SignaturePropertyType {

    // Text and elements share one array in document order, so entries may be String.
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected Object[] content;
    // Required in the schema; null until set.
    @XmlAttribute(name = "Target", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String target;
    // Whitespace is collapsed, and the value is registered as an XML ID.
    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;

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
        // Empty array when unset, never null.
        if (content == null) {
            return new Object[ 0 ] ;
        }
        // Array copied, elements shared.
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
        // Unset behaves as length zero.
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
        // Null input throws NullPointerException.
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
     * Gets the value of the target property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTarget(String value) {
        this.target = value;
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
