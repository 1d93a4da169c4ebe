package zenvizo.port.mss.vihf;

import com.dmp.common.vihf.ModeAcces;

/**
 * Identify all fields referenced in the Mss entity
 */
public enum VIHFMssFields {
	VIHF_Version("VIHF_Version"),
	PurposeOfUse("PurposeOfUse"),
	Profil_Utilisateur("Profil_Utilisateur"),
	Profil_VIHF("Profil_VIHF"),
	Secteur_Activite("Secteur_Activite"),
	/**
	 * Resource_Id and Subject_Id carry full URN attribute names rather than short labels, so
	 * toString() returns the URN.
	 */
	Resource_Id("urn:oasis:names:tc:xacml:2.0:resource:resource-id"),
	Ressource_URN("Ressource_URN"),
	Subject_Id("urn:oasis:names:tc:xspa:1.0:subject:subject-id"),
	Identifiant_Structure("Identifiant_Structure"),
	/**
	 * The constant name and the emitted field name differ: LPS_Type prints as "LPS_Version".
	 */
	LPS_Type("LPS_Version"),
	LPS_ID("LPS_ID"),
	LPS_Nom("LPS_Nom");
	
	private String fieldName;

	VIHFMssFields(String fieldName) {
		this.fieldName  = fieldName;
	}
	
	/**
	 * Determine if this is an optional field
	 * @param modeAcces the access mode
	 * @return true if the field is optional
	 */
	public boolean isOptional(ModeAcces modeAcces) {
		// Any constant not listed below (Resource_Id, LPS_Type, LPS_ID) falls through to true; the
		// access mode is not consulted, so every mode gets the same answer.
		switch(this) {
			case VIHF_Version :
			case Profil_Utilisateur :
			case Profil_VIHF : 
			case Secteur_Activite : 
			case Ressource_URN : 
			case Subject_Id: 
			case Identifiant_Structure :
			case PurposeOfUse :
			case LPS_Nom :
			return false;
		}
		return true;
	}
	
	/**
	 * This constructor leaves fieldName null, so toString() would return null for a constant built
	 * with it.
	 */
	VIHFMssFields() {}
	
	@Override
	public String toString() { return fieldName; }
}
