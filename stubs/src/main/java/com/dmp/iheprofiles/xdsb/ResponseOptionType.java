package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class ResponseOptionType of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseOptionType", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0")
public class ResponseOptionType {
	@XmlAttribute(name = "returnType")
	protected String returnType;

	@XmlAttribute(name = "returnComposedObjects")
	protected Boolean returnComposedObjects;

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String value) {
		this.returnType = value;
	}

	public Boolean getReturnComposedObjects() {
		return returnComposedObjects;
	}

	public void setReturnComposedObjects(Boolean value) {
		this.returnComposedObjects = value;
	}
}
