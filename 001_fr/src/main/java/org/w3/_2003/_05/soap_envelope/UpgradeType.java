package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpgradeType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="UpgradeType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="SupportedEnvelope" type="{http://www.w3.org/2003/05/soap-envelope}SupportedEnvType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpgradeType", propOrder = {
    "supportedEnvelope"
})
public class UpgradeType
{

    // The schema needs at least one SupportedEnvelope, but the field is null until set, and
    // nothing here checks that.
    @XmlElement(name = "SupportedEnvelope", required = true)
    protected SupportedEnvType[] supportedEnvelope;

    /**
     * Gets the value of the supportedEnvelope property.
     *
     * <p>This accessor method returns a copy of the array, so modifications to the returned array are not reflected
     * inside the JAXB object.
     *
     * <p>Objects of the following type(s) are allowed in the array {@link SupportedEnvType }
     *
     */
    public SupportedEnvType[] getSupportedEnvelope()
    {
        // A null array reads as no entries, so callers get an empty array instead of null.
        if (supportedEnvelope == null) {
            return new SupportedEnvType[ 0 ];
        }
        // The copy means writes to the returned array leave this object unchanged.
        SupportedEnvType[] result = new SupportedEnvType[ this.supportedEnvelope.length ];
        System.arraycopy(supportedEnvelope, 0, result, 0, supportedEnvelope.length);
        return result;
    }

    public SupportedEnvType getSupportedEnvelope(int offset)
    {
        // With no entries, any offset fails the same way an out-of-range index does.
        if (supportedEnvelope == null) {
            throw new IndexOutOfBoundsException();
        }
        else {
            return this.supportedEnvelope[ offset ];
        }
    }

    public int getSupportedEnvelopeLength()
    {
        if (supportedEnvelope == null) {
            return 0;
        }
        else {
            return this.supportedEnvelope.length;
        }
    }

    public void setSupportedEnvelope(SupportedEnvType[] values)
    {
        // Null values throws NullPointerException; an empty array is accepted even though the
        // schema needs one entry.
        int len = values.length;
        this.supportedEnvelope = (new SupportedEnvType[ len ]);
        for (int i = 0; (i<len); i++) {
            this.supportedEnvelope[ i ] = values[ i ];
        }
    }

    public SupportedEnvType setSupportedEnvelope(int offset, SupportedEnvType value)
    {
        // Replaces one slot only; throws if the array is null or offset is outside the current
        // length.
        return (this.supportedEnvelope[ offset ] = value);
    }

}
