package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class SlotType1 of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SlotType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
public class SlotType1 {
	@XmlAttribute(name = "name")
	protected String name;

	@XmlElement(name = "ValueList", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
	protected ValueListType valueList;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public ValueListType getValueList() {
		return valueList;
	}

	public void setValueList(ValueListType value) {
		this.valueList = value;
	}
}
