/**
 * Maps this package's types and their local elements into the REPUnitaire XML namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiLot2/REPUnitaire", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insilot2.repunitaire;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
