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
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class AD of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AD")
public class AD extends ANY {
	private static final long serialVersionUID = 1L;

	@XmlElementRefs({
		@XmlElementRef(name = "streetAddressLine", namespace = "urn:hl7-org:v3", type = JAXBElement.class),
		@XmlElementRef(name = "postalCode", namespace = "urn:hl7-org:v3", type = JAXBElement.class),
		@XmlElementRef(name = "city", namespace = "urn:hl7-org:v3", type = JAXBElement.class),
		@XmlElementRef(name = "country", namespace = "urn:hl7-org:v3", type = JAXBElement.class),
		@XmlElementRef(name = "additionalLocator", namespace = "urn:hl7-org:v3", type = JAXBElement.class) })
	@XmlMixed
	protected List<Serializable> content;

	public List<Serializable> getContent() {
		if (content == null)
			content = new ArrayList<Serializable>();
		return content;
	}
}
