package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * A TCP forwarding through the SSH tunnel of a domain proxy.
 */
public class DomainTcpForwarding implements Serializable
{
	private static final long serialVersionUID = 1L;

	String type;
	int localPort;
	String proxyHost;
	int proxyPort;
	String remoteHost;
	int remotePort;
	String remoteBindAddress;
	String targetHost;
	int targetPort;
	SshDomainProxy sshDomainProxy;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public void setLocalPort(int localPort)
	{
		this.localPort = localPort;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	public String getRemoteBindAddress()
	{
		return remoteBindAddress;
	}

	public void setRemoteBindAddress(String remoteBindAddress)
	{
		this.remoteBindAddress = remoteBindAddress;
	}

	public String getTargetHost()
	{
		return targetHost;
	}

	public void setTargetHost(String targetHost)
	{
		this.targetHost = targetHost;
	}

	public int getTargetPort()
	{
		return targetPort;
	}

	public void setTargetPort(int targetPort)
	{
		this.targetPort = targetPort;
	}

	public SshDomainProxy getSshDomainProxy()
	{
		return sshDomainProxy;
	}

	public void setSshDomainProxy(SshDomainProxy sshDomainProxy)
	{
		this.sshDomainProxy = sshDomainProxy;
	}

	@Override
	public String toString()
	{
		return type + " " + proxyHost + ":" + proxyPort + " -> " + targetHost + ":" + targetPort
			+ (remotePort > 0 ? " remote " + remoteBindAddress + ":" + remotePort + " -> " + remoteHost + ":" + localPort : "");
	}
}
