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

import zenvizo.port.PortRun;

/** The DMP port's mains, each through zenvizo.util.ToolLauncher, and the identity rule they rest on. */
public class DmpJobsTest {
	static final String CDA = "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><id root=\"1.2.250.1.999.1\"/><recordTarget><patientRole>"
			+ "<id root=\"1.2.250.1.213.1.4.2\" extension=\"277076322082910\"/><patient><name><prefix>MME</prefix><given>Jeanne</given>"
			+ "<given>Marie</given><family qualifier=\"SP\">Durand</family><family qualifier=\"BR\">Martin</family></name>"
			+ "<administrativeGenderCode code=\"F\"/><birthTime value=\"19770807\"/></patient></patientRole></recordTarget></ClinicalDocument>";

	static File dir(String name) throws Exception {
		File d = new File(PortRun.base(), name);
		d.mkdirs();
		return d;
	}

	/** Starts a main through ToolLauncher on the given base folder (home and base), its output going to the log file. */
	static Process start(File base, File log, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dzenvizo.home=" + base,
				"-Dzenvizo.base=" + base, "-cp", System.getProperty("java.class.path"), "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(base).redirectErrorStream(true).redirectOutput(log).start();
	}

	/** The log once the process has ended or printed the given text (at most 30 s). */
	static String await(Process p, File log, String until) throws Exception {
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
		Process p = start(base, log, args);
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
		PortRun.write("jdv.csv", "ValueSet;1.2.250.1.213.1.1.5.1;classCode\nVersion;x;20261212\ncode;code;nom\n"
				+ "1.2.250.1.213.1.1.4.1;10;Compte rendu\n1.2.250.1.213.1.1.4.1;11;Synthese\n");
		String out = PortRun.run("zenvizo.port.dmp.Jv2Xml", "jdv.csv");
		assertTrue(out, out.contains("Fichier JB_classeDocuments.xml"));
		String xml = PortRun.read(new File(PortRun.base(), "JB_classeDocuments.xml"));
		assertTrue(xml, xml.contains("<ValueSet displayName=\"classCode\" id=\"1.2.250.1.213.1.1.5.1\" version=\"20261212\">"));
		assertTrue(xml, xml.contains("<Concept code=\"11\" codeSystem=\"1.2.250.1.213.1.1.4.1\" displayName=\"Synthese\"/>"));
		PortRun.write("short.csv", "ValueSet;1.2.250.1.213.1.1.5.1\n");
		assertTrue(PortRun.run("zenvizo.port.dmp.Jv2Xml", "short.csv").contains("ArrayIndexOutOfBoundsException"));
	}

	@Test
	public void traitsStrictsComparesIdentities() throws Exception {
		String out = PortRun.run("zenvizo.port.dmp.TraitsStricts", "M", "MME");
		assertTrue(out, !out.contains("Exception"));
		assertTrue(PortRun.run("zenvizo.port.dmp.TraitsStricts", "M").contains("ArrayIndexOutOfBoundsException"));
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
	}

	@Test
	public void cdaValidatorChecksSchemaAndSchematron() throws Exception {
		dir("classes/dmp/xsd/infrastructure/cda");
		PortRun.write("classes/dmp/xsd/infrastructure/cda/CDA.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
				+ " targetNamespace=\"urn:hl7-org:v3\" elementFormDefault=\"qualified\"><xs:element name=\"ClinicalDocument\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"title\" type=\"xs:string\" minOccurs=\"0\"/><xs:element name=\"component\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"nonXMLBody\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType>"
				+ "</xs:element></xs:schema>");
		dir("classes/dmp/schematrons");
		PortRun.write("classes/dmp/schematrons/CI-SIS_StructurationCommuneCDAr2.xsl", "<xsl:stylesheet version=\"1.0\""
				+ " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:svrl=\"http://purl.oclc.org/dsdl/svrl\" xmlns:cda=\"urn:hl7-org:v3\">"
				+ "<xsl:template match=\"/\"><svrl:schematron-output><xsl:for-each select=\"//cda:ClinicalDocument[not(cda:title)]\">"
				+ "<svrl:failed-assert location=\"/ClinicalDocument\"><svrl:text>A CDA document has a title</svrl:text></svrl:failed-assert>"
				+ "</xsl:for-each></svrl:schematron-output></xsl:template></xsl:stylesheet>");
		PortRun.write("ok.cda", "<ClinicalDocument xmlns=\"urn:hl7-org:v3\">\n<title>CR</title>\n<component>\n<nonXMLBody>JVBERi0=</nonXMLBody>\n"
				+ "</component>\n</ClinicalDocument>\n");
		String out = PortRun.run("zenvizo.port.dmp.CDAValidator", "11488-4", "ok.cda");
		assertTrue(out, out.contains("XSD-VALIDATION\nnull") && out.trim().endsWith("CDA-VALIDATION\n\nnull"));
		PortRun.write("bad.cda", "<ClinicalDocument xmlns=\"urn:hl7-org:v3\">\n<component>\n<nonXMLBody>JVBERi0=</nonXMLBody>\n</component>\n<author/>\n"
				+ "</ClinicalDocument>\n");
		out = PortRun.run("zenvizo.port.dmp.CDAValidator", "11488-4", "bad.cda");
		assertTrue(out, out.contains("<xsd-validation-error errorNumber=\"1\" errorType=\"validation\" lineNumber=\"5\""));
		assertTrue(out, out.contains("<schematron-validation result=\"ERROR\" errorCount=\"1\">\nA CDA document has a title [/ClinicalDocument]"));
	}

