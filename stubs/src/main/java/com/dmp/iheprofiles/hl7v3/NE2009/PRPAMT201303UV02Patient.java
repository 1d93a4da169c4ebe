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
 * Stand-in for the JAXB class PRPAMT201303UV02Patient of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201303UV02Patient")
public class PRPAMT201303UV02Patient implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "id")
	protected List<II> id;

	@XmlElement(name = "statusCode")
	protected CS statusCode;

	@XmlElementRef(name = "patientPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class)
	protected JAXBElement<PRPAMT201303UV02Person> patientPerson;

	@XmlElement(name = "subjectOf")
	protected List<PRPAMT201303UV02Subject4> subjectOf;

	public List<II> getId() {
		if (id == null)
			id = new ArrayList<II>();
		return id;
	}

	public CS getStatusCode() {
		return statusCode;
	}

	public JAXBElement<PRPAMT201303UV02Person> getPatientPerson() {
		return patientPerson;
	}

	public List<PRPAMT201303UV02Subject4> getSubjectOf() {
		if (subjectOf == null)
			subjectOf = new ArrayList<PRPAMT201303UV02Subject4>();
		return subjectOf;
	}
}
