package zenvizo.server.deploy;

import java.io.Serializable;

public class Messageadapter implements Serializable
{
	private static final long serialVersionUID = 1L;

	Messagelistener[] messagelistener;

	public Messagelistener[] getMessagelistener()
	{
		return messagelistener;
	}

	public void setMessagelistener(Messagelistener[] messagelistener)
	{
		this.messagelistener = messagelistener;
	}
}
