package zenvizo.port.mss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import zenvizo.port.PortRun;

/** Https's zip download over TLS: the server is trusted through the trust store given, an unknown server is refused. */
public class HttpsTest {
	@Test
	public void downloadZipOverTls() throws Exception {
		File base = PortRun.base();
		File jks = new File(base, "srv.jks"), other = new File(base, "other.jks");
		for (File f : new File[] { jks, other })
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "k", "-dname", "CN=localhost", "-keystore", f.getPath(), "-storepass", "changeit",
					"-keypass", "changeit").inheritIO().start().waitFor();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(jks), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry("CPS_20261212.csv"));
		zos.write("idPP;nom\n810000000001;DUPONT\n".getBytes("UTF-8"));
		zos.close();
		final byte[] body = zip.toByteArray();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
		server.createContext("/list", ex -> {
			byte[] text = "idPP;nom\n".getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"list.txt\"");
			ex.sendResponseHeaders(200, text.length);
			ex.getResponseBody().write(text);
			ex.close();
		});
		server.start();
		try {
			String url = "https://localhost:" + server.getAddress().getPort() + "/extract.zip";
			File out = new File(base, "mssout");
			out.mkdirs();
			PortRun.write("mssout/notes.txt", "mine"); // a file of the user's, not of a download
			PortRun.write("mssout/CPS_20251212.csv", "old"); // an earlier download
			String log = PortRun.run("zenvizo.port.mss.Https", "-url", url, "-d", out.getPath(), "-kf", jks.getPath(),
					"-kp", "changeit", "-tf", jks.getPath(), "-tp", "changeit");
			assertTrue(log, log.contains("Saved in " + out.getPath()));
			assertEquals("idPP;nom\n810000000001;DUPONT\n", PortRun.read(new File(out, "CPS_20261212.csv")));
			assertTrue(new File(out, "notes.txt").exists() && !new File(out, "CPS_20251212.csv").exists());
			File out2 = new File(base, "mssout2");
			log = PortRun.run("zenvizo.port.mss.Https", "-url", url, "-d", out2.getPath(), "-kf", jks.getPath(),
					"-kp", "changeit", "-tf", other.getPath(), "-tp", "changeit");
			assertTrue(log, log.contains("SSLHandshakeException"));
			assertFalse(new File(out2, "CPS_20261212.csv").exists());
			// a quoted file name in Content-Disposition
			File out3 = new File(base, "mssout3");
			log = PortRun.run("zenvizo.port.mss.Https", "-url", "https://localhost:" + server.getAddress().getPort() + "/list", "-o", "dl", "-d",
					out3.getPath(), "-kf", jks.getPath(), "-kp", "changeit", "-tf", jks.getPath(), "-tp", "changeit");
			assertEquals(log, "idPP;nom\n", PortRun.read(new File(out3, "list.xml")));
		} finally {
			server.stop(0);
		}
	}
}
