package zenvizo.port.smb;

/**
 * The parameters of an SMB share for SyncSmbClient: host, port, share directory, credentials, Kerberos settings, the library (smbj or jcifs) and options.
 */
public class SmbParam {

	String host;
	int port = 445;
	String directory;
	String domain;
	String user;
	String password;
	String authType;
	String kdc;
	String realm;
	String service;
	int timeout = 0;
	String options;
	boolean useSmbj = false;
	boolean verbose = false;

	public void setHost(String val) { host = val; }
	public String getHost() { return host; }
	public void setPort(int val) { port = val; }
	public int getPort() { return port; }
	public void setDirectory(String val) { directory = val; }
	public String getDirectory() { return directory; }
	public void setDomain(String val) { domain = val; }
	public String getDomain() { return domain; }
	public void setUser(String val) { user = val; }
	public String getUser() { return user; }
	public void setPassword(String val) { password = val; }
	public String getPassword() { return password; }
	public void setAuthType(String val) { authType = val; }
	public String getAuthType() { return authType; }
	public void setKdc(String val) { kdc = val; }
	public String getKdc() { return kdc; }
	public void setRealm(String val) { realm = val; }
	public String getRealm() { return realm; }
	public void setService(String val) { service = val; }
	public String getService() { return service; }
	public void setTimeout(int val) { timeout = val; }
	public int getTimeout() { return timeout; }
	public void setOptions(String val) { options = val; }
	public String getOptions() { return options; }
	public void setUseSmbj(boolean val) { useSmbj = val; }
	public boolean isUseSmbj() { return useSmbj; }
	public void setVerbose(boolean val) { verbose = val; }
	public boolean isVerbose() { return verbose; }
}
