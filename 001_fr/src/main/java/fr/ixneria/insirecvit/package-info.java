/**
 * Qualifies this package's XML elements, nested ones too, with the INSiRecVit namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiRecVit", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insirecvit;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
