package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Adresse postale d'un patient ou d'un representant legal
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Adresse {
	String numero;
	String rue;
	String complementRue;
	String codePostal;
	String ville;
	String pays;

	public String getNumero() {
		return numero;
	}
	public void setNumero(String numero) {
		this.numero = numero;
	}
	public String getRue() {
		return rue;
	}
	public void setRue(String rue) {
		this.rue = rue;
	}
	public String getComplementRue() {
		return complementRue;
	}
	public void setComplementRue(String complementRue) {
		this.complementRue = complementRue;
	}
	public String getCodePostal() {
		return codePostal;
	}
	public void setCodePostal(String codePostal) {
		this.codePostal = codePostal;
	}
	public String getVille() {
		return ville;
	}
	public void setVille(String ville) {
		this.ville = ville;
	}
	public String getPays() {
		return pays;
	}
	public void setPays(String pays) {
		this.pays = pays;
	}
}
