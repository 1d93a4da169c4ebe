package oasis.names.tc.saml._2_0.assertion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2001._04.xmlenc_.EncryptedDataType;
import org.w3._2001._04.xmlenc_.EncryptedKeyType;

/**
 * 
 * 			The <EncryptedElement> element contains an encrypted element as defined
 * 			by XML encryption along with an unencrypted <xenc:EncryptedKey>.
 * 		
 * 
 * <p>Java class for EncryptedElementType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EncryptedElementType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2001/04/xmlenc#}EncryptedData"/>
 *         &lt;element ref="{http://www.w3.org/2001/04/xmlenc#}EncryptedKey" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 * 		
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptedElementType", propOrder = {
    "encryptedData",
    "encryptedKey"
})
public class EncryptedElementType {

    // Exactly one EncryptedData is required by the schema, but a null value here is not rejected
    // before marshalling.
    @XmlElement(name = "EncryptedData", namespace = "http://www.w3.org/2001/04/xmlenc#", required = true)
    protected EncryptedDataType encryptedData;
    // Keys are optional; a null or empty array both mean that no EncryptedKey element is present.
    @XmlElement(name = "EncryptedKey", namespace = "http://www.w3.org/2001/04/xmlenc#")
    protected EncryptedKeyType[] encryptedKey;

    /**
     * Gets the value of the encryptedData property.
     * 
     * @return
     *     possible object is
     *     {@link EncryptedDataType }
     *     
     */
    public EncryptedDataType getEncryptedData() {
        return encryptedData;
    }

    /**
     * Sets the value of the encryptedData property.
     * 
     * @param value
     *     allowed object is
     *     {@link EncryptedDataType }
     *     
     */
    public void setEncryptedData(EncryptedDataType value) {
        this.encryptedData = value;
    }

    /**
     * Gets a copy of the encryptedKey array.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the array
     * {@link EncryptedKeyType }
     */
    public EncryptedKeyType[] getEncryptedKey() {
        // An unset key list reads as an empty array.
        if(encryptedKey == null) {
            return new EncryptedKeyType[0];
        }
        // A shallow copy: the array is new, but the key objects in it are shared.
        EncryptedKeyType[] target = new EncryptedKeyType[encryptedKey.length];
        System.arraycopy( encryptedKey, 0, target, 0, encryptedKey.length );
        return target;
    }

    // When there are no keys, every index throws IndexOutOfBoundsException.
    public EncryptedKeyType getEncryptedKey(int index) {
        if(encryptedKey == null) {
            throw new IndexOutOfBoundsException();
        }
        return this.encryptedKey[ index ];
    }

    /**
     * @return number of array entries
     */
    public int getEncryptedKeyLength() {
        if(encryptedKey == null) {
            return 0;
        }
        return this.encryptedKey.length;
    }

    // Copies the caller's array; null throws NullPointerException.
    public void setEncryptedKey(EncryptedKeyType[] values) {
        int len = values.length;
        this.encryptedKey = new EncryptedKeyType[ len ];
        for( int i = 0; i < len; i++ ) {
            this.encryptedKey[ i ] = values[ i ];
        }
    }

    // Only overwrites an existing position; it cannot append a key.
    public EncryptedKeyType setEncryptedKey(int index, EncryptedKeyType value) {
        this.encryptedKey[ index ] = value;
        return value;
    }

}
