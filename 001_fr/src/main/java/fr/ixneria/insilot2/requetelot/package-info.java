/**
 * Places this package's bound types, local elements included, in the RequeteLot XML namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiLot2/RequeteLot", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insilot2.requetelot;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
