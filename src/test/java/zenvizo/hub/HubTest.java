package zenvizo.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

import zenvizo.tools.Launch;

/** The hub's jobs that are in the build, run through ToolLauncher. */
public class HubTest {

	@Test
	public void installerWritesTheServiceFilesAndASampleConfiguration() throws Exception {
		File home = new File(Launch.dir(), "hub-home");
		Path templates = Paths.get("002_zenvizo/home");
		try (Stream<Path> s = Files.walk(templates)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path d = home.toPath().resolve(templates.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(d);
				else Files.copy(p, d);
			}
		}
		Launch.run("zenvizo.hub.JeeboxHubInstaller", "-h", home.getPath(), "-u", "hubuser", "-j", "/opt/java", "-nomss");
		String wrapper = Launch.read(new File(home, "conf/wrapper.conf"));
		assertTrue(wrapper, wrapper.contains("wrapper.java.command=/opt/java/bin/java") && wrapper.contains("@MAIN_CLASS@") == false
				&& wrapper.contains("wrapper.app.parameter.1=zenvizo.hub.JeeboxHub"));
		assertTrue(Launch.read(new File(home, "bin/jbxd.sh")).contains("home=\"" + home.getPath() + "\""));
		assertTrue(Launch.read(new File(home, "conf/jeebox-hub.properties")).contains("manager=zenvizo.hub.SftpJeeboxManager"));
		File empty = new File(Launch.dir(), "hub-empty");
		new File(empty, "conf").mkdirs();
		String out = Launch.run("zenvizo.hub.JeeboxHubInstaller", "-h", empty.getPath(), "-nomss");
		assertTrue(out, out.contains("wrapper-orig.conf (No such file or directory)"));
	}

	/** JeeboxHub started through ToolLauncher on the given agents' lines (no manager, no public-IP check), its output in NAME.log. */
	static Process hub(String name, String agents) throws Exception {
		File prop = Launch.write(name + ".properties", "manager=none\nsystem.JEEBOX_IGNORE_CHECK_IP=true\npollingDelay=1s\n" + agents);
		ProcessBuilder pb = Launch.builder("zenvizo.hub.JeeboxHub", "-prop", prop.getPath()).redirectOutput(new File(Launch.dir(), name + ".log"));
		pb.command().add(1, "-DJEEBOX_IGNORE_DL_IGC_TS=true"); // no trust store download from the vendor's site
		return pb.start();
	}

	/** waits up to 15 s for the condition, then stops the processes */
	static void until(java.util.function.BooleanSupplier done, Process... stop) throws Exception {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(100);
		for (Process p : stop) p.destroyForcibly();
	}

	@Test
	public void ftpReceiverFetchesFilesButNotRemoteSubFolders() throws Exception {
		File d = Launch.dir(), root = new File(d, "rcv-ftp-root"), in = new File(d, "rcv-in");
		new File(root, "upload").mkdirs();
		Launch.write("rcv-ftp-root/r.txt", "fetch me");
		int port = Launch.freePort();
		File conf = Launch.write("jftpd.properties", "log.priority=info\nlog.output=stderr\n");
		Process ftpd = Launch.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", conf.getPath(), "-d", root.getPath(), "-anonymous");
		Process hub = hub("hub-rcv", "ftp-rcv.dirname=" + in + "\nftp-rcv.host=localhost\nftp-rcv.port=" + port + "\nftp-rcv.user=anonymous\nftp-rcv.password=hub@localhost\n");
		until(() -> new File(in, "r.txt").exists() && !new File(root, "r.txt").exists());
		Thread.sleep(500); // the rest of that poll
		hub.destroyForcibly();
		ftpd.destroyForcibly();
		assertTrue(Launch.read(new File(d, "hub-rcv.log")), Launch.read(new File(in, "r.txt")).equals("fetch me") && Arrays.equals(new String[] { "r.txt" }, in.list()));
	}

