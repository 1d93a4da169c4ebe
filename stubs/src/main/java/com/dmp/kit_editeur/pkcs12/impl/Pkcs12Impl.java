package com.dmp.kit_editeur.pkcs12.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import com.dmp.kit_editeur.pkcs12.Pkcs12;

/**
 * Stand-in for the DMP editor kit's Pkcs12Impl (not served by any public registry): reads a
 * PKCS#12 file through java.security.KeyStore and keeps the first private key entry with its
 * certificate chain.
 */
public class Pkcs12Impl implements Pkcs12 {
	String pin;
	KeyStore keyStore;
	PrivateKey key;
	X509Certificate certificate;
	Certificate[] certificateChain;

	public void login(String file, String pin) throws Exception {
		this.pin = pin;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pwd = pin == null ? new char[0] : pin.toCharArray();
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, pwd);
		} finally {
			in.close();
		}
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (!ks.isKeyEntry(alias))
				continue;
			Key k = ks.getKey(alias, pwd);
			if (k instanceof PrivateKey) {
				key = (PrivateKey) k;
				certificate = (X509Certificate) ks.getCertificate(alias);
				certificateChain = ks.getCertificateChain(alias);
				break;
			}
		}
		if (key == null)
			throw new java.security.KeyStoreException("no private key in " + file);
		keyStore = ks;
	}

	public void logout() {
		key = null;
		certificate = null;
		certificateChain = null;
		keyStore = null;
		pin = null;
	}

	public void setPin(String pin) { this.pin = pin; }

	public X509Certificate getCertificate() { return certificate; }

	public void setCertificate(X509Certificate cert) { this.certificate = cert; }

	public PrivateKey getKey() { return key; }

	public void setKey(PrivateKey key) { this.key = key; }

	public Certificate[] getCertificateChain() { return certificateChain; }

	public void setCertificateChain(Certificate[] chain) { this.certificateChain = chain; }

	public KeyStore getCaKs() {
		if (keyStore != null)
			return keyStore;
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			Certificate[] chain = certificateChain;
			if (chain == null && certificate != null)
				chain = new Certificate[] { certificate };
			if (chain != null)
				for (int i = 0; i < chain.length; i++)
					ks.setCertificateEntry("ca" + i, chain[i]);
			return ks;
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
	}
}
