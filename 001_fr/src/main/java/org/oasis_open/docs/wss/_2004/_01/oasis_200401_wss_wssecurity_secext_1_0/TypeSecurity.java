package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.saml._2_0.assertion.AssertionType;

/**
 * 
 * 
 * 		This type represents reusable agreed upon structure for representing
 * 		the content of a <wsse:Security> header block.
 * 	
 * 
 * <p>Java class for type_Security complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="type_Security">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}Assertion" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "type_Security", propOrder = {
    "assertion"
})
public class TypeSecurity {

    // The schema needs at least one Assertion, but this field may be empty or unset, so callers
    // should check the length.
    @XmlElement(name = "Assertion", namespace = "urn:oasis:names:tc:SAML:2.0:assertion", required = true)
    protected AssertionType[] assertion;

    /**
     * Gets a copy of the assertion array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link AssertionType }
     */
    public AssertionType[] getAssertion() {
        // An unset header reads as an empty array rather than null.
        if(assertion == null) {
            return new AssertionType[0];
        }
        // A shallow copy; the assertion objects are shared with this header.
        AssertionType[] target = new AssertionType[assertion.length];
        System.arraycopy( assertion, 0, target, 0, assertion.length );
        return target;
    }

    // Throws IndexOutOfBoundsException whether the array is unset or the index is too large.
    public AssertionType getAssertion(int index) {
        if(assertion == null) {
            throw new IndexOutOfBoundsException();
        }
        return this.assertion[ index ];
    }

    /**
     * @return number of array entries
     */
    public int getAssertionLength() {
        if(assertion == null) {
            return 0;
        }
        return this.assertion.length;
    }

    // Copies the given array; null throws NullPointerException.
    public void setAssertion(AssertionType[] values) {
        int len = values.length;
        this.assertion = new AssertionType[ len ];
        for( int i = 0; i < len; i++ ) {
            this.assertion[ i ] = values[ i ];
        }
    }

    // Only replaces an existing assertion and cannot add one; it fails if the array is unset.
    public AssertionType setAssertion(int index, AssertionType value) {
        this.assertion[ index ] = value;
        return value;
    }
}
