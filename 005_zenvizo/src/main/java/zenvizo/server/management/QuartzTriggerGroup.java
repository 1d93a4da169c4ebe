package zenvizo.server.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Managed view of a group of triggers of the server's Quartz scheduler.
 */
public class QuartzTriggerGroup
{
	final String groupName;
	final List<String> triggers = new ArrayList<String>();

	public QuartzTriggerGroup(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public synchronized String[] getTriggerNames()
	{
		return triggers.toArray(new String[triggers.size()]);
	}

	public synchronized void addTrigger(String name)
	{
		if (!triggers.contains(name))
		{
			triggers.add(name);
		}
	}

	public synchronized void removeTrigger(String name)
	{
		triggers.remove(name);
	}
}
