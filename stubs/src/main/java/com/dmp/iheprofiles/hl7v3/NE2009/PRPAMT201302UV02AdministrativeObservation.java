package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAMT201302UV02AdministrativeObservation of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201302UV02AdministrativeObservation")
public class PRPAMT201302UV02AdministrativeObservation implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected ActClassObservation classCode;

	@XmlAttribute(name = "moodCode")
	protected ActMood moodCode;

	@XmlElement(name = "code")
	protected CD code;

	@XmlElement(name = "effectiveTime")
	protected List<SXCMTS> effectiveTime;

	@XmlElement(name = "value")
	protected BL value;

	public void setClassCode(ActClassObservation value) {
		this.classCode = value;
	}

	public void setMoodCode(ActMood value) {
		this.moodCode = value;
	}

	public void setCode(CD value) {
		this.code = value;
	}

	public void setValue(BL value) {
		this.value = value;
	}
}
