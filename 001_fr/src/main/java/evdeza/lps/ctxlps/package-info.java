/**
 * Namespace of the LPS context (the software and workstation that send the request).
 */
@XmlSchema(namespace = "urn:evdeza:lps:ctxlps", elementFormDefault = XmlNsForm.QUALIFIED)
package evdeza.lps.ctxlps;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
