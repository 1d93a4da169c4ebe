package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAMT201302UV02BirthPlace of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201302UV02BirthPlace")
public class PRPAMT201302UV02BirthPlace implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected RoleClass classCode;

	@XmlElement(name = "addr")
	protected AD addr;

	public void setClassCode(RoleClass value) {
		this.classCode = value;
	}

	public void setAddr(AD value) {
		this.addr = value;
	}
}
