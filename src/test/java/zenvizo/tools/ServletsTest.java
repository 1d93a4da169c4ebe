package zenvizo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvizo.tools.SqlToolsTest.has;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.After;
import org.junit.Test;

/** The servlets of zenvizo.tools hosted in an embedded Jetty on 127.0.0.1, each called over HTTP, once with a mistake. */
public class ServletsTest {
	Server jetty;
	int status;

	/** Hosts the servlet under /ctx with these init parameters (name, value, ...); its port. */
	int host(final HttpServlet servlet, String... params) throws Exception {
		final ContextHandler ctx = new ContextHandler("/ctx");
		ctx.setResourceBase(Launch.dir().getPath());
		ctx.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws java.io.IOException,
					javax.servlet.ServletException {
				servlet.service(req, res);
				base.setHandled(true);
			}
		});
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		jetty.setHandler(ctx);
		jetty.start();
		final Map<String, String> init = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) init.put(params[i], params[i + 1]);
		servlet.init(new ServletConfig() {
			public String getServletName() { return servlet.getClass().getSimpleName(); }
			public ServletContext getServletContext() { return ctx.getServletContext(); }
			public String getInitParameter(String n) { return init.get(n); }
			public Enumeration<String> getInitParameterNames() { return Collections.enumeration(init.keySet()); }
		});
		return connector.getLocalPort();
	}

	@After
	public void stop() throws Exception {
		if (jetty != null) jetty.stop();
	}

	/** The answer's body (also of an error answer); its status in {@link #status}. */
	String call(int port, String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ctx" + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("ISO-8859-1"));
		}
		status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	@Test
	public void pdfGeneratorServletListsTheParameters() throws Exception {
		int port = host(new PdfGeneratorServlet());
		String pdf = call(port, "GET", "/pdf?nom=Dupont&ville=Lyon", null);
		assertTrue(pdf.startsWith("%PDF"));
		has(new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdf.getBytes("ISO-8859-1"))).getTextFromPage(1), "nom = Dupont");
		call(port, "PUT", "/pdf", "x");
		assertEquals(405, status);
	}

	@Test
	public void xmlServletAcknowledgesTheSender() throws Exception {
		int port = host(new XmlServlet(), "saveFile", "true", "saveDir", Launch.dir() + "/xmlservlet");
		has(call(port, "POST", "/xml", "<data><header><prenom>jean</prenom><nom>dupont</nom><etablissement>CH</etablissement>"
				+ "<identifiant>42</identifiant></header></data>"), "Jean Dupont");
		assertEquals(1, new File(Launch.dir(), "xmlservlet").list().length);
		has(call(port, "POST", "/xml", "<data><header><prenom>jean</prenom></header></data>"), "(nom manquant)");
	}

	@Test
	public void sesamVitaleServletShowsTheChosenBeneficiary() throws Exception {
		int port = host(new SesamVitaleServlet(), "saveFile", "true", "saveDir", Launch.dir() + "/sesam");
		String vitale = CardToolsTest.CARD.replace("<", "&lt;").replace(">", "&gt;");
		has(call(port, "POST", "/sv", "<data><header><prenom>jean</prenom><nom>martin</nom><etablissement>CH</etablissement><identifiant>42</identifiant>"
				+ "</header><choixPersonneEnCarte>2</choixPersonneEnCarte><vitaleData>" + vitale + "</vitaleData></data>"), "LEA DUPONT (n&eacute;(e) le 05/05/2010)");
		assertEquals(1, new File(Launch.dir(), "sesam").list().length);
		has(call(port, "POST", "/sv", "<data><header><nom>martin</nom></header></data>"), "(prenom manquant)");
	}

	@Test
	public void sesamVitaleServletSavesThePostInItsCharset() throws Exception {
		File dir = new File(Launch.dir(), "sesam-latin1");
		int port = host(new SesamVitaleServlet(), "saveFile", "true", "saveDir", dir.getPath(), "formatXml", "false", "charset", "ISO-8859-1");
		call(port, "POST", "/sv", "<data><header><prenom>h\u00e9l\u00e8ne</prenom><nom>martin</nom></header></data>");
		assertEquals(200, status);
		has(new String(java.nio.file.Files.readAllBytes(dir.listFiles()[0].toPath()), "ISO-8859-1"), "<prenom>h\u00e9l\u00e8ne</prenom>");
	}

	@Test
	public void tcpServletRelaysTheBodyToItsPort() throws Exception {
		int tcp = Launch.freePort();
		Process echo = Launch.start(tcp, "zenvizo.tools.TcpServer", "-port", "" + tcp, "-echo");
		try {
			int port = host(new TcpServlet(), "port", "" + tcp, "enable", "true");
			has(call(port, "POST", "/tcp", "MSH|^~\\&|HIS\r\u001c\r"), "MSH|^~\\&|HIS");
			call(port, "GET", "/tcp", null);
			assertEquals(503, status);
		} finally {
			echo.destroy();
		}
	}

	@Test
	public void tcpServletWithAnEmptyFooterRelaysTheReply() throws Exception {
		int tcp = Launch.freePort();
		Process echo = Launch.start(tcp, "zenvizo.tools.TcpServer", "-port", "" + tcp, "-echo");
		try {
			int port = host(new TcpServlet(), "port", "" + tcp, "enable", "true", "header", "", "footer", "");
			has(call(port, "POST", "/tcp", "MSH|^~\\&|HIS\r\u001c\r"), "MSH|^~\\&|HIS");
		} finally {
			echo.destroy();
		}
	}

	@Test
	public void tcpServletWithAMandatoryCertificateRefusesARequestWithoutOne() throws Exception {
		int tcp = Launch.freePort();
		Process echo = Launch.start(tcp, "zenvizo.tools.TcpServer", "-port", "" + tcp, "-echo");
		try {
			int port = host(new TcpServlet(), "port", "" + tcp, "enable", "true", "mandatoryCertificate", "true");
			call(port, "POST", "/tcp", "MSH|^~\\&|HIS\r\u001c\r");
			assertEquals(403, status);
		} finally {
			echo.destroy();
		}
	}

	@Test
	public void processServletDropsThePayloadInItsInputFolder() throws Exception {
		File in = new File(Launch.dir(), "ps-in");
		int port = host(new ProcessServlet(), "inputDir", in.getPath(), "inputName", "req_*.xml", "waitResponse", "false", "responseContent", "RECU");
		has(call(port, "POST", "/ps", "<commande>1</commande>"), "RECU");
		assertEquals("<commande>1</commande>", Launch.read(in.listFiles()[0]));
		has(call(port, "GET", "/ps", null), "Method GET Not Supported");
	}

	@Test
	public void httpClassLoaderServletServesAnApplicationClass() throws Exception {
		Launch.write("apps/Orders/OrdersBpEjb/Orders/Step.class", "\u00ca\u00fe\u00ba\u00be class bytes");
		String base = System.getProperty("zenvizo.base");
		System.setProperty("zenvizo.base", Launch.dir().getPath());
		try {
			int port = host(new HttpClassLoaderServlet());
			has(call(port, "GET", "/Orders/x/Step.class", null), "class bytes");
			has(call(port, "GET", "/zenvizo/util/ToolLauncher.class", null), "zenvizo/util/ToolLauncher"); // one of its class path
			has(call(port, "GET", "/Nothere/x/Step.class", null), "Not Found");
		} finally {
			if (base == null) System.clearProperty("zenvizo.base");
			else System.setProperty("zenvizo.base", base);
		}
	}
}
