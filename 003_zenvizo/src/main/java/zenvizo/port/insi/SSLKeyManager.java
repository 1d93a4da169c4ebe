/*
 * Supplies one fixed client certificate chain and private key for TLS client authentication. Every
 * client alias query answers with a single configurable alias, and getCertificateChain and
 * getPrivateKey return the constructor's values whatever alias is passed. Server-side alias
 * methods return null, so only the client side of a handshake is served.
 */
package zenvizo.port.insi;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

import zenvizo.util.CertificateUtility;

import org.apache.log4j.Logger;

public class SSLKeyManager extends X509ExtendedKeyManager {
	protected static Logger log4j = Logger.getLogger("insi");
	
	/**
	 * Only a label: lookups by alias ignore it, so any value works.
	 */
	String aliasForAuthentification = "1";

	X509Certificate[] authCertificateChain;

	// Clé privée d'authentification
	PrivateKey privateKey;


	/**
	 * Constructeur
	 */
	public SSLKeyManager(X509Certificate[] authCertificateChain, PrivateKey privateKey) {
		this.authCertificateChain = authCertificateChain;
		this.privateKey = privateKey;
	}

	/**
	 * Définit l'alias utilisateur pour l'authentification
	 * Par défaut, alias = "1".
	 */
	public void setAliasForAuthentification(String aliasForAuthentification) {
		this.aliasForAuthentification = aliasForAuthentification;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		log4j.debug("SSLKeyManager chooseClientAlias => [" + aliasForAuthentification + "]");
		log4j.debug("  keyType:");
    	if (keyType != null) {
    		for (int i=0; i < keyType.length; i++)
    			log4j.debug("\t[" + keyType[i] + "]");
    	}
    	else
    		log4j.debug("\t null");
    	
    	// Returned regardless of keyType or issuers, so no filtering by key algorithm or accepted
    	// issuer takes place.
    	return aliasForAuthentification;
	}

	@Override
	public String chooseServerAlias(String keyType, java.security.Principal[] issuers,
			java.net.Socket socket) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		log4j.debug("SSLKeyManager getCertificateChain alias:[" + alias + "]");
		// The loop only logs each certificate; a null chain is returned as is.
		if (this.authCertificateChain != null) {
			for (int i=0; i < authCertificateChain.length; i++)
				log4j.debug(CertificateUtility.viewCertificate(this.authCertificateChain[i], false));
		}
		return this.authCertificateChain;
	}

	@Override
	public String[] getClientAliases(String keyType, java.security.Principal[] issuers) {
		return new String[] {this.aliasForAuthentification};
	}

	@Override
	public java.security.PrivateKey getPrivateKey(String alias) {
		return privateKey;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
