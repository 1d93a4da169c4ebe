package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

import zenvizo.process.TimedActivity;

/**
 * A time limit of a stored process (scope, alarm or wait) as shown to and changed by an
 * administrator: its absolute time and period can be changed, the change is given back as a new
 * TimedActivity.
 */
public class TimerBacker implements Serializable
{
	private static final long serialVersionUID = 1L;

	final TimedActivity activity;
	long until;
	long period;
	boolean updated;

	public TimerBacker(TimedActivity activity)
	{
		this.activity = activity;
		until = activity.getUntil();
		period = activity.getPeriod();
	}

	public int getSequence()
	{
		return activity.getSequence();
	}

	public String getDescription()
	{
		return activity.getDescription();
	}

	public int getState()
	{
		return activity.getState();
	}

	public long getEnd()
	{
		return activity.getEnd();
	}

	public long getUntil()
	{
		return until;
	}

	public void setUntil(long until)
	{
		if (until != this.until) updated = true;
		this.until = until;
	}

	public long getPeriod()
	{
		return period;
	}

	public void setPeriod(long period)
	{
		if (period != this.period) updated = true;
		this.period = period;
	}

	public boolean isUpdated()
	{
		return updated;
	}

	/**
	 * The time limit with the changes made (the same activity when unchanged).
	 */
	public TimedActivity getUpdateTimedActivity()
	{
		if (!updated) return activity;
		TimedActivity t = new TimedActivity(activity.getSequence(), until, period, activity.getDescription());
		t.setScope(activity.getScope());
		t.setMinSequence(activity.getMinSequence());
		t.setMaxSequence(activity.getMaxSequence());
		if (activity.getState() != 0) t.start();
		return t;
	}
}
