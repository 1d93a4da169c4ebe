package zenvizo.tools;

/**
 * The settings of one SSH tunnel (read from the tunnel server's XML configuration): its name, the
 * SSH server and account (password or private key), the main forwarding (local port to remote
 * host and port, with optional port ranges) and further forwardings.
 */
public class SshTunnelConfig {

	private String name;
	private boolean enabled = true;
	private String sshHost;
	private int sshPort = 22;
	private String sshUser;
	private String sshPassword;
	private String privateKey;
	private String passPhrase;
	private String knownHosts;
	private int localPort;
	private String remoteHost;
	private int remotePort;
	private String localPortRange;
	private String remotePortRange;
	private SshTcpForwarding[] sshTcpForwarding;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getSshHost() { return sshHost; }
	public void setSshHost(String sshHost) { this.sshHost = sshHost; }
	public int getSshPort() { return sshPort; }
	public void setSshPort(int sshPort) { this.sshPort = sshPort; }
	public String getSshUser() { return sshUser; }
	public void setSshUser(String sshUser) { this.sshUser = sshUser; }
	public String getSshPassword() { return sshPassword; }
	public void setSshPassword(String sshPassword) { this.sshPassword = sshPassword; }
	public String getPrivateKey() { return privateKey; }
	public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }
	public String getPassPhrase() { return passPhrase; }
	public void setPassPhrase(String passPhrase) { this.passPhrase = passPhrase; }
	public String getKnownHosts() { return knownHosts; }
	public void setKnownHosts(String knownHosts) { this.knownHosts = knownHosts; }
	public int getLocalPort() { return localPort; }
	public void setLocalPort(int localPort) { this.localPort = localPort; }
	public String getRemoteHost() { return remoteHost; }
	public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
	public int getRemotePort() { return remotePort; }
	public void setRemotePort(int remotePort) { this.remotePort = remotePort; }
	public String getLocalPortRange() { return localPortRange; }
	public void setLocalPortRange(String s) { this.localPortRange = s; }
	public String getRemotePortRange() { return remotePortRange; }
	public void setRemotePortRange(String s) { this.remotePortRange = s; }
	public SshTcpForwarding[] getSshTcpForwarding() { return sshTcpForwarding; }
	public void setSshTcpForwarding(SshTcpForwarding[] f) { this.sshTcpForwarding = f; }
}
