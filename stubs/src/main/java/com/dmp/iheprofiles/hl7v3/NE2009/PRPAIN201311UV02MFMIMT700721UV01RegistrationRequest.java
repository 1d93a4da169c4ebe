package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201311UV02MFMIMT700721UV01RegistrationRequest of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201311UV02MFMIMT700721UV01RegistrationRequest")
public class PRPAIN201311UV02MFMIMT700721UV01RegistrationRequest implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected ActClassRegistration classCode;

	@XmlAttribute(name = "moodCode")
	protected ActMoodRequest moodCode;

	@XmlElement(name = "statusCode")
	protected CS statusCode;

	@XmlElement(name = "subject1")
	protected PRPAIN201311UV02MFMIMT700721UV01Subject2 subject1;

	@XmlElement(name = "author")
	protected MFMIMT700721UV01Author2 author;

	public void setClassCode(ActClassRegistration value) {
		this.classCode = value;
	}

	public void setMoodCode(ActMoodRequest value) {
		this.moodCode = value;
	}

	public void setStatusCode(CS value) {
		this.statusCode = value;
	}

	public void setSubject1(PRPAIN201311UV02MFMIMT700721UV01Subject2 value) {
		this.subject1 = value;
	}

	public void setAuthor(MFMIMT700721UV01Author2 value) {
		this.author = value;
	}
}
