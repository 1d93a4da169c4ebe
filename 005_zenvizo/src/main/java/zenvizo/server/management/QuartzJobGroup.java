package zenvizo.server.management;

import java.util.ArrayList;
import java.util.List;

/**
 * Managed view of a group of jobs of the server's Quartz scheduler.
 */
public class QuartzJobGroup
{
	final String groupName;
	final List<String> jobs = new ArrayList<String>();

	public QuartzJobGroup(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public synchronized String[] getJobNames()
	{
		return jobs.toArray(new String[jobs.size()]);
	}

	public synchronized void addJob(String name)
	{
		if (!jobs.contains(name))
		{
			jobs.add(name);
		}
	}

	public synchronized void removeJob(String name)
	{
		jobs.remove(name);
	}
}
