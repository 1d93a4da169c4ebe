package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class ClassificationType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassificationType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
public class ClassificationType extends RegistryObjectType {
	@XmlAttribute(name = "classificationScheme")
	protected String classificationScheme;

	@XmlAttribute(name = "classifiedObject")
	protected String classifiedObject;

	@XmlAttribute(name = "classificationNode")
	protected String classificationNode;

	@XmlAttribute(name = "nodeRepresentation")
	protected String nodeRepresentation;

	public String getClassificationScheme() {
		return classificationScheme;
	}

	public void setClassificationScheme(String value) {
		this.classificationScheme = value;
	}

	public String getClassifiedObject() {
		return classifiedObject;
	}

	public void setClassifiedObject(String value) {
		this.classifiedObject = value;
	}

	public String getClassificationNode() {
		return classificationNode;
	}

	public void setClassificationNode(String value) {
		this.classificationNode = value;
	}

	public String getNodeRepresentation() {
		return nodeRepresentation;
	}

	public void setNodeRepresentation(String value) {
		this.nodeRepresentation = value;
	}
}
