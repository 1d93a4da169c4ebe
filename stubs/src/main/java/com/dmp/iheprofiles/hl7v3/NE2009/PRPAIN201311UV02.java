package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201311UV02 of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201311UV02")
@XmlRootElement(name = "PRPA_IN201311UV02")
public class PRPAIN201311UV02 implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "ITSVersion")
	protected String ITSVersion;

	@XmlElement(name = "id")
	protected II id;

	@XmlElement(name = "creationTime")
	protected TS creationTime;

	@XmlElement(name = "interactionId")
	protected II interactionId;

	@XmlElement(name = "processingCode")
	protected CS processingCode;

	@XmlElement(name = "processingModeCode")
	protected CS processingModeCode;

	@XmlElement(name = "acceptAckCode")
	protected CS acceptAckCode;

	@XmlElement(name = "receiver")
	protected List<MCCIMT000100UV01Receiver> receiver;

	@XmlElement(name = "sender")
	protected MCCIMT000100UV01Sender sender;

	@XmlElement(name = "acknowledgement")
	protected List<MCCIMT000300UV01Acknowledgement> acknowledgement;

	@XmlElement(name = "attentionLine")
	protected List<MCCIMT000300UV01AttentionLine> attentionLine;

	@XmlElement(name = "controlActProcess")
	protected PRPAIN201311UV02MFMIMT700721UV01ControlActProcess controlActProcess;

	public void setITSVersion(String value) {
		this.ITSVersion = value;
	}

	public void setId(II value) {
		this.id = value;
	}

	public void setCreationTime(TS value) {
		this.creationTime = value;
	}

	public void setInteractionId(II value) {
		this.interactionId = value;
	}

	public void setProcessingCode(CS value) {
		this.processingCode = value;
	}

	public void setProcessingModeCode(CS value) {
		this.processingModeCode = value;
	}

	public void setAcceptAckCode(CS value) {
		this.acceptAckCode = value;
	}

	public List<MCCIMT000100UV01Receiver> getReceiver() {
		if (receiver == null)
			receiver = new ArrayList<MCCIMT000100UV01Receiver>();
		return receiver;
	}

	public void setSender(MCCIMT000100UV01Sender value) {
		this.sender = value;
	}

	public void setControlActProcess(PRPAIN201311UV02MFMIMT700721UV01ControlActProcess value) {
		this.controlActProcess = value;
	}
}
