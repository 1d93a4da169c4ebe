/*
 * Describes one card reader slot and, through the five-argument constructor, reads the card in
 * that slot into a CpsProfessionnelDeSante. It fetches keys and certificates through a JCA
 * provider from CpsTool, then the activity sector, billing situation, codes and names, then three
 * values decoded from extensions of the signing certificate. That provider is registered globally
 * only while the read runs. The no-argument constructor builds an empty record with slot 0 and
 * does no card access.
 */
package zenvizo.clisante.cps;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import zenvizo.util.CpsProfessionnelDeSante;

import org.apache.log4j.Logger;

public class CpsInfo {

	private static final Logger log4j = Logger.getLogger("clisante");
	
	private CpsProfessionnelDeSante professionnelDeSante;
	private long slot;
	private String description;
	private String label;
	private String serialNumber;
	
	public CpsInfo() {
		this.slot = 0L;
		this.description = null;
		this.label = null;
		this.serialNumber = null;
		this.professionnelDeSante = new CpsProfessionnelDeSante();
	}
	
	/**
	 * codePorteur is passed to every CpsTool read. Any failure is logged and rethrown, so a
	 * half-filled object never reaches the caller.
	 */
	public CpsInfo(long slot, String codePorteur, String descr, String lab, String sn) throws Exception, PKCS11Exception, CertificateException {
		this.slot = slot;
		this.description = descr;
		this.label = lab;
		this.serialNumber = sn;
		this.professionnelDeSante = new CpsProfessionnelDeSante();
		this.professionnelDeSante.setSlot(slot);
		
		Provider securityProvider = null;
		
		try {
			CpsTool cpsTool = CpsTool.getInstance();
			
			securityProvider = cpsTool.getSecurityProvider(slot);
			// Removing a provider of the same name first lets insertProviderAt take effect, since
			// it does nothing for a name already installed. Position 1 gives this provider top
			// priority for JCA lookups during the reads.
			if (Security.getProvider(securityProvider.getName()) != null) {
				Security.removeProvider(securityProvider.getName());
			}
			Security.insertProviderAt(securityProvider, 1);
			
			// Index 0 is stored as the signature key and index 1 as the authentication key, and
			// the certificates below follow the same order. An array shorter than two throws
			// ArrayIndexOutOfBoundsException.
			PrivateKey[] keys = cpsTool.getPrivateKeys(securityProvider, codePorteur);
			this.professionnelDeSante.setSignPrivateKey(keys[0]);
			this.professionnelDeSante.setAuthPrivateKey(keys[1]);
			
			X509Certificate[] certificates = cpsTool.getCertificates(securityProvider, codePorteur);
			this.professionnelDeSante.setSignCertificate(certificates[0]);
			this.professionnelDeSante.setAuthCertificate(certificates[1]);
			
			this.professionnelDeSante.setSecteurActivite(cpsTool.getSecteurActivite(slot, codePorteur));
			
			this.professionnelDeSante.setSituationFacturation(cpsTool.getSituationFacturation(slot, codePorteur));
			
			String[] values = cpsTool.getInfoPS(slot, codePorteur);
			this.professionnelDeSante.setCode(values[0]);
			this.professionnelDeSante.setCodeSpecialite(values[1]);
			
			values = cpsTool.getNamePS(slot, codePorteur);
			this.professionnelDeSante.setNom(values[0]);
			this.professionnelDeSante.setPrenom(values[1]);
			
			// getExtensionValue returns the DER-encoded extension, or null when it is absent. Only
			// the last byte is used as the code, and an absent extension leaves the field unset.
			byte[] byteArray = certificates[0].getExtensionValue("1.2.250.1.71.1.2.7");
			if(byteArray != null)
				this.professionnelDeSante.setFonctionPS(FONCTION_PS.get(byteArray[byteArray.length-1]));
			
			// Training functions resolve through FONCTION_PS_FORMATION.get, which throws
			// IllegalArgumentException for an unknown code. For example, a last byte of 10 yields
			// "MEDECIN_EN_FORMATION".
			byteArray = certificates[0].getExtensionValue("1.2.250.1.71.1.2.8");
			if(byteArray != null)
				this.professionnelDeSante.setFutureFonctionPS(FONCTION_PS_FORMATION.get(byteArray[byteArray.length-1]));
			
			// Here the last byte indexes the CpsTool.TypeCarte array directly, so a value outside
			// its bounds throws.
			byteArray = certificates[0].getExtensionValue("1.2.250.1.71.1.2.2"); //TypeCarte
			if(byteArray != null)
				this.professionnelDeSante.setTypeCarte(CpsTool.TypeCarte[byteArray[byteArray.length-1]]);
			
		} catch (Throwable e) {
			log4j.error("Erreur de lecture de la carte CPS : " + e.getMessage());
			throw e;
		} finally {
			// Runs on success and failure alike, so the provider inserted above never stays
			// registered after the constructor. It is still null when CpsTool failed before
			// returning one.
			if (securityProvider != null)
				Security.removeProvider(securityProvider.getName());
		}
		
	}

	public CpsProfessionnelDeSante getProfessionnelDeSante() {
		return this.professionnelDeSante;
	}
	
	public long getSlot() {
		return this.slot;
	}
	public void setSlot(long slot) {
		this.slot = slot;
	}
	
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getLabel() {
		return this.label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getSerialNumber() {
		return this.serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
}
