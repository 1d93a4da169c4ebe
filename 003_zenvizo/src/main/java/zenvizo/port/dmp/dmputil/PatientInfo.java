package zenvizo.port.dmp.dmputil;

/**
 * A patient as the local database knows it (PATIENT_INFO or the hospital's patient tables):
 * the candidates a Vitale card is matched against (DmpInfo) and the patient of a stay (HospiDmp).
 * The birth date is text, dd/MM/yyyy.
 */
public class PatientInfo extends BaseBean {

	private static final long serialVersionUID = 1L;

	int ipp;
	String ippAlpha;
	String insc;
	String nss;
	String civilite;
	String nomUsuel;
	String nomPatronymique;
	String prenom;
	String sexe;
	String dateNaissance;
	String addr1;
	String addr2;
	String addr3;
	String codePostal;
	String ville;
	String telephone1;
	String telephone2;
	String email;

	public int getIpp() {
		return ipp;
	}

	public void setIpp(int ipp) {
		this.ipp = ipp;
	}

	public String getIppAlpha() {
		return ippAlpha;
	}

	public void setIppAlpha(String ippAlpha) {
		this.ippAlpha = ippAlpha;
	}

	public String getInsc() {
		return insc;
	}

	public void setInsc(String insc) {
		this.insc = insc;
	}

	public String getNss() {
		return nss;
	}

	public void setNss(String nss) {
		this.nss = nss;
	}

	public String getCivilite() {
		return civilite;
	}

	public void setCivilite(String civilite) {
		this.civilite = civilite;
	}

	public String getNomUsuel() {
		return nomUsuel;
	}

	public void setNomUsuel(String nomUsuel) {
		this.nomUsuel = nomUsuel;
	}

	public String getNomPatronymique() {
		return nomPatronymique;
	}

	public void setNomPatronymique(String nomPatronymique) {
		this.nomPatronymique = nomPatronymique;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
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

	public String getAddr1() {
		return addr1;
	}

	public void setAddr1(String addr1) {
		this.addr1 = addr1;
	}

	public String getAddr2() {
		return addr2;
	}

	public void setAddr2(String addr2) {
		this.addr2 = addr2;
	}

	public String getAddr3() {
		return addr3;
	}

	public void setAddr3(String addr3) {
		this.addr3 = addr3;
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

	public String getTelephone1() {
		return telephone1;
	}

	public void setTelephone1(String telephone1) {
		this.telephone1 = telephone1;
	}

	public String getTelephone2() {
		return telephone2;
	}

	public void setTelephone2(String telephone2) {
		this.telephone2 = telephone2;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Replaces each null text field with an empty string; the numeric IPP is left as it is.
	 */
	public void nullToBlank() {
		if (ippAlpha == null)
			ippAlpha = "";
		if (insc == null)
			insc = "";
		if (nss == null)
			nss = "";
		if (civilite == null)
			civilite = "";
		if (nomUsuel == null)
			nomUsuel = "";
		if (nomPatronymique == null)
			nomPatronymique = "";
		if (prenom == null)
			prenom = "";
		if (sexe == null)
			sexe = "";
		if (dateNaissance == null)
			dateNaissance = "";
		if (addr1 == null)
			addr1 = "";
		if (addr2 == null)
			addr2 = "";
		if (addr3 == null)
			addr3 = "";
		if (codePostal == null)
			codePostal = "";
		if (ville == null)
			ville = "";
		if (telephone1 == null)
			telephone1 = "";
		if (telephone2 == null)
			telephone2 = "";
		if (email == null)
			email = "";
	}

	/**
	 * A copy with the same field values.
	 */
	public Object clone() {
		PatientInfo p = new PatientInfo();
		p.setIpp(ipp);
		p.setIppAlpha(ippAlpha);
		p.setInsc(insc);
		p.setNss(nss);
		p.setCivilite(civilite);
		p.setNomUsuel(nomUsuel);
		p.setNomPatronymique(nomPatronymique);
		p.setPrenom(prenom);
		p.setSexe(sexe);
		p.setDateNaissance(dateNaissance);
		p.setAddr1(addr1);
		p.setAddr2(addr2);
		p.setAddr3(addr3);
		p.setCodePostal(codePostal);
		p.setVille(ville);
		p.setTelephone1(telephone1);
		p.setTelephone2(telephone2);
		p.setEmail(email);
		return p;
	}
}
