package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * web.xml: the servlets of a web application.
 */
public class WebApp implements Serializable
{
	private static final long serialVersionUID = 1L;

	String displayName;
	String description;
	ServletConf[] servlet;
	ServletMapping[] servletMapping;
	EjbRef[] ejbRef;

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public ServletConf[] getServlet()
	{
		return servlet;
	}

	public void setServlet(ServletConf[] servlet)
	{
		this.servlet = servlet;
	}

	public ServletMapping[] getServletMapping()
	{
		return servletMapping;
	}

	public void setServletMapping(ServletMapping[] servletMapping)
	{
		this.servletMapping = servletMapping;
	}

	public EjbRef[] getEjbRef()
	{
		return ejbRef;
	}

	public void setEjbRef(EjbRef[] ejbRef)
	{
		this.ejbRef = ejbRef;
	}

	public void addServlet(ServletConf s)
	{
		int n = servlet == null ? 0 : servlet.length;
		ServletConf[] a = new ServletConf[n + 1];
		if (n > 0) System.arraycopy(servlet, 0, a, 0, n);
		a[n] = s;
		servlet = a;
	}

	public void addServletMapping(ServletMapping m)
	{
		int n = servletMapping == null ? 0 : servletMapping.length;
		ServletMapping[] a = new ServletMapping[n + 1];
		if (n > 0) System.arraycopy(servletMapping, 0, a, 0, n);
		a[n] = m;
		servletMapping = a;
	}
}
