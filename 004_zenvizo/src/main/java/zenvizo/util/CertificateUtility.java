package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.X509Store;

/**
 * Reading, showing and saving X.509 certificates and key stores.
 */
public class CertificateUtility
{
	private static final String NL = System.getProperty("line.separator");

	/** The certificate's main fields, one a line (see viewCertificate(X509Certificate, boolean, boolean, char, String)). */
	public static String viewCertificate(X509Certificate cert, boolean full) {
		return viewCertificate(cert, full, false, (char) 0, "");
	}

	public static String viewCertificate(X509Certificate cert, boolean full, boolean pem) {
		return viewCertificate(cert, full, pem, (char) 0, "");
	}

	public static String viewCertificate(X509Certificate cert, boolean full, boolean pem, char frame) {
		return viewCertificate(cert, full, pem, frame, "");
	}

	/**
	 * The certificate for a reader: subject, issuer, serial number, validity and SHA-1 print, one
	 * a line, each line after the indent; with full the whole certificate as the provider writes
	 * it instead, with pem its PEM form after; a frame character other than 0 draws a line of it
	 * above and below.
	 */
	public static String viewCertificate(X509Certificate cert, boolean full, boolean pem, char frame, String indent) {
		String in = indent == null ? "" : indent;
		StringBuilder sb = new StringBuilder();
		String rule = null;
		if (frame != 0) {
			StringBuilder r = new StringBuilder(in);
			for (int i = 0; i < 72; i++) r.append(frame);
			rule = r.toString();
			sb.append(rule).append(NL);
		}
		if (cert == null) sb.append(in).append("null certificate").append(NL);
		else if (full) {
			for (String line : StringUtility.ToArray(cert.toString())) sb.append(in).append(line).append(NL);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			sb.append(in).append("Subject : ").append(cert.getSubjectX500Principal()).append(NL);
			sb.append(in).append("Issuer  : ").append(cert.getIssuerX500Principal()).append(NL);
			sb.append(in).append("Serial  : ").append(toHexa(cert.getSerialNumber())).append(NL);
			sb.append(in).append("Validity: ").append(sdf.format(cert.getNotBefore())).append(" - ").append(sdf.format(cert.getNotAfter())).append(NL);
			try {
				sb.append(in).append("SHA-1   : ").append(getSha1(cert)).append(NL);
			} catch (GeneralSecurityException e) {
				sb.append(in).append("SHA-1   : ").append(e).append(NL);
			}
		}
		if (pem && cert != null) {
			try {
				for (String line : StringUtility.ToArray(toPEM(cert))) if (line.length() > 0) sb.append(in).append(line).append(NL);
			} catch (CertificateEncodingException e) {
				sb.append(in).append(e).append(NL);
			}
		}
		if (rule != null) sb.append(rule).append(NL);
		return sb.toString();
	}

	/** Every entry of the key store: its alias, its kind and its certificate. */
	public static String viewCertificates(KeyStore ks) throws GeneralSecurityException {
		return listCertificates(ks, true);
	}

