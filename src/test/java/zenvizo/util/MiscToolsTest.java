package zenvizo.util;

import static org.junit.Assert.assertTrue;
import static zenvizo.util.TextToolsTest.has;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Assume;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The other tools of zenvizo.util (beans, classes, networks, records, HL7, H2), each run through ToolLauncher. */
public class MiscToolsTest {
	static File file(String name) throws Exception {
		return new File(ToolRun.base(), name);
	}

	@Test
	public void beanAndClassTools() throws Exception {
		File p = ToolRun.write("p.properties", "name=Bob\n");
		has(ToolRun.run("zenvizo.util.BeanProperties", "file=" + p.getPath()), "java.util.Properties(\"name=Bob\")");
		File cls = new File(getClass().getResource("ToolRun.class").toURI());
		has(ToolRun.run("zenvizo.util.ClassFileUtility", cls.getPath()), "Package    = zenvizo.util");
		has(ToolRun.run("zenvizo.util.ClassDependencies", "zenvizo.util.HexaString"), "zenvizo.util.FileContent");
		has(ToolRun.run("zenvizo.util.ReflectUtility"), "OBJ=");
	}

	@Test
	public void classFileUtilityReadsAClassWithLambdas() throws Exception {
		File cls = new File(getClass().getResource("FileToolsTest.class").toURI());
		has(ToolRun.run("zenvizo.util.ClassFileUtility", cls.getPath()), "Class\t   = zenvizo.util.FileToolsTest");
	}

	@Test
	public void dynamicConfigProperties() throws Exception {
		ToolRun.write("conf/dynamic-config.properties", "mail.host=smtp.local\n");
		has(ToolRun.runIn("mail.host\n", "zenvizo.util.DynamicConfigProperties"), "mail.host=smtp.local");
	}

	@Test
	public void generators() throws Exception {
		assertTrue(ToolRun.run("zenvizo.util.GeneratePerson").trim().split("\\|").length == 5);
		has(ToolRun.run("zenvizo.util.UniqueId"), "counter ");
		File hosts = ToolRun.write("no-hosts", ""); // a host name that doesn't resolve
		has(ToolRun.run("-Djdk.net.hosts.file=" + hosts.getPath(), "zenvizo.util.UniqueId"), "counter ");
		has(ToolRun.run("zenvizo.util.DiskSN"), "Host        =[ ");
		// a City database made for this test (MaxMind::DB::Writer): 192.0.2.0/24 in Paris
		ToolRun.write("geoip/GeoLite2-City.mmdb", Files.readAllBytes(new File(getClass().getResource("GeoLite2-City.mmdb").toURI()).toPath()));
		has(ToolRun.run("zenvizo.util.Geoip", "192.0.2.1"), "city=Paris");
	}

	@Test
	public void h2Cleaner() throws Exception {
		File dir = file("db/h2");
		dir.mkdirs();
		Connection c = DriverManager.getConnection("jdbc:h2:file:" + dir + "/test", "sa", "");
		c.createStatement().execute("create table t(id int)");
		c.close();
		ToolRun.write("conf/h2cleaner.properties", "base=test\n");
		has(ToolRun.run("zenvizo.util.H2Cleaner"), "H2Cleaner: now test database file is");
	}

