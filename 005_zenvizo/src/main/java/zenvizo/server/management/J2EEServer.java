package zenvizo.server.management;

/**
 * Managed object of the running server (the J2EE management model's J2EEServer): its name and
 * the managed Quartz scheduler.
 */
public class J2EEServer
{
	final String name;
	QuartzScheduler quartzScheduler;

	public J2EEServer(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public QuartzScheduler getQuartzScheduler()
	{
		return quartzScheduler;
	}

	public void setQuartzScheduler(QuartzScheduler quartzScheduler)
	{
		this.quartzScheduler = quartzScheduler;
	}
}
