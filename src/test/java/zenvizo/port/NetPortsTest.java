package zenvizo.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

import org.junit.Test;

import zenvizo.port.ftp.FtpParam;
import zenvizo.port.ftp.SyncFtpClient;
import zenvizo.port.smtp.SyncMailSender;
import zenvizo.tools.Launch;
import zenvizo.util.Cipher;

/** The network ports against the project's own servers (zenvizo.tools) on free ports of this machine. */
public class NetPortsTest {

	/** The body file that SyncHttpClient's main names ("GET body wrote in FILE"). */
	static String body(String out) throws Exception {
		return PortRun.read(new File(out.substring(out.indexOf(" wrote in ") + 10).trim()));
	}

	@Test
	public void syncHttpClient() throws Exception {
		PortRun.write("index.html", "<html>hello port</html>");
		int port = PortRun.freePort();
		Process srv = PortRun.start(port, "zenvizo.tools.HttpServer", "-p", "" + port, "-dir", PortRun.base().getPath(), "--nodemon");
		try {
			String out = PortRun.runStandalone("zenvizo.port.http.SyncHttpClient", "-url", "http://localhost:" + port + "/index.html");
			assertEquals(out, "<html>hello port</html>", body(out));
			out = PortRun.runStandalone("zenvizo.port.http.SyncHttpClient", "-url", "http://localhost:" + port + "/none.html");
			assertTrue(out, out.contains("HTTP code 404 for GET"));
		} finally {
			srv.destroyForcibly();
		}
	}

