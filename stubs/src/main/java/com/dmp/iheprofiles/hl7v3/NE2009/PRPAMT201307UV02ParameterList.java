package com.dmp.iheprofiles.hl7v3.NE2009;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAMT201307UV02ParameterList of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201307UV02ParameterList")
public class PRPAMT201307UV02ParameterList implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "patientIdentifier")
	protected List<PRPAMT201307UV02PatientIdentifier> patientIdentifier;

	public List<PRPAMT201307UV02PatientIdentifier> getPatientIdentifier() {
		if (patientIdentifier == null)
			patientIdentifier = new ArrayList<PRPAMT201307UV02PatientIdentifier>();
		return patientIdentifier;
	}
}
