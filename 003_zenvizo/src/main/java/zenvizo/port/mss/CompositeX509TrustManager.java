package zenvizo.port.mss;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import zenvizo.port.dmp.CRLTrustManager;

/**
 * Checks a certificate chain on several trust stores in turn: the trust store files given
 * (separated by ';', relative names under ${zenvizo.base}/certificates, JKS or PKCS12 by the
 * extension), the last one being the Java default ($JAVA_HOME/lib/security/cacerts). The chain
 * is trusted as soon as one of them trusts it. With CRL URLs, each store's check also goes
 * through CRLTrustManager.
 */
public class CompositeX509TrustManager implements X509TrustManager {
	List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
	PrintWriter debugWriter;
	boolean debug;

	public CompositeX509TrustManager(String trustStores, String password, String crlUrl, String crlDirectory)
			throws java.io.IOException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, CertificateException {
		if (trustStores != null) {
			for (String name : trustStores.split(";")) {
				if (name.trim().length() > 0)
					add(load(name.trim(), password), crlUrl, crlDirectory);
			}
		}
		add(null, crlUrl, crlDirectory);
	}

	static KeyStore load(String name, String password) throws java.io.IOException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, CertificateException {
		File f = new File(name);
		if (!f.isAbsolute())
			f = new File(System.getProperty("zenvizo.base") + File.separatorChar + "certificates", name);
		String lc = name.toLowerCase();
		KeyStore ks = KeyStore.getInstance(lc.endsWith(".p12") || lc.endsWith(".pfx") ? "PKCS12" : "JKS");
		FileInputStream in = new FileInputStream(f);
		try {
			ks.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	void add(KeyStore ks, String crlUrl, String crlDirectory)
			throws java.io.IOException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, CertificateException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (!(tm instanceof X509TrustManager))
				continue;
			if (crlUrl != null && crlUrl.length() > 0) {
				CRLTrustManager crl = new CRLTrustManager(tm, crlUrl);
				crl.setCrlDirectory(crlDirectory);
				trustManagers.add(crl);
			} else {
				trustManagers.add((X509TrustManager) tm);
			}
		}
	}

	public void setDebugWriter(PrintWriter val) { debugWriter = val; }

	public void setDebug(boolean val) {
		debug = val;
		for (X509TrustManager tm : trustManagers)
			if (tm instanceof CRLTrustManager)
				((CRLTrustManager) tm).setDebug(val);
	}

	void debug(String msg) {
		if (debug && debugWriter != null)
			debugWriter.println(msg);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException last = null;
		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException x) {
				debug("CompositeX509TrustManager client " + x);
				last = x;
			}
		}
		throw last != null ? last : new CertificateException("no trust store");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException last = null;
		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkServerTrusted(chain, authType);
				debug("CompositeX509TrustManager server trusted by " + tm);
				return;
			} catch (CertificateException x) {
				debug("CompositeX509TrustManager server " + x);
				last = x;
			}
		}
		throw last != null ? last : new CertificateException("no trust store");
	}

	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> all = new ArrayList<X509Certificate>();
		for (X509TrustManager tm : trustManagers)
			for (X509Certificate c : tm.getAcceptedIssuers())
				all.add(c);
		return all.toArray(new X509Certificate[all.size()]);
	}
}
