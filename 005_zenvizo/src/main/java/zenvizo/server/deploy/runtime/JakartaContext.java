package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.server.deploy.DeployDescriptor;

/**
 * jakarta.xml of a generated web application.
 */
public class JakartaContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	String path;
	String docBase;
	JakartaEjb[] jakartaEjb;

	public JakartaContext()
	{
	}

	/** The context read from jakarta.xml text (as save writes it). */
	public JakartaContext(String xml)
	{
		DeployDescriptor.fromXml(xml, this);
	}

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

	/**
	 * The context as jakarta.xml text, after header when one is given.
	 */
	public String save(String header)
	{
		String xml = DeployDescriptor.toXml(this);
		return header == null ? xml : header + xml;
	}
}
