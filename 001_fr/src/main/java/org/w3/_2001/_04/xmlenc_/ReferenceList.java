package org.w3._2001._04.xmlenc_;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                     ReferenceList contains pointers from this to 
 *                     EncryptedKey objects and/or to EncryptedData objects.
 *                 
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;choice maxOccurs="unbounded" minOccurs="0">
 *           &lt;element ref="{http://www.w3.org/2001/04/xmlenc#}KeyReference"/>
 *           &lt;element ref="{http://www.w3.org/2001/04/xmlenc#}DataReference"/>
 *         &lt;/choice>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dataReferenceOrKeyReference"
})
@XmlRootElement(name = "ReferenceList")
public class ReferenceList {

    // Each item is wrapped in JAXBElement because KeyReference and DataReference share
    // ReferenceType; the element name on the wrapper is the only way to tell them apart. Order is
    // kept as in the document.
    @XmlElementRefs({
        @XmlElementRef(name = "KeyReference", namespace = "http://www.w3.org/2001/04/xmlenc#", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "DataReference", namespace = "http://www.w3.org/2001/04/xmlenc#", type = JAXBElement.class, required = false)
    })
    protected JAXBElement<ReferenceType>[] dataReferenceOrKeyReference;

    /**
     * Gets a copy of the dataReferenceOrKeyReference property.
     * 
     * @return
     *     a new array holding the items, or an empty array if none is set
     */
    public JAXBElement<ReferenceType>[] getDataReferenceOrKeyReference() {
        if (dataReferenceOrKeyReference == null) {
            return new JAXBElement[] {
            };
        } else {
            // Unchecked generic array creation; the copy is shallow, so the wrappers themselves
            // are shared.
            JAXBElement<ReferenceType>[] _jaxbSafeCopy = new JAXBElement[dataReferenceOrKeyReference.length];
            System.arraycopy(dataReferenceOrKeyReference, 0, _jaxbSafeCopy, 0, dataReferenceOrKeyReference.length);
            return _jaxbSafeCopy;
        }
    }

    /**
     * Gets the dataReferenceOrKeyReference item at the given index.
     * 
     */
    public JAXBElement<ReferenceType> getDataReferenceOrKeyReference(int idx) {
        // Null is treated as an empty list, so any index throws.
        if (dataReferenceOrKeyReference == null) {
            throw new IndexOutOfBoundsException();
        }
        return dataReferenceOrKeyReference[idx];
    }

    /**
     * Gets the number of dataReferenceOrKeyReference items, or 0 if none is set.
     * 
     */
    public int getDataReferenceOrKeyReferenceLength() {
        if (dataReferenceOrKeyReference == null) {
            return 0;
        } else {
            return dataReferenceOrKeyReference.length;
        }
    }

    /**
     * Sets the dataReferenceOrKeyReference property to a copy of the given array.
     * 
     */
    public void setDataReferenceOrKeyReference(JAXBElement<ReferenceType>[] objects) {
        // A null array throws NullPointerException before the field is changed.
        final int len = objects.length;
        this.dataReferenceOrKeyReference = new JAXBElement[len];
        for (int i = 0; i < len; ++i) {
            this.dataReferenceOrKeyReference[i] = objects[i];
        }
    }

    /**
     * Sets the dataReferenceOrKeyReference item at the given index.
     * 
     * @return
     *     the item that was set
     */
    public JAXBElement<ReferenceType> setDataReferenceOrKeyReference(int idx, JAXBElement<ReferenceType> obj) {
        // Assigns in place; fails if no array is set or idx is out of range.
        this.dataReferenceOrKeyReference[idx] = obj;
        return obj;
    }

}
