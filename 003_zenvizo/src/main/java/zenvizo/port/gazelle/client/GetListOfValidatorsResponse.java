/*
 * JAXB response wrapper whose repeated return elements bind to a list of strings. The getter
 * creates the list on first use, so it never returns null and callers read or fill that same list.
 */
package zenvizo.port.gazelle.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getListOfValidatorsResponse", propOrder = {
    "_return"
})
public class GetListOfValidatorsResponse {

    @XmlElement(name = "return")
    protected List<String> _return;

    /**
     *  Gets the value of the return property.
     */
    public List<String> getReturn() {
        if (_return == null) {
            _return = new ArrayList<String>();
        }
        return this._return;
    }

}
