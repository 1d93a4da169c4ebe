package zenvizo.port.gazelle.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of validateDocument: the document (arg0) and the validator's name (arg1).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validateDocument", propOrder = {
    "arg0",
    "arg1"
})
public class ValidateDocument {

    protected String arg0;
    protected String arg1;

    public String getArg0() {
        return arg0;
    }

    public void setArg0(String value) {
        this.arg0 = value;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String value) {
        this.arg1 = value;
    }

}
