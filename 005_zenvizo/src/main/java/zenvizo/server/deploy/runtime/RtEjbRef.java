package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class RtEjbRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String ejbRefName;
	String jndiName;

	public String getEjbRefName()
	{
		return ejbRefName;
	}

	public void setEjbRefName(String ejbRefName)
	{
		this.ejbRefName = ejbRefName;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
	}
}
