package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAMT201307UV02PatientIdentifier of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201307UV02PatientIdentifier")
public class PRPAMT201307UV02PatientIdentifier implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "value")
	protected List<II> value;

	@XmlElement(name = "semanticsText")
	protected ST semanticsText;

	public List<II> getValue() {
		if (value == null)
			value = new ArrayList<II>();
		return value;
	}

	public void setSemanticsText(ST value) {
		this.semanticsText = value;
	}
}
