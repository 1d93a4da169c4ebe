package zenvizo.port.ftp;

import java.io.File;

import zenvizo.convert.JavaXML;

/**
 * The parameters of an FTP, FTPS or SFTP transfer (SyncFtpClient, TFtpClient): taken from the url resource and the port's settings, and written with the data of an asynchronous send into a ctrl file (toXml) that FtpAsyncSender reads back (XMLJava).
 */
public class FtpParam {

	String security = "FTP";
	String host;
	String port = "21";
	String user;
	String password;
	String directory;
	int timeout = 0;
	String connectMode = "pasv";
	String transfertMode = "bin";
	String charset;
	String options;
	boolean implicitSecurityMode = false;
	boolean forceProtP = false;
	boolean reuseTlsSession = false;
	int sslSessionCacheSize = 0;
	String trustmanager;
	String keystoreFile;
	String keystorePass;
	String truststoreFile;
	String truststorePass;
	String proxyHost;
	int proxyPort = 0;
	String proxyType;
	String proxyUser;
	String proxyPassword;
	String postCommand;
	String onAck;
	boolean autocreateDir = false;
	String customerDomain;
	String sshDomainProxy;
	String dataName;
	boolean appendMode = false;

	public void setSecurity(String val) { security = val; }
	public String getSecurity() { return security; }
	public void setHost(String val) { host = val; }
	public String getHost() { return host; }
	public void setPort(String val) { port = val; }
	public String getPort() { return port; }
	public void setUser(String val) { user = val; }
	public String getUser() { return user; }
	public void setPassword(String val) { password = val; }
	public String getPassword() { return password; }
	public void setDirectory(String val) { directory = val; }
	public String getDirectory() { return directory; }
	public void setTimeout(int val) { timeout = val; }
	public int getTimeout() { return timeout; }
	public void setConnectMode(String val) { connectMode = val; }
	public String getConnectMode() { return connectMode; }
	public void setTransfertMode(String val) { transfertMode = val; }
	public String getTransfertMode() { return transfertMode; }
	public void setCharset(String val) { charset = val; }
	public String getCharset() { return charset; }
	public void setOptions(String val) { options = val; }
	public String getOptions() { return options; }
	public void setImplicitSecurityMode(boolean val) { implicitSecurityMode = val; }
	public boolean isImplicitSecurityMode() { return implicitSecurityMode; }
	public void setForceProtP(boolean val) { forceProtP = val; }
	public boolean isForceProtP() { return forceProtP; }
	public void setReuseTlsSession(boolean val) { reuseTlsSession = val; }
	public boolean isReuseTlsSession() { return reuseTlsSession; }
	public void setSslSessionCacheSize(int val) { sslSessionCacheSize = val; }
	public int getSslSessionCacheSize() { return sslSessionCacheSize; }
	public void setTrustmanager(String val) { trustmanager = val; }
	public String getTrustmanager() { return trustmanager; }
	public void setKeystoreFile(String val) { keystoreFile = val; }
	public String getKeystoreFile() { return keystoreFile; }
	public void setKeystorePass(String val) { keystorePass = val; }
	public String getKeystorePass() { return keystorePass; }
	public void setTruststoreFile(String val) { truststoreFile = val; }
	public String getTruststoreFile() { return truststoreFile; }
	public void setTruststorePass(String val) { truststorePass = val; }
	public String getTruststorePass() { return truststorePass; }
	public void setProxyHost(String val) { proxyHost = val; }
	public String getProxyHost() { return proxyHost; }
	public void setProxyPort(int val) { proxyPort = val; }
	public int getProxyPort() { return proxyPort; }
	public void setProxyType(String val) { proxyType = val; }
	public String getProxyType() { return proxyType; }
	public void setProxyUser(String val) { proxyUser = val; }
	public String getProxyUser() { return proxyUser; }
	public void setProxyPassword(String val) { proxyPassword = val; }
	public String getProxyPassword() { return proxyPassword; }
	public void setPostCommand(String val) { postCommand = val; }
	public String getPostCommand() { return postCommand; }
	public void setOnAck(String val) { onAck = val; }
	public String getOnAck() { return onAck; }
	public void setAutocreateDir(boolean val) { autocreateDir = val; }
	public boolean isAutocreateDir() { return autocreateDir; }
	public void setCustomerDomain(String val) { customerDomain = val; }
	public String getCustomerDomain() { return customerDomain; }
	public void setSshDomainProxy(String val) { sshDomainProxy = val; }
	public String getSshDomainProxy() { return sshDomainProxy; }
	public void setDataName(String val) { dataName = val; }
	public String getDataName() { return dataName; }
	public void setAppendMode(boolean val) { appendMode = val; }
	public boolean isAppendMode() { return appendMode; }

	/**
	 * The ctrl file this send was read from (not written by toXml).
	 */
	transient File ctrlFile;

	public void setCtrlfile(File f) { ctrlFile = f; }
	public File getCtrlFile() { return ctrlFile; }

	/**
	 * The parameters as XML, as XMLJava reads them back.
	 */
	public String toXml() {
		JavaXML conv = new JavaXML();
		conv.setFormat("class-comments=false");
		return (String) conv.convert(this);
	}

	@Override
	public String toString() {
		return toString(host, port);
	}

	/** As toString(), with the host and port really reached (e.g. through a tunnel). */
	public String toString(String realHost, Object realPort) {
		return security + "://" + user + "@" + realHost + ":" + realPort + (directory != null ? "/" + directory : "");
	}
}
