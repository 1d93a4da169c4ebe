package zenvizo.server.deploy;

import java.io.Serializable;

public class EnterpriseBeans implements Serializable
{
	private static final long serialVersionUID = 1L;

	Session[] session;
	Entity[] entity;
	MessageDriven[] messageDriven;

	public Session[] getSession()
	{
		return session;
	}

	public void setSession(Session[] session)
	{
		this.session = session;
	}

	public Entity[] getEntity()
	{
		return entity;
	}

	public void setEntity(Entity[] entity)
	{
		this.entity = entity;
	}

	public MessageDriven[] getMessageDriven()
	{
		return messageDriven;
	}

	public void setMessageDriven(MessageDriven[] messageDriven)
	{
		this.messageDriven = messageDriven;
	}
}
