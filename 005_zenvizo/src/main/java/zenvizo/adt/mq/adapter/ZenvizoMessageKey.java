package zenvizo.adt.mq.adapter;

import java.io.Serializable;

/**
 * The key of a group of message qualifiers, serialized beside them: the group's name and whether
 * it is enabled.
 */
public class ZenvizoMessageKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String groupName;
	boolean enable;

	public ZenvizoMessageKey(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupName() { return groupName; }
	public boolean getEnable() { return enable; }
	public void setEnable(boolean enable) { this.enable = enable; }
}
