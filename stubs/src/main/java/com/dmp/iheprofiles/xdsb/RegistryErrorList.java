package com.dmp.iheprofiles.xdsb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class RegistryErrorList of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegistryErrorList", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0")
public class RegistryErrorList {
	@XmlAttribute(name = "highestSeverity")
	protected String highestSeverity;

	@XmlElement(name = "RegistryError", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0")
	protected List<RegistryError> registryError;

	public String getHighestSeverity() {
		return highestSeverity;
	}

	public void setHighestSeverity(String value) {
		this.highestSeverity = value;
	}

	public List<RegistryError> getRegistryError() {
		if (registryError == null)
			registryError = new ArrayList<RegistryError>();
		return registryError;
	}
}
