package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * An object to deploy or deployed: application, resource adapter, web service, library ...
 */
public class DeployedObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String path;
	String type;
	String customerDomain;
	long lastModified;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getCustomerDomain()
	{
		return customerDomain;
	}

	public void setCustomerDomain(String customerDomain)
	{
		this.customerDomain = customerDomain;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public static final String[] supportedTypes = { "application", "resourceAdapter", "webservice", "library", "classes", "slibrary", "lib" };
}
