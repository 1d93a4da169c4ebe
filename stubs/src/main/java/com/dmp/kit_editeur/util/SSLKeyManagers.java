package com.dmp.kit_editeur.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Stand-in for the DMP editor kit's SSLKeyManagers (not served by any public registry): the key
 * manager of a TLS client authenticated by one certificate chain and its private key (the
 * structure's or the professional's authentication certificate).
 */
public class SSLKeyManagers implements X509KeyManager {
	static final String ALIAS = "auth";
	X509Certificate[] chain;
	PrivateKey key;

	public SSLKeyManagers(X509Certificate[] chain, PrivateKey key) {
		this.chain = chain;
		this.key = key;
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return ALIAS;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return ALIAS;
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return chain;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { ALIAS };
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return new String[] { ALIAS };
	}

	public PrivateKey getPrivateKey(String alias) {
		return key;
	}

	public String toString() {
		return "SSLKeyManagers[" + (chain != null && chain.length > 0 && chain[0] != null ? chain[0].getSubjectX500Principal() : "-") + "]";
	}
}
