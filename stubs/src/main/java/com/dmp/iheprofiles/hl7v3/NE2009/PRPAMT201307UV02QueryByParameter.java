package com.dmp.iheprofiles.hl7v3.NE2009;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class PRPAMT201307UV02QueryByParameter of the DMP kit's HL7 v3 (NE2009) types, namespace urn:hl7-org:v3,
 * which no public registry serves: a JAXB-bound bean (see package-info), only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPAMT201307UV02QueryByParameter")
public class PRPAMT201307UV02QueryByParameter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "queryId")
	protected II queryId;

	@XmlElement(name = "statusCode")
	protected CS statusCode;

	@XmlElement(name = "parameterList")
	protected PRPAMT201307UV02ParameterList parameterList;

	public void setQueryId(II value) {
		this.queryId = value;
	}

	public void setStatusCode(CS value) {
		this.statusCode = value;
	}

	public void setParameterList(PRPAMT201307UV02ParameterList value) {
		this.parameterList = value;
	}
}
