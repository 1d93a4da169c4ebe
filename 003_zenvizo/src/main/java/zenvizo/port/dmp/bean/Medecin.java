package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Medecin auteur de la requete: donne l'identite du submitter (see RequeteDmp.createSubmitter)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Medecin {
	String identifiant;
	String nom;
	String prenom;
	String profession;
	String specialite;
	Organisation organisation;

	public String getIdentifiant() {
		return identifiant;
	}
	public void setIdentifiant(String identifiant) {
		this.identifiant = identifiant;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
	public String getPrenom() {
		return prenom;
	}
	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}
	public String getProfession() {
		return profession;
	}
	public void setProfession(String profession) {
		this.profession = profession;
	}
	public String getSpecialite() {
		return specialite;
	}
	public void setSpecialite(String specialite) {
		this.specialite = specialite;
	}
	public Organisation getOrganisation() {
		return organisation;
	}
	public void setOrganisation(Organisation organisation) {
		this.organisation = organisation;
	}
}
