/*
 * Declares getter and setter pairs for VIHF values on the MSS port: user name, identity and
 * profiles, structure identifier and type, patient and resource identifiers, purpose of use, LPS
 * identifier, name and version, an X509 certificate, issuer, NameID, authentication context and a
 * Joda-Time validity window. Implementations hold the values, and the interface only fixes their
 * names and types.
 */
package zenvizo.port.mss.vihf;

import com.dmp.common.vihf.AuthentificationType;
import com.dmp.common.vihf.IdStructureType;
import com.dmp.common.vihf.PurposeOfUse;

import java.security.cert.X509Certificate;

import org.joda.time.DateTime;

public interface VIHFMss {

	String getSecteurActivite();
	void setSecteurActivite(String val);

	String getPatientId();
	void setPatientId(String val);

	ProfilUtilisateur getProfilUtilisateur();
	void setProfilUtilisateur(ProfilUtilisateur val);

	ProfilVIHF getProfilVIHF();
	void setProfilVIHF(ProfilVIHF val);

	PurposeOfUse getPurposeOfUse();
	void setPurposeOfUse(PurposeOfUse val);

	String getRessourceURN();
	void setRessourceURN(String val);

	String getIdentiteUtilisateurSubjectId();
	void setIdentiteUtilisateurSubjectId(String val);

	String getPssiURI();
	void setPssiURI(String val);

	String getIdentifiantStructure();
	void setIdentifiantStructure(String val);

	IdStructureType getIdStructureType();
	void setIdStructureType(IdStructureType val);

	String getLPSID();
	void setLPSID(String val);

	X509Certificate getCertificate();
	void setCertificate(X509Certificate val);

	String getLPS_Nom();
	void setLPS_Nom(String val);

	String getLPS_Version();
	void setLPS_Version(String val);
	
	String getNomUtilisateur();
	void setNomUtilisateur(String val);
	
	String getPrenomUtilisateur();
	void setPrenomUtilisateur(String val);

	String getNomStructure();
	void setNomStructure(String val);
	
	String getNameId();
	void setNameId(String val);
	
	String getAuthnContextClassRef();
	void setAuthnContextClassRef(String val);

	/**
	 * Authentication type is the only property here with a getter and no setter.
	 */
	AuthentificationType getAuthentificationType();
	
	String getIssuer();
	void setIssuer(String val);

	DateTime getNotBefore();
	void setNotBefore(DateTime val);

	DateTime getNotOnOrAfter();
	void setNotOnOrAfter(DateTime val);
}
