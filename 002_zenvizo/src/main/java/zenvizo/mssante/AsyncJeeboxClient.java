package zenvizo.mssante;

import zenvizo.tools.JBSshTunnel;
import zenvizo.tools.Sshd;
import zenvizo.tools.sshd.SshServer;
import zenvizo.util.StringUtility;

/**
 * The asynchronous jeebox client: instead of keeping an SSH tunnel open to the jeebox server, it
 * connects as the user async-jbx-cli (":" identifier) every pollInterval seconds (60 by default),
 * pings the server and disconnects; the server closes the client's ssh-domain-proxy when the
 * session ends. It takes the jeebox client's arguments (-prop file with jeeboxHost, jeeboxPort,
 * jeeboxPassword or jeeboxPrivateKey/jeeboxPassphrase, jeeboxIdentifier).
 */
public class AsyncJeeboxClient extends SshServer {

	int pollInterval = 60;

	public static void main(String[] args) throws Exception {
		AsyncJeeboxClient client = new AsyncJeeboxClient();
		if (!client.getOpt(args)) return;
		client.poll();
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	void poll() throws InterruptedException {
		String user = Sshd.asyncJeeboxUser;
		if (!StringUtility.isEmpty(getJeeboxIdentifier())) user = user + ":" + getJeeboxIdentifier();
		while (true) {
			JBSshTunnel tunnel = new JBSshTunnel();
			tunnel.setHost(getJeeboxHost());
			tunnel.setPort(getJeeboxPort());
			tunnel.setUser(user);
			tunnel.setPassword(getJeeboxPassword());
			try {
				if (!StringUtility.isEmpty(getJeeboxPrivateKey())) {
					tunnel.setPrivateKey(getJeeboxPrivateKey());
					tunnel.setPrivateKeyIdentity(getJeeboxPassphrase());
				}
				tunnel.connect();
				log4j.info("async-jeebox-client " + getJeeboxHost() + ":" + getJeeboxPort() + " ping: " + tunnel.ping());
			} catch (Exception e) {
				log4j.error("async-jeebox-client: can't reach " + getJeeboxHost() + ":" + getJeeboxPort(), e);
			} finally {
				tunnel.disconnect();
			}
			Thread.sleep(pollInterval * 1000L);
		}
	}
}
