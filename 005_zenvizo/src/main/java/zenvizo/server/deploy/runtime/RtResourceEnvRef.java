package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class RtResourceEnvRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String resourceEnvRefName;
	String jndiName;

	public String getResourceEnvRefName()
	{
		return resourceEnvRefName;
	}

	public void setResourceEnvRefName(String resourceEnvRefName)
	{
		this.resourceEnvRefName = resourceEnvRefName;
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
