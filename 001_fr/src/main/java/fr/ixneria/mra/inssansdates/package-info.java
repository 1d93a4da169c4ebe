/**
 * QUALIFIED puts the child elements of these types in the InsSansDates namespace too.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/MRA/InsSansDates", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.mra.inssansdates;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
