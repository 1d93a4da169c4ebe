package zenvizo.mssante;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Checks X.509 certificates against trusted CA certificates (the files of trustedCertificatePath,
 * or the JVM's default trust store when none is set) and against the CRLs of crlPath; download()
 * refreshes both folders from trustedCertificateUrl and crlUrlList.
 */
public class CertificateChecker {

	String crlPath;
	String trustedCertificatePath;
	String trustedCertificateUrl;
	String crlUrlList;
	boolean debug;

	final List<X509Certificate> trusted = new ArrayList<X509Certificate>();
	final List<X509CRL> crls = new ArrayList<X509CRL>();

	public void setCrlPath(String crlPath) {
		this.crlPath = crlPath;
	}

	public void setTrustedCertificatePath(String trustedCertificatePath) {
		this.trustedCertificatePath = trustedCertificatePath;
	}

	public void setTrustedCertificateUrl(String trustedCertificateUrl) {
		this.trustedCertificateUrl = trustedCertificateUrl;
	}

	public void setCrlUrlList(String crlUrlList) {
		this.crlUrlList = crlUrlList;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** The value of the first field (CN, O, OU ...) of the principal, or null when it has none. */
	public static String getPrincipalField(X500Principal principal, String field) {
		try {
			for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253)).getRdns()) {
				if (rdn.getType().equalsIgnoreCase(field)) return String.valueOf(rdn.getValue());
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** Downloads the trusted certificates and each CRL of crlUrlList (separated by ',') into their folders. */
	public void download() throws Exception {
		if (trustedCertificateUrl != null && trustedCertificateUrl.trim().length() > 0 && trustedCertificatePath != null) {
			fetch(trustedCertificateUrl.trim(), trustedCertificatePath);
		}
		if (crlUrlList != null && crlPath != null) {
			for (String url : crlUrlList.split(",")) {
				if (url.trim().length() > 0) fetch(url.trim(), crlPath);
			}
		}
	}

	private void fetch(String url, String dir) throws Exception {
		File d = new File(dir);
		d.mkdirs();
		String name = url.substring(url.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		if (q >= 0) name = name.substring(0, q);
		if (name.length() == 0) name = "download";
		File f = new File(d, name);
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
		if (debug) System.err.println("CertificateChecker: " + url + " -> " + f.getAbsolutePath() + " (" + f.length() + " bytes)");
	}

	/** Reads the trusted certificates and the CRLs of the folders (PEM or DER files). */
	public void load() throws Exception {
		trusted.clear();
		crls.clear();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		if (trustedCertificatePath != null) {
			for (File f : files(trustedCertificatePath)) {
				try (InputStream in = new FileInputStream(f)) {
					for (Certificate c : cf.generateCertificates(in)) trusted.add((X509Certificate) c);
				} catch (Exception e) {
					if (debug) System.err.println("CertificateChecker: " + f + " is no certificate: " + e);
				}
			}
		} else {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts")) {
				ks.load(in, null);
			}
			for (String alias : java.util.Collections.list(ks.aliases())) {
				Certificate c = ks.getCertificate(alias);
				if (c instanceof X509Certificate) trusted.add((X509Certificate) c);
			}
		}
		if (crlPath != null) {
			for (File f : files(crlPath)) {
				try (InputStream in = new FileInputStream(f)) {
					for (CRL c : cf.generateCRLs(in)) crls.add((X509CRL) c);
				} catch (Exception e) {
					if (debug) System.err.println("CertificateChecker: " + f + " is no CRL: " + e);
				}
			}
		}
		if (debug) System.err.println("CertificateChecker: " + trusted.size() + " trusted certificates, " + crls.size() + " CRLs");
	}

	private static List<File> files(String dir) {
		List<File> l = new ArrayList<File>();
		File[] fs = new File(dir).listFiles();
		if (fs != null) for (File f : fs) if (f.isFile()) l.add(f);
		return l;
	}

	/** Fails unless the certificate is valid now and chains up to a trusted certificate. */
	public void checkCertificate(X509Certificate cert) throws CertificateException {
		cert.checkValidity();
		if (trusted.contains(cert)) return;
		try {
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (X509Certificate c : trusted) anchors.add(new TrustAnchor(c, null));
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert);
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
			List<Object> store = new ArrayList<Object>(trusted);
			store.add(cert);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
			params.setRevocationEnabled(false);
			CertPathBuilder.getInstance("PKIX").build(params);
		} catch (Exception e) {
			throw new CertificateException("Certificat non reconnu (" + cert.getSubjectX500Principal() + ") : " + e.getMessage(), e);
		}
	}

	/** Fails when a CRL of the certificate's issuer lists it, or when no CRL signed by that trusted issuer is known. */
	public void checkRevoked(X509Certificate cert) throws CertificateException {
		boolean found = false;
		for (X509CRL crl : crls) {
			if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) continue;
			if (!signedByTrusted(crl)) continue;
			found = true;
			if (crl.isRevoked(cert)) {
				throw new CertificateException("Certificat révoqué : " + cert.getSubjectX500Principal() + " serial " + cert.getSerialNumber());
			}
		}
		if (!found) {
			throw new CertificateException("Aucune CRL de l'émetteur " + cert.getIssuerX500Principal());
		}
	}

	private boolean signedByTrusted(X509CRL crl) {
		for (X509Certificate c : trusted) {
			if (!c.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) continue;
			try {
				crl.verify(c.getPublicKey());
				return true;
			} catch (Exception e) {
				if (debug) System.err.println("CertificateChecker: CRL of " + crl.getIssuerX500Principal() + " not signed by " + c.getSubjectX500Principal() + ": " + e);
			}
		}
		return false;
	}
}
