package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class CD of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CD")
@XmlSeeAlso({ CE.class })
public class CD extends ANY {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "code")
	protected String code;

	@XmlAttribute(name = "codeSystem")
	protected String codeSystem;

	@XmlAttribute(name = "codeSystemName")
	protected String codeSystemName;

	@XmlAttribute(name = "displayName")
	protected String displayName;

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public void setCodeSystem(String value) {
		this.codeSystem = value;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}
}
