package zenvizo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;

import org.junit.Test;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

/** sshd.SshServer standalone, from ToolLauncher: SFTP download with an authorized key; another key is refused. */
public class SshServerTest {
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

	@Test
	public void sftpWithAuthorizedKey() throws Exception {
		File dir = new File(Launch.dir(), "sshd");
		Launch.write("sshd/home/hello.txt", "hello");
		keys(dir, "id_rsa");
		keys(dir, "other");
		new File(dir, "id_rsa.pub").renameTo(new File(dir, "authorized_keys"));
		int port = Launch.freePort();
		Launch.write("sshd/sshd.properties", "port=" + port + "\nhostKeyPath=" + dir + "/hostkey.ser\ndefaultHomeDirectory=" + dir
				+ "/home\nauthorizedKeysFile=" + dir + "/authorized_keys\nenablePublicKeyAuth=true\nenablePasswordAuth=false\nsftpEnabled=true\n");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.sshd.SshServer", "-prop", "sshd/sshd.properties", "--nodemon");
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		Process p = pb.redirectOutput(new File(dir, "sshd.log")).start();
		try {
			for (int i = 0; i < 200; i++) {
				try {
					new Socket("localhost", port).close();
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			Session s = session(dir, "id_rsa", port);
			ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
			sftp.connect(20000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			sftp.get("hello.txt", out);
			assertEquals("hello", out.toString("UTF-8"));
			s.disconnect();
			try {
				session(dir, "other", port);
				fail("a key that is not in authorized_keys logged in");
			} catch (JSchException e) {
				assertEquals("Auth fail", e.getMessage());
			}
		} finally {
			p.destroyForcibly();
		}
	}
}