	@Test
	public void ftpReceiverFetchesTheLinkedFileUnderBothPrefixes() throws Exception {
		File d = Launch.dir(), root = new File(d, "lnk-ftp-root"), in = new File(d, "lnk-in");
		Launch.write("lnk-ftp-root/C_D1_main.xml", "<a><b>part.txt</b></a>");
		Launch.write("lnk-ftp-root/C_D1_part.txt", "linked part");
		Launch.write("lnk-ftp-root/C_D2_solo.xml", "<a/>"); // no linked file
		int port = Launch.freePort();
		File conf = Launch.write("lnk-jftpd.properties", "log.priority=info\nlog.output=stderr\n");
		Process ftpd = Launch.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", conf.getPath(), "-d", root.getPath(), "-anonymous");
		Process hub = hub("hub-lnk", "ftp-rcv.dirname=" + in + "\nftp-rcv.host=localhost\nftp-rcv.port=" + port + "\nftp-rcv.user=anonymous\nftp-rcv.password=hub@localhost\n"
				+ "ftp-rcv.filters=xml$\nftp-rcv.clientPrefix=C_\nftp-rcv.regexPrefix=^D[0-9]+_\nftp-rcv.controlFile=.ok\n"
				+ "ftp-rcv.fileExtractor=zenvizo.util.XmlExtractor(\"xpath=/a/b\")\n");
		until(() -> new File(in, "part.txt").exists() && new File(in, "main.ok").exists() && new File(in, "solo.ok").exists(), hub, ftpd);
		assertTrue(Launch.read(new File(d, "hub-lnk.log")), new File(in, "part.txt").exists() && Launch.read(new File(in, "part.txt")).equals("linked part") && new File(in, "main.ok").exists()
				&& new File(in, "solo.ok").exists());
	}

	@Test
	public void tcpSenderDeliversAnHl7MessageThatMllp2FileStores() throws Exception {
		File d = Launch.dir(), hl7 = new File(d, "mllp-in"), ack = new File(d, "acks/ACK_m.hl7"), ack2 = new File(d, "acks/ACK_n.hl7");
		Launch.write("tcp-out/m.hl7", "MSH|^~\\&|LAB|H|HUB|H|20200101||ORU^R01|42|P|2.5\rPID|1||123\r");
		Launch.write("tcp-out/n.hl7", "MSH|^~\\&|LAB|H|HUB|H|20200101||ORU^R01|43|P|2.5\rPID|1||456\r");
		int port = Launch.freePort();
		Process hub = hub("hub-tcp", "tcp-snd.dirname=" + d + "/tcp-out\ntcp-snd.host=localhost\ntcp-snd.port=" + port + "\ntcp-snd.header=0B\ntcp-snd.footer=1C0D\n"
				+ "tcp-snd.outputdir=" + d + "/acks\nhl7.class=Mllp2File\nhl7.port=" + port + "\nhl7.dirname=" + hl7 + "\n");
		until(() -> ack2.exists() && hl7.exists() && hl7.list().length == 2 && new File(d, "tcp-out").list().length == 0);
		String stored = Launch.read(hl7.listFiles()[0]) + Launch.read(hl7.listFiles()[1]), reply = "";
		try (Socket s = new Socket("localhost", port)) { // a message that is not HL7: Mllp2File answers an error ack
			s.getOutputStream().write("\u000bhello, not hl7\u001c\r".getBytes());
			InputStream in = s.getInputStream();
			for (int c; (c = in.read()) > 0 && c != 0x1c;) reply += (char) c;
		}
		hub.destroyForcibly();
		assertTrue(Launch.read(new File(d, "hub-tcp.log")), stored.contains("ORU^R01|42|P|2.5\rPID|1||123") && stored.contains("ORU^R01|43|P|2.5\rPID|1||456"));
		assertTrue(Launch.read(ack) + Launch.read(ack2), Launch.read(ack).endsWith("MSA|AA|42\r\u001c\r") && Launch.read(ack2).endsWith("MSA|AA|43\r\u001c\r"));
		assertTrue(reply, reply.contains("MSA|AE|?|message parse error"));
	}

