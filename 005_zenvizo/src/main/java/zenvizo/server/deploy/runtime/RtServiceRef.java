package zenvizo.server.deploy.runtime;

import java.io.Serializable;

public class RtServiceRef implements Serializable
{
	private static final long serialVersionUID = 1L;

	String serviceRefName;
	String jndiName;

	public String getServiceRefName()
	{
		return serviceRefName;
	}

	public void setServiceRefName(String serviceRefName)
	{
		this.serviceRefName = serviceRefName;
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
