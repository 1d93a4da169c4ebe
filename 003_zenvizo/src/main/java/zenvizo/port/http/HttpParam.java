package zenvizo.port.http;

/**
 * The parameters of an HTTP(S) call of SyncHttpClient: url, method, credentials (basic, bearer, NTLM), proxy, key and trust stores, headers and options.
 */
public class HttpParam {

	String url;
	String method = "POST";
	String user;
	String password;
	String credentialType;
	String authScope;
	String bearer;
	String ntlmDomain;
	String ntlmHost;
	int timeout = 0;
	String charset;
	String headers;
	String options;
	String proxyHost;
	int proxyPort = 0;
	String proxyType;
	String proxyUser;
	String proxyPassword;
	String proxyRealm;
	String keystoreFile;
	String keystorePass;
	String truststoreFile;
	String truststorePass;
	boolean ignoreBadCertificate = false;
	boolean apacheClient = false;
	boolean rawData = false;

	public void setUrl(String val) { url = val; }
	public String getUrl() { return url; }
	public void setMethod(String val) { method = val; }
	public String getMethod() { return method; }
	public void setUser(String val) { user = val; }
	public String getUser() { return user; }
	public void setPassword(String val) { password = val; }
	public String getPassword() { return password; }
	public void setCredentialType(String val) { credentialType = val; }
	public String getCredentialType() { return credentialType; }
	public void setAuthScope(String val) { authScope = val; }
	public String getAuthScope() { return authScope; }
	public void setBearer(String val) { bearer = val; }
	public String getBearer() { return bearer; }
	public void setNtlmDomain(String val) { ntlmDomain = val; }
	public String getNtlmDomain() { return ntlmDomain; }
	public void setNtlmHost(String val) { ntlmHost = val; }
	public String getNtlmHost() { return ntlmHost; }
	public void setTimeout(int val) { timeout = val; }
	public int getTimeout() { return timeout; }
	public void setCharset(String val) { charset = val; }
	public String getCharset() { return charset; }
	public void setHeaders(String val) { headers = val; }
	public String getHeaders() { return headers; }
	public void setOptions(String val) { options = val; }
	public String getOptions() { return options; }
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
	public void setProxyRealm(String val) { proxyRealm = val; }
	public String getProxyRealm() { return proxyRealm; }
	public void setKeystoreFile(String val) { keystoreFile = val; }
	public String getKeystoreFile() { return keystoreFile; }
	public void setKeystorePass(String val) { keystorePass = val; }
	public String getKeystorePass() { return keystorePass; }
	public void setTruststoreFile(String val) { truststoreFile = val; }
	public String getTruststoreFile() { return truststoreFile; }
	public void setTruststorePass(String val) { truststorePass = val; }
	public String getTruststorePass() { return truststorePass; }
	public void setIgnoreBadCertificate(boolean val) { ignoreBadCertificate = val; }
	public boolean isIgnoreBadCertificate() { return ignoreBadCertificate; }
	public void setApacheClient(boolean val) { apacheClient = val; }
	public boolean isApacheClient() { return apacheClient; }
	public void setRawData(boolean val) { rawData = val; }
	public boolean isRawData() { return rawData; }
}
