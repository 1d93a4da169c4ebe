package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class HibernateResource implements Serializable
{
	private static final long serialVersionUID = 1L;

	String key;
	String configPath;
	String jndiName;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getConfigPath()
	{
		return configPath;
	}

	public void setConfigPath(String configPath)
	{
		this.configPath = configPath;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}
}
