package zenvizo.server.deploy;

import java.io.Serializable;

public class ContainerTransaction implements Serializable
{
	private static final long serialVersionUID = 1L;

	EjbMethod[] method;
	String transAttribute;

	public EjbMethod[] getMethod()
	{
		return method;
	}

	public void setMethod(EjbMethod[] method)
	{
		this.method = method;
	}

	public String getTransAttribute()
	{
		return transAttribute;
	}

	public void setTransAttribute(String transAttribute)
	{
		this.transAttribute = transAttribute;
	}
}
