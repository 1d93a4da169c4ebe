package org.w3._2000._09.xmldsig_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransformsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransformsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Transform" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransformsType", propOrder = {
    "transform"
})
public class TransformsType {

    // At least one Transform is expected, and array order is the order the transforms appear.
    @XmlElement(name = "Transform", required = true)
    protected TransformType[] transform;

    /**
     * Gets a copy of the transform property.
     * 
     * <p>
     * An empty array is returned when the property is unset.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link TransformType }
     * 
     * 
     */
    public TransformType[] getTransform() {
        // Unset yields an empty array, never null.
        if (transform == null) {
            return new TransformType[ 0 ] ;
        }
        // The copy keeps order; the TransformType objects are shared.
        final TransformType[] oArray = new TransformType[ transform.length ] ;
        System.arraycopy(transform, 0, oArray, 0, transform.length) ;
        return oArray;
    }

    /**
     * Gets the value of the transform property.
     * 
     * <p>
     * This accessor method returns an instance of the property.
     */
    public TransformType getTransform(int index)throws IndexOutOfBoundsException {
        // Unset is treated as length zero.
        if (transform == null) {
            throw new IndexOutOfBoundsException() ;
        }
        return transform[ index ];
    }

    /**
     * Returns the length of the transform property.
     * 
     * <p>
     * Returns 0 when the property is unset.
     */
    public int getTransformLength() {
        if (transform == null) {
            return  0;
        }
        return transform.length;
    }

    /**
     * Sets the value of the transform property.
     * 
     * <p>
     * The given items are copied into a new array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link TransformType }
     * 
     * 
     */
    public void setTransform(TransformType[] values) {
        // Null input throws; order is kept as given.
        transform = new TransformType[ values.length ];
        for (int i=0; (i<values.length); i ++) {
            transform[i] = values[i];
        }
    }

    /**
     * Sets one item of the transform property and returns the given value.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link TransformType }
     * 
     * 
     */
    public TransformType setTransform(int index, TransformType value) {
        (transform)[index] = value;
        return value;
    }

}