	@Test
	public void mllp2FileStoresNoMessageThatTheSenderCutShort() throws Exception {
		File d = Launch.dir(), hl7 = new File(d, "mllp-cut");
		int port = Launch.freePort();
		Process hub = hub("hub-cut", "hl7.class=Mllp2File\nhl7.port=" + port + "\nhl7.dirname=" + hl7 + "\n");
		String reply = "";
		Socket s = null;
		for (int i = 0; i < 100 && s == null; i++)
			try {
				s = new Socket("localhost", port);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		try { // the sender closes before the footer
			s.getOutputStream().write("\u000bMSH|^~\\&|LAB|H|HUB|H|20200101||ORU^R01|44|P|2.5\rPID|1||789".getBytes());
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			for (int c; (c = in.read()) > 0 && c != 0x1c;) reply += (char) c;
		} finally {
			s.close();
			hub.destroyForcibly();
		}
		assertTrue(reply + Launch.read(new File(d, "hub-cut.log")), reply.isEmpty() && (hl7.list() == null || hl7.list().length == 0));
	}

	@Test
	public void smtpReceiverTakesAMailThatThePostProcessorsNotifyAndUnzip() throws Exception {
		File d = Launch.dir(), unz = new File(d, "unz");
		ServerSocket admin = new ServerSocket(0);
		List<String> got = new ArrayList<String>();
		new Thread(() -> { // the MTA's admin port that NotifySmtpServer logs into
			try (Socket s = admin.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				for (String prompt : new String[] { "220 MTA\r\nlogin:", "password:", "Command ?", "OK\r\nCommand ?", "bye" }) {
					out.print(prompt + "\r\n");
					out.flush();
					if (!prompt.equals("bye")) got.add(in.readLine());
				}
			} catch (IOException e) {
				got.add(e.toString());
			}
		}).start();
		int port = Launch.freePort();
		Process hub = hub("hub-smtp", "mail.class=SmtpReceiver\nmail.port=" + port + "\nmail.dirname=" + d + "/smtp-rcv\nmail.postProcess="
				+ "zenvizo.hub.NotifySmtpServer(\"port=" + admin.getLocalPort() + "\",\"user=hub\",\"password=pw\");zenvizo.hub.UnzipFile(\"directory=" + unz + "\")\n");
		zenvizo.tools.SmtpClient smtp = new zenvizo.tools.SmtpClient();
		smtp.setSmtpHost("localhost");
		smtp.setSmtpPort(port);
		smtp.setFrom("a@example.org");
		smtp.setRcptTo("b@example.org");
		for (int i = 0; i < 50 && !smtp.sendRemote(Launch.write("hub.eml", "Subject: hi\r\n\r\nhello hub\r\n")); i++) Thread.sleep(100);
		until(() -> got.size() >= 4 && unz.exists() && new File(d, "smtp-rcv").list().length == 0, hub); // the zip goes once unzipped
		admin.close();
		assertTrue(Launch.read(new File(d, "hub-smtp.log")) + got, got.size() == 4 && got.get(0).equals("hub") && got.get(2).matches("process .*smtp_.*\\.zip")
				&& Launch.read(new File(unz, "envelope.properties")).contains("b@example.org") && new File(d, "smtp-rcv").list().length == 0);
	}

	@Test
	public void smbSenderAndReceiverThroughASambaShare() throws Exception {
		File d = Launch.dir(), smb = new File(d, "smb"), share = new File(smb, "share");
		new File(share, "out/sub").mkdirs();
		Launch.write("smb/share/out/g.txt", "from smb");
		Launch.write("smb-out/s.txt", "to smb");
		int port = Launch.freePort();
		File conf = Launch.write("smb/smb.conf", "[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\ndisable netbios = yes\n"
				+ "server min protocol = NT1\nntlm auth = yes\nload printers = no\ndisable spoolss = yes\n" + "lock directory = " + smb + "\nstate directory = "
				+ smb + "\ncache directory = " + smb + "\npid directory = " + smb + "\nprivate dir = " + smb + "\n[hub]\npath = " + share + "\nread only = no\n");
		Process pw = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root").redirectErrorStream(true).start();
		pw.getOutputStream().write("hubpw\nhubpw\n".getBytes());
		pw.getOutputStream().close();
		pw.waitFor();
		Process smbd = new ProcessBuilder("smbd", "-F", "-s", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(smb, "smbd.log")).start();
		String agent = ".host=localhost:" + port + "\n%1$s.service=hub\n%1$s.user=root\n%1$s.pass=hubpw\n";
		Process hub = hub("hub-smb", String.format("smb-snd.dirname=" + d + "/smb-out\nsmb-snd.directory=in\nsmb-snd" + agent, "smb-snd")
				+ String.format("smb-rcv.dirname=" + d + "/smb-in\nsmb-rcv.directory=out\nsmb-rcv" + agent, "smb-rcv"));
		until(() -> !new File(d, "smb-out/s.txt").exists() && !new File(share, "out/g.txt").exists() && new File(d, "smb-in/g.txt").length() == 8, hub);
		Launch.write("solo-smb-out/s2.txt", "alone to smb");
		Launch.write("smb/share/out/g2.txt", "alone from smb");
		String solo = "pollingDelay=1s\nhost=localhost:" + port + "\nservice=hub\nuser=root\npass=hubpw\ndirectory=";
		Process snd = Launch.builder("zenvizo.hub.SmbSender", Launch.write("solo-smb-snd.properties", solo + "in\ndirname=" + d + "/solo-smb-out\n").getPath())
				.redirectOutput(new File(d, "solo-smb-snd.log")).start();
		Process rcv = Launch.builder("zenvizo.hub.SmbReceiver", Launch.write("solo-smb-rcv.properties", solo + "out\ndirname=" + d + "/solo-smb-in\n").getPath())
				.redirectOutput(new File(d, "solo-smb-rcv.log")).start();
		until(() -> new File(share, "in/s2.txt").length() == 12 && new File(d, "solo-smb-in/g2.txt").length() == 14, snd, rcv);
		smbd.destroy(); // SIGTERM: smbd ends its children itself
		assertTrue(Launch.read(new File(d, "hub-smb.log")), Launch.read(new File(share, "in/s.txt")).equals("to smb") && Arrays.equals(new String[] { "g.txt" }, new File(d, "smb-in").list()));
		assertTrue(Launch.read(new File(d, "solo-smb-snd.log")) + Launch.read(new File(d, "solo-smb-rcv.log")),
				Launch.read(new File(share, "in/s2.txt")).equals("alone to smb") && Launch.read(new File(d, "solo-smb-in/g2.txt")).equals("alone from smb"));
	}

	@Test
	public void anAgentErrorIsMailedToThePostmaster() throws Exception {
		File d = Launch.dir(), box = new File(d, "pm-mails/postmaster@localhost");
		Launch.write("pm-out/x.txt", "never sent");
		int smtp = Launch.freePort(), closed = Launch.freePort();
		Process mta = Launch.start(smtp, "zenvizo.tools.SmtpServer", "-p", "" + smtp, "-d", d + "/pm-mails");
		Process hub = hub("hub-pm", "smtpServer=smtp://localhost:" + smtp + "\npostmaster=postmaster@localhost\npostmasterFrom=jeebox-hub@localhost\nnotifyOnError=true\n"
				+ "notificationInterval=1s\nftp-snd.dirname=" + d + "/pm-out\nftp-snd.host=localhost\nftp-snd.port=" + closed + "\nftp-snd.user=anonymous\nftp-snd.password=x\n");
		for (int i = 0; i < 350 && !(box.exists() && box.list().length > 0); i++) Thread.sleep(200); // its error sender runs on whole minutes
		Thread.sleep(500); // the rest of the mail's zip
		for (int i = 0; i < 50 && box.exists() && box.list().length > 0 && !box.list()[0].endsWith(".zip"); i++) Thread.sleep(100); // written as smtp_*.tmp, then renamed
		hub.destroyForcibly();
		mta.destroyForcibly();
		String mail = "";
		if (box.exists() && box.list().length > 0)
			try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(box.listFiles()[0])) {
				for (java.util.zip.ZipEntry e : java.util.Collections.list(z.entries())) mail += new String(z.getInputStream(e).readAllBytes());
			}
		assertTrue(Launch.read(new File(d, "hub-pm.log")) + mail, mail.contains("Erreur Jeebox-Hub") && mail.contains("Connection refused"));
	}

