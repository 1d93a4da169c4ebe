package org.w3._2005._08.addressing;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for ReferenceParametersType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ReferenceParametersType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;any processContents='lax' namespace='##other' maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;anyAttribute processContents='lax' namespace='##other'/&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceParametersType", propOrder = {
    "any"
})
public class ReferenceParametersType
{

    // Filled by JAXB through field access; lax means children with a known binding become typed
    // objects, others stay as DOM elements.
    @XmlAnyElement(lax = true)
    protected Object[] any;
    // Collects attributes with no typed property; starts empty so the getter never returns null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap();

    /**
     * Gets the value of the any property.
     *
     * <p>This accessor method returns a copy of the array, so modifications to the returned array are not reflected
     * inside the JAXB object.
     *
     * @return all element children of the element
     */
    public Object[] getAny()
    {
        // A null array reads as no children, so callers get an empty array instead of null.
        if (any == null) {
            return new Object[ 0 ];
        }
        // The copy means writes to the returned array leave this object unchanged.
        Object[] result = new Object[ this.any.length ];
        System.arraycopy(any, 0, result, 0, any.length);
        return result;
    }

    public Object getAny(int offset)
    {
        // With no children, any offset fails the same way an out-of-range index does.
        if (any == null) {
            throw new IndexOutOfBoundsException();
        }
        else {
            return this.any[ offset ];
        }
    }

    public int getAnyLength()
    {
        if (any == null) {
            return 0;
        }
        else {
            return this.any.length;
        }
    }

    public void setAny(Object[] values)
    {
        // Null values throws NullPointerException; the array is copied, so later changes to values
        // are not seen here.
        int len = values.length;
        this.any = (new Object[ len ]);
        for (int i = 0; (i<len); i++) {
            this.any[ i ] = values[ i ];
        }
    }

    public Object setAny(int offset, Object value)
    {
        // Replaces one slot only; throws if any is null or offset is outside the current length,
        // since the array never grows.
        return (this.any[ offset ] = value);
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     *
     * <p>the map is keyed by the name of the attribute and the value is the string value of the attribute.
     *
     * <p>the map returned by this method is live, and you can add new attribute by updating the map directly. Because of this design, there's no setter.
     *
     *
     * @return always non-null
     */
    public Map<QName, String> getOtherAttributes()
    {
        // Live map: edits through it change what gets marshalled.
        return otherAttributes;
    }

}
