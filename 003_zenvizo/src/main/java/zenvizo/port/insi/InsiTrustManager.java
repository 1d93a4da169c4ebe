/*
 * Checks a server's TLS certificate chain in two steps: first it hands the chain to a wrapped X509
 * trust manager, or to the platform default one built on demand when none was given, then it
 * requires the leaf certificate's CN to equal an expected name or end with "." plus that name. The
 * expected name comes from the constructor or, when that is empty, from one of two built-in names
 * chosen by the cps flag. Each failure is reported as a CertificateException, which rejects the
 * chain.
 */
package zenvizo.port.insi;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

/**
 * Cf. méthode checkServerTrusted: on vérifie le nom (CN) du certificat,
 * et le truststore (celui fourni, sinon celui par défaut de la plateforme).
 *
 */
public class InsiTrustManager implements X509TrustManager {
	/**
	 * Fallback expected names: the first when useCps is true, the second otherwise, used only when
	 * StringUtility.isEmpty reports the given name empty.
	 */
	private static String WS_CPS_SERVER = "services-ps.ameli.fr";
	private static String WS_TLSMUT_SERVER = "services-ps-tlsm.ameli.fr";
	
	private String commonName; 
	private X509TrustManager x509Manager;
	private boolean useCps;
	
	protected static Logger log4j = Logger.getLogger("insi");
	
	public InsiTrustManager(String cn, boolean cps, X509TrustManager mgr) {
		init(cn, cps, mgr);
	}
	
	public InsiTrustManager(boolean cps, X509TrustManager mgr) {
		init(null, cps, mgr);
	}

	private void init(String cn, boolean cps, X509TrustManager mgr) {
		useCps = cps;
		commonName = cn;
		if (StringUtility.isEmpty(commonName)) {
			if (useCps)
				commonName = WS_CPS_SERVER;
			else
				commonName = WS_TLSMUT_SERVER;
		}
		// May be null; checkServerTrusted then builds a fresh default manager on each call.
		this.x509Manager = mgr;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		log4j.debug("checking server certificate");

		// ControlTruststore
		X509TrustManager manager = (x509Manager != null) ? x509Manager : defaultTrustManager();
		log4j.debug("checking trustore");
		// Chain validation runs before the name check, so a chain the delegate rejects throws here
		// and the CN is never read.
		manager.checkServerTrusted(chain, authType) ;
		log4j.debug("checking trustore OK");
		
		// Recupération du CN
		log4j.debug("checking Common Name (" + commonName + ")");
		// The first element is the server's own certificate in the order TLS sends the chain.
		X509Certificate certServer = chain[0];
		String tlsDN = certServer.getSubjectX500Principal().getName();
		log4j.debug("server certificate DN:" + tlsDN);
		String tlsCN = extractCommonName(tlsDN);
		if (tlsCN != null)
		{
			log4j.debug("server certificate CN:" + tlsCN);
			String cn = tlsCN.toLowerCase(Locale.ROOT);
			String expected = this.commonName.toLowerCase(Locale.ROOT);
			// Comparison is on lowercase forms with Locale.ROOT to avoid locale-specific case
			// rules; with expected "x.y", CN "X.Y" and "srv.x.y" pass, while "abx.y" fails because
			// the dot is required.
			if (!cn.equals(expected) && !cn.endsWith("." + expected)) {
				log4j.debug("Common Name invalide (" + tlsCN + ")");
				throw new CertificateException("Common Name invalide (" + tlsCN + ")"); 
			}
			log4j.debug("checking Common Name OK");
		}
		else {
			// Reached both when the DN has no CN and when the DN could not be parsed.
			log4j.debug("Common Name absent");
			throw new CertificateException("Common Name absent"); 
		}
	}

	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			// Initialising with a null KeyStore makes the factory use the platform's default trust
			// store; the first X509TrustManager found is returned.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
			}
		}
		catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("Aucun gestionnaire X509 par défaut");
	}

	private static String extractCommonName(String dn) {
		try {
			List<Rdn> rdns = new LdapName(dn).getRdns();
			// LdapName keeps RDNs in reverse string order, so counting down returns the leftmost
			// CN first: "CN=a,OU=b,CN=c" gives "a".
			for (int i = rdns.size() - 1; i >= 0; i--) {
				if ("CN".equalsIgnoreCase(rdns.get(i).getType()))
					return String.valueOf(rdns.get(i).getValue());
			}
		}
		catch (InvalidNameException e) {
			log4j.debug("DN invalide (" + dn + ")");
		}
		return null;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (this.x509Manager != null)
			return this.x509Manager.getAcceptedIssuers();
		return null;
	}

}
