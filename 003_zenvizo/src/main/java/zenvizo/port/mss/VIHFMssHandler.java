/*
 * Supplies a VIHF handler backed by a PKCS#12 certificate, delegating assertion creation to an
 * attached VIHFMss object.
 */
package zenvizo.port.mss;

import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import zenvizo.port.dmp.VIHFHandler;
import zenvizo.port.mss.vihf.VIHFMss;
import zenvizo.port.mss.vihf.VIHFMssImpl;

import org.opensaml.saml2.core.Assertion;

/**
 * Specialisable pour MSS.
 */
public class VIHFMssHandler  extends VIHFHandler {
	protected VIHFMss vihfMss;
	private Pkcs12Impl certificate;
	
	public VIHFMssHandler(Pkcs12Impl cert) {
		super(true);
		certificate = cert;
	}
	
	public void setVIHFMss(VIHFMss val) {
		this.vihfMss = val;
	}
	
	public VIHFMss getVIHFMss() {
		return vihfMss;
	}
	
	/**
	 * Requires setVIHFMss to have been given a VIHFMssImpl; null or another implementation makes
	 * this call fail.
	 */
	@Override
	public Assertion createVIHFAssertions() {
		return ((VIHFMssImpl) vihfMss).createVIHFAssertions();
	}

	public X509Certificate getCertificate() {
		return certificate.getCertificate();
	}
	
	@Override
	public KeyStore getKeyStore() {
		// Returns getCaKs of the certificate, or null when the handler was built without one.
		if (certificate != null) {
			return certificate.getCaKs();
		}
		return null;
	}

}
