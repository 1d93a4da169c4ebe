package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class JakartaEjb implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String ejbLink;
	String principal;
	String type;
	String url;
	String home;
	String remote;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEjbLink()
	{
		return ejbLink;
	}

	public void setEjbLink(String ejbLink)
	{
		this.ejbLink = ejbLink;
	}

	public String getPrincipal()
	{
		return principal;
	}

	public void setPrincipal(String principal)
	{
		this.principal = principal;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getHome()
	{
		return home;
	}

	public void setHome(String home)
	{
		this.home = home;
	}

	public String getRemote()
	{
		return remote;
	}

	public void setRemote(String remote)
	{
		this.remote = remote;
	}
}
