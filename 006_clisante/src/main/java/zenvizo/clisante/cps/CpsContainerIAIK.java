/*
 * Holds, as plain mutable fields with getters and setters, the PKCS#11 objects of one CPS card
 * session (module, slot, session, token, mechanism), the signature and authentication certificates
 * and RSA keys, a config file path, a key store and the professional's data. It also resolves the
 * path of the native CPS PKCS#11 library for the running OS. No method here reads a card or links
 * one field to another, so whatever fills the fields decides their order and consistency. Every
 * field stays null until its setter is called.
 */
package zenvizo.clisante.cps;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import zenvizo.util.CpsProfessionnelDeSante;

@Deprecated
public class CpsContainerIAIK {

	/**
	 * Picks the library by a case-insensitive match on the os.name system property. A name
	 * containing "win" gives the fixed 64-bit Windows DLL path, and one containing "mac" gives the
	 * macOS dylib path. The Windows test runs first, and the path is returned without checking
	 * that the file exists.
	 */
	public static String getCryptolibPath() {
		if (System.getProperty("os.name").toLowerCase().contains("win")) {
			return "C:\\Windows\\System32\\cps3_pkcs11_w64.dll";
		} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			return "/Library/Application Support/santesocial/CPS/tools/libcps3_pkcs11_osx.dylib";
		} else {
			// Any other system, Linux included, gets an unchecked RuntimeException instead of a
			// null path, so a caller never receives a path for an OS outside these two.
			throw new RuntimeException("Votre système d'exploitation ne gère pas la Cryptolib CPS");
		}
	}
	
	private Module module;
	private Info info;
	private Slot slot;
	private SlotInfo slotInfo;
	private Session session;
	private Mechanism mechanism;
	private MechanismInfo mechanismInfo;
	private SessionInfo sessionInfo;
	private Token token;
	/**
	 * Stores an exception object as plain data; nothing in this class throws or inspects it.
	 */
	private TokenException tokenException;
	/**
	 * These two certificates pair with the signature and authentication key fields below by name
	 * only; the class never checks that a certificate matches its key.
	 */
	private X509Certificate signature;
	private X509Certificate authentification;
	private RSAPrivateKey privateKeySignature;
	private RSAPrivateKey privatekeyAuthentification;
	private RSAPublicKey publicKeySignature;
	private RSAPublicKey publicKeyAuthentification;
	private String cpsConfigFile;
	private KeyStore keystore;
	
	/**
	 * Independent of the certificate and key fields above: setting one never updates the other.
	 */
	private CpsProfessionnelDeSante professionnelDeSante;
	
	public void setSlotInfo(SlotInfo slotInfo) {
		this.slotInfo = slotInfo;
	}

	public SlotInfo getSlotInfo() {
		return this.slotInfo;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return this.session;
	}
	
	public void setModule(Module module) {
		this.module = module;
	}

	public Module getModule() {
		return this.module;
	}
	
	public void setInfo(Info info) {
		this.info = info;
	}

	public Info getInfo() {
		return this.info;
	}
	
	public void setSlot(Slot slot) {
		this.slot = slot;
	}

	public Slot getSlot() {
		return this.slot;
	}
	
	public void setMechanism(Mechanism mechanism) {
		this.mechanism = mechanism;
	}

	public Mechanism getMechanism() {
		return this.mechanism;
	}
	
	public void setMechanismInfo(MechanismInfo mechanismInfo) {
		this.mechanismInfo = mechanismInfo;
	}

	public MechanismInfo getMechanismInfo() {
		return this.mechanismInfo;
	}
	
	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public SessionInfo getSessionInfo() {
		return this.sessionInfo;
	}
	
	public void setToken(Token token) {
		this.token = token;
	}

	public Token getToken() {
		return this.token;
	}
	
	public void setTokenException(TokenException tokenException) {
		this.tokenException = tokenException;
	}

	public TokenException getTokenException() {
		return this.tokenException;
	}
	
	public void setSignature(X509Certificate signature) {
		this.signature = signature;
	}

	public X509Certificate getSignature() {
		return this.signature;
	}
	
	public void setAuthentification(X509Certificate authentification) {
		this.authentification = authentification;
	}

	public X509Certificate getAuthentification() {
		return this.authentification;
	}
	
	public void setPrivateKeySignature(RSAPrivateKey privateKeySignature) {
		this.privateKeySignature = privateKeySignature;
	}

	public RSAPrivateKey getPrivateKeySignature() {
		return this.privateKeySignature;
	}

	public void setPrivatekeyAuthentification(RSAPrivateKey privatekeyAuthentification) {
		this.privatekeyAuthentification = privatekeyAuthentification;
	}

	public RSAPrivateKey getPrivatekeyAuthentification() {
		return this.privatekeyAuthentification;
	}

	public void setPublicKeySignature(RSAPublicKey publicKeySignature) {
		this.publicKeySignature = publicKeySignature;
	}

	public RSAPublicKey getPublicKeySignature() {
		return this.publicKeySignature;
	}

	public void setPublicKeyAuthentification(RSAPublicKey publicKeyAuthentification) {
		this.publicKeyAuthentification = publicKeyAuthentification;
	}

	public RSAPublicKey getPublicKeyAuthentification() {
		return this.publicKeyAuthentification;
	}

	public void setCpsConfigFile(String cpsConfigFile) {
		this.cpsConfigFile = cpsConfigFile;
	}

	public String getCpsConfigFile() {
		return this.cpsConfigFile;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	public KeyStore getKeystore() {
		return this.keystore;
	}

	public void setProfessionnelDeSante(CpsProfessionnelDeSante professionnelDeSante) {
		this.professionnelDeSante = professionnelDeSante;
	}

	public CpsProfessionnelDeSante getProfessionnelDeSante() {
		return this.professionnelDeSante;
	}

}
