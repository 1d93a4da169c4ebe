/*
 * Wraps a native PKCS#11 module for CPS smart cards behind a lazily created shared object that
 * loads the module for the running OS and initialises it once. From there it lists slots and
 * mechanisms, finds certificates and private keys through a JCA PKCS11 keystore, reads
 * ASN.1-encoded data objects, and signs. The card-reading and signing methods check the init flag
 * first. They then close every session on the slot, open a new serial session and log in with the
 * holder's code before searching objects by class and label. Two routes reach the card: direct
 * calls on the wrapper handle, and a SunPKCS11 provider configured with the same library path and
 * slot.
 */
package zenvizo.clisante.cps;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import zenvizo.util.ClassVersion;
import zenvizo.util.CpsSecteurActivite;
import zenvizo.util.CpsSituationFacturation;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import sun.security.pkcs11.SunPKCS11;

/**
 * Outil pour avoir tous les objets necessaires a l'utilisation de la carte CPS.
 * Cela necessite d'avoir chargé une librairie native.
 * 
 */
@ClassVersion(date = "25/01/2022",
		  reason = "Correction suite au premier retour de l'homologation")
public class CpsTool {
	protected static Logger log4j = Logger.getLogger("clisante");
	
	public static final String signCertificateName = "Certificat de Signature CPS";
	public static final String authCertificateName = "Certificat d'Authentification CPS";
	
	public static String[] TypeCarte = { "CPS", "CPF", "CDE-CPE", "CPA" };

    /**
     * Shared object handed out by getInstance; the constructor sets it only after C_Initialize and
     * C_GetInfo succeed, and getInstance assigns it in every successful case, including when the
     * module was already initialised.
     */
    private static CpsTool instance = null;