	@Test
	public void sftpJeeboxManagerRunsTheCommandsOfItsRemoteFolder() throws Exception {
		File d = Launch.dir(), ssh = new File(d, "mgr-sshd"), cmd = new File(ssh, "home/CMD"), made = new File(d, "made-by-manager");
		cmd.mkdirs();
		com.jcraft.jsch.KeyPair kp = com.jcraft.jsch.KeyPair.genKeyPair(new com.jcraft.jsch.JSch(), com.jcraft.jsch.KeyPair.RSA, 2048);
		kp.writePrivateKey(ssh + "/id_rsa");
		kp.writePublicKey(ssh + "/authorized_keys", "hub");
		Launch.write("mgr-sshd/home/CMD/exec_1.txt", "ping");
		Launch.write("mgr-sshd/home/CMD/exec_2.txt", "localmkdir:" + made);
		Launch.write("mgr-sshd/home/CMD/exec_3.txt", "no-such-command");
		int port = Launch.freePort();
		File conf = Launch.write("mgr-sshd/sshd.properties", "port=" + port + "\nhostKeyPath=" + ssh + "/hostkey.ser\ndefaultHomeDirectory=" + ssh
				+ "/home\nauthorizedKeysFile=" + ssh + "/authorized_keys\nenablePublicKeyAuth=true\nenablePasswordAuth=false\nsftpEnabled=true\nexecEnabled=true\n");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.sshd.SshServer", "-prop", conf.getPath(), "--nodemon").redirectOutput(new File(ssh, "sshd.log"));
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		Process sshd = pb.start();
		Launch.listening(port); // the manager's first survey runs at the hub's start, the next 15 s later
		Process hub = hub("hub-mgr", "manager=zenvizo.hub.SftpJeeboxManager\nmanager.surveyDelay=1\nmanager.surveyUrl=sftp://admin@localhost:" + port + "/CMD;pk=" + ssh + "/id_rsa\n");
		until(() -> !new File(cmd, "exec_3.txt").exists(), hub, sshd); // its answer is written before it is deleted
		assertTrue(Launch.read(new File(d, "hub-mgr.log")), made.isDirectory() && Launch.read(new File(cmd, "resp_1.txt")).equals("OK")
				&& Launch.read(new File(cmd, "resp_3.txt")).equals("NOOP") && new File(cmd, "resp_2.txt").exists());
	}

