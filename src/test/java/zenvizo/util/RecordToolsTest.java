package zenvizo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvizo.util.TextToolsTest.has;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The HL7, separator, XML, serialization, Unix account and JSP tools of zenvizo.util, each run through ToolLauncher. */
public class RecordToolsTest {
	static final String ADT = "MSH|^~\\&|SND|FAC|RCV|FAC|20240101||ADT^A01|MSG0001|P|2.5\rPID|1||123\r";

	@Test
	public void hl7AckOkAndSeparatorParser() throws Exception {
		File msg = ToolRun.write("adt-ok.hl7", ADT);
		has(ToolRun.run("zenvizo.util.Hl7AckOk", msg.getPath(), "-"), "MSA|AA|MSG0001");
		has(ToolRun.run("zenvizo.util.SeparatorParser", "-f", msg.getPath(), "-fs", "|", "-s", "PID", "-fn", "4", "-fv"), "field-value=[123]");
	}

	@Test
	public void xmlFilter() throws Exception {
		File xml = ToolRun.write("f.xml", "<a><b id=\"1\">x</b><b id=\"2\">y</b></a>");
		has(ToolRun.run("zenvizo.util.XmlFilter", "-f", xml.getPath(), "-x", "/a/b[@id=2]", "-v", "y"), "accepted=[y]");
	}

	@Test
	public void serialization() throws Exception {
		File ser = new File(ToolRun.base(), "list.ser");
		ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(ser));
		o.writeObject(new ArrayList<String>(Arrays.asList("a", "b")));
		o.close();
		has(ToolRun.run("zenvizo.util.Serialization", ser.getPath()), "object is java.util.ArrayList : \n[a, b]");
		assertTrue(new File(ser.getPath() + ".ser").length() > 0);
	}

	@Test
	public void unixUser() throws Exception {
		has(ToolRun.run("zenvizo.util.UnixUser", "-u", "root"), "root - x - 0 - 0");
		has(ToolRun.run("zenvizo.util.UnixUser", "-p", "secret"), "$6$");
		File list = ToolRun.write("staff", "alice, bob\n");
		File aliases = ToolRun.write("aliases", "postmaster: root, :include:" + list.getPath() + ", /dev/null\nstaff: alice,\n\tcarol\n");
		String sql = ToolRun.run("zenvizo.util.UnixUser", "-alias", aliases.getPath(), "-sql");
		has(sql, "values('postmaster','root',");
		has(sql, "values('staff','carol',"); // a tab-indented line continues the entry
		has(sql, "values('postmaster','bob',");
		assertFalse(sql, sql.contains("/dev/null"));
	}

	@Test
	public void tomcatRefreshJsp() throws Exception {
		HttpServer srv;
		try {
			srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0); // the port without a server.xml
		} catch (Exception e) {
			Assume.assumeNoException(e);
			return;
		}
		srv.createContext("/ctx/a.jsp", ex -> {
			byte[] b = "<h1>HTTP 500 - error</h1>\nArithmeticException: / by zero\nStacktrace:\n".getBytes();
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		srv.start();
		try {
			ToolRun.write("tomcat/webapps/ctx/a.jsp", "<%= 1/0 %>");
			File work = new File(ToolRun.base(), "3rd/tomcat-embedded/work/Embedded/localhost/ctx/org/apache/jsp");
			work.mkdirs();
			File compiled = new File(work, "a_jsp.class");
			compiled.createNewFile();
			has(ToolRun.run("zenvizo.util.TomcatRefreshJsp", "ctx"), "Erreur a.jsp : <h1>HTTP 500 - error</h1>\nArithmeticException");
			assertTrue(!compiled.exists());
		} finally {
			srv.stop(0);
		}
	}
}