    /**
     * Picks the module file from os.name, lower-cased: a name containing "win" is tested first,
     * then one containing "mac"; any other system throws a RuntimeException. The constructor and
     * both provider configurations call this, so they all load the same file.
     */
    public static String getCryptolibPath() {
		if (System.getProperty("os.name").toLowerCase().contains("win")) {
            return "C:\\Windows\\System32\\cps3_pkcs11_w64.dll";
		} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			return "/Library/Application Support/santesocial/CPS/tools/libcps3_pkcs11_osx.dylib";
        } else {
            throw new RuntimeException("Votre systeme d'exploitation ne gere pas la Cryptolib CPS");
        }
    }
    /**
     * Non-null in every constructed object, because a failed connection makes the constructor
     * throw.
     */
    private PKCS11 lib;
    /**
     * True once C_Initialize succeeded or the module reported it was already initialised; every
     * card method refuses to run while it is false, and finalize clears it.
     */
    boolean init;


    private CpsTool() throws Exception {
        String path = getCryptolibPath();
        try {
            // An IOException while loading is swallowed and turned into the CRYPTOLIB_NOTFOUND
            // exception in the else branch.
            this.lib = PKCS11Connector.connectToPKCS11Module(path);
        } catch (IOException ioe) {
            this.lib = null;
        }

        if (this.lib != null) {
        	try {
	            this.lib.C_Initialize(null, false);
	            // The returned info is discarded; the call only checks that the module answers
	            // after initialisation.
	            this.lib.C_GetInfo();
	            init = true;
	            instance = this;
        	} catch (PKCS11Exception e) {
        		// The module was already initialised earlier in this process, for example by a
        		// previous instance. This object may still use it, so it is flagged ready, and
        		// getInstance then makes it current.
        		if ("CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(e.getMessage())) {
	            	init = true;
	            	log4j.warn("Warn Operation C_Initialize echouee : " + e.getErrorCode() + " : " + e.getMessage());
	            } else {
	            	log4j.error("Err Operation C_Initialize echouee : " + e.getErrorCode() + " : " + e.getMessage());
	            	// Any other PKCS#11 error propagates, so getInstance stores nothing and its
	            	// next call tries again from scratch.
	            	throw e;
	            }
        	}
        } else {
        	throw new Exception("CRYPTOLIB_NOTFOUND");
        }
    }

    /** constante d'algo de signature */
    public static long RSA_SHA1 = PKCS11Constants.CKM_SHA1_RSA_PKCS;
    /** constante d'algo de signature */
    public static long RSA_SHA256 = PKCS11Constants.CKM_SHA256_RSA_PKCS;

    /**
     * Builds the object on the first call or after reinitInstance; if the constructor throws,
     * instance keeps its previous value and the exception reaches the caller.
     */
    public static CpsTool getInstance() throws Exception {
        
    	if (instance == null)
        {
            instance = new CpsTool();
        }
        return instance;
    }
    
    /** Oublie l'instance courante ; la prochaine demande en creera une nouvelle. */
    public static void reinitInstance()
    {
        instance = null;
    }
    
	/**
	 * Run by the garbage collector. It finalizes the module only while no instance is current. An
	 * object dropped through reinitInstance after a replacement has been built therefore leaves
	 * the module initialised. Every failure, including the null-library exception thrown inside,
	 * is caught and logged, so nothing escapes.
	 */
	@Override
	public void finalize() throws Exception {
		try
		{
	        if (lib != null) {
	            
	        	try {
	        		// The native module is shared: it stays initialised while another instance is current.
	        		if (instance == null) {
	        			lib.C_Finalize(null);
	        		}
	        		init = false;
	        	} catch (PKCS11Exception e) {
	        		log4j.error("CpsTool - finalize - Operation echouee : " + e.getErrorCode());
	            }
	        } else {
	        	log4j.error("CpsTool - finalize - librairie nulle");
	        	throw new Exception("La librairie est inaccessible");
	        }
		}
		catch(Throwable t)
		{
			log4j.error("CpsTool - finalize - Une erreur inattendue est survenue : ", t);
		}
    }

    /**
     * Retourne les infos des cartes presentes dans les lecteurs, ou null si aucune.
     * @throws CertificateException *
     */
    public CpsInfo[] getCpsList(String codePorteur) throws Exception {
    	// An object can exist with init false only if construction threw after connecting, so this
    	// guards objects reached outside getInstance.
    	if (!init) {
    		throw new RuntimeException("CPS_NOT_INITIALIZED");
    	}
    	if (this.lib != null) {
	        // The argument true asks only for slots that hold a token, so empty readers are not
	        // listed.
	        long[] slotList = this.lib.C_GetSlotList(true);
	        if (slotList.length == 0) {
	            // No card gives null, not an empty array; callers must test for null before
	            // iterating.
	            return null;
	        }
	        // One entry per slot, in the order the module returned the slots; each entry receives
	        // the same holder code.
	        CpsInfo[] cpsInfos = new CpsInfo[slotList.length];
	        for (int i = 0; i < slotList.length; i ++) {
	            cpsInfos[i] = this.getCpsInfo(slotList[i], codePorteur);
            }
            return cpsInfos;
        } else {
        	log4j.error("CpsTool - getCpsList - librairie nulle");
        	throw new Exception("La librairie est inaccessible");
        }
    }
    
    /**
     * Reads slot and token descriptions without opening a session. The fixed-size char arrays
     * become strings as they are, so any space padding from the PKCS#11 fields is kept.
     */
    private CpsInfo getCpsInfo(long slot, String codePorteur) throws Exception, PKCS11Exception, CertificateException {
        CK_SLOT_INFO slotInfo = this.lib.C_GetSlotInfo(slot);
        CK_TOKEN_INFO tokenInfo = this.lib.C_GetTokenInfo(slot);
        
        return new CpsInfo(slot, codePorteur, new String(slotInfo.slotDescription),
                new String(tokenInfo.label), new String(tokenInfo.serialNumber));
    }

    /**
     * Queries each mechanism reported for the slot and keeps the order of C_GetMechanismList. A
     * PKCS#11 error is logged and falls through to the "inaccessible" exception. That exception
     * and any other Throwable are then caught, so failure gives null rather than an exception.
     */
    public CK_MECHANISM_INFO[] getMechanismInfo(long slotID) throws Exception { 
    	
    	try
    	{
	    	if (this.lib != null) {
		    	try {
		            long[] types = this.lib.C_GetMechanismList(slotID);
		            CK_MECHANISM_INFO[] mec_infos = new CK_MECHANISM_INFO[types.length];
		    
		            for (int i = 0; i < types.length; i++) {
		                mec_infos[i] = this.lib.C_GetMechanismInfo(slotID, types[i]);
		            }
		            return mec_infos;
		        } catch (PKCS11Exception e) {
		        	log4j.error("Operation echouee : " + e.getErrorCode()); 
		        }
	    	}
	    	log4j.error("La librairie est nulle");
	    	throw new Exception("La librairie est inaccessible");
    	}
    	catch(Throwable t)
    	{
    		log4j.error("Une erreur inattendue est survenue : ", t);
    		return null;
    	}
    }
    
    /**
     * Retourne le CpsProvider nécessaire à l'utilisation de la signature CPS
     * 
     * @return Provider
     * @throws Exception 
     */
	public Provider getSecurityProvider(long slot) throws Exception {
		log4j.debug("CpsTool - getSecurityProvider");
		
		Provider securityProvider = null;
		String providerName = "CPS";
		// Security.getProvider returns null when nothing is registered under this name, which
		// sends control into the configuration branch.
		securityProvider = Security.getProvider(providerName);
		
		// CPS Provider not found, configure it
		if (securityProvider == null) {
			StringBuilder cardConfig = new StringBuilder();
			cardConfig.append("library=").append(getCryptolibPath()).append("\n");
			cardConfig.append("name=").append(providerName).append("\n");
			cardConfig.append("slot=").append(slot).append("\n");
			cardConfig.append("description=").append("CPS Cryptoki Library").append("\n");
			// These four combined hash-and-RSA mechanisms are switched off in this provider, so
			// signatures through it cannot use them.
			cardConfig.append("disabledMechanisms = {\nCKM_SHA224_RSA_PKCS \nCKM_SHA256_RSA_PKCS \nCKM_SHA384_RSA_PKCS \nCKM_SHA512_RSA_PKCS \n}\n");
			
			// Since Java 9 the provider takes its configuration through configure(); "--" marks
			// inline text instead of a file name.
			securityProvider = Security.getProvider("SunPKCS11").configure("--" + cardConfig);
			log4j.debug("\tsecurityProvider loaded:" + securityProvider + " (" + securityProvider.getName() + ")");
		}
		
		return securityProvider;
	}
	
    /**
     * Retourne les certificats de l'utilisateur.
     * Ces certificats font partie de la chaine de certification CPS
     * @param securityProvider
     * @param codePorteur 
     * @return X509Certificate[certificat de signature, certificat d'authentification]
     * @throws Exception 
     */
    public X509Certificate[] getCertificates(Provider securityProvider, String codePorteur) throws Exception {
    	
    	// Loading a PKCS11 keystore takes a null stream; the holder's code logs the keystore into
    	// the token.
    	KeyStore keystore = KeyStore.getInstance("PKCS11", securityProvider);
    	char[] codePin = codePorteur.toCharArray();
        keystore.load(null, codePin);
        
        // Fixed layout: index 0 for the signature certificate, index 1 for the authentication
        // certificate; an index with no match stays null.
        X509Certificate[] certifs = new X509Certificate[2]; 
        
        if(keystore != null)
        {
	        // Only key entries are examined, so certificates that have no private key on the card
	        // are ignored.
	        for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements();)
	        {
	            String alias = e.nextElement();
	
	            if (keystore.isKeyEntry(alias)) {
	                X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
	              	if(cert != null)
	        		{ // id-kp-emailProtection (1.3.6.1.5.5.7.3.4) : certificat de signature
	         		    // Only the first extended key usage OID is checked, and only its last
	         		    // character. For example, 1.3.6.1.5.5.7.3.4 ends in 4 and fills index 0,
	         		    // while 1.3.6.1.5.5.7.3.2 ends in 2 and fills index 1. A later alias with
	         		    // the same ending overwrites an earlier one.
	         		    if (cert.getExtendedKeyUsage().get(0).endsWith("4"))
	         		    {
	         		    	certifs[0] = (X509Certificate) keystore.getCertificate(alias);
	         		    // id-kp-clientAuth (1.3.6.1.5.5.7.3.2) : certificat d'authentification
	         		    } else if (cert.getExtendedKeyUsage().get(0).endsWith("2")) {
	         		    	certifs[1] = (X509Certificate) keystore.getCertificate(alias);
	         		    }
	            	}
	            }
	        }
        }
        
        return certifs;
    }
    
    /**
     * Retourne la clef privée de l'utilisateur
     * 
     * @param securityProvider
     * @param codePorteur 
     * @return PrivateKey[Clef privée de signature, Clef privée d'authentification]
     * @throws Exception 
     */
    public PrivateKey[] getPrivateKeys(Provider securityProvider, String codePorteur) throws Exception {
    	
    	// Opens a keystore of its own with the same code, so the keys are found independently of
    	// any earlier getCertificates call.
    	KeyStore keystore = KeyStore.getInstance("PKCS11", securityProvider);
    	char[] codePin = codePorteur.toCharArray();
        keystore.load(null, codePin);
        
        PrivateKey[] keys = new PrivateKey[2];
        
        if(keystore != null)
        {
	        for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements();)
	        {
	            String alias = e.nextElement();
	
	            if (keystore.isKeyEntry(alias)) {
	                
	            	X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
	                
	            	if(cert != null)
            		{ // id-kp-emailProtection (1.3.6.1.5.5.7.3.4) : clef de signature
             		    // Same matching rule as getCertificates, so keys[0] and keys[1] pair with
             		    // certifs[0] and certifs[1] from that method.
             		    if (cert.getExtendedKeyUsage().get(0).endsWith("4"))
             		    {
             		    	// The holder's code also serves as the key password for each entry.
             		    	keys[0] = (PrivateKey) keystore.getKey(alias, codePin);
	             		// id-kp-clientAuth (1.3.6.1.5.5.7.3.2) : clef d'authentification
             		    } else if (cert.getExtendedKeyUsage().get(0).endsWith("2")) {
             		    	keys[1] = (PrivateKey) keystore.getKey(alias, codePin);
             		    }
            		}
	            }
	        }
	    }
        
        return keys;
    }
    
    /**
     * Retourne les infos de la PS
     * <p><u> Donnees </u></p>
     * CPS_INFO_PS (label)<br>
     * <blockquote>
     *  [17] Informations
     * </blockquote>
     * @param slot
     * @return String[Identifiant, Nom]
     * @throws PKCS11Exception
     */
    public String[] getInfoPS(long slot, String codePorteur) throws PKCS11Exception {
    	if (!init) {
    		throw new RuntimeException("CPS_NOT_INITIALIZED");
    	}
    	
		// Closing every session on the slot first means sessions left open by earlier calls here
		// cannot interfere with this one.
		this.lib.C_CloseAllSessions(slot);
		long session = this.lib.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
		// Logs in as the normal user with the holder's code; a rejected code surfaces here as a
		// PKCS11Exception.
		this.lib.C_Login(session, PKCS11Constants.CKU_USER, codePorteur.toCharArray(), false);
		
		CK_ATTRIBUTE classAttr = new CK_ATTRIBUTE();
		// All four attributes must match: a public data object stored on the token under the label
		// CPS_INFO_PS.
		classAttr.type = PKCS11Constants.CKA_CLASS;
		classAttr.pValue = iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA; 
		
		CK_ATTRIBUTE tokenAttr = new CK_ATTRIBUTE();
		tokenAttr.type = PKCS11Constants.CKA_TOKEN;
		tokenAttr.pValue = true;
		
		CK_ATTRIBUTE privateAttr = new CK_ATTRIBUTE();
		privateAttr.type = PKCS11Constants.CKA_PRIVATE;
		privateAttr.pValue = false;
		
		CK_ATTRIBUTE labelAttr = new CK_ATTRIBUTE();
		labelAttr.type = PKCS11Constants.CKA_LABEL;
		labelAttr.pValue = "CPS_INFO_PS";
		
		CK_ATTRIBUTE[] attributsRecherche = {classAttr, tokenAttr, privateAttr, labelAttr};
		
		this.lib.C_FindObjectsInit(session, attributsRecherche, false);
		// Asks for at most one handle, so when several objects share the label only the first one
		// found is read.
		long[] objHandle = this.lib.C_FindObjects(session, 1);
		// The search is finished before any other call, because a PKCS#11 session allows only one
		// active search at a time.
		this.lib.C_FindObjectsFinal(session);
		
		if (objHandle == null || objHandle.length == 0) {
			throw new RuntimeException("Objet Information PS non trouve");
		} else  {
			
			CK_ATTRIBUTE[] attribsRecup = new CK_ATTRIBUTE[1];
			attribsRecup[0] = new CK_ATTRIBUTE();
			attribsRecup[0].type = PKCS11Constants.CKA_VALUE;
			// After this call pValue holds the object's value, read below as a byte array.
			this.lib.C_GetAttributeValue(session, objHandle[0], attribsRecup, false);		
			
			String[] values = new String[2];
			try
			{
				byte[] bytes = (byte[])attribsRecup[0].pValue;
				ASN1InputStream in = new ASN1InputStream(bytes);
				// The value must be an application-specific element wrapping a SEQUENCE of
				// context-tagged fields. Any other shape raises a cast exception, which the catch
				// logs, leaving both result slots null.
				DERApplicationSpecific primitive = (DERApplicationSpecific)in.readObject();
				
				// 16 : tag ASN.1 SEQUENCE
				ASN1Sequence seq = (ASN1Sequence)primitive.getObject(16);
				Enumeration secEnum = seq.getObjects();
				
				while (secEnum.hasMoreElements()) {
						
					DERTaggedObject seqObj = (DERTaggedObject)secEnum.nextElement();
					
					// Tag 1 fills index 0 and tag 5 fills index 1; other tags are skipped, and a
					// repeated tag overwrites the earlier value.
					switch(seqObj.getTagNo()) {
						case 1://IdentifiantPS
							values[0] = parseASN1(seqObj);
							break;
						case 5://NomPS
							values[1] = parseASN1(seqObj);
							break;
						default:
							break;
					}
				}
				in.close();
			}
			catch(Exception e)
			{
				log4j.error("Une erreur est survenue", e);
			}
			
			// Reached after a decoding failure too, so the session is closed whether or not
			// parsing worked; no logout is issued first.
			this.lib.C_CloseSession(session);
			
			return values;
		}
    }
    
    /**
     * Retourne le nom et l'identifiant de la PS
     * <p><u> Donnees </u></p>
     * CPS_NAME_PS (label)<br>
     *  [3] NomPS<br>
     * <blockquote>
     *  [17] Informations
     * </blockquote>
     * @param slot
     * @return String[Identifiant, Nom]
     * @throws PKCS11Exception
     */
    public String[] getNamePS(long slot, String codePorteur) throws PKCS11Exception {
    	if (!init) {
    		throw new RuntimeException("CPS_NOT_INITIALIZED");
    	}
    	
		this.lib.C_CloseAllSessions(slot);
		long session = this.lib.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
		this.lib.C_Login(session, PKCS11Constants.CKU_USER, codePorteur.toCharArray(), false);
		
		CK_ATTRIBUTE classAttr = new CK_ATTRIBUTE();
		classAttr.type = PKCS11Constants.CKA_CLASS;
		classAttr.pValue = iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA; 
		
		CK_ATTRIBUTE tokenAttr = new CK_ATTRIBUTE();
		tokenAttr.type = PKCS11Constants.CKA_TOKEN;
		tokenAttr.pValue = true;
		
		CK_ATTRIBUTE privateAttr = new CK_ATTRIBUTE();
		privateAttr.type = PKCS11Constants.CKA_PRIVATE;
		privateAttr.pValue = false;
		
		CK_ATTRIBUTE labelAttr = new CK_ATTRIBUTE();
		labelAttr.type = PKCS11Constants.CKA_LABEL;
		// Same search as getInfoPS, but for the public data object labelled CPS_NAME_PS.
		labelAttr.pValue = "CPS_NAME_PS";
		
		CK_ATTRIBUTE[] attributsRecherche = {classAttr, tokenAttr, privateAttr, labelAttr};
		
		this.lib.C_FindObjectsInit(session, attributsRecherche, false);
		long[] objHandle = this.lib.C_FindObjects(session, 1);
		this.lib.C_FindObjectsFinal(session);
		
		if (objHandle == null || objHandle.length == 0) {
			throw new RuntimeException("Objet Nom PS non trouve");
		} else  {
			
			CK_ATTRIBUTE[] attribsRecup = new CK_ATTRIBUTE[1];
			attribsRecup[0] = new CK_ATTRIBUTE();
			attribsRecup[0].type = PKCS11Constants.CKA_VALUE;
			this.lib.C_GetAttributeValue(session, objHandle[0], attribsRecup, false);		
			
			String[] values = new String[2];
			try
			{
				byte[] bytes = (byte[])attribsRecup[0].pValue;
				ASN1InputStream in = new ASN1InputStream(bytes);
				DERApplicationSpecific primitive = (DERApplicationSpecific)in.readObject();
				
				// 16 : tag ASN.1 SEQUENCE
				ASN1Sequence seq = (ASN1Sequence)primitive.getObject(16);
				Enumeration secEnum = seq.getObjects();
				
				while (secEnum.hasMoreElements()) {
						
					DERTaggedObject seqObj = (DERTaggedObject)secEnum.nextElement();
					
					// The layout differs from the information object: here the name sits under tag
					// 3, while the identifier stays under tag 1.
					switch(seqObj.getTagNo()) {
						case 1://IdentifiantPS
							values[0] = parseASN1(seqObj);
							break;
						case 3://NomPS
							values[1] = parseASN1(seqObj);
							break;
						default:
							break;
					}
				}
				in.close();
			}
			catch(Exception e)
			{
				log4j.error("Une erreur est survenue", e);
			}
			
			this.lib.C_CloseSession(session);
			
			return values;
		}
    }
    
    /**
     * Retourne les informations de facturations de la PS
     * <p><u> Donnees </u></p>
     * CPS_SIT_FACT (label)<br>
     * <blockquote>
     *  [1] N° de facturation
     * </blockquote>
     * <blockquote>
     *  [17] Informations
     * </blockquote>
     * @param slot
     * @return ArrayList<CpsSituationFacturation>, la liste des infos de facturation
     * @throws PKCS11Exception
     */
    public ArrayList<CpsSituationFacturation> getSituationFacturation(long slot, String codePorteur) throws PKCS11Exception {
    	if (!init) {
    		throw new RuntimeException("CPS_NOT_INITIALIZED");
    	}
    	
    	// Stays null when the outer SEQUENCE has no elements or decoding fails before the first
    	// one, so callers may get null rather than an empty list.
    	ArrayList<CpsSituationFacturation> list = null;
    	
    	this.lib.C_CloseAllSessions(slot);
		long session = this.lib.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
		this.lib.C_Login(session, PKCS11Constants.CKU_USER, codePorteur.toCharArray(), false);
		
		CK_ATTRIBUTE classAttr = new CK_ATTRIBUTE();
		classAttr.type = PKCS11Constants.CKA_CLASS;
		classAttr.pValue = iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA; 
		
		CK_ATTRIBUTE tokenAttr = new CK_ATTRIBUTE();
		tokenAttr.type = PKCS11Constants.CKA_TOKEN;
		tokenAttr.pValue = true;
		
		CK_ATTRIBUTE privateAttr = new CK_ATTRIBUTE();
		privateAttr.type = PKCS11Constants.CKA_PRIVATE;
		// Unlike the two PS readers, this object is private, so a search finds it only in the
		// session logged in above.
		privateAttr.pValue = true;
		
		CK_ATTRIBUTE labelAttr = new CK_ATTRIBUTE();
		labelAttr.type = PKCS11Constants.CKA_LABEL;
		labelAttr.pValue = "CPS_SIT_FACT";
		
		CK_ATTRIBUTE[] attributsRecherche = {classAttr, tokenAttr, privateAttr, labelAttr};
		
		this.lib.C_FindObjectsInit(session, attributsRecherche, false);
		long[] objHandle = this.lib.C_FindObjects(session, 1);
		this.lib.C_FindObjectsFinal(session);
		
		if (objHandle == null || objHandle.length == 0) {
			throw new RuntimeException("Objet Situation de facturation CPS non trouve");
		} else {	
			
			CK_ATTRIBUTE[] attribsRecup = new CK_ATTRIBUTE[1];
			attribsRecup[0] = new CK_ATTRIBUTE();
			attribsRecup[0].type = PKCS11Constants.CKA_VALUE;
			this.lib.C_GetAttributeValue(session, objHandle[0], attribsRecup, false);		
	
			try
			{
				byte[] sitFact = (byte[])attribsRecup[0].pValue;
				ASN1InputStream in = new ASN1InputStream(sitFact);
				DERApplicationSpecific primitive = (DERApplicationSpecific)in.readObject();
				
				// 16 : tag ASN.1 SEQUENCE
				ASN1Sequence seq = (ASN1Sequence)primitive.getObject(16);
				Enumeration secEnum = seq.getObjects();			
				
				while (secEnum.hasMoreElements()) {
						
					DERTaggedObject seqObj = (DERTaggedObject)secEnum.nextElement();
					
					// Each outer element is a tagged SEQUENCE that describes one billing
					// situation.
					DERSequence derSequence = (DERSequence)seqObj.getObject();
					seqObj = (DERTaggedObject)derSequence.getObjectAt(1);
					
					String value = seqObj.getObject().toString();
					if (value.startsWith("#")) {
						value = value.substring(1);
					}
					
					CpsSituationFacturation sf = null;
					
					// Fields are taken by position in the inner SEQUENCE, not by tag: positions 0
					// to 4 go to the five setters, and any further ones are read but dropped.
					int total = derSequence.size();
					
					for (int i = 0;i < total; i++) {
						
						// sf is created in the first iteration, so it is still null after the loop
						// only when the inner SEQUENCE is empty, and then nothing is added.
						if (sf == null) {
							sf = new CpsSituationFacturation();
						}
						
						seqObj = (DERTaggedObject)derSequence.getObjectAt(i);
						
						log4j.debug("\t seqObj:"+seqObj+" tag no:["+seqObj.getTagNo()+"] object:["+seqObj.getObject()+"]");
						
						// The text comes from the inner object's toString. For an octet string
						// this is '#' followed by hex digits, so removing the '#' leaves hex text.
						String val = seqObj.getObject().toString();
						log4j.debug("\t val:["+val+"]");
						if (val.startsWith("#")) {
							val = val.substring(1);
						}
						
						// Any value of two or more characters also loses its first character. For
						// example, "#0A12" becomes "0A12" and then "A12". A one-character value is
						// kept whole.
						if (val.length() > 1) {
							val = val.substring(1);
						}
						
						switch(i) {
							
							case 0:
								sf.setLienLogistique(val);
								break;
							case 1:
								sf.setIdFacturation(val);
								break;
							case 2:
								sf.setInfosConventionnelles(val);
								break;
							case 3:
								sf.setAgrements(val);
								break;
							case 4:
								sf.setAutorisationSignature(val);
								break;
							default:
								break;
						}
					}
					
					if (sf != null) {
						if (list == null) {
							list = new ArrayList<CpsSituationFacturation>();
						}
						// One CpsSituationFacturation is added per outer element, in encoding
						// order.
						list.add(sf);
					}
					
				}
				in.close();
			}
			catch(Exception e)
			{
				log4j.error("Une erreur est survenue", e);
			}
			
			this.lib.C_CloseSession(session);
			
			return list;
		}
    }
    
    /**
     * Retourne la liste des secteurs d'activités d'une PS
     * <p><u> Donnees </u></p>
     * CPS_ACTIVITY_XX_PS  XX= (01,02...) (label)<br>
     * <blockquote>
     *  [4] LibellePS
     * </blockquote>
     * <blockquote>
     *  [5] RefID
     * </blockquote>
     * <blockquote>
     *  [6] CodeActivite
     * </blockquote>
     * <blockquote>
     *  [17] Détails CodeActivite
     * </blockquote>
     * @param slot
     * @return ArrayList<CpsSecteurActivite>, la liste des secteurs d'activités
     * @throws PKCS11Exception
     */
    public ArrayList<CpsSecteurActivite> getSecteurActivite(long slot, String codePorteur) throws PKCS11Exception {
    	if (!init) {
    		throw new RuntimeException("CPS_NOT_INITIALIZED");
    	}
    	
    	ArrayList<CpsSecteurActivite> list = null;
    	
    	this.lib.C_CloseAllSessions(slot);
		long session = this.lib.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
		this.lib.C_Login(session, PKCS11Constants.CKU_USER, codePorteur.toCharArray(), false);
		
    	long[] objHandle = null;
    	
		// Labels are tried in order from CPS_ACTIVITY_01_PS to CPS_ACTIVITY_15_PS. The first label
		// not found ends the loop, so later labels are never searched after a gap, and a missing
		// label does not throw.
		for (int i = 1;i < 16; i++) {
			// %02d pads to two digits, so i = 7 gives CPS_ACTIVITY_07_PS.
			String label =  "CPS_ACTIVITY_" + String.format("%02d", i) + "_PS";
			
			CK_ATTRIBUTE classAttr = new CK_ATTRIBUTE();
			classAttr.type = PKCS11Constants.CKA_CLASS;
			classAttr.pValue = iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA; 
			
			CK_ATTRIBUTE tokenAttr = new CK_ATTRIBUTE();
			tokenAttr.type = PKCS11Constants.CKA_TOKEN;
			tokenAttr.pValue = true;
			
			CK_ATTRIBUTE privateAttr = new CK_ATTRIBUTE();
			privateAttr.type = PKCS11Constants.CKA_PRIVATE;
			privateAttr.pValue = true;
			
			CK_ATTRIBUTE labelAttr = new CK_ATTRIBUTE();
			labelAttr.type = PKCS11Constants.CKA_LABEL;
			labelAttr.pValue = label;
			
			CK_ATTRIBUTE[] attributsRecherche = {classAttr, tokenAttr, privateAttr, labelAttr};
			
			this.lib.C_FindObjectsInit(session, attributsRecherche, false);
			objHandle = this.lib.C_FindObjects(session, 1);
			this.lib.C_FindObjectsFinal(session);
			
			if (objHandle == null || objHandle.length == 0) {
				break;
			} else {	
				
				CK_ATTRIBUTE[] attribsRecup = new CK_ATTRIBUTE[1];
				attribsRecup[0] = new CK_ATTRIBUTE();
				attribsRecup[0].type = PKCS11Constants.CKA_VALUE;
				this.lib.C_GetAttributeValue(session, objHandle[0], attribsRecup, false);		
		
				String value = null;
				try
				{
					byte[] sitFact = (byte[])attribsRecup[0].pValue;
					ASN1InputStream in = new ASN1InputStream(sitFact);
					DERApplicationSpecific primitive = (DERApplicationSpecific)in.readObject();
					
					// 16 : tag ASN.1 SEQUENCE
					ASN1Sequence seq = (ASN1Sequence)primitive.getObject(16);
					Enumeration secEnum = seq.getObjects();	
					CpsSecteurActivite secteurActivite = null;
					
					while (secEnum.hasMoreElements() && value == null) {
							
						DERTaggedObject seqObj = (DERTaggedObject)secEnum.nextElement();
	
						// Tags 4, 5 and 6 fill the name, reference and activity code of one record
						// per label. The record is created only when one of these tags appears, so
						// an object without them adds nothing to the list.
						switch(seqObj.getTagNo()) {
							case 4:
								if (secteurActivite == null) {
									secteurActivite = new CpsSecteurActivite();
								}
								secteurActivite.setNom(parseASN1(seqObj));
								break;
							case 5:
								if (secteurActivite == null) {
									secteurActivite = new CpsSecteurActivite();
								}
								secteurActivite.setRefActivite(parseASN1(seqObj));
								break;
							case 6:
								if (secteurActivite == null) {
									secteurActivite = new CpsSecteurActivite();
								}
								secteurActivite.setCodeActivite(parseASN1(seqObj));
								break;
							default:
									break;
						}
					}
					if (secteurActivite != null) {
						if (list == null) {
							list = new ArrayList<CpsSecteurActivite>();
						}
						list.add(secteurActivite);
					}
					in.close();
				}
				catch(Exception e)
				{
					// A decoding failure for one label is logged, and the loop goes on to the next
					// label.
					log4j.error("Une erreur est survenue", e);
					value = null;
				}
			}
		}
		// One session serves every label and is closed once, after the loop.
		this.lib.C_CloseSession(session);
		
		return list;
    }
    
    /**
     * Verifie l'existence d'une clef privée (signature ou authentification) dans PKCS#11 CPS
     */
    public void getPrivateKey(long slot, boolean sign, String codePorteur) throws PKCS11Exception {
    	if (!init) {
    		throw new RuntimeException("CPS_NOT_INITIALIZED");
    	}
		
		this.lib.C_CloseAllSessions(slot);
		long session = this.lib.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, "CpsTool", null);
		this.lib.C_Login(session, PKCS11Constants.CKU_USER, codePorteur.toCharArray(), false);
		
		CK_ATTRIBUTE classAttr = new CK_ATTRIBUTE();
		classAttr.type = PKCS11Constants.CKA_CLASS;
		classAttr.pValue = iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY; 
		
		CK_ATTRIBUTE labelAttr = new CK_ATTRIBUTE();
		labelAttr.type = PKCS11Constants.CKA_LABEL;
		labelAttr.pValue = sign ? "CPS_PRIV_SIG" : "CPS_PRIV_AUT";
		
		CK_ATTRIBUTE[] attribsRecherche = {classAttr, labelAttr};
		
		this.lib.C_FindObjectsInit(session, attribsRecherche, false);
		long[] objHandle = this.lib.C_FindObjects(session, 1);
		this.lib.C_FindObjectsFinal(session);
		
		if (objHandle != null && objHandle.length != 0) {
			return;
		} else {
			throw new RuntimeException("Objet Cle privee non trouve dans PKCS#11 CPS");
		}
    }
    
    /**
	 * Signe les données passées en paramètre avec la carte CPS identifié par le slot.
	 * 
	 * @param slot
	 * @param buffer
	 * @param algo peut être CpsTool.RSA_SHA1 ou CpsTool.RSA_SHA256 pour SHA-256
	 * @return la signature
	 * @throws PKCS11Exception
	 */
	public byte[] sign(long slot, byte[] buffer, long algo, String codePorteur) throws PKCS11Exception {
		if (!init) {
    		throw new RuntimeException("CPS_NOT_INITIALIZED");
    	}
		
		// The algorithm is checked before the card is touched, so an unsupported value opens no
		// session.
		if ((algo != RSA_SHA1) && (algo != RSA_SHA256))
			throw new RuntimeException("Algorithme de signature incorrect");
		
		this.lib.C_CloseAllSessions(slot);
		long session = this.lib.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, "CpsTool", null);
		this.lib.C_Login(session, PKCS11Constants.CKU_USER, codePorteur.toCharArray(), false);
		
		CK_ATTRIBUTE classAttr = new CK_ATTRIBUTE();
		classAttr.type = PKCS11Constants.CKA_CLASS;
		classAttr.pValue = iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY; 
		
		CK_ATTRIBUTE labelAttr = new CK_ATTRIBUTE();
		labelAttr.type = PKCS11Constants.CKA_LABEL;
		// Always uses the signature key; the authentication key is never chosen by this method.
		labelAttr.pValue = "CPS_PRIV_SIG";
		
		CK_ATTRIBUTE[] attribsRecherche = {classAttr, labelAttr};
		
		this.lib.C_FindObjectsInit(session, attribsRecherche, false);
		long[] objHandle = this.lib.C_FindObjects(session, 1);
		this.lib.C_FindObjectsFinal(session);
		
		if (objHandle != null && objHandle.length != 0) {
			
			CK_MECHANISM mechanism = new CK_MECHANISM();
	        mechanism.mechanism = algo;
	        // Both accepted mechanisms hash inside the token, so buffer is the raw data rather
	        // than a digest, and they take no parameter.
	        mechanism.pParameter = null;
			
			// Single-part signing needs C_SignInit on the key handle before C_Sign; the operation
			// ends with that one C_Sign call.
			this.lib.C_SignInit(session, mechanism, objHandle[0], false);
			byte[] signature = this.lib.C_Sign(session, buffer);
			// Logout and close happen only on success; when the key is missing, the exception
			// leaves the session for the next C_CloseAllSessions.
			this.lib.C_Logout(session);
			this.lib.C_CloseSession(session);
			
			return signature;
		} else {
			throw new RuntimeException("Objet Cle privee de Signature non trouve dans PKCS#11 CPS");
		}
	}
    
	/**
	 * Signe les donnees passées en paramètre en SHA1withRSA avec la clef fournie.
	 * Le provider CPS est configure et enregistre s'il ne l'est pas encore.
	 * 
	 * @param slot
	 * @param pkey
	 * @param data
	 * @return la signature
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws SignatureException
	 */
	public byte[] sign(long slot, PrivateKey pkey, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		
		// Reuses any provider already registered as CPS, which may be the one built by
		// getSecurityProvider if a caller registered it.
		Provider securityProvider = Security.getProvider("CPS");
			
		if(securityProvider == null)
		{
			StringBuilder cardConfig = new StringBuilder();
			cardConfig.append("name=CPS\n");
			cardConfig.append("slot=" + slot + "\n");
			// Unlike getSecurityProvider's configuration, this one disables no mechanisms. Once
			// added, it is the provider that getSecurityProvider finds by name from then on.
			cardConfig.append("library=" + getCryptolibPath());
			securityProvider = Security.getProvider("SunPKCS11").configure("--" + cardConfig);
			Security.addProvider(securityProvider);
		}
				
		// No provider is named, so JCA picks one on initSign that accepts pkey; a key taken from
		// the CPS keystore is therefore handled by the provider that holds it.
		Signature signature = Signature.getInstance("SHA1withRSA");   
		signature.initSign(pkey);
		signature.update(data);
		
		return signature.sign();
	}
	
    /**
     * Decode la chaine contenue dans un objet ASN.1 tagge ; les caracteres de controle sont remplaces par des espaces.
     * 
     * @param asn1Obj l'objet tagge contenant une OCTET STRING
     * @return la chaine decodee
     */
    private static String parseASN1(DERTaggedObject asn1Obj)
    {
    	StringBuilder sb = new StringBuilder();
    	
    	// Throws ClassCastException when the tagged content is not an octet string; every caller
    	// decodes inside a try block that logs this.
    	ASN1OctetString octetString = (ASN1OctetString) asn1Obj.getObject();
    	byte[] octets = octetString.getOctets();
    	byte[] dst = new byte[octets.length];
        for (int j = 0; j < octets.length; j++){
        	byte b = octets[j];
            // Java bytes are signed, so only bytes from 0x00 to 0x1F are control characters; bytes
            // of 0x80 or above are kept so that UTF-8 text such as 'é' (0xC3 0xA9) is decoded whole.
            if(b >= 0 && b < 0x20)
            {
            	// A tab (0x09) or NUL byte becomes a space, so NUL padding turns into trailing
            	// spaces, which are not trimmed.
            	b = 0x20;
            }
            dst[j] = b;
            // sb collects each byte's decimal value, not the character: bytes 0x41 and 0x20 give
            // "6532". This text is used only when building the UTF-8 string throws.
            sb.append(b);
        }
        
        String result = null;
        try
        {
        	// new String with a charset replaces malformed byte sequences instead of throwing, so
        	// invalid UTF-8 still produces a string.
        	result = new String(dst, "UTF-8");
        } catch(Exception e) {
        	result = sb.toString();
        }
    	return result;
    }
}
