package org.w3._2000._09.xmldsig_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SPKIDataType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SPKIDataType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence maxOccurs="unbounded">
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}SPKISexp"/>
 *         &lt;any/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SPKIDataType", propOrder = {
    "spkiSexpAndAny"
})
public class SPKIDataType {

    // Named SPKISexp elements come back as JAXBElement and other elements as bound or DOM objects,
    // in the order read.
    @XmlElementRef(name = "SPKISexp", namespace = "http://www.w3.org/2000/09/xmldsig#", type = JAXBElement.class)
    @XmlAnyElement(lax = true)
    protected Object[] spkiSexpAndAny;

    /**
     * Gets a copy of the spkiSexpAndAny property.
     * 
     * <p>
     * An empty array is returned when the property is unset.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link JAXBElement }
     * {@link Object}
     * 
     * 
     */
    public Object[] getSPKISexpAndAny() {
        // Unset returns an empty array rather than null.
        if (spkiSexpAndAny == null) {
            return new Object[ 0 ] ;
        }
        // Shallow copy: the elements are shared with this object.
        final Object[] oArray = new Object[ spkiSexpAndAny.length ] ;
        System.arraycopy(spkiSexpAndAny, 0, oArray, 0, spkiSexpAndAny.length) ;
        return oArray;
    }

    /**
     * Gets the value of the spkiSexpAndAny property.
     * 
     * <p>
     * This accessor method returns an instance of the property.
     */
    public Object getSPKISexpAndAny(int index)throws IndexOutOfBoundsException {
        // Unset gives out-of-range for every index.
        if (spkiSexpAndAny == null) {
            throw new IndexOutOfBoundsException() ;
        }
        return spkiSexpAndAny[ index ];
    }

    /**
     * Returns the length of the spkiSexpAndAny property.
     * 
     * <p>
     * Returns 0 when the property is unset.
     */
    public int getSPKISexpAndAnyLength() {
        if (spkiSexpAndAny == null) {
            return  0;
        }
        return spkiSexpAndAny.length;
    }

    /**
     * Sets the value of the spkiSexpAndAny property.
     * 
     * <p>
     * The given items are copied into a new array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link JAXBElement }
     * {@link Object}
     * 
     * 
     */
    public void setSPKISexpAndAny(Object[] values) {
        // Null input throws; the new array is separate from the caller's.
        spkiSexpAndAny = new Object[ values.length ];
        for (int i=0; (i<values.length); i ++) {
            spkiSexpAndAny[i] = values[i];
        }
    }

    /**
     * Sets one item of the spkiSexpAndAny property and returns the given value.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link JAXBElement }
     * {@link Object}
     * 
     * 
     */
    public Object setSPKISexpAndAny(int index, Object value) {
        (spkiSexpAndAny)[index] = value;
        return value;
    }

}
