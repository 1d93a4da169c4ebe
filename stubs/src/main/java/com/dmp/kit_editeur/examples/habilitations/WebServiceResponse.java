package com.dmp.kit_editeur.examples.habilitations;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the DMP editor kit's habilitations WebServiceResponse (not served by any public
 * registry): the status ("DMPOk" or an error code) and its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WebServiceResponse", namespace = "urn:si-dmp-habilitations")
public class WebServiceResponse {
	@XmlElement(namespace = "urn:si-dmp-habilitations")
	protected String status;
	@XmlElement(namespace = "urn:si-dmp-habilitations")
	protected String context;

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String value) {
		this.context = value;
	}
}
