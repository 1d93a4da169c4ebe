package zenvizo.superviser;

import java.io.Serializable;

/**
 * A supervised process: its name and jndi name, whether it runs, its executions and the status of
 * the last one.
 */
public class ProcessCell implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String name;
	String jndiName, lastStatus;
	boolean started;
	long executions, errors, lastTime;

	public ProcessCell(String name)
	{
		this.name = name;
	}

	public String getName() { return name; }
	public String getJndiName() { return jndiName; }
	public boolean isStarted() { return started; }
	public long getExecutions() { return executions; }
	public long getErrors() { return errors; }
	public String getLastStatus() { return lastStatus; }
	public long getLastTime() { return lastTime; }
}
