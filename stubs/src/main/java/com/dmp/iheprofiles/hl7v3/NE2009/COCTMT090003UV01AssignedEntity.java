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
 * Stand-in for the JAXB class COCTMT090003UV01AssignedEntity of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCTMT090003UV01AssignedEntity")
public class COCTMT090003UV01AssignedEntity implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected RoleClassAssignedEntity classCode;

	@XmlElement(name = "id")
	protected List<II> id;

	@XmlElement(name = "code")
	protected CE code;

	@XmlElementRef(name = "assignedPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class)
	protected JAXBElement<COCTMT090003UV01Person> assignedPerson;

	@XmlElementRef(name = "representedOrganization", namespace = "urn:hl7-org:v3", type = JAXBElement.class)
	protected JAXBElement<COCTMT150003UV03Organization> representedOrganization;

	public void setClassCode(RoleClassAssignedEntity value) {
		this.classCode = value;
	}

	public List<II> getId() {
		if (id == null)
			id = new ArrayList<II>();
		return id;
	}

	public void setCode(CE value) {
		this.code = value;
	}

	public void setAssignedPerson(JAXBElement<COCTMT090003UV01Person> value) {
		this.assignedPerson = value;
	}

	public void setRepresentedOrganization(JAXBElement<COCTMT150003UV03Organization> value) {
		this.representedOrganization = value;
	}
}
