package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201308UV02MFMIMT700711UV01ControlActProcess of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201308UV02MFMIMT700711UV01ControlActProcess")
public class PRPAIN201308UV02MFMIMT700711UV01ControlActProcess implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected ActClassControlAct classCode;

	@XmlAttribute(name = "moodCode")
	protected XActMoodIntentEvent moodCode;

	@XmlElement(name = "subject")
	protected List<PRPAIN201308UV02MFMIMT700711UV01Subject1> subject;

	@XmlElement(name = "reasonOf")
	protected List<MFMIMT700711UV01Reason> reasonOf;

	@XmlElement(name = "queryAck")
	protected MFMIMT700711UV01QueryAck queryAck;

	public List<PRPAIN201308UV02MFMIMT700711UV01Subject1> getSubject() {
		if (subject == null)
			subject = new ArrayList<PRPAIN201308UV02MFMIMT700711UV01Subject1>();
		return subject;
	}

	public List<MFMIMT700711UV01Reason> getReasonOf() {
		if (reasonOf == null)
			reasonOf = new ArrayList<MFMIMT700711UV01Reason>();
		return reasonOf;
	}

	public MFMIMT700711UV01QueryAck getQueryAck() {
		return queryAck;
	}
}
