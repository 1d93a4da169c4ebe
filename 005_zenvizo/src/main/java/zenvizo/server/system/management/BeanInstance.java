package zenvizo.server.system.management;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One instance of a deployed bean, as the "instances" attribute of the bean's managed object
 * shows it: its id, the user it runs for, its state, when it was created and last used.
 */
public class BeanInstance implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String id, user, state;
	final long creationTime, lastUseTime;

	public BeanInstance(String id, String user, String state, long creationTime, long lastUseTime)
	{
		this.id = id;
		this.user = user;
		this.state = state;
		this.creationTime = creationTime;
		this.lastUseTime = lastUseTime;
	}

	public String getId() { return id; }
	public String getUser() { return user; }
	public String getState() { return state; }
	public long getCreationTime() { return creationTime; }
	public long getLastUseTime() { return lastUseTime; }

	/** id, user and state. */
	public String toSimpleString()
	{
		return id + " " + user + " " + state;
	}

	@Override
	public String toString()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return toSimpleString() + " created " + sdf.format(new Date(creationTime)) + " last used " + sdf.format(new Date(lastUseTime));
	}
}
