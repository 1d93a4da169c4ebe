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
import zenvizo.port.smtp.SyncMailSender;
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
			String out = PortRun.run("zenvizo.port.http.SyncHttpClient", "-url", "http://localhost:" + port + "/index.html");
			assertEquals(out, "<html>hello port</html>", body(out));
			out = PortRun.run("zenvizo.port.http.SyncHttpClient", "-url", "http://localhost:" + port + "/none.html");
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
			String cmds = "url ftp://anonymous:" + Cipher.crypt("WL", "WLme") + "@localhost:" + port + "/in\nput up.txt up2.txt\nls\n"
					+ "exists nothere.txt\nq\n";
			String out = PortRun.runWithInput(cmds, "zenvizo.port.ftp.SyncFtpClient");
			assertEquals("up", PortRun.read(new File(PortRun.base(), "ftp/in/up2.txt")));
			assertTrue(out, out.contains("up2.txt\n") && out.contains("FTP>false"));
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
			PortRun.run("zenvizo.port.ftp.TFtpClient", "-h", "localhost", "-c", "put", "-f", "tup.txt", "-r", "tup.txt");
			assertEquals("tftp up", PortRun.read(new File(root, "tup.txt")));
			String out = PortRun.run("zenvizo.port.ftp.TFtpClient", "-h", "localhost", "-c", "get", "-r", "none.txt", "-f", "tget");
			assertTrue(out, out.contains("Error code 1 received: File not found"));
		} finally {
			tftpd.destroy();
		}
	}

	@Test
	public void syncMailSender() throws Exception {
		PortRun.server();
		int port = PortRun.freePort();
		File mails = new File(PortRun.base(), "mails");
		Process srv = PortRun.start(port, "zenvizo.tools.SmtpServer", "-p", "" + port, "-d", mails.getPath());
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
		} finally {
			srv.destroyForcibly();
		}
	}
}
