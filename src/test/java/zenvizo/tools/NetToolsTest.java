package zenvizo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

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
	public void httpServerKeepsABinaryUploadAndAnswersAFormWhateverItsHeaderOrder() throws Exception {
		int port = Launch.freePort();
		File www = new File(Launch.dir(), "www-bin");
		www.mkdirs();
		Process srv = Launch.start(port, "zenvizo.tools.HttpServer", "-p", "" + port, "-dir", www.getPath());
		try {
			byte[] bin = { (byte) 0xff, (byte) 0xfe, 0, (byte) 0xe9, (byte) 0x80, 'A' };
			File up = new File(Launch.dir(), "up.bin");
			java.nio.file.Files.write(up.toPath(), bin);
			File resp = new File(Launch.dir(), "resp-bin.xml");
			Launch.run("zenvizo.tools.HttpPost", "-U", "http://localhost:" + port + "/", "-f", up.getPath() + ":application/octet-stream", "-o", resp.getPath(), "-q");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("attachment=\"([^\"]*)\"").matcher(Launch.read(resp));
			assertTrue(m.find());
			org.junit.Assert.assertArrayEquals(bin, java.nio.file.Files.readAllBytes(new File(m.group(1)).toPath()));
			String out;
			try (java.net.Socket s = new java.net.Socket("localhost", port)) {
				s.getOutputStream().write("POST / HTTP/1.0\r\nContent-Length: 3\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\nc=2".getBytes("ISO-8859-1"));
				out = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
			}
			has(out, "HTTP/1.1 200 OK");
			has(out, "\r\nDate: ");
			has(out, "<c>2</c>");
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
	public void tcpServerInLoopAnswersEachLine() throws Exception {
		int port = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.TcpServer", "-port", "" + port, "-echo", "-loop");
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(5000);
			byte[] b = new byte[3];
			for (String m : new String[] { "one", "two" }) {
				s.getOutputStream().write((m + "\n").getBytes());
				new java.io.DataInputStream(s.getInputStream()).readFully(b);
				assertEquals(m, new String(b));
			}
		} finally {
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
	public void smtpServerKeepsToItsRecipientAndSizeLimits() throws Exception {
		int port = Launch.freePort();
		File mails = new File(Launch.dir(), "smtp-limits");
		File prop = Launch.write("smtp-limits.properties", "maxRcptTo=1\nmaxSize=100\n");
		Process srv = Launch.start(port, "zenvizo.tools.SmtpServer", "-p", "" + port, "-d", mails.getPath(), "-prop", prop.getPath());
		try (java.net.Socket s = new java.net.Socket("localhost", port)) {
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
			java.io.PrintWriter out = new java.io.PrintWriter(s.getOutputStream(), true);
			in.readLine();
			String[][] talk = { { "HELO here", "250" }, { "MAIL FROM:<a@example.org>", "250" }, { "RCPT TO:<b@example.org>", "250" },
					{ "RCPT TO:<c@example.org>", "550" }, { "DATA", "354" }, { "Subject: hi\r\n\r\nhello\r\n.", "250" }, // c@ refused: b@ only gets it
					{ "MAIL FROM:<a@example.org>", "250" }, { "RCPT TO:<b@example.org>", "250" }, { "DATA", "354" },
					{ "Subject: long\r\n\r\n" + "0123456789012345678901234567890123456789\r\n0123456789012345678901234567890123456789\r\nlast line\r\n.", "552" },
					{ "NOOP", "250" } }; // the rest of the body is not read as commands
			for (String[] t : talk) {
				out.print(t[0] + "\r\n");
				out.flush();
				String reply = in.readLine();
				assertTrue(t[0] + " -> " + reply, reply.startsWith(t[1]));
			}
		} finally {
			srv.destroy();
		}
		assertEquals(1, new File(mails, "b@example.org").list().length);
		assertFalse(new File(mails, "c@example.org").exists());
	}

	@Test
	public void portTesterTestsAnSmtpPort() throws Exception {
		has(Launch.run("zenvizo.util.PortTester"), "<smtp-client>"); // its main: the template of an "smtp" test
		int port = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.SmtpServer", "-p", "" + port, "-d", new File(Launch.dir(), "porttester").getPath());
		try {
			String test = "test-type=properties\ntest-class=zenvizo.port.smtp.SyncMailSender\ntype=smtp\nhost=localhost\nport=";
			has(new zenvizo.util.PortTester().testPort(test + port), "OK connected to localhost:" + port);
			has(new zenvizo.util.PortTester().testPort(test + Launch.freePort()), "ERR error : java.net.ConnectException"); // nothing listens there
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
			File eml = Launch.write("srv.eml", "Subject: hi\r\n\r\nhello srv\r\n\tindented\r\n .\r\n.dot\r\n");
			SmtpClient smtp = new SmtpClient();
			smtp.setSmtpHost("localhost");
			smtp.setSmtpPort(port);
			smtp.setFrom("a@example.org");
			smtp.setRcptTo("b@example.org");
			assertTrue(String.valueOf(smtp.getError()), smtp.sendRemote(eml));
			has(Launch.read(dir.listFiles()[0]), "hello srv\n\tindented\n .\n.dot\n"); // stored as sent, unstuffed
			smtp.setRcptTo(null);
			smtp.setFrom(null);
			assertFalse(smtp.sendRemote(Launch.write("norcpt.eml", "Subject: none\r\n\r\nx\r\n")));
			has(String.valueOf(smtp.getError()), "no recipient");
		} finally {
			srv.destroy();
		}
	}

	/** SMTPSrv: a body over -size is refused whole and the rest of it read, a body cut off by a disconnect is not kept */
	@Test
	public void smtpSrvRefusesOversizedAndCutOffMails() throws Exception {
		int port = Launch.freePort();
		File dir = new File(Launch.dir(), "smtpsrv-cut");
		Process srv = Launch.start(port, "zenvizo.tools.SMTPSrv", "-p", "" + port, "-f", dir.getPath(), "-size", "20");
		try {
			for (String body : new String[] { "Subject: big\r\n\r\nthis line is too long\r\nsecond line\r\n.\r\n", "Subject: cut\r\n\r\nhalf" }) {
				Socket s = new Socket("localhost", port);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				in.readLine();
				out.print("HELO me\r\nMAIL FROM:<a@example.org>\r\nRCPT TO:<b@example.org>\r\nDATA\r\n" + body);
				out.flush();
				has(in.readLine(), "250");
				has(in.readLine(), "250");
				has(in.readLine(), "250");
				has(in.readLine(), "354");
				if (body.endsWith(".\r\n")) {
					has(in.readLine(), "552");
					out.print("MAIL FROM:<a@example.org>\r\n");
					out.flush();
					assertEquals("250 OK", in.readLine());
				}
				s.close();
			}
			Socket next = new Socket("localhost", port);
			has(new BufferedReader(new InputStreamReader(next.getInputStream())).readLine(), "220"); // greeted once the cut-off session has ended
			next.close();
			assertEquals(0, dir.listFiles().length);
		} finally {
			srv.destroy();
		}
	}

	/** SMTPSrv, its key in the JVM's key store: STARTTLS, then AUTH LOGIN, which EHLO offers under TLS */
	@Test
	public void smtpSrvStartsTlsThenTakesAuthLogin() throws Exception {
		int port = Launch.freePort();
		File ks = Launch.keystore();
		ProcessBuilder pb = Launch.builder("zenvizo.tools.SMTPSrv", "-p", "" + port, "-f", new File(Launch.dir(), "smtptls").getPath());
		pb.command().add(1, "-Djavax.net.ssl.keyStore=" + ks);
		pb.command().add(1, "-Djavax.net.ssl.keyStorePassword=secret");
		Process srv = pb.redirectOutput(new File(Launch.dir(), "server-" + port + ".log")).start();
		try {
			assertTrue(Launch.listening(port));
			Socket s = new Socket("localhost", port);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			in.readLine();
			out.print("EHLO me\r\n");
			out.flush();
			for (String l = in.readLine(); !l.startsWith("250 "); l = in.readLine());
			out.print("STARTTLS\r\n");
			out.flush();
			has(in.readLine(), "220");
			KeyStore trust = KeyStore.getInstance("JKS");
			trust.load(new FileInputStream(ks), "secret".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(s, "localhost", port, true);
			tls.startHandshake();
			in = new BufferedReader(new InputStreamReader(tls.getInputStream()));
			out = new PrintWriter(tls.getOutputStream(), true);
			out.print("EHLO me\r\n");
			out.flush();
			String ehlo = "";
			for (String l = in.readLine(); !l.startsWith("250 "); l = in.readLine()) ehlo += l + "\n";
			has(ehlo, "250-AUTH LOGIN PLAIN");
			out.print("AUTH LOGIN\r\n");
			out.flush();
			assertEquals("334 VXNlcm5hbWU6", in.readLine());
			tls.close();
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
		has(Launch.run("zenvizo.tools.SshKeyGen", "-read", "-f", key.getPath(), "-p", "secret"), "Decrypt OK");
		has(Launch.run("zenvizo.tools.SshKeyGen", "-read", "-f", key.getPath(), "-p", "wrong"), "Decrypt failed");
		has(Launch.run("zenvizo.tools.SshKeyGen", "-p", "secret"), "usage");
		File dflt = new File(Launch.dir(), "id_default"); // no -t nor -s: an RSA key of 2048 bits, not DSA 1024
		has(Launch.run("zenvizo.tools.SshKeyGen", "-f", dflt.getPath(), "-p", "secret"), "Finger print");
		assertTrue(Launch.read(new File(dflt.getPath() + ".pub")).startsWith("ssh-rsa "));
		assertEquals(279, com.jcraft.jsch.KeyPair.load(new com.jcraft.jsch.JSch(), dflt.getPath()).getPublicKeyBlob().length); // a 2048-bit modulus (1024: 151)
	}

	@Test
	public void ftpdServer() throws Exception {
		int port = Launch.freePort();
		File root = new File(Launch.dir(), "ftp-root");
		Launch.write("ftp-root/hello.txt", "hello ftp\n");
		File conf = Launch.write("jftpd.properties", "log.priority=info\nlog.output=stderr\n");
		Process srv = Launch.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", conf.getPath(), "-d", root.getPath(), "-anonymous");
		org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
		try {
			ftp.connect("localhost", port);
			assertTrue(ftp.login("anonymous", "me@here"));
			ftp.enterLocalPassiveMode();
			java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("hello.txt", got));
			assertEquals("hello ftp\n", got.toString("UTF-8"));
			ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
			assertTrue(ftp.storeFile("up.bin", new java.io.ByteArrayInputStream(new byte[] { 0, 1, 13, 10 })));
			assertEquals(4, new File(root, "up.bin").length());
			assertEquals("up.bin", ftp.listFiles()[1].getName());
			assertFalse(ftp.changeWorkingDirectory("../.."));
			assertFalse(ftp.retrieveFile("nothere.txt", got));
			ftp.logout();
			File dl = new File(Launch.dir(), "ftp-dl");
			dl.mkdirs();
			Launch.run("zenvizo.tools.Ftp", "-h", "localhost", "-P", "" + port, "-u", "anonymous", "-p", "me@here", "-c", "get", "-f", "hello.txt", "-l", dl.getPath());
			assertEquals("hello ftp\n", Launch.read(new File(dl, "hello.txt")));
		} finally {
			ftp.disconnect();
			srv.destroy();
		}
	}

	@Test
	public void ftpdServerKeepsTheBaseDirAndAnonymousOfItsBeanFile() throws Exception {
		int port = Launch.freePort();
		File root = new File(Launch.dir(), "ftp-prop-root");
		Launch.write("ftp-prop-root/hello.txt", "hello prop\n");
		File conf = Launch.write("jftpd-prop.properties", "log.priority=info\nlog.output=stderr\n");
		File bean = Launch.write("ftpd-bean.properties", "baseDir=" + root.getPath() + "\nanonymous=true\n");
		Process srv = Launch.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", conf.getPath(), "-prop", bean.getPath());
		org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
		try {
			ftp.connect("localhost", port);
			assertTrue(ftp.login("anonymous", "me@here"));
			ftp.enterLocalPassiveMode();
			java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("hello.txt", got));
			assertEquals("hello prop\n", got.toString("UTF-8"));
			ftp.logout();
		} finally {
			ftp.disconnect();
			srv.destroy();
		}
	}

	@Test
	public void ftpdAnonymousStaysOutOfThePrincipalsFolders() throws Exception {
		int port = Launch.freePort();
		File root = new File(Launch.dir(), "ftp-mixed-root");
		Launch.write("ftp-mixed-root/ftpm/own.txt", "own");
		File users = Launch.write("ftpd-mixed-principals.xml", "<principals><user><name>ftpm</name><password>secret</password></user></principals>");
		File conf = Launch.write("jftpd-mixed.properties", "log.priority=info\nlog.output=stderr\n");
		File bean = Launch.write("ftpd-mixed-bean.properties", "baseDir=" + root.getPath() + "\nanonymous=true\nprincipals=" + users.getPath() + "\n");
		Process srv = Launch.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", conf.getPath(), "-prop", bean.getPath());
		org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
		try {
			ftp.connect("localhost", port);
			assertTrue(ftp.login("anonymous", "me@here"));
			ftp.enterLocalPassiveMode();
			assertFalse(ftp.deleteFile("ftpm/own.txt"));
			assertTrue(ftp.storeFile("anon.txt", new java.io.ByteArrayInputStream("a".getBytes())));
			assertFalse(new File(root, "anon.txt").exists());
			ftp.logout();
			ftp.disconnect();
			ftp.connect("localhost", port);
			assertTrue(ftp.login("ftpm", "secret"));
			ftp.enterLocalPassiveMode();
			java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("own.txt", got));
			assertEquals("own", got.toString("UTF-8"));
			ftp.logout();
		} finally {
			ftp.disconnect();
			srv.destroy();
		}
	}

	@Test
	public void ftpRputCreatesTheMissingFoldersAndRdelRemovesTheTree() throws Exception {
		int port = Launch.freePort();
		File root = new File(Launch.dir(), "ftp-tree");
		Launch.write("ftp-tree/keep.txt", "kept");
		Launch.write("ftp-up/l1.txt", "one");
		Launch.write("ftp-up/a/b/l3.txt", "three");
		File conf = Launch.write("jftpd-tree.properties", "log.priority=info\nlog.output=stderr\n");
		Process srv = Launch.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", conf.getPath(), "-d", root.getPath(), "-anonymous");
		try {
			String[] ftp = { "zenvizo.tools.Ftp", "-h", "localhost", "-port", "" + port, "-u", "anonymous", "-p", "me@here", "-m", "pasv" };
			Launch.run(concat(ftp, "-c", "rput", "-l", new File(Launch.dir(), "ftp-up").getPath(), "-d", "tree"));
			assertEquals("three", Launch.read(new File(root, "tree/a/b/l3.txt")));
			has(Launch.run(concat(ftp, "-c", "rdel", "-d", "tree")), "2 file deleted");
			assertFalse(new File(root, "tree").exists());
			assertEquals("kept", Launch.read(new File(root, "keep.txt")));
		} finally {
			srv.destroy();
		}
	}

	static String[] concat(String[] a, String... b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void ftpServerChecksTheFolderPermissionOfTheFileNamed() throws Exception {
		File root = new File(Launch.dir(), "ftp-perm");
		Launch.write("ftp-perm/locked/a.txt", "kept");
		new File(root, "open").mkdirs();
		File principals = Launch.write("conf/principals.xml", "<principals><user><name>ftpu</name><parameters>directory=" + root
				+ "</parameters><parameters>permissions=locked=r</parameters><password>secret</password></user></principals>");
		int port = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.FTPServer", "-p", "" + port, "-sp", "" + Launch.freePort());
		org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
		try {
			ftp.connect("localhost", port);
			assertTrue(ftp.login("ftpu", "secret"));
			ftp.enterLocalPassiveMode();
			assertFalse(ftp.storeFile("locked/x.txt", new java.io.ByteArrayInputStream("x".getBytes())));
			assertFalse(ftp.deleteFile("locked/a.txt"));
			assertTrue(ftp.changeWorkingDirectory("locked"));
			assertTrue(ftp.storeFile("../open/y.txt", new java.io.ByteArrayInputStream("y".getBytes())));
			ftp.logout();
		} finally {
			ftp.disconnect();
			srv.destroy();
			principals.delete();
		}
		assertFalse(new File(root, "locked/x.txt").exists());
		assertTrue(new File(root, "locked/a.txt").exists());
		assertEquals("y", Launch.read(new File(root, "open/y.txt")));
	}

	@Test
	public void dirSurveyMailsWhenFilesPileUp() throws Exception {
		int port = Launch.freePort();
		File mails = new File(Launch.dir(), "survey-mails");
		Process srv = Launch.start(port, "zenvizo.tools.SmtpServer", "-p", "" + port, "-d", mails.getPath());
		File watched = new File(Launch.dir(), "watched");
		for (int i = 0; i < 3; i++) Launch.write("watched/f" + i + ".txt", "" + i).setLastModified(System.currentTimeMillis() - 3600000);
		File conf = Launch.write("survey.properties", "dirname=" + watched.getPath() + "\npollingDelay=5s\nmininumFileNumber=2\naction=mail\n"
				+ "mailInterval=1h\nsmtpHost=localhost\nsmtpPort=" + port + "\nfrom=survey@localhost\nto=admin@localhost\n");
		Process survey = Launch.builder("zenvizo.tools.DirSurvey", conf.getPath()).start();
		try {
			File box = new File(mails, "admin@localhost");
			for (int i = 0; i < 150 && (box.listFiles() == null || box.listFiles().length == 0); i++) Thread.sleep(100);
			assertEquals(1, box.listFiles().length);
		} finally {
			survey.destroy();
			srv.destroy();
		}
		has(Launch.run("zenvizo.tools.DirSurvey", Launch.write("nodir.properties", "pollingDelay=5s\n").getPath()), "dirname is not defined");
	}

	@Test
	public void tcpSpyRecordsAndReplayServerReplays() throws Exception {
		int port = Launch.freePort(), spy = Launch.freePort(), replay = Launch.freePort();
		File msg = Launch.write("spy.hl7", "MSH|^~\\&|SPY\r");
		String trace = new File(Launch.dir(), "spy#.tr").getPath();
		Process srv = Launch.start(port, "zenvizo.tools.TcpServer", "-port", "" + port, "-echo");
		Process spyp = Launch.start(spy, "zenvizo.tools.TcpSpy", "-P", "" + spy, "-p", "" + port, "-t", trace, "--nodemon");
		Process rp = null;
		try {
			File resp = new File(Launch.dir(), "spy-resp.txt");
			Launch.run("zenvizo.tools.TcpTransFile", "-f", msg.getPath(), "-p", "" + spy, "-o", resp.getPath(), "-F", "0");
			assertEquals("MSH|^~\\&|SPY", Launch.read(resp));
			// the readiness probe of Launch.start was connection 1
			File recorded = new File(Launch.dir(), "spy2.tr");
			for (int i = 0; i < 50 && !(recorded.exists() && Launch.read(recorded).contains("RrR")); i++) Thread.sleep(100);
			has(Launch.read(recorded), "SsS_");
			rp = Launch.start(replay, "zenvizo.tools.ReplayServer", "-p", "" + replay, "-f", recorded.getPath());
			File replayed = new File(Launch.dir(), "replayed.txt");
			Launch.run("zenvizo.tools.TcpTransFile", "-f", msg.getPath(), "-p", "" + replay, "-o", replayed.getPath(), "-F", "0");
			assertEquals("MSH|^~\\&|SPY", Launch.read(replayed));
		} finally {
			if (rp != null) rp.destroy();
			spyp.destroy();
			srv.destroy();
		}
		has(Launch.run("zenvizo.tools.TcpSpy", "-P", "1"), "zenvizo.tools.TcpSpy [-a destinationAddress");
	}

	@Test
	public void tcpProxyServerStartsTheProxiesOfItsConfiguration() throws Exception {
		int port = Launch.freePort(), local = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.TcpServer", "-port", "" + port, "-echo");
		File conf = Launch.write("proxies.txt", "# local:bind:host:port\n" + local + "::localhost:" + port + "\nnot-a-port::localhost:1\n");
		Process prx = Launch.start(local, "zenvizo.tools.TcpProxyServer", conf.getPath());
		try {
			File resp = new File(Launch.dir(), "proxied.txt");
			Launch.run("zenvizo.tools.TcpTransFile", "-f", Launch.write("px.hl7", "MSH|^~\\&|PX\r").getPath(), "-p", "" + local, "-o", resp.getPath(), "-F", "0");
			assertEquals("MSH|^~\\&|PX", Launch.read(resp));
			has(Launch.log(local), "error processing line [not-a-port::localhost:1]");
		} finally {
			prx.destroy();
			srv.destroy();
		}
	}

	@Test
	public void ftpsFtpsExampleAndSslPokeAgainstTheImplicitTlsPortOfFtpServer() throws Exception {
		File d = Launch.dir(), ks = Launch.keystore(), root = new File(d, "ftps-root");
		Launch.write("ftps-root/h.txt", "hello ftps");
		File users = Launch.write("ftpusers.properties", "ftpserver.user.hub.userpassword=5ebe2294ecd0e0f08eab7690d2a6ee69\nftpserver.user.hub.homedirectory=" + root
				+ "\nftpserver.user.hub.enableflag=true\nftpserver.user.hub.writepermission=true\n"); // md5 of "secret"
		int port = Launch.freePort(), ssl = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.FTPServer", "-p", "" + port, "-sslp", "" + ssl, "-ks", ks.getPath(), "-kp", "secret", "-u", users.getPath());
		try {
			File dl = new File(d, "ftps-dl");
			dl.mkdirs();
			Launch.run("zenvizo.tools.Ftps", "-h", "localhost", "-P", "" + ssl, "-i", "true", "-m", "pasv", "-fpp", "true", "-u", "hub", "-p", "secret", "-ts",
					ks.getPath(), "-tp", "secret", "-c", "get", "-f", "h.txt", "-l", dl.getPath());
			assertEquals("hello ftps", Launch.read(new File(dl, "h.txt")));
			has(Launch.run("zenvizo.tools.SSLPoke", "-h", "localhost", "-p", "" + ssl), "Successfully connected");
			String poke = Launch.run("zenvizo.tools.SSLPoke", "-h", "localhost", "-p", "" + ssl, "-f", "lazy", "-ca", new File(d, "no-ca.pem").getPath());
			assertFalse(poke, poke.contains("Successfully connected")); // a CA file that can't be read trusts no server
			Launch.write("ex.txt", "example upload");
			has(Launch.run("zenvizo.tools.FTPSExample", "-h", "localhost", "-P", "" + ssl, "-i", "-u", "hub", "-p", "secret", "-mode", "pasv", "-ks", ks.getPath(), "-kp",
					"secret", "-f", "ex.txt"), "retrieveFile reply code=226");
			assertEquals("example upload", Launch.read(new File(root, "ex.txt")));
			assertEquals("example upload", Launch.read(new File(d, "ex.txt.ftp")));
		} finally {
			srv.destroy();
		}
	}

	@Test
	public void serverLauncherStartsItsServersAndStopsOnItsAdminPort() throws Exception {
		int port = Launch.freePort(), local = Launch.freePort(), admin = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.TcpServer", "-port", "" + port, "-echo");
		File px = Launch.write("launched-proxies.txt", local + "::localhost:" + port + "\n");
		File conf = Launch.write("launcher.properties", "servicePort=" + admin + "\nadminLogin=admin\nadminPassword=pw\nproxy=zenvizo.tools.TcpProxyServer\n"
				+ "proxy.configFile=" + px + "\nbad=no.such.Server\n");
		Process launcher = Launch.start(local, "zenvizo.tools.ServerLauncher", "-f", conf.getPath());
		try {
			File resp = new File(Launch.dir(), "launched.txt");
			Launch.run("zenvizo.tools.TcpTransFile", "-f", Launch.write("sl.hl7", "MSH|^~\\&|SL\r").getPath(), "-p", "" + local, "-o", resp.getPath(), "-F", "0");
			assertEquals("MSH|^~\\&|SL", Launch.read(resp));
			Launch.run("zenvizo.tools.ServerLauncher", "-f", conf.getPath(), "-stop");
			assertTrue(launcher.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
			has(Launch.log(local), "can't instanciate server 'bad' using class 'no.such.Server'");
		} finally {
			launcher.destroy();
			srv.destroy();
		}
	}

	@Test
	public void smsSfrPostsTheMessageToTheServiceUrl() throws Exception {
		StringBuilder got = new StringBuilder();
		com.sun.net.httpserver.HttpServer sfr = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		sfr.createContext("/sms", x -> { // the SMS service's place: records the posted form, answers JSON
			got.append(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] answer = "{\"success\":true}".getBytes();
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		sfr.start();
		try {
			File prop = Launch.write("sfr.properties", "url=http://127.0.0.1:" + sfr.getAddress().getPort() + "/sms\nserviceId=svc1\nservicePassword=pw\nspaceId=sp1\n"
					+ "receivers=+33612345678\nmessage=Bonjour hub\n");
			String out = Launch.run("zenvizo.tools.SmsSfr", "-prop", prop.getPath());
			has(out, "responseCode=200");
			has(out, "\"servicePassword\":\"****\"");
			has(got.toString(), "messageUnitaire={\"media\":\"SMS\",\"textMsg\":\"Bonjour hub\",\"to\":\"0612345678\"}");
			got.setLength(0); // "&" would end the form field, a bare quote the JSON string
			Launch.write("sfr.properties", Launch.read(prop).replace("Bonjour hub", "R&D \"ok\""));
			has(Launch.run("zenvizo.tools.SmsSfr", "-prop", prop.getPath()), "responseCode=200");
			has(got.toString(), "\"textMsg\":\"R%26D \\\"ok\\\"\",\"to\"");
		} finally {
			sfr.stop(0);
		}
	}

	@Test
	public void smsPrimotextoSendsThroughItsApi() throws Exception {
		File box = new File(Launch.dir(), "sms");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.SmsPrimotexto", "-k", "key123", "-s", "HUB", "-t", "+33612345678", "-m", "Code 1234");
		pb.command().add(1, "-Dsms.standin.dir=" + box); // where the API's stand-in puts what it is sent
		has(new String(pb.start().getInputStream().readAllBytes()), "\"number\":\"+33612345678\"");
		has(Launch.read(box.listFiles()[0]), "number=+33612345678\nsender=HUB\ntype=notification");
		has(Launch.run("zenvizo.tools.SmsPrimotexto", "-t", "+33612345678", "-m", "Code 1234"), "401 Unauthorized: no API key");
	}

	@Test
	public void popCheckerPopClientAndMailReadTheInboxOfADebianDovecot() throws Exception {
		File d = new File(Launch.dir(), "pop");
		Launch.dir().setExecutable(true, false); // dovecot's own users reach its files in there
		int port = Launch.freePort();
		Launch.write("pop/passwd", "hub:{PLAIN}secret\n");
		Launch.write("pop/mail/hub/Maildir/new/1.eml", "From: a@example.org\nTo: hub@localhost\nSubject: hello pop\n\nbody\n");
		new File(d, "mail/hub/Maildir/cur").mkdirs();
		new File(d, "mail/hub/Maildir/tmp").mkdirs();
		new ProcessBuilder("chown", "-R", "nobody:nogroup", d + "/mail").start().waitFor(); // dovecot serves no mail as root
		File conf = Launch.write("pop/dovecot.conf", "protocols = pop3\nlisten = 127.0.0.1\nbase_dir = " + d + "/run\nstate_dir = " + d + "/run\nlog_path = " + d
				+ "/dovecot.log\nssl = no\ndisable_plaintext_auth = no\npassdb {\n driver = passwd-file\n args = " + d + "/passwd\n}\nuserdb {\n driver = static\n"
				+ " args = uid=nobody gid=nogroup home=" + d + "/mail/%u\n}\nmail_location = maildir:~/Maildir\nservice pop3-login {\n chroot =\n inet_listener pop3 {\n"
				+ "  port = " + port + "\n }\n}\nservice anvil {\n chroot =\n}\nservice imap-login {\n chroot =\n}\n");
		Process dovecot = new ProcessBuilder("dovecot", "-F", "-c", conf.getPath()).start();
		try {
			assertTrue(Launch.listening(port));
			has(Launch.run("zenvizo.tools.POPChecker", "-h", "localhost", "-port", "" + port, "-u", "hub", "-p", "secret"), "-> 1 : Subject: [ hello pop ] - From: [ a@example.org ]");
			has(Launch.run("zenvizo.tools.POPChecker", "-h", "localhost", "-port", "" + port, "-u", "hub", "-p", "wrong"), "AuthenticationFailedException");
			// PopClient's date scan: a message older than the period (here: with no Date) goes in the list
			has(Launch.run("zenvizo.tools.PopClient", "-q", "-h", "localhost", "-port", "" + port, "-u", "hub", "-p", "secret", "-c", "date", "-p1", "1h"),
					"1 messages in Pop3Checker list");
			// Mail sends through SMTPSrv, which delivers into the Maildir, then lists the mailbox over POP
			int smtp = Launch.freePort();
			Process srv = Launch.start(smtp, "zenvizo.tools.SMTPSrv", "-p", "" + smtp, "-f", d + "/mail/hub/Maildir/new");
			try {
				has(Launch.run("zenvizo.tools.Mail", "-f", "none", "-c", "send", "-smtpPort", "" + smtp, "-from", "a@example.org", "-to", "hub@localhost", "-subject", "hello mail"), "OK 250 OK");
				String[] pop = { "zenvizo.tools.Mail", "-f", "none", "-c", "list", "-host", "localhost", "-port", "" + port, "-user", "hub", "-passwd", "secret" };
				has(Launch.run(pop), "| hello mail | a@example.org | hub@localhost");
				pop[pop.length - 1] = "wrong";
				has(Launch.run(pop), "ERR javax.mail.AuthenticationFailedException");
				// PopClient's console: the message marked deleted is gone once it ends with q
				String[] popClient = { "zenvizo.tools.PopClient", "-q", "-h", "localhost", "-port", "" + port, "-u", "hub", "-p", "secret", "-c", "-" };
				Launch.runIn("dele 1\nq\n", popClient);
				popClient[popClient.length - 1] = "stat";
				has(Launch.run(popClient), "command [stat] returns [+OK 1 ");
			} finally {
				srv.destroy();
			}
		} finally {
			dovecot.destroy();
		}
	}

	@Test
	public void smbjPutsListsAndGetsFilesOfADebianSmbdShare() throws Exception {
		int port = Launch.freePort();
		Process smbd = Launch.smbd("smbj", port, "smbjpw");
		try {
			String[] smbj = { "zenvizo.tools.Smbj", "-h", "localhost", "-port", "" + port, "-s", "docs", "-u", "root", "-p", "smbjpw", "-d", "in", "-o", "put", "-f", "smbj-a.txt" };
			new File(Launch.dir(), "smbj/share/in").mkdirs();
			Launch.write("smbj-a.txt", "first file");
			Launch.write("smbj-b.txt", "second file");
			Launch.run(smbj);
			smbj[smbj.length - 1] = "smbj-b.txt";
			Launch.run(smbj);
			assertEquals("first file", Launch.read(new File(Launch.dir(), "smbj/share/in/smbj-a.txt")));
			smbj[smbj.length - 3] = "list";
			String list = Launch.run(smbj);
			has(list, " : smbj-a.txt - 10 - ");
			has(list, " : smbj-b.txt - 11 - ");
			new File(Launch.dir(), "smbj-b.txt").delete();
			smbj[smbj.length - 3] = "get";
			Launch.run(smbj);
			assertEquals("second file", Launch.read(new File(Launch.dir(), "smbj-b.txt")));
			Smbj c = new Smbj(); // appending keeps what the file in the directory holds
			c.setHost("localhost");
			c.setPort(port);
			c.setShare("docs");
			c.setUsername("root");
			c.setPassword("smbjpw");
			c.setDirectory("in");
			c.open();
			c.append(new java.io.ByteArrayInputStream(" + more".getBytes()), "smbj-a.txt");
			c.close();
			assertEquals("first file + more", Launch.read(new File(Launch.dir(), "smbj/share/in/smbj-a.txt")));
			smbj[10] = "wrong";
			has(Launch.run(smbj), "STATUS_LOGON_FAILURE");
		} finally {
			smbd.destroy();
		}
	}

	@Test
	public void smsOdysseyBroadcastsThroughItsWebServiceClient() throws Exception {
		File box = new File(Launch.dir(), "ody"), job = new File(box, "odyssey/job-1.properties");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.SmsOdyssey", "-u", "hub", "-p", "secret", "-q", "-m", "+33612345678", "-t", "Code 1234");
		pb.command().add(1, "-Dsms.standin.dir=" + box); // where the service client's stand-in keeps the jobs it is sent
		Process p = pb.start();
		for (int i = 0; i < 100 && !job.exists(); i++) Thread.sleep(100);
		p.destroy(); // it waits 10 s before asking for the job's details
		has(Launch.read(job), "recipient.0.address=+33612345678");
		has(Launch.read(job), "document.0.text=Code 1234");
		has(Launch.run("zenvizo.tools.SmsOdyssey", "-u", "hub", "-q", "-m", "+33612345678", "-t", "x"), "getMessages[0]=[ Authentication failed ]");
	}

	@Test
	public void smsOdysseyReadsTheServiceTimesAsParisTimes() throws Exception {
		java.util.TimeZone tz = java.util.TimeZone.getDefault();
		java.util.Locale locale = java.util.Locale.getDefault();
		try {
			java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
			java.util.Locale.setDefault(java.util.Locale.FRANCE);
			has(new SmsOdyssey().ConvertServiceDateTimeToLocalDateTime("15/01/2024 12:00:00"), "11:00:00"); // Paris is UTC+1 in January
		} finally {
			java.util.TimeZone.setDefault(tz);
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void theSshServersUserAndAddressBackEnds() throws Exception {
		File acl = Launch.write("acl.xml", "<access-control-bean><allow>127.0.0.0/8</allow><deny>10.1.2.3</deny></access-control-bean>");
		has(Launch.run("zenvizo.tools.AccessControlBean", acl.getPath(), "127.0.0.1"), "IP 127.0.0.1 is allowed=true\nIP 127.0.0.1 is denied=false");
		has(Launch.run("zenvizo.tools.AccessControlBean", acl.getPath(), "10.1.2.3"), "IP 10.1.2.3 is allowed=false\nIP 10.1.2.3 is denied=true");
		Launch.write("conf/test-ssh-user.txt", "# user;ip;home\nbob;127.0.0.1;/home/bob\n");
		has(Launch.run("zenvizo.tools.TestSshUser"), "bob ip=127.0.0.1 home=/home/bob enabled=true");
		Launch.write("conf/resources.xml", "<resources><jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/work</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-type>java.lang.String</config-property-type><config-property-value>"
				+ "jdbc:h2:" + Launch.dir() + "/sshusers</config-property-value></config-property></jdbc-source></jdbc-resource></resources>");
		String[] set = { "zenvizo.tools.SftpDbAccess", "-o", "set", "-u", "carol", "-i", "127.0.0.1", "-p", "secret", "-h", "/home/carol", "-e", "true" };
		ProcessBuilder pb = Launch.builder(set);
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		pb.start().waitFor();
		pb = Launch.builder("zenvizo.tools.SftpDbAccess", "-o", "list");
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		String list = new String(pb.start().getInputStream().readAllBytes());
		new File(Launch.dir(), "conf/resources.xml").delete(); // the other tools of this folder go on without it
		new File(Launch.dir(), "conf/test-ssh-user.txt").delete();
		has(list, "carol ip=127.0.0.1 home=/home/carol enabled=true");
	}

	/**
	 * TLS 1.2 on the server: MINA 2.0.4 (Vysper 0.7) leaves the client's first bytes after a TLS 1.3 handshake undecrypted until more come, so Smack logs in without the post-TLS features.
	 * Bob allows alice by her bare address, which her first message comes from with her resource.
	 */
	@Test
	public void xmppConsoleSendsAMessageToAnotherUserThroughXmppServer() throws Exception {
		Launch.write("conf/principals.xml", "<principals><user><name>alice</name><password>a-pass</password></user><user><name>bob</name><password>b-pass</password></user></principals>");
		int port = Launch.freePort();
		Process srv = Launch.start(port, "-Djdk.tls.server.protocols=TLSv1.2", "zenvizo.tools.XmppServer", "-p", "" + port, "-d", "localhost", "-ks", Launch.keystore().getPath(), "-kspwd", "secret");
		File out = new File(Launch.dir(), "bob.txt");
		File allowed = Launch.write("bob-xmpp.properties", "allowedRecipients=alice@localhost\n");
		Process bob = Launch.builder("zenvizo.tools.Xmpp", "-h", "localhost", "-P", "" + port, "-u", "bob", "-p", "b-pass", "-prop", allowed.getPath()).redirectOutput(out).start();
		try {
			for (int i = 0; i < 300 && !Launch.read(out).contains("Xmpp> "); i++) Thread.sleep(100);
			Launch.runIn(">+bob@localhost\nhello bob\nq\n", "zenvizo.tools.Xmpp", "-h", "localhost", "-P", "" + port, "-u", "alice", "-p", "a-pass");
			for (int i = 0; i < 100 && !Launch.read(out).contains("alice@localhost: hello bob"); i++) Thread.sleep(100);
			has(Launch.read(out), "alice@localhost: hello bob");
			has(Launch.runIn("q\n", "zenvizo.tools.Xmpp", "-h", "localhost", "-P", "" + port, "-u", "alice", "-p", "b-pass"), "SASL authentication PLAIN failed: not-authorized");
		} finally {
			bob.destroy();
			srv.destroy();
		}
	}
}