	@Test
	public void sftpSenderEncryptsAndSftpReceiverDecrypts() throws Exception {
		File d = Launch.dir(), ssh = new File(d, "aes-sshd"), in = new File(ssh, "home/in"), back = new File(d, "aes-in/p.txt");
		new File(ssh, "home/out").mkdirs();
		in.mkdirs();
		com.jcraft.jsch.KeyPair kp = com.jcraft.jsch.KeyPair.genKeyPair(new com.jcraft.jsch.JSch(), com.jcraft.jsch.KeyPair.RSA, 2048);
		kp.writePrivateKey(ssh + "/id_rsa");
		kp.writePublicKey(ssh + "/authorized_keys", "hub");
		Launch.write("aes-out/p.txt", "secret payload over sftp");
		int port = Launch.freePort();
		File conf = Launch.write("aes-sshd/sshd.properties", "port=" + port + "\nhostKeyPath=" + ssh + "/hostkey.ser\ndefaultHomeDirectory=" + ssh
				+ "/home\nauthorizedKeysFile=" + ssh + "/authorized_keys\nenablePublicKeyAuth=true\nenablePasswordAuth=false\nsftpEnabled=true\n");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.sshd.SshServer", "-prop", conf.getPath(), "--nodemon").redirectOutput(new File(ssh, "sshd.log"));
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		Process sshd = pb.start();
		Launch.listening(port);
		String agent = ".url=sftp://admin@localhost:" + port + "/%2$s\n%1$s.keystoreFile=" + ssh + "/id_rsa\n%1$s.dirname=" + d + "/%3$s\n%1$s.%4$s=zenvizo.hub.Aes%5$s(\"key=$[aes-key]\",\"iv=$[aes-iv]\")\n";
		Process hub = hub("hub-aes", "aes-key=31323334353637383930616263646566\naes-iv=41424344454647484950515253545556\n"
				+ String.format("ftp-snd" + agent, "ftp-snd", "in", "aes-out", "preProcess", "Encrypt") + String.format("ftp-rcv" + agent, "ftp-rcv", "out", "aes-in", "postProcess", "Uncrypt"));
		until(() -> !new File(d, "aes-out/p.txt").exists() && new File(in, "p.txt").length() > 0);
		Thread.sleep(500); // the rest of the upload
		String sent = Launch.read(new File(in, "p.txt"));
		Files.move(new File(in, "p.txt").toPath(), new File(ssh, "home/out/p.txt").toPath()); // the far side hands it back
		until(() -> back.length() == 24, hub, sshd); // 32 bytes as fetched, 24 once decrypted
		String log = Launch.read(new File(d, "hub-aes.log"));
		assertTrue(log + sent, sent.length() > 0 && !sent.contains("secret payload"));
		assertTrue(log, Launch.read(back).equals("secret payload over sftp"));
	}

