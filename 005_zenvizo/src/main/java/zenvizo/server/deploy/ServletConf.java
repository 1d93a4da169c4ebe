package zenvizo.server.deploy;

import java.io.Serializable;

public class ServletConf implements Serializable
{
	private static final long serialVersionUID = 1L;

	String servletName;
	String servletClass;
	InitParam[] initParam;
	String loadOnStartup;

	public String getServletName()
	{
		return servletName;
	}

	public void setServletName(String servletName)
	{
		this.servletName = servletName;
	}

	public String getServletClass()
	{
		return servletClass;
	}

	public void setServletClass(String servletClass)
	{
		this.servletClass = servletClass;
	}

	public InitParam[] getInitParam()
	{
		return initParam;
	}

	public void setInitParam(InitParam[] initParam)
	{
		this.initParam = initParam;
	}

	public String getLoadOnStartup()
	{
		return loadOnStartup;
	}

	public void setLoadOnStartup(String loadOnStartup)
	{
		this.loadOnStartup = loadOnStartup;
	}
}
