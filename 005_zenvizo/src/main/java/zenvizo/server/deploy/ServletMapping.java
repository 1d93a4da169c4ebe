package zenvizo.server.deploy;

import java.io.Serializable;

public class ServletMapping implements Serializable
{
	private static final long serialVersionUID = 1L;

	String servletName;
	String urlPattern;

	public String getServletName()
	{
		return servletName;
	}

	public void setServletName(String servletName)
	{
		this.servletName = servletName;
	}

	public String getUrlPattern()
	{
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern)
	{
		this.urlPattern = urlPattern;
	}
}