	@Test
	public void identityCheckerComparesTheDmpAndTheCda() throws Exception {
		PortRun.write("dmp.xml", "<PRPA_IN201308UV02 xmlns=\"urn:hl7-org:v3\"><controlActProcess><subject><registrationEvent><subject1><patient>"
				+ "<id root=\"1.2.250.1.213.1.4.2\" extension=\"277076322082910\"/><patientPerson><name><prefix>MME</prefix><given>Jeanne</given>"
				+ "<given>Marie</given><family qualifier=\"SP\">DURAND</family><family qualifier=\"BR\">MARTIN</family></name>"
				+ "<administrativeGenderCode code=\"F\"/><birthTime value=\"19770807\"/></patientPerson></patient></subject1></registrationEvent>"
				+ "</subject></controlActProcess></PRPA_IN201308UV02>");
		PortRun.write("cda.xml", CDA);
		String out = PortRun.run("zenvizo.port.dmp.IdentityChecker", "-o", "check-ts", "-dmp", "dmp.xml", "-cda", "cda.xml");
		assertTrue(out, out.contains("CDA : insc=277076322082910 nomUsage=DURAND nomPatronymique=MARTIN prefix=MME sexe=F dateNaissance=19770807"
				+ " prenom=JEANNE,MARIE\nCHECK : OK !"));
		PortRun.write("cda2.xml", CDA.replace("19770807", "19770808"));
		out = PortRun.run("zenvizo.port.dmp.IdentityChecker", "-o", "check", "-dmp", "dmp.xml", "-cda", "cda2.xml");
		assertTrue(out, out.contains("IllegalArgumentException: Les identités DMP et CDA diffèrent pour BirthTime : [19770807] [19770808]"));
	}

	@Test
	public void requeteAndRetourDmpBeans() throws Exception {
		String out = PortRun.run("zenvizo.port.dmp.bean.RequeteDmp");
		assertTrue(out, out.contains("<identifiant>ZENVIZO DMP</identifiant>") && out.contains("<ins>1234567890</ins>"));
		String response = java.util.Base64.getEncoder().encodeToString("<RegistryResponse status=\"Success\"/>".getBytes());
		PortRun.write("retour.xml", "<RetourDmp><alimentation><status>OK</status><code>0</code><libelle>Document ajoute</libelle><datas><xds>"
				+ "<id>1.2.250.1.999.3.7</id><content>" + response + "</content></xds></datas></alimentation></RetourDmp>");
		out = PortRun.run("zenvizo.port.dmp.bean.RetourDmp", "-f", "retour.xml", "-p", "xds");
		assertTrue(out, out.contains("Status=OK\nCode=0\nLibelle=Document ajoute\nID=1.2.250.1.999.3.7\n"));
		assertTrue(out, out.contains("==> RESPONSE : ------------------------------------\n<RegistryResponse status=\"Success\"/>"));
		PortRun.write("retour.txt", "status=OK");
		assertTrue(PortRun.run("zenvizo.port.dmp.bean.RetourDmp", "retour.txt").contains("Content is not allowed in prolog"));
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
		Files.write(new File(base, "test.xml").toPath(), test.replace("dmp.properties", "nosuch.properties").getBytes());
		out = run(base, "error reading OU", "zenvizo.port.dmp.TestDmp", "-t", "test.xml");
		assertTrue(out, out.contains("nosuch.properties not found - ignore it") && out.contains("error reading OU from certificate"));
	}

