/*
 * Bean for card identity data: NIR and certified NIR, usage and family names, first names, birth
 * date and birth rank, with null fields omitted from JSON. Both NIR setters strip spaces before
 * storing. First names live in an array that can be joined into, or rebuilt from, one
 * space-separated string.
 */
package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import zenvizo.util.StringUtility;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Vitale {
	String nir;
	String nirCertifie;
	String nomUsage;
	String nomFamille;
	String prenom[];
	String dateNaissance;
	/**
	 * Stays 1 unless a setter changes it.
	 */
	int rangDeNaissance = 1; 

	public String getNir() {
		return nir;
	}

	public void setNir(String nir) {
		// Spaces are replaced with nothing through StringUtility.replace, so stored NIR values
		// carry no spaces.
		this.nir = StringUtility.replace(nir, " ", "");
	}

	public String getNirCertifie() {
		return nirCertifie;
	}

	public void setNirCertifie(String nirCertifie) {
		this.nirCertifie = StringUtility.replace(nirCertifie, " ", "");
	}

	public String getNomUsage() {
		return nomUsage;
	}

	public void setNomUsage(String nomUsage) {
		this.nomUsage = nomUsage;
	}

	public String getNomFamille() {
		return nomFamille;
	}

	public void setNomFamille(String nomFamille) {
		this.nomFamille = nomFamille;
	}

	public String[] getPrenom() {
		return prenom;
	}

	public void setPrenom(String[] prenom) {
		this.prenom = prenom;
	}

	public String getDateNaissance() {
		return dateNaissance;
	}

	public void setDateNaissance(String dateNaissance) {
		this.dateNaissance = dateNaissance;
	}

	public int getRangDeNaissance() {
		return rangDeNaissance;
	}

	public void setRangDeNaissance(int rangDeNaissance) {
		this.rangDeNaissance = rangDeNaissance;
	}

	public String showPrenomsAsString() {
		// Joins the prenom array with single spaces; buildPrenomsFromString is the reverse step.
		return StringUtility.ToString(prenom, " ");
	}


	/**
	 * Splits s on spaces and replaces any previous prenom array as a whole.
	 */
	public void buildPrenomsFromString(String s) {
		prenom = StringUtility.toArray(s, " ",true);
	}

}
