package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * The file named by server.xml's fail-over-config: the servers of a failover group.
 */
public class FailOverConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	boolean autoEnable;
	FailoverServer[] server;

	public boolean getAutoEnable()
	{
		return autoEnable;
	}

	public void setAutoEnable(boolean autoEnable)
	{
		this.autoEnable = autoEnable;
	}

	public FailoverServer[] getServer()
	{
		return server;
	}

	public void setServer(FailoverServer[] server)
	{
		this.server = server;
	}
}
