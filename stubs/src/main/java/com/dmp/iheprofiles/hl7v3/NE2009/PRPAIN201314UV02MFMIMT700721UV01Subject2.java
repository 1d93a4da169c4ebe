package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201314UV02MFMIMT700721UV01Subject2 of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201314UV02MFMIMT700721UV01Subject2")
public class PRPAIN201314UV02MFMIMT700721UV01Subject2 implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "typeCode")
	protected ParticipationTargetSubject typeCode;

	@XmlElement(name = "patient")
	protected PRPAMT201302UV02Patient patient;

	public void setTypeCode(ParticipationTargetSubject value) {
		this.typeCode = value;
	}

	public void setPatient(PRPAMT201302UV02Patient value) {
		this.patient = value;
	}
}
