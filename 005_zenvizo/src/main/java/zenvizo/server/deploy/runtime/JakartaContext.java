package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * jakarta.xml of a generated web application.
 */
public class JakartaContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	String path;
	String docBase;
	JakartaEjb[] jakartaEjb;

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getDocBase()
	{
		return docBase;
	}

	public void setDocBase(String docBase)
	{
		this.docBase = docBase;
	}

	public JakartaEjb[] getJakartaEjb()
	{
		return jakartaEjb;
	}

	public void setJakartaEjb(JakartaEjb[] jakartaEjb)
	{
		this.jakartaEjb = jakartaEjb;
	}
}
