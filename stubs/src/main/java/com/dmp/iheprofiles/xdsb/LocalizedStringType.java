package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class LocalizedStringType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocalizedStringType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
public class LocalizedStringType {
	@XmlAttribute(name = "value")
	protected String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
