package zenvizo.server.deploy;

import java.io.Serializable;

public class InboundResourceadapter implements Serializable
{
	private static final long serialVersionUID = 1L;

	Messageadapter messageadapter;

	public Messageadapter getMessageadapter()
	{
		return messageadapter;
	}

	public void setMessageadapter(Messageadapter messageadapter)
	{
		this.messageadapter = messageadapter;
	}
}
