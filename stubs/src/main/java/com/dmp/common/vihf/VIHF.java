package com.dmp.common.vihf;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stand-in for the VIHF kit's VIHF interface (com.dmp.common.vihf, not served by any public
 * registry): the fields of the SAML token that identifies the user, his structure, his software
 * and the patient to the DMP (see com.dmp.security.vihf.VIHFImpl, which builds the assertion).
 */
public interface VIHF {
	List<Role> getRoles();

	void setIssuer(String val);

	void setCertificate(X509Certificate val);

	void setNameId(String val);

	void setIdentiteUtilisateurSubjectId(String val);

	void setSecteurActivite(String val);

	void setPatientId(String val);

	void setRessourceURN(String val);

	void setPurposeOfuse(PurposeOfUse val);

	void setIdentifiantStructure(String val);

	void setAuthnContextClassRef(String val);

	void setLPSID(String val);

	void setLPS_Nom(String val);

	void setLPS_Version(String val);

	void setLPS_ID_HOMOLOGATION_DMP(String val);
}
