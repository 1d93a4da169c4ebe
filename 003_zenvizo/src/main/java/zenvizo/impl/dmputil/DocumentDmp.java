/*
 * Bean for one document attached to a hospital stay: internal and external codes and titles, the
 * author doctor, confidentiality and masking values, a selection flag and sending details.
 * HospiDmp keeps these in an array and sorts them on date, status, internal code, doctor surname
 * or internal title. Its saveSelected writes out only the documents whose selected flag is set.
 */
package zenvizo.impl.dmputil;

import zenvizo.port.dmp.dmputil.BaseBean;

public class DocumentDmp extends BaseBean {

	private static final long serialVersionUID = -3112126451962994581L;
	
	int internalDocumentId;
	/**
	 * Stored as text, so HospiDmp's date sorts order it with String.compareTo; that matches time
	 * order only for formats like yyyyMMddHHmmss, where larger units come first.
	 */
	String date;
    /**
     * HospiDmp's code and title sorts use internalCode and internalTitle as their keys, not code
     * and title.
     */
    String internalCode;
    String code;
    String internalTitle;
    String title;
    String internalDoctorId;
    String nomMedecin;
    String prenomMedecin;
    int specialite;
    String idNat;
    String niveauConfidentialite;
    String masquage;
    /**
     * Starts false; HospiDmp.saveSelected puts a document in its output only when this is true.
     */
    boolean selected;
    /**
     * The status sorts compare this as text, and a null value sorts first in ascending order.
     */
    String jbStatus;
    String dmpOid;
    String sendDate;
    String md5sum;

    public int getInternalDocumentId() {
		return internalDocumentId;
	}
	public void setInternalDocumentId(int internalDocumentId) {
		this.internalDocumentId = internalDocumentId;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getInternalTitle() {
		return internalTitle;
	}
	public void setInternalTitle(String internalTitle) {
		this.internalTitle = internalTitle;
	}
	public String getInternalCode() {
		return internalCode;
	}
	public void setInternalCode(String internalCode) {
		this.internalCode = internalCode;
	}
	public String getInternalDoctorId() {
		return internalDoctorId;
	}
	public void setInternalDoctorId(String internalDoctorId) {
		this.internalDoctorId = internalDoctorId;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getJbStatus() {
		return jbStatus;
	}
	public void setJbStatus(String jbStatus) {
		this.jbStatus = jbStatus;
	}
	public String getNiveauConfidentialite() {
		return niveauConfidentialite;
	}
	public void setNiveauConfidentialite(String niveauConfidentialite) {
		this.niveauConfidentialite = niveauConfidentialite;
	}
	public String getMasquage() {
		return masquage;
	}
	public void setMasquage(String masquage) {
		this.masquage = masquage;
	}
	public String getDmpOid() {
		return dmpOid;
	}
	public void setDmpOid(String dmpOid) {
		this.dmpOid = dmpOid;
	}
	public String getSendDate() {
		return sendDate;
	}
	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}
	public String getPrenomMedecin() {
		return prenomMedecin;
	}
	public void setPrenomMedecin(String prenomMedecin) {
		this.prenomMedecin = prenomMedecin;
	}
	public String getNomMedecin() {
		return nomMedecin;
	}
	public void setNomMedecin(String nomMedecin) {
		this.nomMedecin = nomMedecin;
	}
	public int getSpecialite() {
		return specialite;
	}
	public void setSpecialite(int specialite) {
		this.specialite = specialite;
	}
	public String getIdNat() {
		return idNat;
	}
	public void setIdNat(String idNat) {
		this.idNat = idNat;
	}
	public String getMd5sum() {
		return md5sum;
	}
	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}
}
