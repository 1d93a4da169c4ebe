/*
 * Supplies the inherited signing certificate, private key and chain from a PKCS12 store. With a
 * null store these stay unset and getKeyStore returns null.
 */
package zenvizo.port.dmp;

import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;

import java.security.KeyStore;

/**
 * VIHF handler signing with the key and certificates of a PKCS12 store
 */
public class PortVIHFHandler extends VIHFHandler {

	private Pkcs12Impl certificate;
	
	public PortVIHFHandler(Pkcs12Impl cert) {
		super(cert == null);		
		if (cert == null) {
			return;
		}
		certificate = cert;
		this.signatureCertificate = certificate.getCertificate();
		this.privateKey = certificate.getKey();
		this.signatureCertificationChain = certificate.getCertificateChain();
	}

	@Override
	public KeyStore getKeyStore() {
		if (this.certificate != null) {
			// Returns the keystore given by the PKCS12 object's getCaKs.
			return this.certificate.getCaKs();
		}
		return null;
	}
	
}
