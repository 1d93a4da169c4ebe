package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for faultreason complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="faultreason"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Text" type="{http://www.w3.org/2003/05/soap-envelope}reasontext" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "faultreason", propOrder = {
    "text"
})
public class Faultreason
{

    // The schema needs at least one Text, but the field is null until set or unmarshalled, and
    // nothing here checks that.
    @XmlElement(name = "Text", required = true)
    protected Reasontext[] text;

    /**
     * Gets the value of the text property.
     *
     * <p>This accessor method returns a copy of the array, so modifications to the returned array are not reflected
     * inside the JAXB object.
     *
     * <p>Objects of the following type(s) are allowed in the array {@link Reasontext }
     *
     */
    public Reasontext[] getText()
    {
        // A null array reads as no texts, so callers get an empty array instead of null.
        if (text == null) {
            return new Reasontext[ 0 ];
        }
        // The copy means writes to the returned array leave this object unchanged.
        Reasontext[] result = new Reasontext[ this.text.length ];
        System.arraycopy(text, 0, result, 0, text.length);
        return result;
    }

    public Reasontext getText(int offset)
    {
        // With no texts, any offset fails the same way an out-of-range index does.
        if (text == null) {
            throw new IndexOutOfBoundsException();
        }
        else {
            return this.text[ offset ];
        }
    }

    public int getTextLength()
    {
        if (text == null) {
            return 0;
        }
        else {
            return this.text.length;
        }
    }

    public void setText(Reasontext[] values)
    {
        // Null values throws NullPointerException; an empty array is accepted even though the
        // schema needs one Text.
        int len = values.length;
        this.text = (new Reasontext[ len ]);
        for (int i = 0; (i<len); i++) {
            this.text[ i ] = values[ i ];
        }
    }

    public Reasontext setText(int offset, Reasontext value)
    {
        // Replaces one slot only; throws if text is null or offset is outside the current length.
        return (this.text[ offset ] = value);
    }

}
