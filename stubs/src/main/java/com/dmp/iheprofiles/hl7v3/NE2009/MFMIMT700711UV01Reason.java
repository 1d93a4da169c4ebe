package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class MFMIMT700711UV01Reason of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMIMT700711UV01Reason")
public class MFMIMT700711UV01Reason implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "detectedIssueEvent")
	protected MCAIMT900001UV01DetectedIssueEvent detectedIssueEvent;

	public MCAIMT900001UV01DetectedIssueEvent getDetectedIssueEvent() {
		return detectedIssueEvent;
	}
}
