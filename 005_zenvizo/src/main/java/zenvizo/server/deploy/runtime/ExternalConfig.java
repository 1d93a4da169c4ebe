package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;

/**
 * An external system the server starts (implementation class and its properties).
 */
public class ExternalConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	String implementation;
	boolean autoEnable;
	boolean afterStart;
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

	public String getImplementation()
	{
		return implementation;
	}

	public void setImplementation(String implementation)
	{
		this.implementation = implementation;
	}

	public boolean isAutoEnable()
	{
		return autoEnable;
	}

	public void setAutoEnable(boolean autoEnable)
	{
		this.autoEnable = autoEnable;
	}

	public boolean isAfterStart()
	{
		return afterStart;
	}

	public void setAfterStart(boolean afterStart)
	{
		this.afterStart = afterStart;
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