	/** SQLUtility.put through a context without jdbc/memory stores nothing and says why, as put on a connection does. */
	@Test
	public void sqlUtilityPutTellsWhyItStoresNothing() throws Exception {
		javax.naming.Context ctx = (javax.naming.Context) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {javax.naming.Context.class}, (p, m, a) -> {
			throw new javax.naming.NameNotFoundException(a[0] + " not bound");
		});
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stderr = System.err;
		System.setErr(new java.io.PrintStream(err, true));
		try {
			SQLUtility.put(ctx, "MEM", "k", "v");
		} finally {
			System.setErr(stderr);
		}
		has(err.toString(), "java:comp/env/jdbc/memory not bound");
	}

	@Test
	public void hl7AckErr() throws Exception {
		File msg = ToolRun.write("adt.hl7", "MSH|^~\\&|SND|FAC|RCV|FAC|20240101||ADT^A01|MSG0001|P|2.5\rPID|1||123\r");
		String out = ToolRun.run("zenvizo.util.Hl7AckErr", msg.getPath(), "bad segment");
		has(out, "MSH|^~\\&|RCV|FAC|SND|FAC|");
		has(out, "MSA|AE|MSG0001|bad segment");
	}

	@Test
	public void ipTools() throws Exception {
		has(ToolRun.run("zenvizo.util.IpAddress", "-o", "broadcast", "-ip", "192.168.1.77/24"), "192.168.1.255");
		File map = ToolRun.write("map.txt", "{FR=3,US=2}");
		File jpg = file("stats.jpg");
		has(ToolRun.run("zenvizo.util.IpStats", "-map", map.getPath(), "-jpg", jpg.getPath()), "Results : {FR=3, US=2}");
		assertTrue(jpg.length() > 0);
	}

	@Test
	public void jsonAndLicence() throws Exception {
		has(ToolRun.run("zenvizo.util.JsonUtil", "-c", "{\"a\":1}"), "isJsonContent returns true");
		File lic = file("lic");
		lic.mkdirs();
		has(ToolRun.run("zenvizo.util.LicenseChecker", "-d", lic.getPath(), "-m", "dmp"), "ret=false");
	}

	@Test
	public void parsers() throws Exception {
		has(ToolRun.run("zenvizo.util.StringParser", "-text", "a|b\\|c", "-sep", "|", "-esc", "\\"), "returns (2) [b\\|c]");
		String out = ToolRun.runIn("ftp://bob:pw@files.example.org:2121/dir/a.txt?x=1\n", "zenvizo.util.URLParser");
		has(out, "Port:\t2121");
		has(out, "User:\tbob");
		out = ToolRun.runIn("https://u:p@h:8443/a/b?id=77&mode=view#resume\n", "zenvizo.util.URLParser");
		has(out, "Anchor:\tresume");
		has(out, "#resume\nProto:");
		has(out, "value:\tmode=view\n");
	}

	/** A multi-character separator ends the record at the end-of-record marker; an escape opening a field keeps its delimiter. */
	@Test
	public void stringParserEndsRecordsAndKeepsEscapedDelimiters() throws Exception {
		String out = ToolRun.run("zenvizo.util.StringParser", "-text", "a::b##c::d##e", "-sep", "::", "-eor", "##");
		has(out, "Processed [a::b##] parsed length : 6");
		has(out, "Processed [c::d##] parsed length : 6");
		has(ToolRun.run("zenvizo.util.StringParser", "-text", "a|\\|b|c", "-sep", "|", "-esc", "\\"), "returns (2) [\\|b]");
	}

	/** A mailto address is rebuilt as it was read; empty pairs of a query are skipped. */
	@Test
	public void urlParserRebuildsMailtoAndSkipsEmptyQueryPairs() throws Exception {
		String out = ToolRun.runIn("mailto:bob@example.org\nhttp://h/p?&a=1&&b=2\n", "zenvizo.util.URLParser");
		has(out, "URL:\tmailto:bob@example.org\n");
		has(out, "value:\ta=1\n");
		has(out, "value:\tb=2\n");
	}

	@Test
	public void whois() throws Exception {
		ServerSocket srv;
		try {
			srv = new ServerSocket(43, 1, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			Assume.assumeNoException(e); // the whois port needs root
			return;
		}
		Thread t = new Thread(() -> {
			try (Socket s = srv.accept(); OutputStream o = s.getOutputStream()) {
				s.getInputStream().read(new byte[100]);
				o.write("% test\ncountry: FR\nnetname: TEST-NET\n".getBytes());
			} catch (Exception e) {
			}
		});
		t.start();
		try {
			has(ToolRun.run("zenvizo.util.Whois", "-s", "127.0.0.1", "-fld", "country", "-ip", "192.0.2.1"), "{country=FR}");
		} finally {
			srv.close();
		}
	}

	@Test
	public void urlAndWsdl() throws Exception {
		File src = file("wsrc/xsd");
		src.mkdirs();
		ToolRun.write("wsrc/xsd/types.xsd", "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:types\"/>");
		File wsdl = ToolRun.write("wsrc/svc.wsdl", "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\">"
				+ "<types><xsd:schema targetNamespace=\"urn:t\"><xsd:import namespace=\"urn:types\" schemaLocation=\"xsd/types.xsd\"/></xsd:schema></types></definitions>");
		ToolRun.run("zenvizo.util.WSDLUtility", wsdl.getPath(), file("wsdlout").getPath());
		assertTrue(new File(file("wsdlout"), "xsd/types.xsd").isFile());
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/page.txt", ex -> {
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("hello".getBytes());
			ex.close();
		});
		srv.start();
		try {
			ToolRun.run("zenvizo.util.URLUtility", "http://127.0.0.1:" + srv.getAddress().getPort() + "/page.txt");
			has(new String(Files.readAllBytes(file("page.txt").toPath()), "UTF-8"), "hello");
		} finally {
			srv.stop(0);
		}
	}

	@Test
	public void wsdlWithSchemasBesideItThatImportEachOther() throws Exception {
		String xs = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:%s\"><xsd:import namespace=\"urn:%s\" schemaLocation=\"%s.xsd\"/></xsd:schema>";
		ToolRun.write("w2/a.xsd", String.format(xs, "a", "b", "b"));
		File b = ToolRun.write("w2/b.xsd", String.format(xs, "b", "a", "a"));
		File wsdl = ToolRun.write("w2/svc.wsdl", "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\">"
				+ "<types><xsd:schema targetNamespace=\"urn:t\"><xsd:import namespace=\"urn:a\" schemaLocation=\"a.xsd\"/></xsd:schema></types></definitions>");
		ToolRun.run("zenvizo.util.WSDLUtility", wsdl.getPath(), file("w2out").getPath());
		assertTrue(new File(file("w2out"), "b.xsd").isFile());
		ToolRun.run("zenvizo.util.WSDLUtility", "w2/svc.wsdl", "w2rel"); // relative to the tool's folder, the base
		assertTrue(new File(file("w2rel"), "b.xsd").isFile());
		String out = ToolRun.run("zenvizo.util.WSDLUtility", wsdl.getPath(), wsdl.getParent()); // into the WSDL's own folder
		assertTrue(out, wsdl.isFile() && b.isFile() && !out.contains("Exception"));
		File plain = ToolRun.write("w3/plain.wsdl", "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"urn:p\"/>");
		out = ToolRun.run("zenvizo.util.WSDLUtility", plain.getPath(), file("w3out").getPath()); // no types
		assertTrue(out, !out.contains("Exception"));
	}

	@Test
	public void dnswl() throws Exception {
		File page = ToolRun.write("www/s/192.0.2.5", "<h1>192.0.2.5 is whitelisted at dnswl.org</h1>\n<td>Score</td><td>med</td>\n");
		ServerSocket free = new ServerSocket(0); // every worktree runs this test: no fixed port
		int port = free.getLocalPort();
		free.close();
		Process srv = zenvizo.tools.Launch.start(port, "zenvizo.tools.HttpServer", "-p", "" + port, "-dir", page.getParentFile().getParent());
		try {
			has(ToolRun.run("zenvizo.util.Dnswl", "-url", "http://127.0.0.1:" + port + "/s/", "-ip", "192.0.2.5"), "white-listed at dnswl.org = true");
		} finally {
			srv.destroy();
		}
	}
}
