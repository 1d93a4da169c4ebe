package com.dmp.kit_editeur.examples.patients.source;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the DMP editor kit's PatientAccessResponse (not served by any public registry): the
 * answer to a patient web access creation or reset, with the login and the temporary password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PatientAccessResponse", namespace = "urn:si-dmp-patients")
public class PatientAccessResponse extends WebServiceResponse {
	@XmlElement(namespace = "urn:si-dmp-patients")
	protected String login;
	@XmlElement(namespace = "urn:si-dmp-patients")
	protected String password;

	public String getLogin() {
		return login;
	}

	public void setLogin(String value) {
		this.login = value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		this.password = value;
	}
}
