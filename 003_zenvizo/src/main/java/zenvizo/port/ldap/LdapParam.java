package zenvizo.port.ldap;

/**
 * The parameters of an LDAP connection for LdapClient: url, protocol, host, port, bind user and password, base DN, timeouts, referrals, alias dereferencing, socket factory and options.
 */
public class LdapParam {

	String url;
	String protocol = "ldap";
	String host;
	int port = 389;
	String user;
	String password;
	String baseDN;
	int connectionTimeout = 0;
	int readTimeout = 0;
	String referrals;
	String derefAliases;
	String socketFactory;
	String options;

	public void setUrl(String val) { url = val; }
	public String getUrl() { return url; }
	public void setProtocol(String val) { protocol = val; }
	public String getProtocol() { return protocol; }
	public void setHost(String val) { host = val; }
	public String getHost() { return host; }
	public void setPort(int val) { port = val; }
	public int getPort() { return port; }
	public void setUser(String val) { user = val; }
	public String getUser() { return user; }
	public void setPassword(String val) { password = val; }
	public String getPassword() { return password; }
	public void setBaseDN(String val) { baseDN = val; }
	public String getBaseDN() { return baseDN; }
	public void setConnectionTimeout(int val) { connectionTimeout = val; }
	public int getConnectionTimeout() { return connectionTimeout; }
	public void setReadTimeout(int val) { readTimeout = val; }
	public int getReadTimeout() { return readTimeout; }
	public void setReferrals(String val) { referrals = val; }
	public String getReferrals() { return referrals; }
	public void setDerefAliases(String val) { derefAliases = val; }
	public String getDerefAliases() { return derefAliases; }
	public void setSocketFactory(String val) { socketFactory = val; }
	public String getSocketFactory() { return socketFactory; }
	public void setOptions(String val) { options = val; }
	public String getOptions() { return options; }
}
