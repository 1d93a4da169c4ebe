package zenvizo.server.deploy;

import java.io.Serializable;

public class Module implements Serializable
{
	private static final long serialVersionUID = 1L;

	String ejb;
	String connector;
	String java;
	Web web;

	public String getEjb()
	{
		return ejb;
	}

	public void setEjb(String ejb)
	{
		this.ejb = ejb;
	}

	public String getConnector()
	{
		return connector;
	}

	public void setConnector(String connector)
	{
		this.connector = connector;
	}

	public String getJava()
	{
		return java;
	}

	public void setJava(String java)
	{
		this.java = java;
	}

	public Web getWeb()
	{
		return web;
	}

	public void setWeb(Web web)
	{
		this.web = web;
	}
}
