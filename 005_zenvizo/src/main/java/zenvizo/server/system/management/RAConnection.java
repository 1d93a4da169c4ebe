package zenvizo.server.system.management;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One connection of a resource adapter, as the "connections" attribute of the adapter's managed
 * object shows it: its id, the user it was opened for, its state and when it was opened.
 */
public class RAConnection implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String id, user, state;
	final long creationTime;

	public RAConnection(String id, String user, String state, long creationTime)
	{
		this.id = id;
		this.user = user;
		this.state = state;
		this.creationTime = creationTime;
	}

	public String getId() { return id; }
	public String getUser() { return user; }
	public String getState() { return state; }
	public long getCreationTime() { return creationTime; }

	/** id, user and state. */
	public String toSimpleString()
	{
		return id + " " + user + " " + state;
	}

	@Override
	public String toString()
	{
		return toSimpleString() + " opened " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(creationTime));
	}
}
