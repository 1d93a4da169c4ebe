package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 			The <AttributeStatement> element describes a statement by the SAML
 * 			authority asserting that the assertion subject is associated with the
 * 			specified attributes.
 * 		
 * 
 * <p>Java class for AttributeStatementType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeStatementType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SAML:2.0:assertion}StatementAbstractType">
 *       &lt;choice maxOccurs="unbounded">
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}Attribute"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}EncryptedAttribute"/>
 *       &lt;/choice>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 * 		
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeStatementType", propOrder = {
    "attributeOrEncryptedAttribute"
})
public class AttributeStatementType
    extends StatementAbstractType
{

    // JAXB picks the Java type from the element name: Attribute becomes AttributeType and
    // EncryptedAttribute becomes EncryptedElementType, so entries can be of either class, in
    // document order.
    @XmlElements({
        @XmlElement(name = "Attribute", type = AttributeType.class),
        @XmlElement(name = "EncryptedAttribute", type = EncryptedElementType.class)
    })
    protected Object[] attributeOrEncryptedAttribute;

    /**
     * Gets a copy of the attributeOrEncryptedAttribute array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link AttributeType }
     * {@link EncryptedElementType }
     */
    public Object[] getAttributeOrEncryptedAttribute() {
        // A statement that was never set reads as an empty array, not null.
        if(attributeOrEncryptedAttribute == null) {
            return new Object[0];
        }
        // The copy lets callers change the returned array without touching this statement, though
        // the entries themselves are shared.
        Object[] target = new Object[attributeOrEncryptedAttribute.length];
        System.arraycopy( attributeOrEncryptedAttribute, 0, target, 0, attributeOrEncryptedAttribute.length );
        return target;
    }

    // An unset array throws the same exception as an out-of-range index, so callers need only one
    // catch.
    public Object getAttributeOrEncryptedAttribute(int index) {
        if(attributeOrEncryptedAttribute == null) {
            throw new IndexOutOfBoundsException();
        }
        return this.attributeOrEncryptedAttribute[ index ];
    }

    /**
     * @return number of array entries
     */
    public int getAttributeOrEncryptedAttributeLength() {
        if(attributeOrEncryptedAttribute == null) {
            return 0;
        }
        return this.attributeOrEncryptedAttribute.length;
    }

    // The values are copied into a new array, so later changes to the caller's array do not show
    // here. A null argument throws NullPointerException.
    public void setAttributeOrEncryptedAttribute(Object[] values) {
        int len = values.length;
        this.attributeOrEncryptedAttribute = new Object[ len ];
        for( int i = 0; i < len; i++ ) {
            this.attributeOrEncryptedAttribute[ i ] = values[ i ];
        }
    }

    // This only replaces an existing slot; it cannot grow the array, and it fails if the array was
    // never set.
    public Object setAttributeOrEncryptedAttribute(int index, Object value) {
        this.attributeOrEncryptedAttribute[ index ] = value;
        return value;
    }

}
