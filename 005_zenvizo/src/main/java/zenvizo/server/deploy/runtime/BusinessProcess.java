package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * What kind of process an application runs.
 */
public class BusinessProcess implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	boolean alert;
	boolean asynchronousInbound;
	boolean asynchronousJms;
	boolean bi;
	boolean startable;
	boolean synchronous;
	boolean timerTriggered;
	boolean userInteraction;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAlert()
	{
		return alert;
	}

	public void setAlert(boolean alert)
	{
		this.alert = alert;
	}

	public boolean isAsynchronousInbound()
	{
		return asynchronousInbound;
	}

	public void setAsynchronousInbound(boolean asynchronousInbound)
	{
		this.asynchronousInbound = asynchronousInbound;
	}

	public boolean isAsynchronousJms()
	{
		return asynchronousJms;
	}

	public void setAsynchronousJms(boolean asynchronousJms)
	{
		this.asynchronousJms = asynchronousJms;
	}

	public boolean isBi()
	{
		return bi;
	}

	public void setBi(boolean bi)
	{
		this.bi = bi;
	}

	public boolean isStartable()
	{
		return startable;
	}

	public void setStartable(boolean startable)
	{
		this.startable = startable;
	}

	public boolean isSynchronous()
	{
		return synchronous;
	}

	public void setSynchronous(boolean synchronous)
	{
		this.synchronous = synchronous;
	}

	public boolean isTimerTriggered()
	{
		return timerTriggered;
	}

	public void setTimerTriggered(boolean timerTriggered)
	{
		this.timerTriggered = timerTriggered;
	}

	public boolean isUserInteraction()
	{
		return userInteraction;
	}

	public void setUserInteraction(boolean userInteraction)
	{
		this.userInteraction = userInteraction;
	}
}
