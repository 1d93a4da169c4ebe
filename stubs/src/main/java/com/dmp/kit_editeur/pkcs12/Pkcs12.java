package com.dmp.kit_editeur.pkcs12;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the PKCS#12 interface of the DMP editor kit (com.dmp.kit_editeur.pkcs12), which
 * no public registry serves: a health professional's or a structure's key and certificates read
 * from a .p12 file. Only the members that zenvizo.port.dmp and zenvizo.port.mss call.
 */
public interface Pkcs12 {
	/** Opens the .p12 file with its PIN and takes its first key entry. */
	void login(String file, String pin) throws Exception;

	/** Forgets the key, the certificates and the PIN. */
	void logout();

	void setPin(String pin);

	X509Certificate getCertificate();

	void setCertificate(X509Certificate cert);

	PrivateKey getKey();

	void setKey(PrivateKey key);

	Certificate[] getCertificateChain();

	void setCertificateChain(Certificate[] chain);

	/** The key store of the file, or one holding the chain's certificates as trusted entries. */
	KeyStore getCaKs();
}
