package zenvizo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

/**
 * sshd.SshServer standalone, from ToolLauncher (key auth, sftp, exec, forwarding), as the peer of the SSH client tools:
 * SFTP with an authorized key (another key refused), SshClient/SshExec commands, local forwardings of SshTunnel,
 * JBSshTunnel and SshTunnelServer (checked by reading the server's own SSH banner through them); and ProxyContainer's
 * commands on a tunnel that answers for the central server.
 */
public class SshServerTest {
	static File dir;
	static int port;
	static Process sshd;

	static void keys(File dir, String name) throws Exception {
		KeyPair kp = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		kp.writePrivateKey(new File(dir, name).getPath());
		kp.writePublicKey(new File(dir, name + ".pub").getPath(), name);
	}

	static Session session(File dir, String key, int port) throws Exception {
		JSch jsch = new JSch();
		jsch.addIdentity(new File(dir, key).getPath());
		Session s = jsch.getSession("admin", "localhost", port);
		s.setConfig("StrictHostKeyChecking", "no");
		s.connect(20000);
		return s;
	}

	/** the first line read on the port (the SSH banner when it leads to the server), "" when nothing answers in 10 s */
	static String banner(int local) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", local)) {
				s.setSoTimeout(5000);
				return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		return "";
	}

	@BeforeClass
	public static void startServer() throws Exception {
		dir = new File(Launch.dir(), "sshd");
		Launch.write("sshd/home/hello.txt", "hello");
		keys(dir, "id_rsa");
		keys(dir, "other");
		new File(dir, "id_rsa.pub").renameTo(new File(dir, "authorized_keys"));
		port = Launch.freePort();
		Launch.write("sshd/sshd.properties", "port=" + port + "\nhostKeyPath=" + dir + "/hostkey.ser\ndefaultHomeDirectory=" + dir + "/home\nauthorizedKeysFile="
				+ dir + "/authorized_keys\nenablePublicKeyAuth=true\nenablePasswordAuth=false\nsftpEnabled=true\nexecEnabled=true\nforwardingEnabled=true\n");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.sshd.SshServer", "-prop", "sshd/sshd.properties", "--nodemon");
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		sshd = pb.redirectOutput(new File(dir, "sshd.log")).start();
		assertTrue(banner(port).startsWith("SSH-2.0-"));
	}

	@AfterClass
	public static void stopServer() {
		sshd.destroyForcibly();
	}

	@Test
	public void sftpWithAuthorizedKey() throws Exception {
		Session s = session(dir, "id_rsa", port);
		ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
		sftp.connect(20000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sftp.get("hello.txt", out);
		assertEquals("hello", out.toString("UTF-8"));
		s.disconnect();
		Launch.run("zenvizo.tools.Sftp", "-h", "localhost", "-port", "" + port, "-u", "admin", "-pk", dir + "/id_rsa", "-c", "get", "-f", "hello.txt");
		assertEquals("hello", Launch.read(new File(Launch.dir(), "hello.txt"))); // the tool's own client, into its working folder
		try {
			session(dir, "other", port);
			fail("a key that is not in authorized_keys logged in");
		} catch (JSchException e) {
			assertEquals("Auth fail", e.getMessage());
		}
	}

	@Test
	public void sshClientAndSshExecRunACommand() throws Exception {
		String[] login = { "-h", "localhost", "-port", "" + port, "-u", "admin", "-pk", dir + "/id_rsa" };
		NetToolsTest.has(Launch.run(cat(new String[] { "zenvizo.tools.SshClient" }, login, "-exec", "echo hi from sshd")), "respoanse=[ hi from sshd ]");
		NetToolsTest.has(Launch.run(cat(new String[] { "zenvizo.tools.SshExec" }, login, "-c", "echo exec ok")), "1 : exec ok");
		login[7] = dir + "/other";
		NetToolsTest.has(Launch.run(cat(new String[] { "zenvizo.tools.SshExec" }, login, "-c", "echo exec ok")), "Auth cancel");
	}

	@Test
	public void sshClientReconnectsAndConnectsAgainWithOneReconnectThread() throws Exception {
		SshClient c = new SshClient();
		c.setHost("localhost");
		c.setPort(port);
		c.setUser("admin");
		c.setPrivateKey(dir + "/id_rsa");
		c.setAutoReconnect(true);
		c.connect();
		SshClient down = new SshClient(); // nothing listens on its port: its connect hands over to a ReconnectThread
		down.setHost("localhost");
		down.setPort(Launch.freePort());
		down.setUser("admin");
		down.setPrivateKey(dir + "/id_rsa");
		down.setAutoReconnect(true);
		down.setReconnectTimeout(1); // its retries, one a second
		try {
			assertEquals("one", c.execute("echo one"));
			c.getSession().disconnect();
			c.processMessage("dropped");
			for (int i = 0; i < 100 && !c.isConnected(); i++) Thread.sleep(100);
			assertEquals("two", c.execute("echo two"));
			down.connect();
			try {
				down.execute("echo x"); // not connected: it connects again
			} catch (JSchException e) {
			}
			Thread.sleep(2500); // the thread of the first connect is told to stop, and it does after its wait
			int threads = 0;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof SshClient.ReconnectThread && ((SshClient.ReconnectThread) t).parent == down) threads++;
			assertEquals(1, threads);
		} finally {
			c.disconnect();
			down.disconnect();
			JSch.setLogger(null); // the clients' logger was JSch's, for the whole JVM
		}
	}

	static String[] cat(String[] a, String[] b, String... c) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length + c.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		System.arraycopy(c, 0, r, a.length + b.length, c.length);
		return r;
	}

	@Test
	public void sshTunnelAndJbSshTunnelForwardALocalPort() throws Exception {
		int l1 = Launch.freePort(), l2 = Launch.freePort();
		Process tunnel = Launch.builder("zenvizo.tools.SshTunnel", "-h", "localhost", "-port", "" + port, "-u", "admin", "-pk", dir + "/id_rsa", "-r", "localhost",
				"-rp", "" + port, "-l", "" + l1).start();
		Process jb = Launch.builder("zenvizo.tools.JBSshTunnel", "-h", "localhost", "-port", "" + port, "-u", "admin", "-pk", dir + "/id_rsa").start();
		try {
			OutputStream cmd = jb.getOutputStream(); // its console: a local forwarding added by command
			cmd.write(("add l " + l2 + ":localhost:" + port + "\n").getBytes());
			cmd.flush();
			assertTrue(banner(l1).startsWith("SSH-2.0-SSHD-CORE"));
			assertTrue(banner(l2).startsWith("SSH-2.0-SSHD-CORE"));
		} finally {
			tunnel.destroyForcibly();
			jb.destroyForcibly();
		}
	}

	@Test
	public void sshTunnelServerOpensTheTunnelsOfItsConfiguration() throws Exception {
		int local = Launch.freePort();
		File conf = Launch.write("tunnels.xml", "<ssh-tunnel-server-config><ssh-tunnel-config><enabled>true</enabled><name>t1</name><private-key>" + dir
				+ "/id_rsa</private-key><ssh-host>localhost</ssh-host><ssh-port>" + port + "</ssh-port><ssh-user>admin</ssh-user><ssh-tcp-forwarding><local-port>" + local
				+ "</local-port><remote-host>localhost</remote-host><remote-port>" + port + "</remote-port></ssh-tcp-forwarding></ssh-tunnel-config></ssh-tunnel-server-config>");
		Process server = Launch.builder("zenvizo.tools.SshTunnelServer", conf.getPath()).start();
		try {
			assertTrue(banner(local).startsWith("SSH-2.0-SSHD-CORE"));
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	public void sshTunnelServerReloadsAConfigurationWithoutTunnels() throws Exception {
		int local = Launch.freePort();
		File conf = Launch.write("tunnels-reload.xml", "<ssh-tunnel-server-config><ssh-tunnel-config><enabled>true</enabled><name>t1</name><private-key>" + dir
				+ "/id_rsa</private-key><ssh-host>localhost</ssh-host><ssh-port>" + port + "</ssh-port><ssh-user>admin</ssh-user><ssh-tcp-forwarding><local-port>" + local
				+ "</local-port><remote-host>localhost</remote-host><remote-port>" + port + "</remote-port></ssh-tcp-forwarding></ssh-tunnel-config></ssh-tunnel-server-config>");
		SshTunnelServer server = new SshTunnelServer();
		server.setConfigFile(conf.getPath());
		server.reloadServer();
		try {
			assertTrue(banner(local).startsWith("SSH-2.0-SSHD-CORE"));
			Launch.write("tunnels-reload.xml", "<ssh-tunnel-server-config></ssh-tunnel-server-config>");
			server.reloadServer(); // t1 is no longer listed: it goes, and the new configuration is the one in use
			assertTrue(server.getConfig().getSshTunnelConfig() == null);
		} finally {
			server.stopServer();
			JSch.setLogger(null); // its tunnels' logger was JSch's, for the whole JVM
		}
	}

	@Test
	public void proxyContainerClosesTheRemoteForwardingItOpened() throws Exception {
		final StringBuilder log = new StringBuilder();
		ProxyContainer pc = new ProxyContainer(new zenvizo.adt.ADTServerModel());
		pc.sshTunnel = new SshTunnel() { // the central server's side of the *-test-cnx* commands is not in the repo: its replies here
			public boolean isConnected() { return true; }
			public String execute(String command) { log.append(command).append('\n'); return command.startsWith("open-") ? "OK 4567" : "OK"; }
			public int addPortForwardingRemote(String bind, int rport, String lhost, int lport) { return rport; }
			public void removePortForwarding(int lport) { log.append("del-L ").append(lport).append('\n'); }
			public void removePortForwardingRemote(int rport) { log.append("del-R ").append(rport).append('\n'); }
			public void disconnect() { }
		};
		pc.closeDomainTcpForwardingRemote("cd", pc.getDomainTcpForwardingRemote("cd", "p1", 8022));
		pc.getDomainTcpForwardingRemote("cd", "p1", 8023);
		pc.disconnect("cd");
		NetToolsTest.has(log.toString(), "del-R 8022\nclose-test-cnx-remote:cd:p1:4567\n");
		NetToolsTest.has(log.toString(), "del-R 8023\nclose-test-cnx-remote:cd:p1:4567\n");
	}

	@Test
	public void jeeboxClientOpensItsTunnelToTheCentralServer() throws Exception {
		int local = Launch.freePort();
		File log = new File(dir, "jeebox-client.log");
		File conf = Launch.write("jc.properties", "port=" + local + "\njeeboxHost=localhost\njeeboxPort=" + port + "\njeeboxUser=admin\njeeboxPrivateKey=" + dir + "/id_rsa\n");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.JeeboxClient", "-prop", conf.getPath(), "--nodemon").redirectOutput(log);
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		Process client = pb.start();
		try {
			for (int i = 0; i < 150 && !Launch.read(log).contains("-> localhost:" + local + " thru ssh-tunnel"); i++) Thread.sleep(100);
			// its own SSH server is up and the central server forwards a remote port to it (the central side of its commands is not in the repo)
			NetToolsTest.has(Launch.read(log), "started on port " + local + " (bind on 127.0.0.1)");
			NetToolsTest.has(Launch.read(log), "-> localhost:" + local + " thru ssh-tunnel ssh://admin@localhost:" + port);
		} finally {
			client.destroyForcibly();
		}
	}
}
