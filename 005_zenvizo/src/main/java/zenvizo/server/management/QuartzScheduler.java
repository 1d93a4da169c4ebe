package zenvizo.server.management;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * Managed view of the server's Quartz scheduler: its job and trigger groups, read from the
 * scheduler when created and kept up to date by the server's timer operations.
 */
public class QuartzScheduler
{
	QuartzJobGroup[] jobGroups = new QuartzJobGroup[0];
	QuartzTriggerGroup[] triggerGroups = new QuartzTriggerGroup[0];

	public QuartzScheduler(Scheduler scheduler) throws SchedulerException
	{
		String[] names = scheduler.getJobGroupNames();
		jobGroups = new QuartzJobGroup[names.length];
		for (int i = 0; i < names.length; i++)
		{
			jobGroups[i] = new QuartzJobGroup(names[i]);
			for (String job : scheduler.getJobNames(names[i]))
			{
				jobGroups[i].addJob(job);
			}
		}
		names = scheduler.getTriggerGroupNames();
		triggerGroups = new QuartzTriggerGroup[names.length];
		for (int i = 0; i < names.length; i++)
		{
			triggerGroups[i] = new QuartzTriggerGroup(names[i]);
			for (String trigger : scheduler.getTriggerNames(names[i]))
			{
				triggerGroups[i].addTrigger(trigger);
			}
		}
	}

	public QuartzJobGroup[] getQuartzJobGroup()
	{
		return jobGroups;
	}

	public QuartzTriggerGroup[] getQuartzTriggerGroup()
	{
		return triggerGroups;
	}
}
