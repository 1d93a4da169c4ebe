package zenvizo.scheduler;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;

/**
 * A trigger of the scheduler's configuration: its name and group, the job it fires and the data
 * handed to the job.
 */
public class TriggerEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name, group, jobName, jobGroup, description;
	ConfigProperty[] dataMap;

	public TriggerEntry()
	{
	}

	public TriggerEntry(String name, String group, String jobName, String jobGroup)
	{
		this.name = name;
		this.group = group;
		this.jobName = jobName;
		this.jobGroup = jobGroup;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getGroup() { return group; }
	public void setGroup(String group) { this.group = group; }
	public String getJobName() { return jobName; }
	public void setJobName(String jobName) { this.jobName = jobName; }
	public String getJobGroup() { return jobGroup; }
	public void setJobGroup(String jobGroup) { this.jobGroup = jobGroup; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public ConfigProperty[] getDataMap() { return dataMap; }
	public void setDataMap(ConfigProperty[] dataMap) { this.dataMap = dataMap; }
}
