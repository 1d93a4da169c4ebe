package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201314UV02ResponseType of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201314UV02ResponseType")
public class PRPAIN201314UV02ResponseType implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "PRPA_IN201315UV02")
	protected PRPAIN201315UV02 PRPAIN201315UV02;

	@XmlElement(name = "PRPA_IN201316UV02")
	protected PRPAIN201316UV02 PRPAIN201316UV02;

	public PRPAIN201315UV02 getPRPAIN201315UV02() {
		return PRPAIN201315UV02;
	}

	public PRPAIN201316UV02 getPRPAIN201316UV02() {
		return PRPAIN201316UV02;
	}
}