	static int get(int port, String ou) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/config?op=readConfig").openConnection();
		if (ou != null) c.setRequestProperty("ids-ou", ou);
		return c.getResponseCode() == 200 && new java.util.Scanner(c.getInputStream()).useDelimiter("\\A").next().equals("copy.class=FileSender\n") ? 200 : c.getResponseCode();
	}

	@Test
	public void configServletHandsAHubItsConfiguration() throws Exception {
		File base = Launch.dir();
		Launch.write("ETAB/CLINIQUE1/jeebox-hub.properties", "copy.class=FileSender\n");
		ConfigServlet servlet = new ConfigServlet();
		servlet.init(new javax.servlet.ServletConfig() {
			public String getServletName() { return "config"; }
			public javax.servlet.ServletContext getServletContext() { return null; }
			public String getInitParameter(String n) { return null; }
			public java.util.Enumeration<String> getInitParameterNames() { return java.util.Collections.emptyEnumeration(); }
		});
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(new org.eclipse.jetty.server.handler.AbstractHandler() {
			public void handle(String t, org.eclipse.jetty.server.Request r, javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res)
					throws IOException, javax.servlet.ServletException {
				servlet.service(req, res);
				r.setHandled(true);
			}
		});
		String old = System.getProperty("zenvizo.base");
		System.setProperty("zenvizo.base", base.getPath());
		jetty.start();
		try {
			int port = ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			assertEquals(200, get(port, "clinique1"));
			assertEquals(404, get(port, "autre"));
			assertEquals(403, get(port, null));
		} finally {
			jetty.stop();
			if (old == null) System.clearProperty("zenvizo.base");
			else System.setProperty("zenvizo.base", old);
		}
	}

	@Test
	public void httpSenderPostsAFileToTheHttpServer() throws Exception {
		File d = Launch.dir(), www = new File(d, "hub-www");
		www.mkdirs();
		Launch.write("http-out/h.txt", "posted by the hub");
		int port = Launch.freePort();
		Process srv = Launch.start(port, "zenvizo.tools.HttpServer", "-p", "" + port, "-dir", www.getPath());
		Process hub = hub("hub-http", "http-snd.dirname=" + d + "/http-out\nhttp-snd.url=http://localhost:" + port + "/\n");
		until(() -> !new File(d, "http-out/h.txt").exists(), hub, srv);
		File[] got = www.listFiles();
		assertTrue(Launch.read(new File(d, "hub-http.log")), got.length == 1 && Launch.read(got[0]).equals("posted by the hub"));
	}

	@Test
	public void mllp2HttpAcknowledgesAnHl7MessageAndPostsIt() throws Exception {
		File d = Launch.dir(), www = new File(d, "mllp-www");
		www.mkdirs();
		int port = Launch.freePort(), http = Launch.freePort();
		Process srv = Launch.start(http, "zenvizo.tools.HttpServer", "-p", "" + http, "-dir", www.getPath());
		Process hub = hub("hub-mllp", "mllp.port=" + port + "\nmllp.dirname=" + d + "/mllp-out\nmllp.url=http://localhost:" + http + "/\n");
		String ack = "";
		Socket s = null;
		for (int i = 0; i < 100 && s == null; i++) // a probe's empty connection would be answered as a message: connect once
			try {
				s = new Socket("localhost", port);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		try {
			s.getOutputStream().write("\u000bMSH|^~\\&|LAB|H|HUB|H|20200101||ORU^R01|77|P|2.5\rPID|1||123\r\u001c\r".getBytes());
			InputStream in = s.getInputStream();
			for (int c; (c = in.read()) > 0 && c != 0x1c;) ack += (char) c;
		} finally {
			s.close();
		}
		// HttpServer creates the attachment file before it writes the posted bytes in it: wait for them before stopping it
		for (int i = 0; i < 150 && !(www.list().length == 1 && Launch.read(www.listFiles()[0]).contains("PID|1||123")); i++) Thread.sleep(100);
		until(() -> www.list().length == 1, hub, srv);
		assertTrue(ack, ack.contains("MSA|AA|77"));
		assertTrue(Launch.read(new File(d, "hub-mllp.log")), Launch.read(www.listFiles()[0]).contains("PID|1||123"));
	}

	@Test
	public void anAgentRunsAloneFromItsOwnPropertyFile() throws Exception {
		File d = Launch.dir(), copy = new File(d, "solo-copy/s.txt");
		Launch.write("solo-out/s.txt", "alone");
		File prop = Launch.write("solo.properties", "dirname=" + d + "/solo-out\noutput=" + d + "/solo-copy\npollingDelay=1s\n");
		Process agent = Launch.builder("zenvizo.hub.FileSender", prop.getPath(), "--nodemon").redirectOutput(new File(d, "solo.log")).start();
		until(() -> copy.exists() && !new File(d, "solo-out/s.txt").exists(), agent);
		assertTrue(Launch.read(new File(d, "solo.log")), copy.exists() && Launch.read(copy).equals("alone"));
	}

	@Test
	public void httpReceiverFetchesTheFilesOfAnIndexPage() throws Exception {
		File d = Launch.dir(), got = new File(d, "http-in/r.txt");
		Launch.write("http-site/r.txt", "fetched over http");
		int port = Launch.freePort(); // Debian's python3 serves the folder with an HTML index (it answers DELETE 501: the file stays there)
		Process site = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1", "--directory", d + "/http-site").start();
		Launch.listening(port);
		Process hub = hub("hub-http-rcv", "http-rcv.dirname=" + d + "/http-in\nhttp-rcv.url=http://127.0.0.1:" + port + "/\n");
		until(() -> got.exists() && got.length() == 17, hub, site);
		assertTrue(Launch.read(new File(d, "hub-http-rcv.log")), got.exists() && Launch.read(got).equals("fetched over http"));
	}

	@Test
	public void hubCopiesAFileAndSendsOneToTheFtpServer() throws Exception {
		File d = Launch.dir(), ftpRoot = new File(d, "hub-ftp-root");
		ftpRoot.mkdirs();
		int ftpPort = Launch.freePort();
		File conf = Launch.write("jftpd.properties", "log.priority=info\nlog.output=stderr\n");
		Process ftpd = Launch.start(ftpPort, "zenvizo.tools.ftpd.Server", "-p", "" + ftpPort, "-f", conf.getPath(), "-d", ftpRoot.getPath(), "-anonymous");
		Launch.write("hub/out/a.txt", "copy me");
		Launch.write("hub/ftp-out/f.txt", "send me");
		File prop = Launch.write("hub.properties", "manager=none\nsystem.JEEBOX_IGNORE_CHECK_IP=true\npollingDelay=1s\n"
				+ "copy.class=FileSender\ncopy.dirname=" + d + "/hub/out\ncopy.output=" + d + "/hub/copy\n"
				+ "ftp-snd.dirname=" + d + "/hub/ftp-out\nftp-snd.host=localhost\nftp-snd.port=" + ftpPort
				+ "\nftp-snd.user=anonymous\nftp-snd.password=hub@localhost\nftp-snd.remoteDir=in\nftp-snd.createDirectory=true\n");
		ProcessBuilder pb = Launch.builder("zenvizo.hub.JeeboxHub", "-prop", prop.getPath()).redirectOutput(new File(d, "hub.log"));
		pb.command().add(1, "-DJEEBOX_IGNORE_DL_IGC_TS=true"); // no trust store download from the vendor's site
		Process hub = pb.start();
		File copied = new File(d, "hub/copy/a.txt"), sent = new File(ftpRoot, "in/f.txt"), toSend = new File(d, "hub/ftp-out/f.txt");
		for (int i = 0; i < 150 && !(copied.exists() && !toSend.exists()); i++) Thread.sleep(100);
		hub.destroyForcibly();
		ftpd.destroyForcibly();
		assertTrue(Launch.read(new File(d, "hub.log")), copied.exists() && !toSend.exists() && Launch.read(sent).equals("send me"));
		String out = Launch.run("zenvizo.hub.JeeboxHub", "-prop", new File(d, "nothere.properties").getPath());
		assertTrue(out, out.contains("nothere.properties' not found - exiting"));
	}
}
