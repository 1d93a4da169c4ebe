package zenvizo.port.insi.bean;

import fr.ixneria.insirecvit.ObjectFactory;

/**
 * Beneficiary identity bean, converted to the request type by toAnsReq.
 */
public class Beneficiaire {
	protected Matricule matriculeIndividu;
	protected Matricule matriculeOD;
	protected String nomNaissance;
	/**
	 * The transient name fields are excluded from Java serialisation, and toAnsReq does not copy
	 * them.
	 */
	protected transient String nomPatronymique;
	protected transient String nomUsuel;
	protected String dateNaissance;
	protected String rangNaissance;


	/**
	 * Obtient la valeur de la propriété matriculeIndividu.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Matricule }
	 *     
	 */
	public Matricule getMatriculeIndividu() {
		return matriculeIndividu;
	}

	/**
	 * Définit la valeur de la propriété matriculeIndividu.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Matricule }
	 *     
	 */
	public void setMatriculeIndividu(Matricule value) {
		this.matriculeIndividu = value;
	}

	/**
	 * Obtient la valeur de la propriété matriculeOD.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Matricule }
	 *     
	 */
	public Matricule getMatriculeOD() {
		return matriculeOD;
	}

	/**
	 * Définit la valeur de la propriété matriculeOD.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Matricule }
	 *     
	 */
	public void setMatriculeOD(Matricule value) {
		this.matriculeOD = value;
	}

	/**
	 * Obtient la valeur de la propriété nomNaissance.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getNomNaissance() {
		return nomNaissance;
	}

	/**
	 * Définit la valeur de la propriété nomNaissance.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setNomNaissance(String value) {
		this.nomNaissance = value;
	}

	/**
	 * @return Returns the nomPatronymique.
	 */
	public String getNomPatronymique() {
		return nomPatronymique;
	}

	/**
	 * @param nomPatronymique The nomPatronymique to set.
	 */
	public void setNomPatronymique(String nomPatronymique) {
		this.nomPatronymique = nomPatronymique;
	}

	/**
	 * @return Returns the nomUsuel.
	 */
	public String getNomUsuel() {
		return nomUsuel;
	}
	
	/**
	 * @param nomUsuel The nomUsuel to set.
	 */
	public void setNomUsuel(String nomUsuel) {
		this.nomUsuel = nomUsuel;
	}

	/**
	 * Obtient la valeur de la propriété dateNaissance.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getDateNaissance() {
		return dateNaissance;
	}

	/**
	 * Définit la valeur de la propriété dateNaissance.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setDateNaissance(String value) {
		this.dateNaissance = value;
	}

	/**
	 * Obtient la valeur de la propriété rangNaissance.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRangNaissance() {
		return rangNaissance;
	}

	/**
	 * Définit la valeur de la propriété rangNaissance.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRangNaissance(String value) {
		this.rangNaissance = value;
	}
	
	/**
	 *  Convertit un objet Beneficiaire ZenviZo en Beneficiaire de l'api
	 * @param jbBeneficiaire
	 * @return
	 */
	public static fr.ixneria.insirecvit.Beneficiaire toAnsReq(Beneficiaire jbBeneficiaire) {
		// A null bean gives a null request object.
		if (jbBeneficiaire == 	null) return null;
		ObjectFactory fact = new ObjectFactory();

		fr.ixneria.insirecvit.Beneficiaire ansBeneficiaire= fact.createBeneficiaire();

		// Each field maps one to one. Matricule conversion is delegated to Matricule.toAnsReq, and
		// nomPatronymique and nomUsuel are not sent.
		ansBeneficiaire.setMatriculeIndividu(Matricule.toAnsReq(jbBeneficiaire.getMatriculeIndividu()));
		ansBeneficiaire.setMatriculeOD(Matricule.toAnsReq(jbBeneficiaire.getMatriculeOD()));
		ansBeneficiaire.setNomNaissance(jbBeneficiaire.getNomNaissance());
		ansBeneficiaire.setDateNaissance(jbBeneficiaire.getDateNaissance());
		ansBeneficiaire.setRangNaissance(jbBeneficiaire.getRangNaissance());

		return ansBeneficiaire;
	}

}
