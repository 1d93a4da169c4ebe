/**
 * Namespace of the BAM context (the data the workstation carries about the beneficiary).
 */
@XmlSchema(namespace = "urn:evdeza:bam:ctxbam", elementFormDefault = XmlNsForm.QUALIFIED)
package evdeza.bam.ctxbam;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
