/**
 * Stand-ins for the DMP kit's JAXB classes of the XDS.b and ebXML RegRep 3.0 schemas (rim, lcm,
 * query, rs): each class names its namespace; rim is the default.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
