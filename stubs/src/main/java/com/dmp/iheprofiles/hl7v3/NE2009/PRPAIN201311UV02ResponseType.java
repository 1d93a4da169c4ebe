package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAIN201311UV02ResponseType of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAIN201311UV02ResponseType")
public class PRPAIN201311UV02ResponseType implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "PRPA_IN201312UV02")
	protected PRPAIN201312UV02 PRPAIN201312UV02;

	@XmlElement(name = "PRPA_IN201313UV02")
	protected PRPAIN201313UV02 PRPAIN201313UV02;

	public PRPAIN201312UV02 getPRPAIN201312UV02() {
		return PRPAIN201312UV02;
	}

	public PRPAIN201313UV02 getPRPAIN201313UV02() {
		return PRPAIN201313UV02;
	}
}
