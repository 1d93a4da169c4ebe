/*
 * Command-line driver that runs one MSS port transaction chosen by a test configuration. It reads
 * -p (port properties file) and -f (test properties in XML form), loads the test properties,
 * optionally redirects console output to a trace file, configures an MssPort, then dispatches on
 * the transaction property to a directory update, report request, download, token build or
 * certificate check, and closes the port.
 */
package zenvizo.port.mss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import zenvizo.mssante.CertificateChecker;
import zenvizo.port.mss.vihf.VIHFMssImpl;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.util.CertificateUtility;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * Classe de test du port MSS.
 */
public class TestMss {
	static String propFiles = null;
	static String testPropFile;

	public static void main(String[] args) throws Exception {
		// A flag given as the last argument has no value and is ignored; -f must be supplied,
		// because the test file is opened right after.
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i]) && i < args.length - 1) {
				propFiles = args[++i];
			} else if ("-f".equals(args[i]) && i < args.length - 1) {
				testPropFile = args[++i];
			}
		}
		Properties testProps = new Properties();
		FileInputStream tin = new FileInputStream(testPropFile);
		testProps.loadFromXML(tin);
		tin.close();

		// The -p option takes precedence over the properties entry of the test file.
		if (propFiles == null) {
			propFiles = testProps.getProperty("properties");
		}
		// With mss.confdir=/etc/mss and -p a.properties, propFiles becomes
		// /etc/mss/mss.properties; the test file has already been read above, so changing
		// testPropFile here affects nothing later.
		if (System.getProperty("mss.confdir") != null) {
			String dir = System.getProperty("mss.confdir");
			File f = new File(testPropFile);
			if (!f.isAbsolute()) {
				testPropFile = dir + "/test.xml";
			}
			f = new File(propFiles);
			if (!f.isAbsolute()) {
				propFiles = dir + "/mss.properties";
			}
		}

		// Must be present, since each branch below calls equals on it and a null value throws.
		String service = testProps.getProperty("transaction");

		StringBuilder sb = new StringBuilder();
		// With traceDir=/tmp/t and transaction 2.2P the trace goes to /tmp/t/2.2P.trace; without
		// traceDir the path begins with the separator alone, at the filesystem root.
		if ("file".equals(testProps.getProperty("out"))) {
			if (testProps.getProperty("traceDir") != null) {
				sb.append(testProps.getProperty("traceDir"));
			}
			sb.append(File.separatorChar);
			sb.append(service).append(".trace");
			System.err.println("Output file : " + sb.toString());
			File f = new File(sb.toString());
			if (f.getParentFile() != null && !f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			// A single autoflushing stream is shared by System.out and System.err, so both
			// interleave in one file.
			PrintStream err = new PrintStream(new FileOutputStream(f), true);
			System.setOut(err);
			System.setErr(err);
		}

		MssPort port = new MssPort();
		port.setInProcess(false);
		port.setPropertiesFile(propFiles);
		System.err.println("Mss url : " + port.getServerUrl());
		System.err.println("propFiles : " + port.getPropertiesFile());

		System.err.println("service : [" + service + "]");


		// This test stands apart from the else-if chain that follows, so after it runs the chain
		// is still evaluated and matches nothing for 1.1.1P.
		if (service.equals("1.1.1P")) {
			String xml = FileContent.getContentAsString(testProps.getProperty("input"));
			DomMappedRecordImpl rec = (DomMappedRecordImpl) DelegateRec.createMappedRecord();
			rec.setMetaData(new DomMetaDataImpl());
			rec.parse(xml);
			String id = testProps.getProperty("messageId");

			port.globalUpdateDirectory(rec, id);
			port.close();
		}
		if (service.equals("1.1.1G")) {
			String ticket = testProps.getProperty("ticket");
			String id = testProps.getProperty("messageId");

			port.getUpdateReport(ticket, id);
			port.close();
		} else if (service.equals("2.1.3A")) {
			System.err.println("Downloaded annuaire national");
			String file = port.downloadMssDirectory();
			System.err.println("Annuaire downloaded in " + file);
		} else if (service.equals("2.1.4A")) {
			System.err.println("Downloaded identities");
			String dir = port.downloadIdentites();
			System.err.println("Identities downloaded in " + dir);
		} else if (service.equals("2.2P")) {
			System.err.println("Download ListeBlanche");
			String file = port.updateListeBlanche();
			System.err.println("ListeBlanche downloaded in " + file);
		} else if (service.equals("0.1")) {
			port.globalUpdateDirectory(null, null);

			// The port's authentication PKCS#12 material is passed, with the port, to
			// VIHFMssImpl.buildVIHF, and the resulting token is printed.
			VIHFMssHandler handler = new VIHFMssHandler(port.authPkcs12);
			VIHFMssImpl vihf = (VIHFMssImpl) VIHFMssImpl.buildVIHF(handler, port);
			System.err.println(vihf.toVIHFToken());
		} else if (service.equals("0.2")) {
			CertificateChecker cc = new CertificateChecker();
			cc.setDebug(true);
			cc.setCrlPath(StringUtility.parseSystemProperty(port.getCrlDirectory()));
	
			cc.setTrustedCertificateUrl(port.getTrustedCertificatesUrl());
			cc.setTrustedCertificatePath(testProps.getProperty("trustedCertificatePath"));
			cc.setCrlUrlList(StringUtility.parseSystemProperty(testProps.getProperty("crlUrlList")));
	
			cc.download();
		} else if (service.equals("0.3")) {
			DigitalSignature sig = new DigitalSignature();
			sig.validate(testProps.getProperty("listeBlanche"));
			X509Certificate sigCert = sig.getSignatureCertificate();
			System.err.println("Signature x509Cert serial " + sigCert.getSerialNumber());
			System.err.println(CertificateUtility.viewCertificate(sigCert, false));
			
			CertificateChecker cc = new CertificateChecker();
			cc.setDebug(true);
			cc.setCrlPath(StringUtility.parseSystemProperty(port.getCrlDirectory()));
				
			// The signing certificate's subject CN must contain one of three expected domain
			// suffixes and its issuer O one of two expected organisation names; otherwise a
			// CertificateException ends the run before the chain and revocation checks.
			String val =  CertificateChecker.getPrincipalField(sigCert.getSubjectX500Principal(), "CN");
			if( val == null || (val.indexOf(".mssante.fr") == -1 && val.indexOf("@mssante.fr") == -1 && val.indexOf(".asipsante.fr") == -1)) {
				throw new CertificateException("Le certificat n'appartient pas a ASIP Sante : CN=" + val);
			}
			val =  CertificateChecker.getPrincipalField(sigCert.getIssuerX500Principal(), "O");
			if( val == null || ((val.indexOf("GIP-CPS") == -1 && val.indexOf("ASIP-SANTE") ==  -1))) {
				throw new CertificateException("Le certificat n'a pas ete emis par l'IGC CPS : O=" + val);
			}
			
			cc.setDebug(true);
			cc.load();
			cc.checkCertificate(sigCert);
			cc.checkRevoked(sigCert);
		}

		// Reached for every transaction, including one that matched no branch, which then only
		// configures and closes the port.
		port.close();
	}
}
