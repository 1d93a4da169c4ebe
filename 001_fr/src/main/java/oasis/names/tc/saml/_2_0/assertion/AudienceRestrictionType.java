package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AudienceRestrictionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AudienceRestrictionType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SAML:2.0:assertion}ConditionAbstractType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}Audience" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudienceRestrictionType", propOrder = {
    "audience"
})
public class AudienceRestrictionType
    extends ConditionAbstractType
{

    // The schema requires at least one Audience, but the class allows an empty or unset array, so
    // callers must check the length themselves.
    @XmlElement(name = "Audience", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String[] audience;

    /**
     * Gets a copy of the audience array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link String }
     */
    public String[] getAudience() {
        // If unset, this returns an empty array rather than null.
        if(audience == null) {
            return new String[0];
        }
        String[] target = new String[audience.length];
        System.arraycopy( audience, 0, target, 0, audience.length );
        return target;
    }

    // Throws IndexOutOfBoundsException both when unset and when the index is out of range.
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

    // Stores a copy of the array; a null argument throws NullPointerException.
    public void setAudience(String[] values) {
        int len = values.length;
        this.audience = new String[ len ];
        for( int i = 0; i < len; i++ ) {
            this.audience[ i ] = values[ i ];
        }
    }

    // Only replaces an existing entry; it throws if the array is unset or the index is beyond its
    // length.
    public String setAudience(int index, String value) {
        this.audience[ index ] = value;
        return value;
    }

}
