package zenvizo.server.deploy;

import java.io.Serializable;

public class ResourceEnvRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String resourceEnvRefName;
	String resourceEnvRefType;

	public String getResourceEnvRefName()
	{
		return resourceEnvRefName;
	}

	public void setResourceEnvRefName(String resourceEnvRefName)
	{
		this.resourceEnvRefName = resourceEnvRefName;
	}

	public String getResourceEnvRefType()
	{
		return resourceEnvRefType;
	}

	public void setResourceEnvRefType(String resourceEnvRefType)
	{
		this.resourceEnvRefType = resourceEnvRefType;
	}
}
