package zenvizo.server.deploy;

import java.io.Serializable;

public class Messagelistener implements Serializable
{
	private static final long serialVersionUID = 1L;

	String messagelistenerType;
	Activationspec activationspec;

	public String getMessagelistenerType()
	{
		return messagelistenerType;
	}

	public void setMessagelistenerType(String messagelistenerType)
	{
		this.messagelistenerType = messagelistenerType;
	}

	public Activationspec getActivationspec()
	{
		return activationspec;
	}

	public void setActivationspec(Activationspec activationspec)
	{
		this.activationspec = activationspec;
	}
}
