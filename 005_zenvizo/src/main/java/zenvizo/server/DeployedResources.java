package zenvizo.server;

import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.deploy.runtime.UrlResource;

/**
 * The resources deployed on the server (resources.xml and the global resources sent at run time),
 * found by type and name. A resource of a customer domain is looked for first as
 * "name@domain", the domain being the one of the process that asks.
 */
public class DeployedResources
{
	static volatile DeployedResources instance;

	final Resources resources;

	/**
	 * The resources of the server; the last one created is the one getResource reads.
	 */
	public DeployedResources(Resources resources)
	{
		this.resources = resources;
		resources.crossReference();
		instance = this;
	}

	public static DeployedResources getInstance()
	{
		return instance;
	}

	public Resources getResources()
	{
		return resources;
	}

	/**
	 * The resource of type named name: "jdbc" gives a JdbcSource, "service" or "ws" a
	 * ServiceResource, other types ("url", "ftp", "http", "ldap", "smb" ...) a UrlResource, found
	 * by JNDI name (name, or type/name). Null when none or when no resources are deployed.
	 */
	public static Object getResource(String type, String name)
	{
		DeployedResources dr = instance;
		if (dr == null || name == null) return null;
		String domain = Container.getThreadDomain();
		if (domain != null && !"default".equals(domain))
		{
			Object o = dr.find(type, name + "@" + domain);
			if (o != null) return o;
		}
		return dr.find(type, name);
	}

	Object find(String type, String name)
	{
		String[] names = { name, type + "/" + name };
		for (int i = 0; i < names.length; i++)
		{
			Object o;
			if ("jdbc".equals(type)) o = resources.getAnyJdbcSource(names[i]);
			else if ("service".equals(type) || "ws".equals(type)) o = resources.getServiceResource(names[i]);
			else o = resources.getUrlResource(names[i]);
			if (o != null) return o;
		}
		return null;
	}

	public ServiceResource getServiceResource(String jndiName)
	{
		return (ServiceResource) getResourceOf("service", jndiName);
	}

	public UrlResource getUrlResource(String jndiName)
	{
		return (UrlResource) getResourceOf("url", jndiName);
	}

	public JdbcSource getJdbcSource(String jndiName)
	{
		return (JdbcSource) getResourceOf("jdbc", jndiName);
	}

	Object getResourceOf(String type, String name)
	{
		String domain = Container.getThreadDomain();
		if (domain != null && !"default".equals(domain))
		{
			Object o = find(type, name + "@" + domain);
			if (o != null) return o;
		}
		return find(type, name);
	}
}
