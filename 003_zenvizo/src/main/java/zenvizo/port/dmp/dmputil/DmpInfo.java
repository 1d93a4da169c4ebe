/*
 * Serializable DMP state of one patient: card data, existence and authorization flags, candidate
 * PatientInfo entries, break-glass and emergency values, and consent date. The PatientInfo array
 * grows by one slot per add, and choosePatientInfo cuts it down to a single cloned entry.
 * nullToBlank and clone both walk into the nested VitaleData and PatientInfo beans.
 */
package zenvizo.port.dmp.dmputil;


public class DmpInfo extends BaseBean {
	
	private static final long serialVersionUID = 1270220614924209089L;

	VitaleData vitaleData;
	boolean dmpExists;
	boolean dmpAuthorized;
	PatientInfo patientInfo[];
	int brisDeGlace;
	int urgence;
	String dateConsentement;
	

	public VitaleData getVitaleData() {
		return vitaleData;
	}

	public void setVitaleData(VitaleData vitaleData) {
		this.vitaleData = vitaleData;
	}

	public boolean isDmpExists() {
		return dmpExists;
	}

	public void setDmpExists(boolean dmpExists) {
		this.dmpExists = dmpExists;
	}


	public boolean isDmpAuthorized() {
		return dmpAuthorized;
	}

	public void setDmpAuthorized(boolean dmpAuthorized) {
		this.dmpAuthorized = dmpAuthorized;
	}

	public PatientInfo[] getPatientInfo() {
		return patientInfo;
	}

	public void setPatientInfo(PatientInfo patientInfo[]) {
		this.patientInfo = patientInfo;
	}

	/**
	 * Copies into a new array one slot longer and writes at the last index. From null the first
	 * add gives length 1 at index 0; a third add copies two entries and writes index 2. A null
	 * argument is stored as is.
	 */
	public void addPatientInfo(PatientInfo patientInfo) {
		int idx = 0;
		if (this.patientInfo == null)
			this.patientInfo = new PatientInfo[1];
		else {
			PatientInfo tmp[] = new PatientInfo[this.patientInfo.length + 1];
			idx = (this.patientInfo.length + 1) - 1;
			System.arraycopy(this.patientInfo, 0, tmp, 0, this.patientInfo.length);
			this.patientInfo = tmp;
		}
		this.patientInfo[idx] = patientInfo;
	}
	
	/**
	 * A null array or an out-of-range index changes nothing. With three entries,
	 * choosePatientInfo(1) leaves a one-element array holding a clone of the former second entry.
	 */
	public void choosePatientInfo(int idx) {
		if (patientInfo != null && idx >= 0 && idx < patientInfo.length)
			setUniqPatientInfo((PatientInfo)patientInfo[idx].clone());
	}
	
	public void setUniqPatientInfo(PatientInfo patientInfo) {
		this.patientInfo = new PatientInfo[1];
		this.patientInfo[0] = patientInfo;
	}	

	public int getBrisDeGlace() {
		return brisDeGlace;
	}

	public void setBrisDeGlace(int brisDeGlace) {
		this.brisDeGlace = brisDeGlace;
	}

	public int getUrgence() {
		return urgence;
	}

	public void setUrgence(int urgence) {
		this.urgence = urgence;
	}

	public String getDateConsentement() {
		return dateConsentement;
	}

	public void setDateConsentement(String dateConsentement) {
		this.dateConsentement = dateConsentement;
	}
	

	/**
	 * Only dateConsentement is blanked here; nested beans blank their own fields through their
	 * nullToBlank.
	 */
	public void nullToBlank() {
		if (dateConsentement == null)
			dateConsentement = "";
		if (vitaleData != null)
			vitaleData.nullToBlank();
		if (patientInfo != null)
			for (int i=0; i<patientInfo.length; i++)
				patientInfo[i].nullToBlank();
	}
	
	/**
	 * Clones vitaleData and every PatientInfo into new objects; the int, boolean and String fields
	 * are copied by value or reference.
	 */
	public Object clone() {
		DmpInfo di = new DmpInfo();
		if (vitaleData != null)
			di.setVitaleData((VitaleData)vitaleData.clone());
		if (patientInfo != null) {
			PatientInfo tmp[] = new PatientInfo[patientInfo.length];
			for (int i=0; i<tmp.length; i++)
				tmp[i] = (PatientInfo)patientInfo[i].clone();
			di.setPatientInfo(tmp);
		}
		di.setBrisDeGlace(getBrisDeGlace());
		di.setUrgence(getUrgence());
		di.setDateConsentement(getDateConsentement());
		di.setDmpAuthorized(isDmpAuthorized());
		di.setDmpExists(isDmpExists());
		return di;
	}


}
