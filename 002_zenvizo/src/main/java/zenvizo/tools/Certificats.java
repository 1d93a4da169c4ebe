/*
 * Command-line toolbox for X.509 certificates and keys, driven by the -c command. main parses the
 * flags into locals, then dispatches to the static helpers. Certificates move between PEM text and
 * binary DER files through loadPEMCertificate/savePEMCertificate and
 * loadCertificate/saveCertificate. Keystores are opened with loadKeystore and queried for aliases,
 * chains or keys, and private keys are read from PEM or from a Java-serialized file. The helpers
 * take file paths and keep no state, so they can also be called on their own.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import zenvizo.util.Base64Coder;
import zenvizo.util.CertificateUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

/**
 * utilitaires pour la gestion des certificats
 */
public class Certificats {
	public static void main(String[] args) throws Exception {
		String cmd = null;
		String pemFile = null;
		String certFile = null;
		String ksFile = null;
		String ksPass = null;
		String alias = null;
		String aliasPwd = null;
		String ksType = null;
		String ksProvider = null;
		boolean export = false;
		boolean view = false;
		// Options with a value are read only when another argument follows; -export and -view are
		// bare switches, and unknown arguments are ignored.
		for (int i = 0; i < args.length; i++) {
			if ("-c".equals(args[i]) && i < args.length - 1)
				cmd = args[++i];
			else if ("-crt".equals(args[i]) && i < args.length - 1)
				certFile = args[++i];
			else if ("-pem".equals(args[i]) && i < args.length - 1)
				pemFile = args[++i];
			else if ("-ks".equals(args[i]) && i < args.length - 1)
				ksFile = args[++i];
			else if ("-kspwd".equals(args[i]) && i < args.length - 1)
				ksPass = args[++i];
			else if ("-kstype".equals(args[i]) && i < args.length - 1)
				ksType = args[++i];
			else if ("-ksprov".equals(args[i]) && i < args.length - 1)
				ksProvider = args[++i];
			else if ("-alias".equals(args[i]) && i < args.length - 1)
				alias = args[++i];
			else if ("-aliaspwd".equals(args[i]) && i < args.length - 1)
				aliasPwd = args[++i];
			else if ("-export".equals(args[i]))
				export = true;
			else if ("-view".equals(args[i]))
				view = true;
		}
		if ("pem2crt".equals(cmd)) {
			if (pemFile == null || certFile == null) {
				System.err.println("pemFile and/or certFile is null...");
				return;
			}
			X509Certificate cert = loadPEMCertificate(pemFile);
			saveCertificate(cert, certFile);
		}
		else if ("crt2pem".equals(cmd)) {
			if (pemFile == null || certFile == null) {
				System.err.println("pemFile and/or certFile is null...");
				return;
			}
			X509Certificate cert = loadCertificate(certFile);
			savePEMCertificate(cert, pemFile);
		}
		else if ("pem".equals(cmd)) {
			if (pemFile == null) {
				System.err.println("pemFile is null...");
				return;
			}
			X509Certificate cert = loadPEMCertificate(pemFile);
			System.out.println(cert);
		}
		else if ("crt".equals(cmd)) {
			if (certFile == null) {
				System.err.println("certFile is null...");
				return;
			}
			X509Certificate cert = loadCertificate(certFile);
			System.out.println(cert);
		}
		else if ("ks".equals(cmd)) {
			// The BouncyCastle provider is registered by reflection before the keystore is
			// requested, because KeyStore.getInstance with provider name BC fails unless a
			// provider of that name is installed.
			if ("BC".equals(ksProvider)) {
				Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
			}
			KeyStore ks = loadKeystore(ksType, ksProvider, ksFile, ksPass);
			System.out.println("Keystore aliases list :");
	        for (Enumeration<String> en = ks.aliases(); en.hasMoreElements(); ) {
				System.out.println("alias [" + en.nextElement() + "]");
			}
	        // With an alias, -export takes precedence over -view; with neither switch, the alias's
	        // private key is printed using -aliaspwd.
	        if (alias != null) {
	        	if (export) { 
	        		Certificate[] chain = ks.getCertificateChain(alias);
					if (chain != null) { 
	        			// Only the first certificate of the chain, the entry's own certificate, is
	        			// exported; it can be written to both a PEM and a DER file in one run.
	        			X509Certificate cert = (X509Certificate)chain[0];
	        			if (pemFile != null) savePEMCertificate(cert, pemFile);
	        			if (certFile != null) saveCertificate(cert, certFile);
	        			if (pemFile == null && certFile == null) System.out.println("please define -crt ou -pem file");
	        		}
					else {
						System.out.println("X509Certificate not found for alias " + alias);
					}
	        	}
	        	else if (view) { 
	        		Certificate[] chain = ks.getCertificateChain(alias);
					if (chain != null) { 
						for (int i = 0; i < chain.length; i++) {
		        			X509Certificate cert = (X509Certificate)chain[i];
		        			System.out.println(CertificateUtility.viewCertificate(cert, false));
						}
	        		}
	        	}
	        	else {
        			PrivateKey pk = getPrivateKey(ks, alias, aliasPwd);
        			System.out.println("PK=" + pk);
	        	}
	        }
		}
		else if ("pk".equals(cmd)) {
	        // RSA is assumed here; a PKCS#8 key of another algorithm makes generatePrivate throw
	        // InvalidKeySpecException.
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

	        // The bytes here come from a PRIVATE KEY section and are parsed as a PKCS#8 key.
	        byte[] buff = loadPEMKeyBuffer(pemFile);
	        KeySpec ks = new PKCS8EncodedKeySpec(buff);

	        RSAPrivateKey privKey =
	            (RSAPrivateKey)keyFactory.generatePrivate(ks);
	        System.err.println(privKey);
		}
		else if ("pk2".equals(cmd)) {
			BufferedReader br = new BufferedReader(new FileReader(pemFile));
			Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
			// PEMReader asks this PasswordFinder for a password when the PEM block is encrypted;
			// the object read is then cast to KeyPair, so the file must hold a key pair.
			PasswordFinder pf = new PasswordFinder() {
				public char[] getPassword() {
					return "1234".toCharArray();
				}
			};
	        PEMReader pemReader = new PEMReader(br, pf);
	        KeyPair kp = (KeyPair)pemReader.readObject();
	        System.err.println("KeyPair read...");
	        
	        PrivateKey privKey = kp.getPrivate();
	        System.err.println(privKey);		
	        
	        // The private key is written to privKey.ser in the working directory, which the pk3
	        // command can read back through -pem.
	        Serialization.writeObject(privKey, "privKey.ser");
		}
		else if ("pk3".equals(cmd)) {
	        // Here -pem names a Java-serialized key file, not PEM text.
	        PrivateKey privKey = (PrivateKey)Serialization.readObject(pemFile);
	        System.err.println(privKey);		
		}
		else {
			System.err.println("usage: -c <pem2crt | crt2pem | pem | crt | ks>");
			System.err.println("       [-pem pemFile][-crt crtFile]");
			System.err.println("       [-ks keystoreFile][-kspwd KS_password][-alias KS_alias][-aliaspwd KS_alias_password][-export][-view]");
		}
	}
	
