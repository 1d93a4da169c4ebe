package zenvizo.port.gazelle.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the schematron validator; the element named "return" holds the answer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validateBase64DocumentResponse", propOrder = {
    "_return"
})
public class ValidateBase64DocumentResponse {

    @XmlElement(name = "return")
    protected String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }

}
