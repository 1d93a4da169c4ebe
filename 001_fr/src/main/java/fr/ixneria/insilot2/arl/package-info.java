/**
 * Binds this package's types to the ARL namespace, with local elements namespace-qualified.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/INSiLOt2/ARL", elementFormDefault = XmlNsForm.QUALIFIED)
package fr.ixneria.insilot2.arl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
