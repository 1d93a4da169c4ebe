/*
 * Acts as an X509TrustManager that leaves every trust decision to the platform default trust
 * manager while keeping a copy of the last client and server chain it was asked to check. It can
 * also print a boxed summary of each certificate and write each certificate to disk. Each check
 * method first copies the chain into its field, then logs, then records, and only at the end
 * delegates. Because of that order, a chain the default manager rejects is still kept and saved.
 * The debug, record and directory settings are plain fields read on every call, so the setters can
 * change them between handshakes.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@ClassVersion(date="22/02/2019", reason="bug fixed : recordCertificat() writes in java.io.tmpdir")
public class LazyTrustManager implements X509TrustManager {

	boolean recordCertificate;
	String directory;
	boolean debug;
	/**
	 * Receives the debug output and also the file paths printed by recordCertificat, which prints
	 * them even when debug is false.
	 */
	PrintWriter debugWriter = new PrintWriter(System.err, true);
	
	/**
	 * Hold copies of the most recent chains passed to the check methods; they stay null until a
	 * call brings a non-null chain, and a later call with null leaves them unchanged.
	 */
	X509Certificate[] serverCerticates;
	X509Certificate[] clientCerticates;
	
	/**
	 * Evaluated when an instance is constructed, so construction throws IllegalStateException if
	 * no X509 trust manager can be obtained.
	 */
	private final X509TrustManager defaultTrustManager = platformTrustManager();
	
	public LazyTrustManager() {
	}
	
	/**
	 * Initializing the factory with a null KeyStore makes it use the platform's default trust
	 * store. The first X509TrustManager among its managers is returned, and a
	 * GeneralSecurityException is rethrown unchecked.
	 */
	private static X509TrustManager platformTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no X509TrustManager available");
	}
	
	public LazyTrustManager(boolean debug) {
		this.debug = debug;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (debug) {
			debugWriter.println("LazyTrustManager.getAcceptedIssuers");
		}
		return defaultTrustManager.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The chain array is copied element by element, so later changes to the caller's array do
		// not alter the stored chain; the certificate objects themselves are shared.
		if (chain != null) {
			clientCerticates = new X509Certificate[chain.length];
			for (int i=0; i<chain.length; i++) {
				clientCerticates[i] = chain[i];
			}
		}
		if (debug) {
			debugWriter.println("LazyTrustManager.checkClientTrusted - authType=["+ authType +"]");
			if (chain != null) {
				for (int i=0; i<chain.length; i++) {
					debugWriter.println("Client certificate ("+ (i+1) +") information:");
					debugWriter.println(viewCertificate(chain[i], false, true, '#'));
				}
			}
		}
		if (recordCertificate) {
			recordCertificat("cli_", chain);
		}
		// The actual trust decision: a CertificateException from the default manager propagates to
		// the caller after the chain has already been stored and recorded.
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain != null) {
			serverCerticates = new X509Certificate[chain.length];
			for (int i=0; i<chain.length; i++) {
				serverCerticates[i] = chain[i];
			}
		}
		if (debug) {
			debugWriter.println("LazyTrustManager.checkServerTrusted - authType=["+ authType +"]");
			
			if (chain != null) {
				for (int i=0; i<chain.length; i++) {
					debugWriter.println("Server certificate ("+ (i+1) +") information:");
					debugWriter.println(viewCertificate(chain[i], false, true, '#'));
				}
			}
		}
		if (recordCertificate) {
			recordCertificat("srv_", chain);
		}
		defaultTrustManager.checkServerTrusted(chain, authType);
	}
	
	/**
	 * Writes each certificate twice into the target directory: Java-serialized to a .ser file and
	 * as its encoded bytes to a .cer file. createTempFile adds a unique part after the prefix, so
	 * chains from repeated handshakes do not overwrite each other. A failure on one certificate is
	 * printed and the loop continues with the next.
	 */
	private void recordCertificat(String prefix, X509Certificate[] chain) {
		if (chain != null) {
			try {
				File dir;
				if (directory != null) {
					dir = new File(directory);
				} else {
					// With no directory configured, files go to the JVM temporary directory;
					// mkdirs creates a configured directory that does not yet exist.
					dir = new File(System.getProperty("java.io.tmpdir"));
				}
				dir.mkdirs();
				for (int i=0; i<chain.length; i++) {
					try {
						File cert = File.createTempFile(prefix + "cert_", ".ser", dir);
						Serialization.writeObject(chain[i], cert);
						debugWriter.println("certificate serialized in " + cert.getAbsolutePath());
						cert = File.createTempFile(prefix + "cert_", ".cer", dir);
						try (FileOutputStream fos = new FileOutputStream(cert)) {
							fos.write(chain[i].getEncoded());
						}
						debugWriter.println("encoded certificate saved in " + cert.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public PrintWriter getDebugWriter() {
		return debugWriter;
	}

	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	public boolean isRecordCertificate() {
		return recordCertificate;
	}

	public void setRecordCertificate(boolean recordCertificate) {
		this.recordCertificate = recordCertificate;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public X509Certificate[] getServerCerticates() {
		return serverCerticates;
	}

	public X509Certificate[] getClientCerticates() {
		return clientCerticates;
	}

	/**
	 * Collects labelled lines into a list and then lays them out. With verbose false the summary
	 * holds subject, issuer, SHA-1 fingerprint, serial number and validity dates. Verbose adds
	 * X500 principals when their text differs from the DN, alternative names, extended key usage,
	 * algorithms, key-usage bits, basic constraints, version and a validity check. A section that
	 * cannot be read is either dropped or replaced by an ERROR line.
	 */
	private String viewCertificate(X509Certificate cert, boolean html, boolean verbose, char head) {
		// In HTML mode each line break is preceded by <br>, and the borders are left out.
		String nl = html ? "<br>" : "";
		nl += System.getProperty("line.separator");
		ArrayList<String> list = new ArrayList<>();
		
		list.add("SUBJECT : "+ cert.getSubjectDN().toString());
		list.add("ISSUER  : " + cert.getIssuerDN().toString());
		
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.update(cert.getEncoded());
			list.add("SHA1    : "+ toHexString(sha1.digest()));
		} catch (Exception e) {
		}
		if (verbose) {
			if (!StringUtility.equals(cert.getSubjectDN().toString(), cert.getSubjectX500Principal().toString())) {
				list.add("subject-X500-principal : " + cert.getSubjectX500Principal().toString());
			}
			if (!StringUtility.equals(cert.getIssuerDN().toString(), cert.getIssuerX500Principal().toString())) {
				list.add("issuer-X500-principal : " + cert.getIssuerX500Principal().toString());
			}
			try {
				if (cert.getSubjectAlternativeNames() != null) {
					Object[] t = cert.getSubjectAlternativeNames().toArray();
					for (int j=0; j<t.length;j++) {
						StringBuilder sb = new StringBuilder("subject-alternative-name [");
						sb.append(j).append("] : ");
						// Each alternative name comes as a collection holding its type and value.
						// These are joined with spaces, byte arrays are turned into strings with
						// the default charset, and line breaks are flattened so each entry stays
						// on one output line.
						if (t[j] instanceof Collection) {
							Collection coll = (Collection) t[j];
							Iterator it = coll.iterator();
							while (it.hasNext()) {
								Object next = it.next();
								if (next instanceof byte[]) {
									next = new String((byte[])next);
								}
								try {
									String xx = next.toString();
									sb.append(xx.replace('\n',' ').replace('\r', ' ')).append(" ");
								} catch (Exception e) {
								}
							}
						} else {
							try {
								String xx = t[j].toString();
								sb.append(xx.replace('\n',' ').replace('\r', ' ')).append(" ");
							} catch (Exception e) {
							}
						}
						list.add(sb.toString());
					}
				}
			} catch (CertificateParsingException e) {
				list.add("ERROR reading SubjectAlternativeNames : " + e.toString());
			}
			
			try {
				if (cert.getIssuerAlternativeNames() != null) {
					Object[] t = cert.getIssuerAlternativeNames().toArray();
					for (int j=0; j<t.length;j++) {
						list.add("issuer-alternative-name ["+j+"] : " + t[j]);
					}
				}
			} catch (CertificateParsingException e) {
				list.add("ERROR reading IssuerAlternativeNames : " + e.toString());
			}
			
			try {
				if (cert.getExtendedKeyUsage() != null) {
					for (int j=0; j<cert.getExtendedKeyUsage().size();j++) {
						list.add("extended-key-usage["+j+"] : "+cert.getExtendedKeyUsage().get(j));
					}
				}
			} catch (CertificateParsingException e) {
				list.add("ERROR reading ExtendedKeyUsage : " + e.toString());
			}
			
			list.add("Type               : "+ cert.getType());
		}
		list.add("Serial-number      : "+ cert.getSerialNumber());
		if (verbose) {
			list.add("signature-alg-name : " + cert.getSigAlgName());
			list.add("signature-alg-oid  : " + cert.getSigAlgOID());
			if (cert.getKeyUsage() != null) {
				StringBuilder sb = new StringBuilder("key-usage : ");
				for (int i=0; i < cert.getKeyUsage().length; i++) {
					// Flags print in array order as 1 or 0, so an array true, false, true prints
					// as 1 0 1.
					sb.append(cert.getKeyUsage()[i] ? "1 " : "0 ");
				}
				list.add(sb.toString());
			}

			list.add("BasicConstraints : " + cert.getBasicConstraints());
			list.add("Version : " + cert.getVersion());
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			list.add("Valide à partir du : "+ sdf.format(cert.getNotBefore()));
		} catch (Exception e) {
		}
		try {
			list.add("Valide jusqu'au : "+ sdf.format(cert.getNotAfter()));
		} catch (Exception e) {
		}
		
		if (verbose) {
			try {
				// checkValidity compares against the current time, so this line can differ between
				// runs for the same certificate.
				cert.checkValidity();
				list.add("check validity OK");
			} catch (Exception e) {
				list.add("check validity ERROR (" + e.getClass().getSimpleName() + ") : " + e.getMessage());
			}
		}
		
	    StringBuilder sb = new StringBuilder();
	    // size is the length of the longest line; every line is padded to it so that the
	    // right-hand border lines up.
	    int size = 0;
	    for (int i=0; i<list.size();i++) {
	    	if (list.get(i).length() > size) {
	    		size = list.get(i).length();
	    	}
	    }
	    if (!html) {
		    // A border is two spaces followed by size plus four head characters, which matches a
		    // content line's width of head, space, padded text, space, head. For size 10 and head
		    // '#', the border is fourteen '#' characters.
		    sb.append("  ").append(head).append(head);
		    for (int i=0;i<size;i++) {
		    	sb.append(head);
		    }
		    sb.append(head).append(head);
		    sb.append(nl);
	    }
	    for (int i=0; i<list.size();i++) {
	    	if (!html) {
	    		sb.append("  ").append(head).append(" ");
	    	}
	    	sb.append(StringFormatter.printf(list.get(i), "%-" + size + "s"));
	    	if (!html) {
	    		sb.append(" ").append(head);
		    }
	    	sb.append(nl);
	    }
	    if (!html) {
		    sb.append("  ").append(head).append(head);
		    for (int i=0;i<size;i++) {
		    	sb.append(head);
		    }
		    sb.append(head).append(head);
		    sb.append(nl);
	    }
	    return sb.toString();
	}
	
	private static final char[] HEXDIGITS = "0123456789ABCDEF" .toCharArray();
	
	/**
	 * Each byte becomes two uppercase hex digits and a space, so the builder is sized exactly and
	 * the result ends with a trailing space.
	 */
	private static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		
		for (int b : bytes) {
			// Masking undoes sign extension so the shift index stays within 0..15: byte -1 becomes
			// 255, and both 255>>4 and 255&15 are 15, giving "FF ".
			b &= 0xff;
			sb.append(HEXDIGITS[b >> 4]);
			sb.append(HEXDIGITS[b & 15]);
			sb.append(' ');
		}
		return sb.toString();
	}
}
