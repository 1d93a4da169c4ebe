package zenvizo.port.dmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Representant legal d'un patient (type de lien, identite, coordonnees); adresse is created eagerly like the patient's
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RepresentantLegal {
	String type;
	String civilite;
	String nom;
	String nomFamille;
	String nomUsage;
	String[] prenoms;
	String sexe;
	String dateNaissance;
	Adresse adresse = new Adresse();
	Adresse[] adresseAdditionnelle;
	Telephone[] telephone;
	String[] email;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCivilite() {
		return civilite;
	}
	public void setCivilite(String civilite) {
		this.civilite = civilite;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
	public String getNomFamille() {
		return nomFamille;
	}
	public void setNomFamille(String nomFamille) {
		this.nomFamille = nomFamille;
	}
	public String getNomUsage() {
		return nomUsage;
	}
	public void setNomUsage(String nomUsage) {
		this.nomUsage = nomUsage;
	}
	public String[] getPrenoms() {
		return prenoms;
	}
	public void setPrenoms(String[] prenoms) {
		this.prenoms = prenoms;
	}
	/**
	 * Adds one given name (IdentityChecker reads the DMP's name parts one at a time) to the
	 * prenoms that BeanTransformer reads.
	 */
	public void setPrenom(String prenom) {
		String[] p = prenoms == null ? new String[0] : prenoms;
		String[] n = new String[p.length + 1];
		System.arraycopy(p, 0, n, 0, p.length);
		n[p.length] = prenom;
		prenoms = n;
	}
	public String getSexe() {
		return sexe;
	}
	public void setSexe(String sexe) {
		this.sexe = sexe;
	}
	public String getDateNaissance() {
		return dateNaissance;
	}
	public void setDateNaissance(String dateNaissance) {
		this.dateNaissance = dateNaissance;
	}
	public Adresse getAdresse() {
		return adresse;
	}
	public void setAdresse(Adresse adresse) {
		this.adresse = adresse;
	}
	public Adresse[] getAdresseAdditionnelle() {
		return adresseAdditionnelle;
	}
	public void setAdresseAdditionnelle(Adresse[] adresseAdditionnelle) {
		this.adresseAdditionnelle = adresseAdditionnelle;
	}
	public Telephone[] getTelephone() {
		return telephone;
	}
	public void setTelephone(Telephone[] telephone) {
		this.telephone = telephone;
	}
	public String[] getEmail() {
		return email;
	}
	public void setEmail(String[] email) {
		this.email = email;
	}
}