	/** tools.ftpd.Server on a free port, root folder ftp/ with a folder in/. */
	static Process ftpd(int port) throws Exception {
		new File(PortRun.base(), "ftp/in").mkdirs();
		PortRun.write("jftpd.properties", "log.priority=info\nlog.output=stderr\n");
		return PortRun.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", "jftpd.properties", "-d", "ftp", "-anonymous",
				"--nodemon");
	}

	@Test
	public void syncFtpClient() throws Exception {
		int port = PortRun.freePort();
		Process srv = ftpd(port);
		try {
			PortRun.write("up.txt", "up");
			String cmds = "url ftp://anonymous:me@localhost:" + port + "/in\nput up.txt up2.txt\nls\n"
					+ "exists nothere.txt\nq\n";
			String out = PortRun.runWithInput(cmds, "zenvizo.port.ftp.SyncFtpClient");
			assertEquals("up", PortRun.read(new File(PortRun.base(), "ftp/in/up2.txt")));
			assertTrue(out, out.contains("up2.txt\n") && out.contains("FTP>false"));
		} finally {
			srv.destroyForcibly();
		}
	}

	/** getStable of a remote name with a folder part, as a process calls the port. */
	@Test
	public void syncFtpClientGetStableInFolder() throws Exception {
		PortRun.server();
		int port = PortRun.freePort();
		Process srv = ftpd(port);
		try {
			PortRun.write("ftp/in/stable.txt", "stable");
			SyncFtpClient ftp = (SyncFtpClient) PortRun.provider("zenvizo.port.ftp.SyncFtpClient");
			ftp.connect("ftp://anonymous:me@localhost:" + port + "/", null);
			assertEquals("stable", PortRun.read(ftp.getStable("in/stable.txt", 1)));
			ftp.disconnect();
		} finally {
			srv.destroyForcibly();
		}
	}

	/** A server restarted between two calls: the retry connects again, back in the folder chdir reached. */
	@Test
	public void syncFtpClientRetryAfterServerRestart() throws Exception {
		PortRun.server();
		int port = PortRun.freePort();
		Process srv = ftpd(port);
		try {
			PortRun.write("ftp/in/kept.txt", "kept");
			SyncFtpClient ftp = (SyncFtpClient) PortRun.provider("zenvizo.port.ftp.SyncFtpClient", "nbRetryOnFailure=1", "retryTimeout=5000");
			ftp.connect("ftp://anonymous:me@localhost:" + port + "/", null);
			ftp.chdir("in");
			assertTrue(ftp.exists("kept.txt"));
			srv.destroyForcibly().waitFor();
			srv = ftpd(port);
			assertTrue(ftp.exists("kept.txt"));
			ftp.disconnect();
		} finally {
			srv.destroyForcibly();
		}
	}

	@Test
	public void ftpAsyncSender() throws Exception {
		int port = PortRun.freePort();
		Process srv = ftpd(port);
		File spool = new File(PortRun.base(), "spool");
		spool.mkdirs();
		// what SyncFtpClient writes in asyncMode: the data file and its ctrl file (FtpParam as XML)
		PortRun.write("spool/async.txt", "async data");
		FtpParam p = new FtpParam();
		p.setHost("localhost");
		p.setPort("" + port);
		p.setUser("anonymous");
		p.setPassword(Cipher.crypt("WL", "WLme"));
		p.setDirectory("in");
		p.setDataName("async.txt");
		PortRun.write("spool/ctrl_1.xml", p.toXml());
		p.setDataName("missing.txt");
		PortRun.write("spool/ctrl_2.xml", p.toXml());
		Process sender = PortRun.start(0, "zenvizo.port.ftp.FtpAsyncSender", "-d", spool.getPath(), "-p", "1s");
		try {
			File sent = new File(PortRun.base(), "ftp/in/async.txt");
			for (int i = 0; i < 100 && (!sent.exists() || spool.list().length > 0); i++)
				Thread.sleep(100);
			assertEquals("async data", PortRun.read(sent));
			assertEquals(0, spool.list().length);
		} finally {
			sender.destroyForcibly();
			srv.destroyForcibly();
		}
	}

	/** Debian's tftpd-hpa on 127.0.0.1:69 (TFtpClient has no port setting; .ci/run installs it). */
	@Test
	public void tFtpClient() throws Exception {
		File root = new File(PortRun.base(), "tftp");
		root.mkdirs();
		root.setWritable(true, false);
		PortRun.write("tup.txt", "tftp up");
		Process tftpd = new ProcessBuilder("in.tftpd", "-L", "-c", "-s", "-a", "127.0.0.1:69", root.getPath()).start();
		try {
			Thread.sleep(300);
			PortRun.runStandalone("zenvizo.port.ftp.TFtpClient", "-h", "localhost", "-c", "put", "-f", "tup.txt", "-r", "tup.txt");
			assertEquals("tftp up", PortRun.read(new File(root, "tup.txt")));
			String out = PortRun.runStandalone("zenvizo.port.ftp.TFtpClient", "-h", "localhost", "-c", "get", "-r", "none.txt", "-f", "tget");
			assertTrue(out, out.contains("Error code 1 received: File not found"));
			new File(root, "sub").mkdirs();
			java.nio.file.Files.write(new File(root, "sub/tdown.txt").toPath(), "tftp down".getBytes());
			File got = new File(PortRun.base(), "tgot");
			out = PortRun.runStandalone("zenvizo.port.ftp.TFtpClient", "-h", "localhost", "-c", "get", "-r", "sub/tdown.txt", "-f", got.getPath());
			File[] files = got.listFiles();
			assertTrue(out, files != null && files.length == 1 && files[0].getName().endsWith("_tdown.txt"));
			assertEquals("tftp down", PortRun.read(files[0]));
		} finally {
			tftpd.destroy();
		}
	}

	/** A Debian slapd of its own (mdb database under the test's base, dc=zen,dc=test) on a free port. */
	@Test
	public void ldapClient() throws Exception {
		File dir = new File(PortRun.base(), "ldap");
		new File(dir, "db").mkdirs();
		File conf = PortRun.write("ldap/slapd.conf", "include /etc/ldap/schema/core.schema\ninclude /etc/ldap/schema/cosine.schema\n"
				+ "include /etc/ldap/schema/inetorgperson.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\n"
				+ "suffix \"dc=zen,dc=test\"\nrootdn \"cn=admin,dc=zen,dc=test\"\nrootpw secret\ndirectory " + dir + "/db\n");
		PortRun.write("ldap/base.ldif", "dn: dc=zen,dc=test\nobjectClass: dcObject\nobjectClass: organization\no: zen\ndc: zen\n\n"
				+ "dn: ou=people,dc=zen,dc=test\nobjectClass: organizationalUnit\nou: people\n");
		PortRun.write("ldap/people.ldif", "dn: cn=Jean Dupont,ou=people,dc=zen,dc=test\nobjectClass: inetOrgPerson\ncn: Jean Dupont\n"
				+ "sn: Dupont\nmail: jean.dupont@zen.test\n\ndn: cn=Marie Curie,ou=people,dc=zen,dc=test\nobjectClass: inetOrgPerson\n"
				+ "cn: Marie Curie\nsn: Curie\n");
		assertEquals(0, new ProcessBuilder("slapadd", "-f", conf.getPath(), "-l", dir + "/base.ldif").inheritIO().start().waitFor());
		int port = PortRun.freePort();
		Process slapd = new ProcessBuilder("slapd", "-f", conf.getPath(), "-h", "ldap://127.0.0.1:" + port + "/", "-d", "0").start();
		try {
			String ldap = "zenvizo.port.ldap.LdapClient -h localhost -port " + port + " -b dc=zen,dc=test -u cn=admin,dc=zen,dc=test -p ";
			for (int i = 0; i < 50 && !PortRun.runStandalone((ldap + "secret -o cnx").split(" ")).contains("connected..."); i++)
				Thread.sleep(100);
			String out = PortRun.runStandalone((ldap + "secret -o add -f ldap/people.ldif").split(" "));
			assertTrue(out, out.contains("2/2 records added"));
			out = PortRun.runStandalone((ldap + "secret -o search -dn ou=people -filter (sn=Dupont)").split(" "));
			assertTrue(out, out.contains("mail: jean.dupont@zen.test") && !out.contains("Curie"));
			out = PortRun.runStandalone((ldap + "wrong -o cnx").split(" "));
			assertTrue(out, out.contains("AUTH ERROR : [LDAP: error code 49 - Invalid Credentials]"));
			// a value added beside an old one, on an attribute that has other values
			PortRun.server();
			zenvizo.port.ldap.LdapClient client = (zenvizo.port.ldap.LdapClient) PortRun.provider("zenvizo.port.ldap.LdapClient",
					"host=localhost", "port=" + port, "baseDN=dc=zen,dc=test", "user=cn=admin,dc=zen,dc=test", "password=secret");
			String marie = "cn=Marie Curie,ou=people,dc=zen,dc=test";
			client.setAttribute(marie, "mail", "marie@zen.test", "add");
			client.setAttribute(marie, "mail", "curie@zen.test", "add");
			client.setAttribute(marie, "mail", "m.curie@zen.test", "add", "marie@zen.test");
			out = PortRun.runStandalone((ldap + "secret -o search -dn ou=people -filter (sn=Curie)").split(" "));
			assertTrue(out, out.contains("mail: marie@zen.test") && out.contains("mail: curie@zen.test") && out.contains("mail: m.curie@zen.test"));
		} finally {
			slapd.destroy();
		}
	}

	/** A Debian smbd of its own with a share on 127.0.0.1:445 (jcifs, SyncSmbClient's default, takes no port). */
	@Test
	public void syncSmbClient() throws Exception {
		File dir = new File(PortRun.base(), "smb");
		new File(dir, "share/in").mkdirs();
		new File(dir, "var").mkdirs();
		PortRun.write("smb/share/in/s.txt", "smb hello");
		String[] conf = { "smb ports = 445", "server min protocol = NT1", "ntlm auth = yes", "disable netbios = yes", "interfaces = lo",
				"bind interfaces only = yes", "passdb backend = tdbsam:" + dir + "/passdb.tdb" };
		StringBuilder sb = new StringBuilder("[global]\n");
		for (String c : conf)
			sb.append(c).append('\n');
		for (String d : new String[] { "private dir", "lock directory", "state directory", "cache directory", "pid directory" })
			sb.append(d).append(" = ").append(dir).append("/var\n");
		sb.append("log file = ").append(dir).append("/var/log\n[share]\npath = ").append(dir).append("/share\nread only = no\n");
		File smbConf = PortRun.write("smb/smb.conf", sb.toString());
		Process pw = new ProcessBuilder("smbpasswd", "-c", smbConf.getPath(), "-a", "-s", "root").start();
		pw.getOutputStream().write("smbpass\nsmbpass\n".getBytes());
		pw.getOutputStream().close();
		assertEquals(0, pw.waitFor());
		Process smbd = new ProcessBuilder("smbd", "-F", "-s", smbConf.getPath()).start();
		try {
			PortRun.write("smb.properties", "host=localhost\nuser=root\npassword=" + Cipher.crypt("WL", "WLsmbpass")
					+ "\nservice=share\ndirectory=in\n");
			String out = "";
			for (int i = 0; i < 50 && !out.contains("--> "); i++)
				out = PortRun.runStandalone("zenvizo.port.smb.SyncSmbClient", "-prop", "smb.properties");
			assertTrue(out, out.contains("--> s.txt"));
			out = PortRun.runStandalone("zenvizo.port.smb.SyncSmbClient", "-h", "localhost", "-u", "root", "-p", "wrong", "-s", "share");
			assertTrue(out, out.contains("Logon failure: unknown user name or bad password"));
		} finally {
			smbd.destroy();
		}
	}

	/** With -sbmj the port lists through Smbj, on the port of a Debian smbd of its own (SMB3). */
	@Test
	public void syncSmbClientThroughSmbj() throws Exception {
		int port = PortRun.freePort();
		Process smbd = Launch.smbd("smbjport", port, "smbjpw");
		try {
			Launch.write("smbjport/share/r1.txt", "one");
			Launch.write("smbjport/share/r2.txt", "two");
			String[] a = { "zenvizo.port.smb.SyncSmbClient", "-sbmj", "-port", "" + port, "-h", "localhost", "-u", "root", "-s", "docs", "-p", "smbjpw" };
			String out = PortRun.runStandalone(a);
			assertTrue(out, out.contains("--> r1.txt") && out.contains("--> r2.txt"));
			a[a.length - 1] = "wrong";
			out = PortRun.runStandalone(a);
			assertTrue(out, out.contains("STATUS_LOGON_FAILURE"));
		} finally {
			smbd.destroy();
		}
	}

	@Test
	public void syncMailSender() throws Exception {
		PortRun.server();
		int port = PortRun.freePort();
		File mails = new File(PortRun.base(), "mails");
		File users = PortRun.write("smtp.properties", "users=app:pw");
		Process srv = PortRun.start(port, "zenvizo.tools.SmtpServer", "-p", "" + port, "-d", mails.getPath(), "-prop", users.getPath());
		try {
			SyncMailSender smtp = (SyncMailSender) PortRun.provider("zenvizo.port.smtp.SyncMailSender", "host=localhost", "port=" + port);
			smtp.sendMail("app@here.test", "doc@there.test", "report", "the report", null);
			File[] got = new File(mails, "doc@there.test").listFiles();
			assertEquals(1, got.length);
			ZipFile zip = new ZipFile(got[0]);
			StringBuilder mail = new StringBuilder();
			for (ZipEntry e : Collections.list(zip.entries()))
				mail.append(new String(IOUtils.toByteArray(zip.getInputStream(e)), "UTF-8"));
			zip.close();
			assertTrue(mail.toString(), mail.indexOf("Subject: report") >= 0 && mail.indexOf("the report") >= 0);
			try {
				smtp.sendMail("app@here.test", "interdit@there.test", "report", "the report", null);
				fail("refused recipient");
			} catch (Exception expected) {
				assertTrue(expected.toString(), String.valueOf(expected).contains("550"));
			}
			// try_tls, with a user: the server offers no STARTTLS, the mail goes in clear
			smtp = (SyncMailSender) PortRun.provider("zenvizo.port.smtp.SyncMailSender", "host=localhost", "port=" + port, "user=app", "password=pw", "security=try_tls");
			smtp.sendMail("app@here.test", "doc@there.test", "report", "the report", null);
			assertEquals(2, new File(mails, "doc@there.test").listFiles().length);
			smtp.setSecurity("tls"); // STARTTLS required
			try {
				smtp.sendMail("app@here.test", "doc@there.test", "report", "the report", null);
				fail("sent in clear");
			} catch (Exception expected) {
				assertTrue(expected.toString(), String.valueOf(expected).contains("STARTTLS"));
			}
		} finally {
			srv.destroyForcibly();
		}
	}
}
