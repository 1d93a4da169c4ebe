/*
 * JAXB request wrapper for getListOfValidators; it carries one string argument, arg0, which is
 * bound by field access to the element arg0.
 */
package zenvizo.port.gazelle.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getListOfValidators", propOrder = {
    "arg0"
})
public class GetListOfValidators {

    protected String arg0;

    /**
     *  obtenir propriété arg0
     */
    public String getArg0() {
        return arg0;
    }

    /**
     *  définir propriété arg0
     */
    public void setArg0(String value) {
        this.arg0 = value;
    }

}
