package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201314UV02MFMIMT700721UV01Subject1 of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201314UV02MFMIMT700721UV01Subject1")
public class PRPAIN201314UV02MFMIMT700721UV01Subject1 implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "typeCode")
	protected ActRelationshipHasSubject typeCode;

	@XmlAttribute(name = "contextConductionInd")
	protected Boolean contextConductionInd;

	@XmlElement(name = "registrationRequest")
	protected PRPAIN201314UV02MFMIMT700721UV01RegistrationRequest registrationRequest;

	public void setTypeCode(ActRelationshipHasSubject value) {
		this.typeCode = value;
	}

	public void setContextConductionInd(Boolean value) {
		this.contextConductionInd = value;
	}

	public void setRegistrationRequest(PRPAIN201314UV02MFMIMT700721UV01RegistrationRequest value) {
		this.registrationRequest = value;
	}
}
