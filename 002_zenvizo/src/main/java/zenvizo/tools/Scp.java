package zenvizo.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * SCP download of a remote file (the "scp -f" protocol over an SSH exec channel), with a password
 * or a private key and its pass phrase.
 */
public class Scp {

	private String host;
	private int port = 22;
	private String user;
	private String password;
	private String privateKey;
	private String passPhrase;
	private int timeout = 30000;

	/** Copies the remote file into the local file. */
	public void scpFrom(String localFile, String remoteFile) throws Exception {
		JSch jsch = new JSch();
		if (privateKey != null) {
			if (passPhrase != null) jsch.addIdentity(privateKey, passPhrase);
			else jsch.addIdentity(privateKey);
		}
		Session session = jsch.getSession(user, host, port);
		if (password != null) session.setPassword(password);
		// The host key is checked against known_hosts: a changed key is refused, the key of a host
		// met for the first time is recorded there.
		jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		session.setConfig("StrictHostKeyChecking", "ask");
		session.setUserInfo(new SshUserInfo(false, null, password, passPhrase, true));
		session.connect(timeout);
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand("scp -f '" + remoteFile.replace("'", "'\\''") + "'");
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			channel.connect(timeout);
			out.write(0);
			out.flush();
			int c = in.read();
			if (c != 'C') throw new IOException("scp " + remoteFile + " : " + (c == 1 || c == 2 ? readLine(in) : "protocol error " + c));
			String header = readLine(in); // "0644 <size> <name>"
			String[] t = header.split(" ", 3);
			long size = Long.parseLong(t[1]);
			out.write(0);
			out.flush();
			FileOutputStream fos = new FileOutputStream(localFile);
			try {
				byte[] buf = new byte[8192];
				while (size > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, size));
					if (n < 0) throw new IOException("scp " + remoteFile + " : end of stream");
					fos.write(buf, 0, n);
					size -= n;
				}
			} finally {
				fos.close();
			}
			if (in.read() != 0) throw new IOException("scp " + remoteFile + " : transfer not acknowledged");
			out.write(0);
			out.flush();
			channel.disconnect();
		} finally {
			session.disconnect();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n' && c >= 0) sb.append((char) c);
		return sb.toString();
	}

	public void setHost(String host) { this.host = host; }
	public void setPort(int port) { this.port = port; }
	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
	public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }
	public void setPassPhrase(String passPhrase) { this.passPhrase = passPhrase; }

	public String toString() {
		return "scp://" + (user != null ? user + "@" : "") + host + (port != 22 ? ":" + port : "");
	}
}
