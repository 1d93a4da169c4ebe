package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ConditionsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ConditionsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}Condition"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}AudienceRestriction"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}OneTimeUse"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:assertion}ProxyRestriction"/>
 *       &lt;/choice>
 *       &lt;attribute name="NotBefore" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="NotOnOrAfter" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConditionsType", propOrder = {
    "conditionOrAudienceRestrictionOrOneTimeUse"
})
public class ConditionsType {

    // Condition has no explicit type, so it maps to the declared ConditionAbstractType and its
    // subclasses. The other three names pick their concrete classes, and ProxyRestriction is held
    // in this same array despite the field name.
    @XmlElements({
        @XmlElement(name = "Condition"),
        @XmlElement(name = "AudienceRestriction", type = AudienceRestrictionType.class),
        @XmlElement(name = "OneTimeUse", type = OneTimeUseType.class),
        @XmlElement(name = "ProxyRestriction", type = ProxyRestrictionType.class)
    })
    protected ConditionAbstractType[] conditionOrAudienceRestrictionOrOneTimeUse;
    // Both time bounds are optional. Null means that side of the validity window is open.
    @XmlAttribute(name = "NotBefore")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar notBefore;
    // By its name the upper bound is exclusive: the instant equal to NotOnOrAfter is already
    // outside the window. This class does not compare the two bounds.
    @XmlAttribute(name = "NotOnOrAfter")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar notOnOrAfter;

    /**
     * Gets a copy of the conditionOrAudienceRestrictionOrOneTimeUse array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link AudienceRestrictionType }
     * {@link OneTimeUseType }
     * {@link ProxyRestrictionType }
     * {@link ConditionAbstractType }
     */
    public ConditionAbstractType[] getConditionOrAudienceRestrictionOrOneTimeUse() {
        // An unset list reads as empty. Under the schema zero conditions are allowed, so empty is
        // a valid state.
        if(conditionOrAudienceRestrictionOrOneTimeUse == null) {
            return new ConditionAbstractType[0];
        }
        // The returned array is a shallow copy; the condition objects in it are shared with this
        // instance.
        ConditionAbstractType[] target = new ConditionAbstractType[ conditionOrAudienceRestrictionOrOneTimeUse.length];
        System.arraycopy( conditionOrAudienceRestrictionOrOneTimeUse, 0, target, 0, conditionOrAudienceRestrictionOrOneTimeUse.length );
        return target;
    }

    // With no conditions set, any index throws IndexOutOfBoundsException.
    public ConditionAbstractType getConditionOrAudienceRestrictionOrOneTimeUse(int index) {
        if(conditionOrAudienceRestrictionOrOneTimeUse == null) {
            throw new IndexOutOfBoundsException();
        }
        return this.conditionOrAudienceRestrictionOrOneTimeUse[ index ];
    }

    /**
     * @return number of array entries
     */
    public int getConditionOrAudienceRestrictionOrOneTimeUseLength() {
        if(conditionOrAudienceRestrictionOrOneTimeUse == null) {
            return 0;
        }
        return this.conditionOrAudienceRestrictionOrOneTimeUse.length;
    }

    // The array is copied into a fresh one; null throws NullPointerException. Passing an empty
    // array stores an empty array, which later reads back the same as unset.
    public void setConditionOrAudienceRestrictionOrOneTimeUse(ConditionAbstractType[] values) {
        int len = values.length;
        this.conditionOrAudienceRestrictionOrOneTimeUse = new ConditionAbstractType[ len ];
        for( int i = 0; i < len; i++ ) {
            this.conditionOrAudienceRestrictionOrOneTimeUse[ i ] = values[ i ];
        }
    }

    // Replaces one entry in place and cannot add entries; it fails when the array is unset.
    public ConditionAbstractType setConditionOrAudienceRestrictionOrOneTimeUse(int index, ConditionAbstractType value) {
        this.conditionOrAudienceRestrictionOrOneTimeUse[ index ] = value;
        return value;
    }

    /**
     * Gets the value of the notBefore property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getNotBefore() {
        // Returns the stored calendar itself, so changes the caller makes to it also change this
        // condition.
        return notBefore;
    }

    /**
     * Sets the value of the notBefore property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setNotBefore(XMLGregorianCalendar value) {
        this.notBefore = value;
    }

    /**
     * Gets the value of the notOnOrAfter property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getNotOnOrAfter() {
        return notOnOrAfter;
    }

    /**
     * Sets the value of the notOnOrAfter property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setNotOnOrAfter(XMLGregorianCalendar value) {
        this.notOnOrAfter = value;
    }

}
