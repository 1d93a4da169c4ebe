package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class COCTMT030207UV07Person of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCTMT030207UV07Person")
public class COCTMT030207UV07Person implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected EntityClass classCode;

	@XmlAttribute(name = "determinerCode")
	protected EntityDeterminer determinerCode;

	@XmlElement(name = "name")
	protected List<PN> name;

	@XmlElement(name = "telecom")
	protected List<TEL> telecom;

	@XmlElement(name = "administrativeGenderCode")
	protected CE administrativeGenderCode;

	@XmlElement(name = "birthTime")
	protected TS birthTime;

	@XmlElement(name = "addr")
	protected List<AD> addr;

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

	public void setAdministrativeGenderCode(CE value) {
		this.administrativeGenderCode = value;
	}

	public void setBirthTime(TS value) {
		this.birthTime = value;
	}

	public List<AD> getAddr() {
		if (addr == null)
			addr = new ArrayList<AD>();
		return addr;
	}
}
