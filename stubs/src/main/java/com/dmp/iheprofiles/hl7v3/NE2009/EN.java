package com.dmp.iheprofiles.hl7v3.NE2009;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class EN of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EN")
@XmlSeeAlso({ PN.class, ON.class })
public class EN extends ANY {
	private static final long serialVersionUID = 1L;

	@XmlElementRefs({
		@XmlElementRef(name = "prefix", namespace = "urn:hl7-org:v3", type = JAXBElement.class),
		@XmlElementRef(name = "given", namespace = "urn:hl7-org:v3", type = JAXBElement.class),
		@XmlElementRef(name = "family", namespace = "urn:hl7-org:v3", type = JAXBElement.class) })
	@XmlMixed
	protected List<Serializable> content;

	public List<Serializable> getContent() {
		if (content == null)
			content = new ArrayList<Serializable>();
		return content;
	}
}
