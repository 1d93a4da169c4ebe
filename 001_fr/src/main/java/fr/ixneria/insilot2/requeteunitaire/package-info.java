/**
 * Puts the XML elements bound in this package, nested ones included, in the REQueteUnitaire
 * namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiLot2/REQueteUnitaire", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insilot2.requeteunitaire;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
