package com.dmp.iheprofiles.xdsb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the JAXB class AdhocQueryRequest of the DMP kit's XDS.b / ebXML RegRep 3.0 types, which no
 * public registry serves: a JAXB-bound bean in namespace urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0, only the members the project calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdhocQueryRequest", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0")
@XmlRootElement(name = "AdhocQueryRequest", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0")
public class AdhocQueryRequest {
	@XmlElement(name = "ResponseOption", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0")
	protected ResponseOptionType responseOption;

	@XmlElement(name = "AdhocQuery", namespace = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0")
	protected AdhocQueryType adhocQuery;

	public ResponseOptionType getResponseOption() {
		return responseOption;
	}

	public void setResponseOption(ResponseOptionType value) {
		this.responseOption = value;
	}

	public AdhocQueryType getAdhocQuery() {
		return adhocQuery;
	}

	public void setAdhocQuery(AdhocQueryType value) {
		this.adhocQuery = value;
	}
}
