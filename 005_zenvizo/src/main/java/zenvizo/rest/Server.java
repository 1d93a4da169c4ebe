package zenvizo.rest;

/**
 * A REST server of a process, started by the Manager as an external system (an external-config
 * of server.xml): its properties url (the server's base address) and providerClass (the JAX-RS
 * resource class, whose @Path ends the address) are set from the configuration, and it is
 * registered under its external name in zenvizo.bsup.rest.LifeCycleManager, where the
 * authentication servlets find the server of a process.
 */
public class Server
{
	String url;
	String providerClass;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getProviderClass()
	{
		return providerClass;
	}

	public void setProviderClass(String providerClass)
	{
		this.providerClass = providerClass;
	}

	public String toString()
	{
		return url + " " + providerClass;
	}
}
