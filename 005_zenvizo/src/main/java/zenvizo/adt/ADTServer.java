package zenvizo.adt;

import java.io.Serializable;

/**
 * A server the development tool works with (servers/adt-servers.xml of its workspace): how to
 * reach it (protocol, address and ports, optionally through an SSH tunnel) and as whom.
 */
public class ADTServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name, protocol, address, zenvizoServerName, customerDomainName, user, encPassword, sshHost;
	int port, acpPort, httpPort, sshPort = 22;
	boolean sshTunneling, savePassword;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getProtocol() { return protocol; }
	public void setProtocol(String protocol) { this.protocol = protocol; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getAcpPort() { return acpPort; }
	public void setAcpPort(int acpPort) { this.acpPort = acpPort; }
	public int getHttpPort() { return httpPort; }
	public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
	public String getZenvizoServerName() { return zenvizoServerName; }
	public void setZenvizoServerName(String zenvizoServerName) { this.zenvizoServerName = zenvizoServerName; }
	public String getCustomerDomainName() { return customerDomainName; }
	public void setCustomerDomainName(String customerDomainName) { this.customerDomainName = customerDomainName; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	/** The password, encrypted by the tool. */
	public String getEncPassword() { return encPassword; }
	public void setEncPassword(String encPassword) { this.encPassword = encPassword; }
	public boolean getSavePassword() { return savePassword; }
	public void setSavePassword(boolean savePassword) { this.savePassword = savePassword; }
	public boolean getSshTunneling() { return sshTunneling; }
	public void setSshTunneling(boolean sshTunneling) { this.sshTunneling = sshTunneling; }
	public String getSshHost() { return sshHost; }
	public void setSshHost(String sshHost) { this.sshHost = sshHost; }
	public int getSshPort() { return sshPort; }
	public void setSshPort(int sshPort) { this.sshPort = sshPort; }
}
