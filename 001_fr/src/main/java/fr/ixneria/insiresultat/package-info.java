/**
 * Elements bound in this package, nested ones too, use the INSiResultat namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiResultat", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insiresultat;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
