package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Organisation (etablissement, cabinet) a laquelle appartient le medecin
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Organisation {
	String identifiant;

	public String getIdentifiant() {
		return identifiant;
	}
	public void setIdentifiant(String identifiant) {
		this.identifiant = identifiant;
	}
}
