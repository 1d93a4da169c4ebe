package zenvizo.port.mss;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import javax.xml.ws.Endpoint;

import mss.annuaire.MssDirectoryStandIn;

import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import zenvizo.port.dmp.DmpJobsTest;
import zenvizo.port.mss.vihf.VIHFMssImpl;

/** The MSS port's mains: the domains' white list downloaded (signature checked) by MssPort, its signer's certificate checked by TestMss. */
public class MssJobsTest {
	/** The white list signed (enveloped XML signature with its certificate) by a key whose certificate names the MSS and its CA. */
	static File signedList(File dir) throws Exception {
		dir.mkdirs();
		File p12 = new File(dir, "lb.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "key", "-dname",
				"CN=listeblanche.mssante.fr, O=ASIP-SANTE, C=FR", "-validity", "3650", "-storetype", "PKCS12", "-keystore", p12.getPath(),
				"-storepass", "123456", "-keypass", "123456").start().waitFor(30, TimeUnit.SECONDS);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(p12), "123456".toCharArray());
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream("<listeBlanche><domaine>ch-test.mssante.fr</domaine></listeBlanche>".getBytes()));
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		X509Certificate cert = (X509Certificate) ks.getCertificate("key");
		f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))))
				.sign(new DOMSignContext((PrivateKey) ks.getKey("key", "123456".toCharArray()), doc.getDocumentElement()));
		File list = new File(dir, "listeblanchemssante.xml");
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(list));
		return list;
	}

	@Test
	public void mssPortDownloadsTheSignedWhiteList() throws Exception {
		final File www = new File(DmpJobsTest.base(), "www");
		new File(www, "bad").mkdirs();
		String list = new String(Files.readAllBytes(signedList(www).toPath()), "UTF-8");
		DmpJobsTest.write("www/bad/listeblanchemssante.xml", list.replace("ch-test", "ch-autre"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				File f = new File(www, x.getRequestURI().getPath());
				byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
				x.sendResponseHeaders(f.isFile() ? 200 : 404, b.length == 0 ? -1 : b.length);
				x.getResponseBody().write(b);
				x.close();
			}
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			File dir = new File(DmpJobsTest.base(), "lists");
			dir.mkdirs();
			String conf = "dirListeBlanche=" + dir + "\ncheckSignCert=false\ncertificatDownloadUrl=" + url + "truststore.jks\nlisteBlancheUrl=" + url;
			DmpJobsTest.write("mss.properties", conf + "listeblanchemssante.xml\n");
			String out = DmpJobsTest.run("zenvizo.port.mss.MssPort", "-c", "ulb", "-prop", "mss.properties");
			assertTrue(out, out.contains("updateListeBlanche done.") && new File(dir, "listeblanchemssante.xml").isFile());
			DmpJobsTest.write("bad.properties", conf + "bad/listeblanchemssante.xml\n");
			out = DmpJobsTest.run("zenvizo.port.mss.MssPort", "-c", "ulb", "-prop", "bad.properties");
			assertTrue(out, out.contains("Erreur : java.lang.Exception: invalid XML signature in "));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void testMssChecksTheWhiteListSigner() throws Exception {
		File list = signedList(new File(DmpJobsTest.base(), "www3"));
		DmpJobsTest.write("test3.xml", "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"transaction\">0.3"
				+ "</entry><entry key=\"properties\">none.properties</entry><entry key=\"listeBlanche\">" + list + "</entry></properties>");
		String out = DmpJobsTest.run("zenvizo.port.mss.TestMss", "-f", "test3.xml");
		assertTrue(out, out.contains("CertificateException: Certificat non reconnu (CN=listeblanche.mssante.fr, O=ASIP-SANTE, C=FR)"));
	}

	/** MssPort feeds the MSS directory (its stand-in) with the mailboxes of a record, gets a ticket, then reads the ticket's report. */
	@Test
	public void mssPortFeedsTheDirectoryAndReadsTheReport() throws Exception {
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Endpoint[] services = MssDirectoryStandIn.publish(port);
		try {
			File dir = new File(DmpJobsTest.base(), "mssdir"), tickets = new File(dir, "tickets"), reports = new File(dir, "reports");
			tickets.mkdirs();
			reports.mkdirs();
			File p12 = new File(dir, "auth.p12");
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "key", "-dname",
					"CN=MSS-AUTH TEST, OU=1899700218, O=CH TEST, C=FR", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "123456",
					"-keypass", "123456").start().waitFor(30, TimeUnit.SECONDS);
			DmpJobsTest.write("mssdir/gud.properties", "serverUrl=http://127.0.0.1:" + port + "\nuseWebService=true\ntypeIdNatPM=1\nidNatPM=1899700218\n"
					+ "authKeyFile=" + p12 + "\nauthPin=123456\ndirTicketAlim=" + tickets + "\ndirCompteRendu=" + reports + "\n");
			DmpJobsTest.write("mssdir/gud.xml", "<ldap><entry><mail>jean.martin@ch-test.mssante.fr</mail><TypeBAL>PER</TypeBAL><TypeIdentifiantPP>8"
					+ "</TypeIdentifiantPP><IdentifiantPP>810001234567</IdentifiantPP><sn>MARTIN</sn></entry><entry><mail>secretariat@ch-test.mssante.fr"
					+ "</mail><TypeBAL>ORG</TypeBAL></entry></ldap>");
			File log = new File(dir, "console.log");
			Process mss = DmpJobsTest.start(DmpJobsTest.base(), log, "jaxws-rt", "zenvizo.port.mss.MssPort", "-c", "console", "-rec", dir + "/gud.xml",
					"-id", "M1", "-prop", dir + "/gud.properties");
			try {
				mss.getOutputStream().write("gud\n".getBytes());
				mss.getOutputStream().flush();
				DmpJobsTest.await(mss, log, "Retour globalUpdateDirectory=");
				Thread.sleep(300);
				String out = DmpJobsTest.read(log);
				String ticket = out.replaceAll("(?s).*Retour globalUpdateDirectory=.*ticket-ch-test.mssante.fr-(ALIM-\\d+)\\.xml.*", "$1");
				assertTrue(out, ticket.startsWith("ALIM-") && new File(tickets, "ticket-ch-test.mssante.fr-" + ticket + ".xml").isFile());
				mss.getOutputStream().write(("gur ticket=" + ticket + "\nq\n").getBytes());
				mss.getOutputStream().close();
				DmpJobsTest.await(mss, log, "Retour getUpdateReport=");
				Thread.sleep(300);
				out = DmpJobsTest.read(log);
				File report = new File(reports, "compteRendu-" + ticket + ".xml");
				assertTrue(out, out.contains("Retour getUpdateReport=" + report));
				String xml = new String(Files.readAllBytes(report.toPath()), "UTF-8");
				assertTrue(xml, xml.contains("<bal adresse=\"jean.martin@ch-test.mssante.fr\" type=\"PER\" statut=\"OK\"/>"));
			} finally {
				mss.destroyForcibly().waitFor();
			}
		} finally {
			for (Endpoint e : services)
				e.stop();
		}
	}

	/** A VIHF lacking a mandatory field (here the sector of activity) gives no token rather than the error text. */
	@Test
	public void vihfTokenIsNullWhenAMandatoryFieldIsMissing() {
		assertNull(new VIHFMssImpl().toVIHFToken());
	}
}
