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
 * Stand-in for the JAXB class PRPAMT201303UV02Person of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201303UV02Person")
public class PRPAMT201303UV02Person implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "name")
	protected List<PN> name;

	@XmlElement(name = "telecom")
	protected List<TEL> telecom;

	@XmlElement(name = "administrativeGenderCode")
	protected CE administrativeGenderCode;

	@XmlElement(name = "birthTime")
	protected TS birthTime;

	@XmlElement(name = "deceasedInd")
	protected BL deceasedInd;

	@XmlElement(name = "addr")
	protected List<AD> addr;

	@XmlElement(name = "maritalStatusCode")
	protected CE maritalStatusCode;

	@XmlElement(name = "personalRelationship")
	protected List<PRPAMT201303UV02PersonalRelationship> personalRelationship;

	@XmlElementRef(name = "birthPlace", namespace = "urn:hl7-org:v3", type = JAXBElement.class)
	protected JAXBElement<PRPAMT201303UV02BirthPlace> birthPlace;

	public List<PN> getName() {
		if (name == null)
			name = new ArrayList<PN>();
		return name;
	}

	public List<TEL> getTelecom() {
		if (telecom == null)
			telecom = new ArrayList<TEL>();
		return telecom;
	}

	public CE getAdministrativeGenderCode() {
		return administrativeGenderCode;
	}

	public TS getBirthTime() {
		return birthTime;
	}

	public BL getDeceasedInd() {
		return deceasedInd;
	}

	public List<AD> getAddr() {
		if (addr == null)
			addr = new ArrayList<AD>();
		return addr;
	}

	public CE getMaritalStatusCode() {
		return maritalStatusCode;
	}

	public List<PRPAMT201303UV02PersonalRelationship> getPersonalRelationship() {
		if (personalRelationship == null)
			personalRelationship = new ArrayList<PRPAMT201303UV02PersonalRelationship>();
		return personalRelationship;
	}

	public JAXBElement<PRPAMT201303UV02BirthPlace> getBirthPlace() {
		return birthPlace;
	}
}
