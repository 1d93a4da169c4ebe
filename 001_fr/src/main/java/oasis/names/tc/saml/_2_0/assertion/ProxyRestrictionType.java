package oasis.names.tc.saml._2_0.assertion;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProxyRestrictionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ProxyRestrictionType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SAML:2.0:assertion}ConditionAbstractType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}Audience" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Count" type="{http://www.w3.org/2001/XMLSchema}nonNegativeInteger" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProxyRestrictionType", propOrder = {
    "audience"
})
public class ProxyRestrictionType
    extends ConditionAbstractType
{

    // Unlike AudienceRestrictionType, Audience is optional here (minOccurs 0), so an empty array
    // is valid.
    @XmlElement(name = "Audience")
    @XmlSchemaType(name = "anyURI")
    protected String[] audience;
    // Null means the Count attribute is absent. The schema allows only values of zero or more, but
    // the setter does not enforce that.
    @XmlAttribute(name = "Count")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger count;

    /**
     * Gets a copy of the audience array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link String }
     */
    public String[] getAudience() {
        // Unset reads as an empty array, not null.
        if(audience == null) {
            return new String[0];
        }
        String[] target = new String[audience.length];
        System.arraycopy( audience, 0, target, 0, audience.length );
        return target;
    }

    // Throws IndexOutOfBoundsException if unset or out of range.
    public String getAudience(int index) {
        if(audience == null) {
            throw new IndexOutOfBoundsException();
        }
        return this.audience[ index ];
    }

    /**
     * @return number of array entries
     */
    public int getAudienceLength() {
        if(audience == null) {
            return 0;
        }
        return this.audience.length;
    }

    // Stores a copy of the argument; null throws NullPointerException.
    public void setAudience(String[] values) {
        int len = values.length;
        this.audience = new String[ len ];
        for( int i = 0; i < len; i++ ) {
            this.audience[ i ] = values[ i ];
        }
    }

    // Replaces an existing entry only; it throws when the array is unset.
    public String setAudience(int index, String value) {
        this.audience[ index ] = value;
        return value;
    }

    /**
     * Gets the value of the count property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setCount(BigInteger value) {
        this.count = value;
    }

}
