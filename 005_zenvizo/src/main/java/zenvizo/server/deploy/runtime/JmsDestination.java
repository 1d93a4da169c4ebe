package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;

public class JmsDestination implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	ConfigProperty[] configProperty;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}
}
