package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class COCTMT150003UV03Organization of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCTMT150003UV03Organization")
public class COCTMT150003UV03Organization implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected EntityClassOrganization classCode;

	@XmlAttribute(name = "determinerCode")
	protected EntityDeterminerSpecific determinerCode;

	@XmlElement(name = "id")
	protected List<II> id;

	@XmlElement(name = "name")
	protected List<ON> name;

	@XmlElement(name = "contactParty")
	protected List<COCTMT150003UV03ContactParty> contactParty;

	public void setClassCode(EntityClassOrganization value) {
		this.classCode = value;
	}

	public void setDeterminerCode(EntityDeterminerSpecific value) {
		this.determinerCode = value;
	}

	public List<II> getId() {
		if (id == null)
			id = new ArrayList<II>();
		return id;
	}

	public List<ON> getName() {
		if (name == null)
			name = new ArrayList<ON>();
		return name;
	}

	public List<COCTMT150003UV03ContactParty> getContactParty() {
		if (contactParty == null)
			contactParty = new ArrayList<COCTMT150003UV03ContactParty>();
		return contactParty;
	}
}