	@Test
	public void xadesSignatureOfACda() throws Exception {
		File p12 = keyStore(new File(PortRun.base(), "sign.p12"), "CN=Dr Test, O=Test, C=FR", "123456");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(p12), "123456".toCharArray());
		PrivateKey key = (PrivateKey) ks.getKey("key", "123456".toCharArray());
		Certificate[] chain = ks.getCertificateChain("key");
		KeyStore pin4 = KeyStore.getInstance("PKCS12");
		pin4.load(null, null);
		pin4.setKeyEntry("key", key, "1234".toCharArray(), chain);
		dir("certificates");
		pin4.store(new FileOutputStream(new File(PortRun.base(), "certificates/Demande_SMIME_1.p12")), "1234".toCharArray());
		String out = PortRun.run("zenvizo.port.dmp.XadesDsig");
		assertTrue(out, out.contains("FileNotFoundException: /zenvizo/distrib/share/DMP/testContenuCDA/cda1.xml"));
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ca", chain[0]);
		for (String n : new String[] { "truststoreCps", "truststoreCpsTest", "truststoreIgcSante", "truststoreIgcSanteTest", "keystoreCps",
				"keystoreCpsTest", "keystoreIgcSante", "keystoreIgcSanteTest" })
			trust.store(new FileOutputStream(new File(PortRun.base(), "certificates/" + n + ".jks")), "changeit".toCharArray());
		System.setProperty("zenvizo.base", PortRun.base().getPath());
		XadesDsig dsig = new XadesDsig("1.2.250.1.999.9.1", "urn:oid:1.2.250.1.999.1.1");
		dsig.setCredentials((X509Certificate) chain[0], key);
		dsig.addDocument(PortRun.write("signed.cda", CDA), "urn:oid:1.2.250.1.999.3.1");
		String xades = dsig.getXadesSignature(false, new Date());
		assertTrue(xades, xades.contains("<Reference URI=\"urn:oid:1.2.250.1.999.3.1\"><Transforms>"));
		assertTrue(xades, xades.contains("<xades:QualifyingProperties") && xades.contains(" Target=\"#1.2.250.1.999.9.1\"><xades:SignedProperties"));
		assertTrue(xades, xades.contains("<ds:X509SerialNumber>" + ((X509Certificate) chain[0]).getSerialNumber() + "</ds:X509SerialNumber>"));
	}

	@Test
	public void xmlbeansGenCompilesASchema() throws Exception {
		PortRun.write("note.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:test:note\" elementFormDefault=\"qualified\">"
				+ "<xs:element name=\"note\"><xs:complexType><xs:sequence><xs:element name=\"to\" type=\"xs:string\"/></xs:sequence></xs:complexType>"
				+ "</xs:element></xs:schema>");
		String out = PortRun.run("zenvizo.port.dmp.XmlbeansGen", "note.xsd", "xb", "compile");
		assertTrue(out, out.contains("Compiling ") && new File(PortRun.base(), "xb/testNote/NoteDocument$Note.class").isFile());
	}

	@Test
	public void testProviderNamesTheJaxwsProviders() throws Exception {
		String out = PortRun.run("zenvizo.port.dmp.TestProvider");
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
		Process host = start(base, log, CheckHost.class.getName(), new File(base, "dmp.properties").getPath(), "--nodemon");
		try {
			String out = await(host, log, "listening on ");
			String url = "http://127.0.0.1:" + out.replaceAll("(?s).*listening on (\\d+)\\..*", "$1") + "/dmp/checkdmp/";
			out = post(url, "application/json", "{\"ins\": \"277076322082910\"}");
			assertTrue(out, out.contains("\"error\": \"no DMP license found for etab 1899700218\"") && out.contains("\"status\": \"ERR\""));
			out = post(url, "application/json", "{\"etab\": \"1899700218\"}");
			assertTrue(out, out.contains("\"error\": \"missing ins\""));
			out = run(base, "Code=", "zenvizo.port.dmp.ClientChecker", "-url", url, "-ins", "277076322082910");
			assertTrue(out, out.contains("INS=277076322082910") && out.contains("Code=200 RESP=") && out.contains("\"status\": \"ERR\""));
		} finally {
			host.destroyForcibly().waitFor();
		}
	}

	/** InsiPort's main reads the CPS card's certificates: the card library is known on Windows and macOS only. */
	@Test
	public void insiPortMainNeedsTheCpsCard() throws Exception {
		String out = PortRun.run("zenvizo.port.insi.InsiPort");
		assertTrue(out, out.contains("RuntimeException: Votre systeme d'exploitation ne gere pas la Cryptolib CPS"));
	}
}
