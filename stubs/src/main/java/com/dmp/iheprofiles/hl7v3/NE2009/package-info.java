/**
 * Stand-ins for the DMP kit's JAXB classes of the HL7 v3 (NE2009) schemas, namespace urn:hl7-org:v3.
 */
@XmlSchema(namespace = "urn:hl7-org:v3", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
