package zenvizo.port.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;


/** The DMP port's mains, each through zenvizo.util.ToolLauncher, and the identity rule they rest on. */
public class DmpJobsTest {
	static final String CDA = "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><id root=\"1.2.250.1.999.1\"/><recordTarget><patientRole>"
			+ "<id root=\"1.2.250.1.213.1.4.2\" extension=\"277076322082910\"/><patient><name><prefix>MME</prefix><given>Jeanne</given>"
			+ "<given>Marie</given><family qualifier=\"SP\">Durand</family><family qualifier=\"BR\">Martin</family></name>"
			+ "<administrativeGenderCode code=\"F\"/><birthTime value=\"19770807\"/></patient></patientRole></recordTarget></ClinicalDocument>";

	static File dir(String name) throws Exception {
		File d = new File(base(), name);
		d.mkdirs();
		return d;
	}

	static File jobsBase;

	/** The base folder (home and base) of these tests' runs: a temporary folder of their own, with conf/ (no server.xml). */
	public static synchronized File base() throws Exception {
		if (jobsBase == null) {
			jobsBase = Files.createTempDirectory("dmpjobs").toFile();
			new File(jobsBase, "conf").mkdirs();
		}
		return jobsBase;
	}

	public static File write(String name, String content) throws Exception {
		File f = new File(base(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs a main through ToolLauncher on base() until it ends (at most 30 s); its output. */
	public static String run(String... args) throws Exception {
		return runWithout(null, args);
	}

	/** The same, without the class path entries whose name holds the given text. */
	public static String runWithout(String jar, String... args) throws Exception {
		File log = File.createTempFile("run", ".log", base());
		Process p = start(base(), log, jar, args);
		String out = await(p, log, "\u0000");
		p.destroyForcibly().waitFor();
		return out;
	}

	/** Starts a main through ToolLauncher on the given base folder (home and base), its output going to the log file. */
	public static Process start(File base, File log, String without, String... args) throws Exception {
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (without == null || !e.contains(without))
				cp.append(e).append(File.pathSeparator);
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dzenvizo.home=" + base,
				"-Dzenvizo.base=" + base, "-cp", cp.toString(), "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(base).redirectErrorStream(true).redirectOutput(log).start();
	}

	/** The log once the process has ended or printed the given text (at most 30 s). */
	public static String await(Process p, File log, String until) throws Exception {
		String out = "";
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !out.contains(until);) {
			if (p.waitFor(100, TimeUnit.MILLISECONDS))
				end = 0;
			out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		}
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs a main until it ends or prints the given text, then stops it (TestDmp's JVM stays up: the server its licence check
	 * started keeps a thread alive; ClientChecker reads its console until then).
	 */
	static String run(File base, String until, String... args) throws Exception {
		File log = new File(base, "run.log");
		Process p = start(base, log, null, args);
		String out = await(p, log, until);
		p.destroyForcibly().waitFor();
		return out;
	}

	/** A copy of the example base's conf/ with a licence file, the DMP authentication key (OU = structure) and the port's properties. */
	static File dmpBase() throws Exception {
		File base = Files.createTempDirectory("dmpbase").toFile();
		File conf = new File(base, "conf");
		conf.mkdirs();
		for (File f : new File("base/conf").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
		Files.write(new File(conf, "license.xml").toPath(), "<LicenseServerConfig><customerId>CH-TEST</customerId></LicenseServerConfig>".getBytes());
		File p12 = keyStore(new File(base, "auth.p12"), "CN=DMP-AUTH TEST, OU=1899700218, O=CH TEST, C=FR", "123456");
		Files.write(new File(base, "dmp.properties").toPath(), ("serverUrl=http://127.0.0.1:24080/dmp\nauthKeyFile=" + p12 + "\nauthPin=123456\n").getBytes());
		return base;
	}

	/** A PKCS#12 key store holding one RSA key pair, made by keytool (pin of 6 characters or more). */
	static File keyStore(File f, String dname, String pin) throws Exception {
		f.getParentFile().mkdirs();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "key", "-dname",
				dname, "-validity", "3650", "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", pin, "-keypass", pin).start();
		p.waitFor(30, TimeUnit.SECONDS);
		return f;
	}

	@Test
	public void jv2XmlWritesTheValueSetOfACsv() throws Exception {
		write("jdv.csv", "ValueSet;1.2.250.1.213.1.1.5.1;classCode\nVersion;x;20261212\ncode;code;nom\n"
				+ "1.2.250.1.213.1.1.4.1;10;Compte rendu\n1.2.250.1.213.1.1.4.1;11;Synthese\n");
		String out = run("zenvizo.port.dmp.Jv2Xml", "jdv.csv");
		assertTrue(out, out.contains("Fichier JB_classeDocuments.xml"));
		String xml = read(new File(base(), "JB_classeDocuments.xml"));
		assertTrue(xml, xml.contains("<ValueSet displayName=\"classCode\" id=\"1.2.250.1.213.1.1.5.1\" version=\"20261212\">"));
		assertTrue(xml, xml.contains("<Concept code=\"11\" codeSystem=\"1.2.250.1.213.1.1.4.1\" displayName=\"Synthese\"/>"));
		write("short.csv", "ValueSet;1.2.250.1.213.1.1.5.1\n");
		assertTrue(run("zenvizo.port.dmp.Jv2Xml", "short.csv").contains("ArrayIndexOutOfBoundsException"));
	}

	@Test
	public void traitsStrictsComparesIdentities() throws Exception {
		String out = run("zenvizo.port.dmp.TraitsStricts", "M", "MR");
		assertTrue(out, !out.contains("Exception"));
		out = run("zenvizo.port.dmp.TraitsStricts", "M", "MME");
		assertTrue(out, out.contains("IllegalArgumentException: Les identités DMP et CDA diffèrent pour Civilité : [M] [MME]"));
		assertTrue(run("zenvizo.port.dmp.TraitsStricts", "M").contains("ArrayIndexOutOfBoundsException"));
		TraitsStricts a = new TraitsStricts(), b = new TraitsStricts();
		a.setNomUsage("MARTIN");
		b.setNomPatronymique("MARTIN");
		a.setPrenomsAsString("JEAN-PIERRE,LUC");
		b.setPrenomsAsString("LUC,jean pierre");
		a.setDateNaissance("19770807");
		b.setDateNaissance("19770807");
		a.check(b, true, true);
		b.setDateNaissance("19770808");
		try {
			a.check(b, true, false);
			fail();
		} catch (IllegalArgumentException x) {
			assertEquals("Les identités DMP et CDA diffèrent pour Nom d'usage : [MARTIN] [null], Nom patronymique : [null] [MARTIN], "
					+ "Date de naissance : [19770807] [19770808]", x.getMessage());
		}
		b.setDateNaissance("19770807");
		a.setSexe("F");
		b.setSexe("M");
		try {
			a.check(b, true, true);
			fail();
		} catch (IllegalArgumentException x) {
			assertEquals("Les identités DMP et CDA diffèrent pour Sexe : [F] [M]", x.getMessage());
		}
	}

	@Test
	public void cdaValidatorChecksSchemaAndSchematron() throws Exception {
		dir("classes/dmp/xsd/infrastructure/cda");
		write("classes/dmp/xsd/infrastructure/cda/CDA.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
				+ " targetNamespace=\"urn:hl7-org:v3\" elementFormDefault=\"qualified\"><xs:element name=\"ClinicalDocument\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"title\" type=\"xs:string\" minOccurs=\"0\"/><xs:element name=\"component\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"nonXMLBody\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType>"
				+ "</xs:element></xs:schema>");
		dir("classes/dmp/schematrons");
		write("classes/dmp/schematrons/CI-SIS_StructurationCommuneCDAr2.xsl", "<xsl:stylesheet version=\"1.0\""
				+ " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:svrl=\"http://purl.oclc.org/dsdl/svrl\" xmlns:cda=\"urn:hl7-org:v3\">"
				+ "<xsl:template match=\"/\"><svrl:schematron-output><xsl:for-each select=\"//cda:ClinicalDocument[not(cda:title)]\">"
				+ "<svrl:failed-assert location=\"/ClinicalDocument\"><svrl:text>A CDA document has a title</svrl:text></svrl:failed-assert>"
				+ "</xsl:for-each></svrl:schematron-output></xsl:template></xsl:stylesheet>");
		write("ok.cda", "<ClinicalDocument xmlns=\"urn:hl7-org:v3\">\n<title>CR</title>\n<component>\n<nonXMLBody>JVBERi0=</nonXMLBody>\n"
				+ "</component>\n</ClinicalDocument>\n");
		String out = run("zenvizo.port.dmp.CDAValidator", "11488-4", "ok.cda");
		assertTrue(out, out.contains("XSD-VALIDATION\nnull") && out.trim().endsWith("CDA-VALIDATION\n\nnull"));
		write("bad.cda", "<ClinicalDocument xmlns=\"urn:hl7-org:v3\">\n<component>\n<nonXMLBody>JVBERi0=</nonXMLBody>\n</component>\n<author/>\n"
				+ "</ClinicalDocument>\n");
		out = run("zenvizo.port.dmp.CDAValidator", "11488-4", "bad.cda");
		assertTrue(out, out.contains("<xsd-validation-error errorNumber=\"1\" errorType=\"validation\" lineNumber=\"5\""));
		assertTrue(out, out.contains("<schematron-validation result=\"ERROR\" errorCount=\"1\">\nA CDA document has a title [/ClinicalDocument]"));
	}

	@Test
	public void identityCheckerComparesTheDmpAndTheCda() throws Exception {
		write("dmp.xml", "<PRPA_IN201308UV02 xmlns=\"urn:hl7-org:v3\"><controlActProcess><subject><registrationEvent><subject1><patient>"
				+ "<id root=\"1.2.250.1.213.1.4.2\" extension=\"277076322082910\"/><patientPerson><name><prefix>MME</prefix><given>Jeanne</given>"
				+ "<given>Marie</given><family qualifier=\"SP\">DURAND</family><family qualifier=\"BR\">MARTIN</family></name>"
				+ "<administrativeGenderCode code=\"F\"/><birthTime value=\"19770807\"/></patientPerson></patient></subject1></registrationEvent>"
				+ "</subject></controlActProcess></PRPA_IN201308UV02>");
		write("cda.xml", CDA);
		String out = run("zenvizo.port.dmp.IdentityChecker", "-o", "check-ts", "-dmp", "dmp.xml", "-cda", "cda.xml");
		assertTrue(out, out.contains("CDA : insc=277076322082910 nomUsage=DURAND nomPatronymique=MARTIN prefix=MME sexe=F dateNaissance=19770807"
				+ " prenom=JEANNE,MARIE\nCHECK : OK !"));
		write("cda2.xml", CDA.replace("19770807", "19770808"));
		out = run("zenvizo.port.dmp.IdentityChecker", "-o", "check", "-dmp", "dmp.xml", "-cda", "cda2.xml");
		assertTrue(out, out.contains("IllegalArgumentException: Les identités DMP et CDA diffèrent pour BirthTime : [19770807] [19770808]"));
		// the full identity of an answer written over several lines, without the optional deceased indicator
		File full = write("dmp-full.xml", read(new File(base(), "dmp.xml")).replace("<birthTime value=\"19770807\"/>",
				"<birthTime value=\"19770807\"/>\n<addr>\n  <streetAddressLine>12 rue de la Paix</streetAddressLine>\n  <postalCode>75001</postalCode>\n"
						+ "  <city>PARIS</city>\n</addr>"));
		com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02 dmp = (com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02) javax.xml.bind.JAXBContext
				.newInstance(com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02.class).createUnmarshaller().unmarshal(full);
		zenvizo.port.dmp.bean.Patient pat = IdentityChecker.getFullIdentity(dmp);
		assertEquals("F 12 rue de la Paix 75001 PARIS", pat.getSexe() + " " + pat.getAdresse().getNumero() + " " + pat.getAdresse().getRue() + " "
				+ pat.getAdresse().getCodePostal() + " " + pat.getAdresse().getVille());
	}

	@Test
	public void requeteAndRetourDmpBeans() throws Exception {
		String out = run("zenvizo.port.dmp.bean.RequeteDmp");
		assertTrue(out, out.contains("<identifiant>ZENVIZO DMP</identifiant>") && out.contains("<ins>1234567890</ins>"));
		String response = java.util.Base64.getEncoder().encodeToString("<RegistryResponse status=\"Success\"/>".getBytes());
		write("retour.xml", "<RetourDmp><alimentation><status>OK</status><code>0</code><libelle>Document ajoute</libelle><datas><xds>"
				+ "<id>1.2.250.1.999.3.7</id><content>" + response + "</content></xds></datas></alimentation></RetourDmp>");
		out = run("zenvizo.port.dmp.bean.RetourDmp", "-f", "retour.xml", "-p", "xds");
		assertTrue(out, out.contains("Status=OK\nCode=0\nLibelle=Document ajoute\nID=1.2.250.1.999.3.7\n"));
		assertTrue(out, out.contains("==> RESPONSE : ------------------------------------\n<RegistryResponse status=\"Success\"/>"));
		write("retour.txt", "status=OK");
		assertTrue(run("zenvizo.port.dmp.bean.RetourDmp", "retour.txt").contains("Content is not allowed in prolog"));
	}

	/** TestDmp creates the DmpPort from its properties file (PropertiesSetter); the service call stops at the licence check. */
	@Test
	public void testDmpStopsAtTheLicenceCheck() throws Exception {
		File base = dmpBase();
		String test = "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"configuration\">" + base
				+ "/dmp.properties</entry><entry key=\"transaction\">0.2-1</entry><entry key=\"ins\">277076322082910</entry><entry key=\"submitter\">"
				+ "idNatUtilisateur:/899700218;nomUtilisateur:MEDECIN;prenomUtilisateur:PAUL;codeProfession:10;codeSpecialite:SM26</entry></properties>";
		Files.write(new File(base, "test.xml").toPath(), test.getBytes());
		String out = run(base, "LicenseException", "zenvizo.port.dmp.TestDmp", "-t", "test.xml");
		assertTrue(out, out.contains("Dmp url : http://127.0.0.1:24080/dmp"));
		assertTrue(out, out.contains("zenvizo.license.LicenseException: no DMP license found for etab 1899700218"));
	}

	static PrivateKey signKey;
	static Certificate[] signChain;

	/**
	 * The signer's key (certificates/Demande_SMIME_1.p12, pin 1234, as the Xades mains load it; DMP/WRAPTOR-...p12 for TestXades) and
	 * the eight key and trust stores that XadesDsig(Cps) build its chain from, holding its certificate.
	 */
	static synchronized void signer() throws Exception {
		if (signKey != null)
			return;
		File p12 = keyStore(new File(base(), "sign.p12"), "CN=Dr Test, O=Test, C=FR", "123456");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(p12), "123456".toCharArray());
		PrivateKey key = (PrivateKey) ks.getKey("key", "123456".toCharArray());
		Certificate[] chain = ks.getCertificateChain("key");
		dir("certificates/DMP");
		for (String[] f : new String[][] { { "Demande_SMIME_1.p12", "1234" }, { "DMP/WRAPTOR-asip-p12-EL-TEST-ORG-SIGN-20200318-140500.p12", "CHANGE_ME_PIN" } }) {
			KeyStore pin = KeyStore.getInstance("PKCS12");
			pin.load(null, null);
			pin.setKeyEntry("key", key, f[1].toCharArray(), chain);
			pin.store(new FileOutputStream(new File(base(), "certificates/" + f[0])), f[1].toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ca", chain[0]);
		for (String n : new String[] { "truststoreCps", "truststoreCpsTest", "truststoreIgcSante", "truststoreIgcSanteTest", "keystoreCps",
				"keystoreCpsTest", "keystoreIgcSante", "keystoreIgcSanteTest" })
			trust.store(new FileOutputStream(new File(base(), "certificates/" + n + ".jks")), "changeit".toCharArray());
		System.setProperty("zenvizo.base", base().getPath());
		signKey = key;
		signChain = chain;
	}

	static void assertXades(String xades) {
		assertTrue(xades, xades.contains("<Reference URI=\"urn:oid:1.2.250.1.999.3.1\"><Transforms>"));
		assertTrue(xades, xades.contains("<xades:QualifyingProperties") && xades.contains(" Target=\"#1.2.250.1.999.9.1\"><xades:SignedProperties"));
		assertTrue(xades, xades.contains("<ds:X509SerialNumber>" + ((X509Certificate) signChain[0]).getSerialNumber() + "</ds:X509SerialNumber>"));
	}

	/** XadesDsig's main loads its key, then stops at its fixed CDA path; the signature of a CDA through the class. */
	@Test
	public void xadesSignatureOfACda() throws Exception {
		signer();
		String out = run("zenvizo.port.dmp.XadesDsig");
		assertTrue(out, out.contains("FileNotFoundException: /zenvizo/distrib/share/DMP/testContenuCDA/cda1.xml"));
		XadesDsig dsig = new XadesDsig("1.2.250.1.999.9.1", "urn:oid:1.2.250.1.999.1.1");
		dsig.setCredentials((X509Certificate) signChain[0], signKey);
		dsig.addDocument(write("signed.cda", CDA), "urn:oid:1.2.250.1.999.3.1");
		assertXades(dsig.getXadesSignature(false, new Date()));
	}

	@Test
	public void xadesDsigCpsSignatureOfACda() throws Exception {
		signer();
		String out = run("zenvizo.port.dmp.XadesDsigCps");
		assertTrue(out, out.contains("FileNotFoundException: /zenvizo/distrib/share/DMP/testContenuCDA/cda1.xml"));
		XadesDsigCps dsig = new XadesDsigCps("1.2.250.1.999.9.1", "urn:oid:1.2.250.1.999.1.1");
		dsig.setCredentials((X509Certificate) signChain[0], signKey);
		dsig.addDocument(write("signed-cps.cda", CDA), "urn:oid:1.2.250.1.999.3.1");
		assertXades(dsig.getXadesSignature(false, new Date()));
	}

	@Test
	public void testXadesStopsAtItsCda() throws Exception {
		signer();
		String out = run("zenvizo.port.dmp.TestXades");
		assertTrue(out, out.contains("FileNotFoundException: /zenvizo/distrib/share/DMP/testContenuCDA/cda1.xml"));
	}

	@Test
	public void xmlbeansGenCompilesASchema() throws Exception {
		write("note.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:test:note\" elementFormDefault=\"qualified\">"
				+ "<xs:element name=\"note\"><xs:complexType><xs:sequence><xs:element name=\"to\" type=\"xs:string\"/></xs:sequence></xs:complexType>"
				+ "</xs:element></xs:schema>");
		String out = run("zenvizo.port.dmp.XmlbeansGen", "note.xsd", "xb", "compile");
		assertTrue(out, out.contains("Compiling ") && new File(base(), "xb/testNote/NoteDocument$Note.class").isFile());
	}

	@Test
	public void testProviderNamesTheJaxwsProviders() throws Exception {
		String out = run("zenvizo.port.dmp.TestProvider");
		assertTrue(out, out.contains("PROVIDER org.apache.cxf.jaxws.spi.ProviderImpl") && out.contains("WS-PROVIDER "));
	}

	/** Hosts DmpCheckServlet on Jetty (127.0.0.1, a free port), its DMP properties file given; prints the port. */
	public static class CheckHost {
		public static void main(String[] args) throws Exception {
			final DmpCheckServlet servlet = new DmpCheckServlet();
			final ContextHandler ctx = new ContextHandler("/");
			ctx.setHandler(new AbstractHandler() {
				public void handle(String t, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
					servlet.service(req, res);
					base.setHandled(true);
				}
			});
			Server jetty = new Server();
			ServerConnector connector = new ServerConnector(jetty);
			connector.setHost("127.0.0.1");
			jetty.addConnector(connector);
			jetty.setHandler(ctx);
			jetty.start();
			final Map<String, String> params = new HashMap<String, String>();
			params.put("nbsessions", "1");
			params.put("dmpConfigFile", args[0]);
			servlet.init(new ServletConfig() {
				public String getServletName() { return "DmpCheck"; }
				public ServletContext getServletContext() { return ctx.getServletContext(); }
				public String getInitParameter(String n) { return params.get(n); }
				public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
			});
			System.out.println("listening on " + connector.getLocalPort() + ".");
		}
	}

	static String post(String url, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** DmpCheckServlet (hosted on Jetty) checks an INS with the DMP: the check stops at the licence; ClientChecker posts to it. */
	@Test
	public void dmpCheckServletAndClientChecker() throws Exception {
		File base = dmpBase();
		File log = new File(base, "host.log");
		Process host = start(base, log, null, CheckHost.class.getName(), new File(base, "dmp.properties").getPath(), "--nodemon");
		try {
			String out = await(host, log, "listening on ");
			String url = "http://127.0.0.1:" + out.replaceAll("(?s).*listening on (\\d+)\\..*", "$1") + "/dmp/checkdmp/";
			out = post(url, "application/json", "{\"ins\": \"277076322082910\"}");
			assertTrue(out, out.contains("\"error\": \"no DMP license found for etab 1899700218\"") && out.contains("\"status\": \"ERR\""));
			out = post(url, "application/json; charset=UTF-8", "{\"ins\": \"277076322082910\"}");
			assertTrue(out, out.contains("\"error\": \"no DMP license found for etab 1899700218\""));
			out = post(url, "application/json", "{\"etab\": \"1899700218\"}");
			assertTrue(out, out.contains("\"error\": \"missing ins\""));
			out = run(base, "Code=", "zenvizo.port.dmp.ClientChecker", "-url", url, "-ins", "277076322082910");
			assertTrue(out, out.contains("INS=277076322082910") && out.contains("Code=200 RESP=") && out.contains("no DMP license found for etab 1899700218"));
		} finally {
			host.destroyForcibly().waitFor();
		}
	}

	/** InsiPort's main reads the CPS card's certificates: the card library is known on Windows and macOS only. */
	@Test
	public void insiPortMainNeedsTheCpsCard() throws Exception {
		String out = run("zenvizo.port.insi.InsiPort");
		assertTrue(out, out.contains("RuntimeException: Votre systeme d'exploitation ne gere pas la Cryptolib CPS"));
	}

	/** TransfSubmitter through DmpPort.getSubmitterFromCda: the CDA's first author becomes the submitter, and back into a CDA. */
	@Test
	public void transfSubmitterReadsTheCdaAuthor() throws Exception {
		String cda = "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><author><time value=\"20261212\"/><assignedAuthor><id root=\"1.2.250.1.71.4.2.1\""
				+ " extension=\"810001234567\"/><code code=\"SM26\"/><assignedPerson><name><given>Paul</given><family>MEDECIN</family></name>"
				+ "</assignedPerson></assignedAuthor></author></ClinicalDocument>";
		Submitter sub = new DmpPort().getSubmitterFromCda(hl7OrgV3.ClinicalDocumentDocument1.Factory.parse(cda));
		assertEquals("810001234567 Paul MEDECIN SM26", sub.getIdNatUtilisateur() + " " + sub.getPrenomUtilisateur() + " " + sub.getNomUtilisateur()
				+ " " + sub.getAuthorSpeciality());
		hl7OrgV3.ClinicalDocumentDocument1 out = hl7OrgV3.ClinicalDocumentDocument1.Factory.parse("<ClinicalDocument xmlns=\"urn:hl7-org:v3\"/>");
		new TransfSubmitter().transform(sub, out);
		String xml = Utilities.toXml(out).replaceAll("\\s+", "");
		assertTrue(xml, xml.contains("extension=\"810001234567\"/><codecode=\"SM26\"/><assignedPerson><name><given>Paul</given><family>MEDECIN"));
		try {
			new DmpPort().getSubmitterFromCda(hl7OrgV3.ClinicalDocumentDocument1.Factory.parse(cda.replace("<given>Paul</given>", "")));
			fail();
		} catch (RuntimeException x) {
			assertEquals("erreur lors de la lecture du submitter depuis le cda : prenom manquant", x.getMessage());
		}
	}

	/** An H2 database file of the hospital system: practitioners, and a patient with a stay (schema PIHOPI761). */
	static File hisDatabase() throws Exception {
		File db = new File(base(), "his");
		if (new File(base(), "his.h2.db").isFile())
			return db;
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:file:" + db, "sa", "");
		for (String sql : new String[] { "create table DPRATICIEN (C_PRAT int, NOM_PRATICIEN varchar(64), SPECIALITE int, NUMID varchar(16), EXE_CLINIQUE char(1))",
				"insert into DPRATICIEN values (1, 'MEDECIN Paul', 26, '810001234567', 'O'), (2, 'AUTRE Anne', 1, null, 'O'), (3, 'ANCIEN Luc', 1, '810009', 'N')",
				"create schema PIHOPI761", "create table PIHOPI761.VLP01 (VLIUVI int, VLCPOS varchar(5), VLNOMV varchar(32))",
				"create table PIHOPI761.IPP01 (IPIUPA int, IPNOMU varchar(32), IPNOMN varchar(32), IPPREN varchar(32), IPCSEX varchar(1), IPSNAI int, IPANAI int,"
						+ " IPMNAI int, IPJNAI int, IPNTEL varchar(16), IPNINS varchar(16), IPCINS varchar(2), IPCIVI varchar(4), IPADL1 varchar(32),"
						+ " IPADL2 varchar(32), IPCONF varchar(1), IPIUVI int, IPCANN varchar(1))",
				"create table PIHOPI761.HDP01 (HDIUHO int, HDNIMM varchar(16))",
				"create table PIHOPI761.MHP01 (MHIUPA int, MHIUHO int, MHSENT int, MHAENT int, MHMENT int, MHJENT int)",
				"insert into PIHOPI761.VLP01 values (1, '75001', 'PARIS')",
				"insert into PIHOPI761.IPP01 values (4242, 'DURAND', 'MARTIN', 'JEANNE', 'F', 19, 77, 8, 7, '0140506070', '2770763220829', '10', 'MME',"
						+ " '1 rue de la Paix', '', 'N', 1, '')",
				"insert into PIHOPI761.HDP01 values (9, '2026000123')", "insert into PIHOPI761.MHP01 values (4242, 9, 20, 26, 12, 1)" })
			c.createStatement().execute(sql);
		c.close();
		return db;
	}

	@Test
	public void qsp2DmpListsThePractitioners() throws Exception {
		File db = hisDatabase();
		String out = run("zenvizo.impl.dmputil.Qsp2Dmp", "-d", "h2nosrv", "-b", db.getPath(), "-u", "sa", "-p", "-");
		assertTrue(out, out.trim().endsWith("MEDECIN Paul|26|810001234567|1") && !out.contains("AUTRE") && !out.contains("ANCIEN"));
	}

	/** Vitale2Dmp reads a card (file), computes the INS-C and finds the patient and the last stay in the hospital's database. */
	@Test
	public void vitale2DmpFindsThePatientOfTheCard() throws Exception {
		File db = hisDatabase();
		write("vitale.xml", "<vitale><tech><numSerie>1234567</numSerie></tech><listeBenef><element><ident><nir>2770763220829 10</nir>"
				+ "<nirCertifie>2770763220829</nirCertifie><nomPatronymique>MARTIN</nomPatronymique><nomUsuel>DURAND</nomUsuel><prenomUsuel>JEANNE"
				+ "</prenomUsuel><naissance><date>07081977</date></naissance></ident><amo><qualBenef>0</qualBenef></amo></element></listeBenef></vitale>");
		String out = run("zenvizo.impl.dmputil.Vitale2Dmp", "-d", "h2nosrv", "-b", db.getPath(), "-u", "sa", "-p", "-", "-c", "vitale",
				"-vfile", "vitale.xml").replaceAll("\\s+", "");
		assertTrue(out, out.contains("<num-serie>1234567</num-serie><valid-insc-number>1</valid-insc-number>"));
		assertTrue(out, out.contains("<ipp>4242</ipp><ipp-alpha>4242</ipp-alpha><nom-patronymique>MARTIN</nom-patronymique><nom-usuel>DURAND"
				+ "</nom-usuel><nss>2026000123</nss>"));
	}

	@Test
	public void hospiDmpReadsAStayFile() throws Exception {
		write("hospi.xml", "<hospi-dmp><nhospi>1234</nhospi><documents><internal-code>CRH</internal-code><title>CR</title>"
				+ "<date>20261201</date></documents><documents><internal-code>LDL</internal-code><title>Lettre</title><date>20261130</date></documents>"
				+ "<patient><insc>277076322082910</insc><nom-usuel>MARTIN</nom-usuel></patient></hospi-dmp>");
		String out = run("zenvizo.impl.dmputil.HospiDmp", "hospi.xml", "1", "x");
		assertTrue(out, out.contains("insc=277076322082910\ntypeDoc=LDL\ntypeDoc=CRH"));
		assertTrue(run("zenvizo.impl.dmputil.HospiDmp", "hospi.xml", "x").contains("NumberFormatException"));
	}

	/** CheckEtab: a user may reach an establishment listed for him in conf/dmp-etab-mapping.txt (the server's start reads the principals). */
	@Test
	public void checkEtabReadsTheMapping() throws Exception {
		File base = dmpBase();
		Files.write(new File(base, "conf/dmp-etab-mapping.txt").toPath(), "# user establishments\noperator 1899700218 1899700219\n".getBytes());
		assertTrue(run(base, "CheckEtab (", "zenvizo.port.dmp.dmputil.CheckEtab", "operator", "1899700219").contains("CheckEtab (operator,1899700219=true"));
	}

	/** CopyUserFile moves the files of each user's home folder (principals.xml, parameter directory) out, and the files named user_* in. */
	@Test
	public void copyUserFileMovesUserFiles() throws Exception {
		File base = dmpBase(), home = new File(base, "jdupont"), outbox = new File(base, "outbox"), inbox = new File(base, "inbox");
		new File(home, "out").mkdirs();
		new File(home, "in").mkdirs();
		outbox.mkdirs();
		inbox.mkdirs();
		Files.write(new File(home, "out/cr1.txt").toPath(), "CR 1".getBytes());
		Files.write(new File(inbox, "jdupont_lettre.txt").toPath(), "lettre".getBytes());
		Files.write(new File(base, "conf/principals.xml").toPath(), ("<principals><user><name>jdupont</name><password>pw</password><uid>3</uid>"
				+ "<parameters>directory=" + home + "</parameters></user><user><name>nohome</name><password>pw</password><uid>4</uid></user></principals>").getBytes());
		String out = run(base, "copyTo: user 'nohome'", "zenvizo.impl.dmputil.CopyUserFile", "-from", "out=" + outbox, "-to", inbox + "=in");
		assertTrue(out, new File(outbox, "jdupont_cr1.txt").isFile() && new File(home, "in/lettre.txt").isFile());
		assertTrue(out, out.contains("copyFrom: user 'nohome' has no home directory defined - ignored"));
	}

	/** SessionContainer authenticates a user on an LDAP directory (a Debian slapd started here) and checks his group. */
	@Test
	public void sessionContainerAuthenticatesOnLdap() throws Exception {
		File dir = dir("ldap");
		new File(dir, "db").mkdirs();
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		write("ldap/slapd.conf", "include /etc/ldap/schema/core.schema\ninclude /etc/ldap/schema/cosine.schema\ninclude /etc/ldap/schema/inetorgperson.schema\n"
				+ "modulepath /usr/lib/ldap\nmoduleload back_mdb\npidfile " + dir + "/slapd.pid\ndatabase mdb\nsuffix dc=test\nrootdn cn=admin,dc=test\n"
				+ "directory " + dir + "/db\n");
		write("ldap/data.ldif", "dn: dc=test\nobjectClass: dcObject\nobjectClass: organization\no: test\ndc: test\n\n"
				+ "dn: uid=jdupont,dc=test\nobjectClass: inetOrgPerson\nuid: jdupont\ncn: Jean Dupont\nsn: dupont\ngivenName: jean\n"
				+ "displayName: Dr Jean Dupont\nmail: jean.dupont@ch-test.fr\nemployeeNumber: M0042\nuserPassword: jdpass\n\n"
				+ "dn: cn=doctors,dc=test\nobjectClass: groupOfUniqueNames\ncn: doctors\nuniqueMember: uid=jdupont,dc=test\n");
		String conf = dir + "/slapd.conf";
		new ProcessBuilder("/usr/sbin/slapadd", "-f", conf, "-l", dir + "/data.ldif").inheritIO().start().waitFor(30, TimeUnit.SECONDS);
		new ProcessBuilder("/usr/sbin/slapd", "-f", conf, "-h", "ldap://127.0.0.1:" + port + "/").inheritIO().start().waitFor(30, TimeUnit.SECONDS);
		File pid = new File(dir, "slapd.pid");
		try {
			String[] args = { "zenvizo.impl.dmputil.SessionContainer", "-h", "127.0.0.1", "-P", "" + port, "-u", "jdupont", "-p", "jdpass", "-dn", "dc=test",
					"-uattr", "uid={0},dc=test", "-sattr", "(uid={0})", "-g", "doctors", "-sgattr", "(cn={0})", "-umattr", "uniqueMember", "-mattr",
					"employeeNumber" };
			String out = run(args);
			assertTrue(out, out.contains("auth=true - nom=Dr Jean Dupont - email=jean.dupont@ch-test.fr - matricule=M0042"));
			args[8] = "wrong";
			out = run(args);
			assertTrue(out, out.contains("auth=false - nom=null") && out.contains("error : Erreur d'authentication"));
			// the same session authenticated again, for a group the user is not in
			zenvizo.impl.dmputil.SessionContainer sc = new zenvizo.impl.dmputil.SessionContainer();
			sc.setLdapHost("127.0.0.1");
			sc.setLdapPort(port);
			sc.setUser("jdupont");
			sc.setPassword("jdpass");
			sc.setBaseDN("dc=test");
			sc.setLdapPrincipalAttr("uid={0},dc=test");
			sc.setLdapSearchAttr("(uid={0})");
			sc.setLdapSearchGroupAttr("(cn={0})");
			sc.setLdapUniqueMemberAttr("uniqueMember");
			sc.setGroupAuth("doctors");
			sc.authenticate();
			assertTrue(sc.getAuthError(), sc.isAuthenticated());
			sc.setGroupAuth("nurses");
			sc.authenticate();
			assertTrue(!sc.isAuthenticated());
		} finally {
			if (pid.isFile())
				new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath())).trim()).start().waitFor();
		}
	}

	/** Utilities' main lists the aliases and the chain of a PKCS#12 key store (under ${zenvizo.base}/certificates when relative). */
	@Test
	public void utilitiesListsAKeyStore() throws Exception {
		File p12 = keyStore(new File(base(), "certificates/auth.p12"), "CN=DMP-AUTH TEST, OU=1899700218, O=CH TEST, C=FR", "123456");
		String out = run("zenvizo.port.dmp.Utilities", p12.getName(), "123456");
		assertTrue(out, out.contains("Alias [key]\nX.509 CN=DMP-AUTH TEST, OU=1899700218, O=CH TEST, C=FR"));
	}

	/** DmpLicenceChecker's main decodes a stored establishment licence; a value that is not one is refused. */
	@Test
	public void dmpLicenceCheckerRefusesAForeignValue() throws Exception {
		String out = run("zenvizo.port.dmp.DmpLicenceChecker", "1899700218", "AAAABBBBCCCC");
		assertTrue(out, out.contains("not an encrypted value"));
	}
}
