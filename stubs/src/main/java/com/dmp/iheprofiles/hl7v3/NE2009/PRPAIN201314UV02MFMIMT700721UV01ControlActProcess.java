package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201314UV02MFMIMT700721UV01ControlActProcess of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201314UV02MFMIMT700721UV01ControlActProcess")
public class PRPAIN201314UV02MFMIMT700721UV01ControlActProcess implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected ActClassControlAct classCode;

	@XmlAttribute(name = "moodCode")
	protected XActMoodIntentEvent moodCode;

	@XmlElement(name = "reasonCode")
	protected List<CE> reasonCode;

	@XmlElement(name = "subject")
	protected PRPAIN201314UV02MFMIMT700721UV01Subject1 subject;

	public void setClassCode(ActClassControlAct value) {
		this.classCode = value;
	}

	public void setMoodCode(XActMoodIntentEvent value) {
		this.moodCode = value;
	}

	public List<CE> getReasonCode() {
		if (reasonCode == null)
			reasonCode = new ArrayList<CE>();
		return reasonCode;
	}

	public void setSubject(PRPAIN201314UV02MFMIMT700721UV01Subject1 value) {
		this.subject = value;
	}
}
