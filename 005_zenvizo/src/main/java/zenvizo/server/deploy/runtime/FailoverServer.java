package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class FailoverServer implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String host;
	int port;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
}