	/** The entries of the key store: alias, kind (key or trusted certificate) and certificate; with chain, the whole chain of each key entry. */
	public static String listCertificates(KeyStore ks, boolean chain) throws GeneralSecurityException {
		StringBuilder sb = new StringBuilder();
		for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
			String alias = en.nextElement();
			boolean key = ks.isKeyEntry(alias);
			sb.append(key ? "key entry '" : "certificate entry '").append(alias).append("'").append(NL);
			Certificate[] certs = key && chain ? ks.getCertificateChain(alias) : new Certificate[] {ks.getCertificate(alias)};
			if (certs == null) continue;
			for (Certificate c : certs)
				if (c instanceof X509Certificate) sb.append(viewCertificate((X509Certificate) c, false, false, (char) 0, "    "));
		}
		return sb.toString();
	}

	/** The value of a field (CN, OU, O, ...) of a distinguished name, or null when it has none. */
	public static String getPrincipalField(String dn, String field) {
		if (dn == null || field == null) return null;
		try {
			List<Rdn> rdns = new LdapName(dn).getRdns();
			for (int i = rdns.size() - 1; i >= 0; i--)
				if (rdns.get(i).getType().equalsIgnoreCase(field)) return String.valueOf(rdns.get(i).getValue());
		} catch (InvalidNameException e) {
			for (String part : dn.split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(field)) return part.substring(eq + 1).trim();
			}
		}
		return null;
	}

	/** The SHA-1 print of the certificate's DER form, in hexadecimal. */
	public static String getSha1(X509Certificate cert) throws GeneralSecurityException {
		return StringUtility.toHexa(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
	}

	/** A number, such as a serial number, in hexadecimal, two digits a byte separated by ':'. */
	public static String toHexa(BigInteger n) {
		if (n == null) return null;
		String h = n.toString(16);
		if (h.length() % 2 == 1) h = "0" + h;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < h.length(); i += 2) {
			if (i > 0) sb.append(':');
			sb.append(h, i, i + 2);
		}
		return sb.toString();
	}

	/** The certificate in PEM form. */
	public static String toPEM(X509Certificate cert) throws CertificateEncodingException {
		return "-----BEGIN CERTIFICATE-----\n" + Base64Coder.encode(cert.getEncoded(), 64, "\n") + "-----END CERTIFICATE-----\n";
	}

	public static void savePEMCertificate(X509Certificate cert, File file) throws IOException, CertificateEncodingException {
		savePEMCertificate(cert, file, false);
	}

	public static void savePEMCertificate(X509Certificate cert, String file) throws IOException, CertificateEncodingException {
		savePEMCertificate(cert, new File(file), false);
	}

	public static void savePEMCertificate(X509Certificate cert, String file, boolean append) throws IOException, CertificateEncodingException {
		savePEMCertificate(cert, new File(file), append);
	}

	/** Writes the certificate in PEM form to the file, after what it holds when append is set. */
	public static void savePEMCertificate(X509Certificate cert, File file, boolean append) throws IOException, CertificateEncodingException {
		Writer w = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.US_ASCII);
		try {
			w.write(toPEM(cert));
		} finally {
			w.close();
		}
	}

	/** Loads a key store file: PKCS#12 for .p12 and .pfx, else the JKS type, trying the other on failure. */
	public static KeyStore readCertificate(String file, String password) throws IOException, GeneralSecurityException {
		String f = StringUtility.parseSystemProperty(file);
		String lower = f.toLowerCase();
		String first = lower.endsWith(".p12") || lower.endsWith(".pfx") ? "PKCS12" : "JKS";
		char[] pwd = password == null ? null : password.toCharArray();
		try {
			return load(f, first, pwd);
		} catch (IOException e) {
			return load(f, "PKCS12".equals(first) ? "JKS" : "PKCS12", pwd);
		}
	}

	private static KeyStore load(String file, String type, char[] pwd) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, pwd);
		} finally {
			in.close();
		}
		return ks;
	}

	/** The certificate of the first key entry of the key store (else its first certificate), DER encoded in Base64 on one line. */
	public static String getCertificateData(String file, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = readCertificate(file, password);
		Certificate found = null;
		for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
			String alias = en.nextElement();
			if (ks.isKeyEntry(alias)) {
				found = ks.getCertificate(alias);
				break;
			}
			if (found == null) found = ks.getCertificate(alias);
		}
		if (found == null) return null;
		return new String(Base64Coder.encode(found.getEncoded()));
	}

	/** A store of the certificates of a file (PEM, one or several, or DER), or of the certificates of a key store file, to search with selectors. */
	public static X509Store loadCertificateStore(File file) throws Exception {
		List<Certificate> certs = new ArrayList<Certificate>();
		String lower = file.getName().toLowerCase();
		if (lower.endsWith(".jks") || lower.endsWith(".p12") || lower.endsWith(".pfx") || lower.endsWith(".keystore") || lower.endsWith(".truststore")) {
			KeyStore ks = readCertificate(file.getPath(), null);
			for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) certs.add(ks.getCertificate(en.nextElement()));
		} else {
			byte[] data = FileContent.getContent(file.getPath());
			Collection<? extends Certificate> c = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
			certs.addAll(c);
		}
		return X509Store.getInstance("Certificate/Collection", new X509CollectionStoreParameters(certs), new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}
}
