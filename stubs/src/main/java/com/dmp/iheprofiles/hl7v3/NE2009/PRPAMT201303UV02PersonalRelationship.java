package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAMT201303UV02PersonalRelationship of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201303UV02PersonalRelationship")
public class PRPAMT201303UV02PersonalRelationship implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "code")
	protected CE code;

	@XmlElement(name = "addr")
	protected List<AD> addr;

	@XmlElement(name = "telecom")
	protected List<TEL> telecom;

	@XmlElementRef(name = "relationshipHolder1", namespace = "urn:hl7-org:v3", type = JAXBElement.class)
	protected JAXBElement<COCTMT030007UVPerson> relationshipHolder1;

	@XmlElementRef(name = "relationshipHolder2", namespace = "urn:hl7-org:v3", type = JAXBElement.class)
	protected JAXBElement<COCTMT030007UVPerson> relationshipHolder2;

	public CE getCode() {
		return code;
	}

	public List<AD> getAddr() {
		if (addr == null)
			addr = new ArrayList<AD>();
		return addr;
	}

	public List<TEL> getTelecom() {
		if (telecom == null)
			telecom = new ArrayList<TEL>();
		return telecom;
	}

	public JAXBElement<COCTMT030007UVPerson> getRelationshipHolder1() {
		return relationshipHolder1;
	}

	public JAXBElement<COCTMT030007UVPerson> getRelationshipHolder2() {
		return relationshipHolder2;
	}
}
