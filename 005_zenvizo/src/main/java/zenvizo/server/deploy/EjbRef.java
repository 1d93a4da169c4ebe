package zenvizo.server.deploy;

import java.io.Serializable;

public class EjbRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String ejbRefName;
	String ejbRefType;
	String home;
	String remote;
	String ejbLink;

	public String getEjbRefName()
	{
		return ejbRefName;
	}

	public void setEjbRefName(String ejbRefName)
	{
		this.ejbRefName = ejbRefName;
	}

	public String getEjbRefType()
	{
		return ejbRefType;
	}

	public void setEjbRefType(String ejbRefType)
	{
		this.ejbRefType = ejbRefType;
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

	public String getEjbLink()
	{
		return ejbLink;
	}

	public void setEjbLink(String ejbLink)
	{
		this.ejbLink = ejbLink;
	}
}
