package zenvizo.server.deploy;

import java.io.Serializable;

public class ActivationConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	ActivationConfigProperty[] activationConfigProperty;

	public ActivationConfigProperty[] getActivationConfigProperty()
	{
		return activationConfigProperty;
	}

	public void setActivationConfigProperty(ActivationConfigProperty[] activationConfigProperty)
	{
		this.activationConfigProperty = activationConfigProperty;
	}
}
