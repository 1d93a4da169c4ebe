/**
 * Puts this package's JAXB types and their local elements in the iResultatLot namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiLot2/iResultatLot", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insilot2.iresultatlot;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
