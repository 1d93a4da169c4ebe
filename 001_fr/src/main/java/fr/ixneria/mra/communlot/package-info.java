/**
 * Qualifies this package's XML elements, nested ones too, with the CommunLot namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/MRA/CommunLot", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.mra.communlot;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
