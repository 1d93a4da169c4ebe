package zenvizo.server.deploy;

import java.io.Serializable;

public class ConnectionDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	String managedconnectionfactoryClass;
	ConfigProperty[] configProperty;
	String connectionfactoryInterface;
	String connectionfactoryImplClass;
	String connectionInterface;
	String connectionImplClass;

	public String getManagedconnectionfactoryClass()
	{
		return managedconnectionfactoryClass;
	}

	public void setManagedconnectionfactoryClass(String managedconnectionfactoryClass)
	{
		this.managedconnectionfactoryClass = managedconnectionfactoryClass;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}

	public String getConnectionfactoryInterface()
	{
		return connectionfactoryInterface;
	}

	public void setConnectionfactoryInterface(String connectionfactoryInterface)
	{
		this.connectionfactoryInterface = connectionfactoryInterface;
	}

	public String getConnectionfactoryImplClass()
	{
		return connectionfactoryImplClass;
	}

	public void setConnectionfactoryImplClass(String connectionfactoryImplClass)
	{
		this.connectionfactoryImplClass = connectionfactoryImplClass;
	}

	public String getConnectionInterface()
	{
		return connectionInterface;
	}

	public void setConnectionInterface(String connectionInterface)
	{
		this.connectionInterface = connectionInterface;
	}

	public String getConnectionImplClass()
	{
		return connectionImplClass;
	}

	public void setConnectionImplClass(String connectionImplClass)
	{
		this.connectionImplClass = connectionImplClass;
	}
}
