/**
 * Elements bound in this package, nested ones too, use the INSiRecSans namespace.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiRecSans", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insirecsans;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
