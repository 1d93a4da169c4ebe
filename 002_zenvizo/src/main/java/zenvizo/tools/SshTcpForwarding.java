package zenvizo.tools;

/**
 * A port forwarding that an SSH tunnel of the tunnel server opens once connected: the local
 * port to the remote host and port, seen from the SSH server.
 */
public class SshTcpForwarding {

	private int localPort;
	private String remoteHost;
	private int remotePort;

	public int getLocalPort() { return localPort; }
	public void setLocalPort(int localPort) { this.localPort = localPort; }
	public String getRemoteHost() { return remoteHost; }
	public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
	public int getRemotePort() { return remotePort; }
	public void setRemotePort(int remotePort) { this.remotePort = remotePort; }

	public String toString() {
		return localPort + ":" + remoteHost + ":" + remotePort;
	}
}
