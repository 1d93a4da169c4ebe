package zenvizo.adt;

/**
 * The connection settings of a server in the development tool, with the SSH access used to
 * tunnel to it (passwords and pass phrase encrypted by the tool).
 */
public class ADTServerModel
{
	boolean debug;
	String sshHost, sshUser, sshPassword, sshPassPhrase, sshPrivateKey, sshKnownHosts;
	int sshPort = 22;

	public boolean getDebug() { return debug; }
	public void setDebug(boolean debug) { this.debug = debug; }
	public String getSshHost() { return sshHost; }
	public void setSshHost(String sshHost) { this.sshHost = sshHost; }
	public int getSshPort() { return sshPort; }
	public void setSshPort(int sshPort) { this.sshPort = sshPort; }
	public String getSshUser() { return sshUser; }
	public void setSshUser(String sshUser) { this.sshUser = sshUser; }
	public String getSshPassword() { return sshPassword; }
	public void setSshPassword(String sshPassword) { this.sshPassword = sshPassword; }
	public String getSshPassPhrase() { return sshPassPhrase; }
	public void setSshPassPhrase(String sshPassPhrase) { this.sshPassPhrase = sshPassPhrase; }
	public String getSshPrivateKey() { return sshPrivateKey; }
	public void setSshPrivateKey(String sshPrivateKey) { this.sshPrivateKey = sshPrivateKey; }
	public String getSshKnownHosts() { return sshKnownHosts; }
	public void setSshKnownHosts(String sshKnownHosts) { this.sshKnownHosts = sshKnownHosts; }
}
