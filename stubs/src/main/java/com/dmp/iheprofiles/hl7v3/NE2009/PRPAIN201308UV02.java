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
 * Stand-in for the JAXB class PRPAIN201308UV02 of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201308UV02")
@XmlRootElement(name = "PRPA_IN201308UV02")
public class PRPAIN201308UV02 implements java.io.Serializable {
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
	protected PRPAIN201308UV02MFMIMT700711UV01ControlActProcess controlActProcess;

	public List<MCCIMT000300UV01Acknowledgement> getAcknowledgement() {
		if (acknowledgement == null)
			acknowledgement = new ArrayList<MCCIMT000300UV01Acknowledgement>();
		return acknowledgement;
	}

	public List<MCCIMT000300UV01AttentionLine> getAttentionLine() {
		if (attentionLine == null)
			attentionLine = new ArrayList<MCCIMT000300UV01AttentionLine>();
		return attentionLine;
	}

	public PRPAIN201308UV02MFMIMT700711UV01ControlActProcess getControlActProcess() {
		return controlActProcess;
	}
}
