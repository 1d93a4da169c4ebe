package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class COCTMT090003UV01Person of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCTMT090003UV01Person")
public class COCTMT090003UV01Person implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "classCode")
	protected EntityClassPerson classCode;

	@XmlAttribute(name = "determinerCode")
	protected EntityDeterminerSpecific determinerCode;

	@XmlElement(name = "name")
	protected List<PN> name;

	public void setClassCode(EntityClassPerson value) {
		this.classCode = value;
	}

	public void setDeterminerCode(EntityDeterminerSpecific value) {
		this.determinerCode = value;
	}

	public List<PN> getName() {
		if (name == null)
			name = new ArrayList<PN>();
		return name;
	}
}
