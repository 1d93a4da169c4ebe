package zenvizo.server.deploy;

import java.io.Serializable;

public class Activationspec implements Serializable
{
	private static final long serialVersionUID = 1L;

	String activationspecClass;

	public String getActivationspecClass()
	{
		return activationspecClass;
	}

	public void setActivationspecClass(String activationspecClass)
	{
		this.activationspecClass = activationspecClass;
	}
}