	/**
	 * CertificateFactory accepts either DER bytes or Base64 text between BEGIN/END CERTIFICATE
	 * markers, so either kind of file can be read here.
	 */
	public static X509Certificate loadCertificate(String file) throws IOException, CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate)cf.generateCertificate(new FileInputStream(file));
	}
	
	public static void saveCertificate(X509Certificate cert, String file) throws IOException, CertificateEncodingException {
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(cert.getEncoded());
		fos.flush();
		fos.close();
	}
	
	/**
	 * Collects the Base64 body of the first certificate block. Lines starting with -- are treated
	 * as markers, other lines are decoded only between BEGIN and END CERTIFICATE, and reading
	 * stops at the first END, so later certificates in the file are skipped. If no BEGIN marker is
	 * found, an empty array is returned.
	 */
	public static byte[] loadPEMBuffer(String file) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		String line;
		boolean inData = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		while ((line = br.readLine()) != null) {
			if (!line.startsWith("--")) {
				if (inData) {
					baos.write(Base64Coder.decode(line.toCharArray()));
				}
				continue;
			}
			if (line.toUpperCase().indexOf("--BEGIN CERTIFICATE--") != -1) {
				inData = true;
				continue;
			}
			if (line.toUpperCase().indexOf("--END CERTIFICATE--") != -1) {
				inData = false;
				break;
			}
		}
		
		return baos.toByteArray();
	}
	/**
	 * Same scan for a PRIVATE KEY block, except that markers are matched anywhere in a line and
	 * body lines are trimmed before decoding; the reader is closed even when decoding fails.
	 */
	private static byte[] loadPEMKeyBuffer(String file) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean inData = false;
		String line;
		try {
			while ((line = br.readLine()) != null) {
				String upper = line.toUpperCase();
				if (upper.indexOf("--BEGIN PRIVATE KEY--") != -1) inData = true;
				else if (upper.indexOf("--END PRIVATE KEY--") != -1) break;
				else if (inData) baos.write(Base64Coder.decode(line.trim().toCharArray()));
			}
		} finally {
			br.close();
		}
		return baos.toByteArray();
	}
	public static X509Certificate loadPEMCertificate(String file) throws IOException, CertificateException {
		byte[] buff = loadPEMBuffer(file);
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream inStream = new ByteArrayInputStream(buff);
		X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
		inStream.close();
		return cert;
	}
	
	public static void savePEMCertificate(X509Certificate cert, String file) throws IOException, CertificateEncodingException{
		byte[] buff = cert.getEncoded();
		char[] chars = Base64Coder.encode(buff);
		
		PrintWriter out = new PrintWriter(file);
		out.println("-----BEGIN CERTIFICATE-----");
		boolean neednl = false;
		// j counts characters on the current line. At j == 63 the 64th character ends the line,
		// and j is reset to -1 so the loop increment brings it back to 0. For 130 Base64
		// characters this writes lines of 64, 64 and 2.
		for (int i = 0, j = 0; i < chars.length; i++, j++) {
			out.print(chars[i]);
			neednl = true;
			if (j == 63) {
				out.println();
				j = -1;
				neednl = false;
			}
		}
		// neednl is true only while a partial line is pending, so a length that is a multiple of
		// 64 gets no blank line before the END marker.
		if (neednl) out.println();
		out.println("-----END CERTIFICATE-----");
		out.flush();
		out.close();
	}

    public static KeyStore loadKeystore(String ksType, String ksProvider, String file, String password) throws Exception {
        KeyStore keyStore;
        // A provider is used only when non-empty, then a type alone, and JKS when both are empty;
        // the password must be non-null.
        if (!StringUtility.isEmpty(ksProvider)) keyStore = KeyStore.getInstance(ksType, ksProvider);
        else if (!StringUtility.isEmpty(ksType)) keyStore = KeyStore.getInstance(ksType);
        else keyStore = KeyStore.getInstance("JKS");
        System.err.println("loading keyStore type=" + keyStore.getType() + " - provider=" + keyStore.getProvider().getName());
        keyStore.load(new FileInputStream(file), password.toCharArray()); 
		return keyStore;
	}

/**
 * Retourne la clé privée associée avec un alias
 * 
 * @param keystore l'objet KeyStore
 * @param alias
 * @param password le mot de passe de la clé privée
 * @return PrivateKey
 * @throws Exception
 */
	public static PrivateKey getPrivateKey(KeyStore keystore, String alias, String password) throws Exception {
	    if (keystore == null) throw new RuntimeException("keystore not found");
	    if (StringUtility.isEmpty(alias)) throw new RuntimeException("alias not defined");
	
	    // A null password is passed on as null rather than as an empty array.
	    char[] passwd = null;
	    if (password != null) passwd = password.toCharArray();
	    PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, passwd);
	    if (privateKey == null) throw new RuntimeException("private key not found for alias '" + alias + "'");
	
	    return privateKey;
	}
    
}
