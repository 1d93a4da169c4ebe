package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2000._09.xmldsig_.TransformType;

/**
 * 
 *             Contains a list of Transforms for data defined indirectly
 *             through a Reference.
 *             
 *             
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

    // Elements come from the XML Signature namespace, not xmlenc; the schema needs at least one,
    // and order matters because transforms apply in sequence.
    @XmlElement(name = "Transform", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
    protected TransformType[] transform;

    /**
     * Gets a copy of the transform property.
     * 
     * @return
     *     a new array holding the items, or an empty array if none is set
     */
    public TransformType[] getTransform() {
        if (transform == null) {
            return new TransformType[] {
            };
        } else {
            // Shallow copy: TransformType items are shared with this object.
            TransformType[] _jaxbSafeCopy = new TransformType[transform.length];
            System.arraycopy(transform, 0, _jaxbSafeCopy, 0, transform.length);
            return _jaxbSafeCopy;
        }
    }

    /**
     * Gets the transform item at the given index.
     * 
     */
    public TransformType getTransform(int idx) {
        // Null is treated as empty, so every index throws.
        if (transform == null) {
            throw new IndexOutOfBoundsException();
        }
        return transform[idx];
    }

    /**
     * Gets the number of transform items, or 0 if none is set.
     * 
     */
    public int getTransformLength() {
        if (transform == null) {
            return 0;
        } else {
            return transform.length;
        }
    }

    /**
     * Sets the transform property to a copy of the given array.
     * 
     */
    public void setTransform(TransformType[] objects) {
        // Null input throws NullPointerException before the field is replaced.
        final int len = objects.length;
        this.transform = new TransformType[len];
        for (int i = 0; i < len; ++i) {
            this.transform[i] = objects[i];
        }
    }

    /**
     * Sets the transform item at the given index.
     * 
     * @return
     *     the item that was set
     */
    public TransformType setTransform(int idx, TransformType obj) {
        // Replaces one transform in place; the array must exist and idx must be below its length.
        this.transform[idx] = obj;
        return obj;
    }

}
