package zenvizo.scheduler;

/**
 * A trigger fired on a cron expression.
 */
public class CronTriggerEntry extends TriggerEntry
{
	private static final long serialVersionUID = 1L;

	String cronExpression;

	public CronTriggerEntry()
	{
	}

	public CronTriggerEntry(String name, String group, String jobName, String jobGroup, String cronExpression)
	{
		super(name, group, jobName, jobGroup);
		this.cronExpression = cronExpression;
	}

	public String getCronExpression() { return cronExpression; }
	public void setCronExpression(String cronExpression) { this.cronExpression = cronExpression; }
}
