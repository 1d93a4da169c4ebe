/*
 * Empty JAXB wrapper for the about request of the SchematronValidator service; it has no fields.
 */
package zenvizo.port.gazelle.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "about")
public class About {

 
}
