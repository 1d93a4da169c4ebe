package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class ExternalIdentifierType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExternalIdentifierType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
public class ExternalIdentifierType extends RegistryObjectType {
	@XmlAttribute(name = "registryObject")
	protected String registryObject;

	@XmlAttribute(name = "identificationScheme")
	protected String identificationScheme;

	@XmlAttribute(name = "value")
	protected String value;

	public String getRegistryObject() {
		return registryObject;
	}

	public void setRegistryObject(String value) {
		this.registryObject = value;
	}

	public String getIdentificationScheme() {
		return identificationScheme;
	}

	public void setIdentificationScheme(String value) {
		this.identificationScheme = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
