/*
 * JAXB bean for the SOAPException fault detail. It carries one message element that the schema
 * requires to be present but allows to be nil.
 */
package zenvizo.port.gazelle.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SOAPException", propOrder = {
    "message"
})
public class SOAPException {

    @XmlElement(required = true, nillable = true)
    protected String message;

    /**
     *  obtenir propriété message
     */
    public String getMessage() {
        return message;
    }

    /**
     *  définir propriété message
     */
    public void setMessage(String value) {
        this.message = value;
    }

}
