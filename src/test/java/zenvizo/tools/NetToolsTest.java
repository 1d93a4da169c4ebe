package zenvizo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

/** The network tools and servers of zenvizo.tools, run through ToolLauncher as peers on localhost, once with a mistake. */
public class NetToolsTest {
	static void has(String out, String expected) {
		assertTrue("expected [" + expected + "] in:\n" + out, out.contains(expected));
	}

	@Test
	public void httpServerAndHttpPost() throws Exception {
		int port = Launch.freePort();
		File www = new File(Launch.dir(), "www");
		www.mkdirs();
		Process srv = Launch.start(port, "zenvizo.tools.HttpServer", "-p", "" + port, "-dir", www.getPath());
		try {
			File up = Launch.write("up.txt", "uploaded");
			File resp = new File(Launch.dir(), "resp.xml");
			Launch.run("zenvizo.tools.HttpPost", "-U", "http://localhost:" + port + "/", "-f", up.getPath() + ":text/plain", "-F", "a=1", "-o", resp.getPath(), "-q");
			has(Launch.read(resp), "<a>1</a>");
			has(Launch.read(resp), "name=\"up.txt\" size=\"8\"");
			has(Launch.run("zenvizo.tools.HttpPost", "-U", "http://localhost:" + Launch.freePort() + "/", "-f", up.getPath(), "-q"), "Connection refused");
		} finally {
			srv.destroy();
		}
	}

	@Test
	public void tcpServerTcpProxyAndTcpTransFile() throws Exception {
		int port = Launch.freePort(), proxy = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.TcpServer", "-port", "" + port, "-echo");
		Process prx = Launch.start(proxy, "zenvizo.tools.TcpProxy", "-p", "" + proxy, "-h", "localhost", "-r", "" + port);
		try {
			File msg = Launch.write("msg.hl7", "MSH|^~\\&|A|B\r");
			File resp = new File(Launch.dir(), "echo.txt");
			has(Launch.run("zenvizo.tools.TcpTransFile", "-f", msg.getPath(), "-p", "" + proxy, "-o", resp.getPath(), "-F", "0"), "write OK");
			assertEquals("MSH|^~\\&|A|B", Launch.read(resp));
			has(Launch.run("zenvizo.tools.TcpTransFile", "-f", msg.getPath(), "-p", "" + Launch.freePort()), "Connection refused");
		} finally {
			prx.destroy();
			srv.destroy();
		}
	}

	@Test
	public void smtpServerWithSmtpClient() throws Exception {
		int port = Launch.freePort();
		File mails = new File(Launch.dir(), "smtp-in");
		Process srv = Launch.start(port, "zenvizo.tools.SmtpServer", "-p", "" + port, "-d", mails.getPath());
		try {
			File eml = Launch.write("hello.eml", "From: a@example.org\r\nTo: b@example.org\r\nSubject: hi\r\n\r\nhello\r\n");
			SmtpClient smtp = new SmtpClient();
			smtp.setSmtpHost("localhost");
			smtp.setSmtpPort(port);
			assertTrue(String.valueOf(smtp.getError()), smtp.sendRemote(eml));
			File[] zips = new File(mails, "b@example.org").listFiles();
			assertEquals(1, zips.length);
			ZipFile zip = new ZipFile(zips[0]);
			assertTrue(zip.getEntry("envelope.properties") != null);
			zip.close();
			smtp.setRcptTo("interdit@example.org");
			assertFalse(smtp.sendRemote(eml));
			has(String.valueOf(smtp.getError()), "550 User does not exist");
		} finally {
			srv.destroy();
		}
	}

	@Test
	public void smtpSrv() throws Exception {
		int port = Launch.freePort();
		File dir = new File(Launch.dir(), "smtpsrv");
		Process srv = Launch.start(port, "zenvizo.tools.SMTPSrv", "-p", "" + port, "-f", dir.getPath());
		try {
			File eml = Launch.write("srv.eml", "Subject: hi\r\n\r\nhello srv\r\n");
			SmtpClient smtp = new SmtpClient();
			smtp.setSmtpHost("localhost");
			smtp.setSmtpPort(port);
			smtp.setFrom("a@example.org");
			smtp.setRcptTo("b@example.org");
			assertTrue(String.valueOf(smtp.getError()), smtp.sendRemote(eml));
			has(Launch.read(dir.listFiles()[0]), "hello srv");
			smtp.setRcptTo(null);
			smtp.setFrom(null);
			assertFalse(smtp.sendRemote(Launch.write("norcpt.eml", "Subject: none\r\n\r\nx\r\n")));
			has(String.valueOf(smtp.getError()), "no recipient");
		} finally {
			srv.destroy();
		}
	}

	@Test
	public void ipListDevAndDnsPtr() throws Exception {
		has(Launch.run("zenvizo.tools.Ip"), "Interface lo");
		has(Launch.run("zenvizo.tools.ListDev"), "127.0.0.1");
		has(Launch.run("zenvizo.tools.DnsPtr", "127.0.0.1"), "reverseDns=");
		has(Launch.run("zenvizo.tools.DnsPtr", "no.such.host.invalid"), "UnknownHostException");
	}

	@Test
	public void sshKeyGen() throws Exception {
		File key = new File(Launch.dir(), "id_test");
		has(Launch.run("zenvizo.tools.SshKeyGen", "-f", key.getPath(), "-p", "secret", "-c", "me@here", "-t", "RSA", "-s", "2048"), "Finger print");
		has(Launch.read(key), "BEGIN RSA PRIVATE KEY");
		assertTrue(Launch.read(new File(key.getPath() + ".pub")).startsWith("ssh-rsa "));
		has(Launch.run("zenvizo.tools.SshKeyGen", "-p", "secret"), "usage");
	}
}
