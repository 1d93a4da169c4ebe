package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class MCAIMT900001UV01DetectedIssueEvent of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCAIMT900001UV01DetectedIssueEvent")
public class MCAIMT900001UV01DetectedIssueEvent implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "code")
	protected CD code;

	@XmlElement(name = "text")
	protected ED text;

	public CD getCode() {
		return code;
	}

	public ED getText() {
		return text;
	}
}
