package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAMT201302UV02Patient of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201302UV02Patient")
public class PRPAMT201302UV02Patient implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected RoleClassPatient classCode;

	@XmlElement(name = "id")
	protected List<PRPAMT201302UV02PatientId> id;

	@XmlElement(name = "statusCode")
	protected PRPAMT201302UV02PatientStatusCode statusCode;

	@XmlElementRef(name = "patientPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class)
	protected JAXBElement<PRPAMT201302UV02Person> patientPerson;

	@XmlElement(name = "providerOrganization")
	protected COCTMT150003UV03Organization providerOrganization;

	@XmlElement(name = "subjectOf")
	protected List<PRPAMT201302UV02Subject4> subjectOf;

	public void setClassCode(RoleClassPatient value) {
		this.classCode = value;
	}

	public List<PRPAMT201302UV02PatientId> getId() {
		if (id == null)
			id = new ArrayList<PRPAMT201302UV02PatientId>();
		return id;
	}

	public void setStatusCode(PRPAMT201302UV02PatientStatusCode value) {
		this.statusCode = value;
	}

	public void setPatientPerson(JAXBElement<PRPAMT201302UV02Person> value) {
		this.patientPerson = value;
	}

	public List<PRPAMT201302UV02Subject4> getSubjectOf() {
		if (subjectOf == null)
			subjectOf = new ArrayList<PRPAMT201302UV02Subject4>();
		return subjectOf;
	}
}
