package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

/**
 * A user activity (work item) of a process: its process, activity and branch, the session and user it is for, what it allows and the transition made.
 */
public class ActivityBacker implements Serializable
{
	private static final long serialVersionUID = 1L;

	String process;
	int processVersion;
	String processDescription;
	String activity;
	String activityId;
	String branch;
	String description;
	int sequence;
	String sessid;
	String user;
	String domain;
	String permissions;
	boolean autoNext;
	boolean startable;
	boolean debug;
	long due;
	int transition;
	String value;
	AttachmentBacker[] attachment;

	public String getProcess()
	{
		return process;
	}

	public void setProcess(String process)
	{
		this.process = process;
	}

	public int getProcessVersion()
	{
		return processVersion;
	}

	public void setProcessVersion(int processVersion)
	{
		this.processVersion = processVersion;
	}

	public String getProcessDescription()
	{
		return processDescription;
	}

	public void setProcessDescription(String processDescription)
	{
		this.processDescription = processDescription;
	}

	public String getActivity()
	{
		return activity;
	}

	public void setActivity(String activity)
	{
		this.activity = activity;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public void setActivityId(String activityId)
	{
		this.activityId = activityId;
	}

	public String getBranch()
	{
		return branch;
	}

	public void setBranch(String branch)
	{
		this.branch = branch;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public String getSessid()
	{
		return sessid;
	}

	public void setSessid(String sessid)
	{
		this.sessid = sessid;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getPermissions()
	{
		return permissions;
	}

	public void setPermissions(String permissions)
	{
		this.permissions = permissions;
	}

	public boolean getAutoNext()
	{
		return autoNext;
	}

	public void setAutoNext(boolean autoNext)
	{
		this.autoNext = autoNext;
	}

	public boolean isStartable()
	{
		return startable;
	}

	public void setStartable(boolean startable)
	{
		this.startable = startable;
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public long getDue()
	{
		return due;
	}

	public void setDue(long due)
	{
		this.due = due;
	}

	public int getTransition()
	{
		return transition;
	}

	public void setTransition(int transition)
	{
		this.transition = transition;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public AttachmentBacker[] getAttachment()
	{
		return attachment;
	}

	public void setAttachment(AttachmentBacker[] attachment)
	{
		this.attachment = attachment;
	}
}
