package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class MCCIMT000100UV01Sender of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCIMT000100UV01Sender")
public class MCCIMT000100UV01Sender implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "typeCode")
	protected CommunicationFunctionType typeCode;

	@XmlElement(name = "device")
	protected MCCIMT000100UV01Device device;

	public void setTypeCode(CommunicationFunctionType value) {
		this.typeCode = value;
	}

	public void setDevice(MCCIMT000100UV01Device value) {
		this.device = value;
	}
}
