package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class AssociationType1 of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssociationType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
public class AssociationType1 extends RegistryObjectType {
	@XmlAttribute(name = "associationType")
	protected String associationType;

	@XmlAttribute(name = "sourceObject")
	protected String sourceObject;

	@XmlAttribute(name = "targetObject")
	protected String targetObject;

	public String getAssociationType() {
		return associationType;
	}

	public void setAssociationType(String value) {
		this.associationType = value;
	}

	public String getSourceObject() {
		return sourceObject;
	}

	public void setSourceObject(String value) {
		this.sourceObject = value;
	}

	public String getTargetObject() {
		return targetObject;
	}

	public void setTargetObject(String value) {
		this.targetObject = value;
	}
}
