package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.util.XmlTransient;

/**
 * A remote client reached through an SSH tunnel, in a customer domain.
 */
public class SshDomainProxy implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	String domain;
	String group;
	String host;
	String identifier;
	String email;
	String homeDirectory;
	String[] startCommand;
	transient String[] ipAddresses;
	String notificationDelay;
	String notificationInterval;
	boolean enabled;
	boolean directAccess;
	boolean toolsOnly;
	boolean disableUpdate;
	boolean autoUpdateOnConnect;
	boolean ajbxClient;
	transient boolean connected;
	transient Object sshTunnel;
	transient DomainTcpForwarding[] domainTcpForwarding;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getHomeDirectory()
	{
		return homeDirectory;
	}

	public void setHomeDirectory(String homeDirectory)
	{
		this.homeDirectory = homeDirectory;
	}

	public String[] getStartCommand()
	{
		return startCommand;
	}

	public void setStartCommand(String[] startCommand)
	{
		this.startCommand = startCommand;
	}

	@XmlTransient("not written to the descriptor")
	public String[] getIpAddresses()
	{
		return ipAddresses;
	}

	public void setIpAddresses(String[] ipAddresses)
	{
		this.ipAddresses = ipAddresses;
	}

	public String getNotificationDelay()
	{
		return notificationDelay;
	}

	public void setNotificationDelay(String notificationDelay)
	{
		this.notificationDelay = notificationDelay;
	}

	public String getNotificationInterval()
	{
		return notificationInterval;
	}

	public void setNotificationInterval(String notificationInterval)
	{
		this.notificationInterval = notificationInterval;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isDirectAccess()
	{
		return directAccess;
	}

	public void setDirectAccess(boolean directAccess)
	{
		this.directAccess = directAccess;
	}

	public boolean isToolsOnly()
	{
		return toolsOnly;
	}

	public void setToolsOnly(boolean toolsOnly)
	{
		this.toolsOnly = toolsOnly;
	}

	public boolean isDisableUpdate()
	{
		return disableUpdate;
	}

	public void setDisableUpdate(boolean disableUpdate)
	{
		this.disableUpdate = disableUpdate;
	}

	public boolean isAutoUpdateOnConnect()
	{
		return autoUpdateOnConnect;
	}

	public void setAutoUpdateOnConnect(boolean autoUpdateOnConnect)
	{
		this.autoUpdateOnConnect = autoUpdateOnConnect;
	}

	public boolean isAjbxClient()
	{
		return ajbxClient;
	}

	public void setAjbxClient(boolean ajbxClient)
	{
		this.ajbxClient = ajbxClient;
	}

	@XmlTransient("not written to the descriptor")
	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	@XmlTransient("not written to the descriptor")
	public Object getSshTunnel()
	{
		return sshTunnel;
	}

	public void setSshTunnel(Object sshTunnel)
	{
		this.sshTunnel = sshTunnel;
	}

	/**
	 * An sftp channel named name on the proxy's connected SSH tunnel, sharing its session; null
	 * when the proxy has no tunnel.
	 */
	public zenvizo.tools.Sftp createSftpTunnel(String name, boolean debug, java.io.PrintWriter debugWriter) throws Exception
	{
		if (!(sshTunnel instanceof zenvizo.tools.SshClient)) return null;
		zenvizo.tools.Sftp sftp = new zenvizo.tools.Sftp((zenvizo.tools.SshClient) sshTunnel);
		sftp.setDebug(debug);
		if (debug && debugWriter != null) debugWriter.println("sftp channel " + name + " opened on the ssh tunnel of " + getName());
		return sftp;
	}

	@XmlTransient("not written to the descriptor")
	public DomainTcpForwarding[] getDomainTcpForwarding()
	{
		return domainTcpForwarding;
	}

	public void setDomainTcpForwarding(DomainTcpForwarding[] domainTcpForwarding)
	{
		this.domainTcpForwarding = domainTcpForwarding;
	}

	/**
	 * Copies the configuration (not the connection state) of p.
	 */
	public void copy(SshDomainProxy p)
	{
		name = p.name;
		description = p.description;
		domain = p.domain;
		group = p.group;
		host = p.host;
		identifier = p.identifier;
		email = p.email;
		homeDirectory = p.homeDirectory;
		startCommand = p.startCommand;
		notificationDelay = p.notificationDelay;
		notificationInterval = p.notificationInterval;
		enabled = p.enabled;
		directAccess = p.directAccess;
		toolsOnly = p.toolsOnly;
		disableUpdate = p.disableUpdate;
		autoUpdateOnConnect = p.autoUpdateOnConnect;
		ajbxClient = p.ajbxClient;
	}

	@Override
	public Object clone()
	{
		SshDomainProxy p = new SshDomainProxy();
		p.copy(this);
		return p;
	}
}
