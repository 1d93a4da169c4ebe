package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;

public class DomainNotification implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	ConfigProperty[] configProperty;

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

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}
}
