package zenvizo.cep.event;

import java.io.Serializable;

/**
 * Event of a process execution sent to the CEP system: start and end of a process or of one of
 * its activities, with its times, durations and cpu.
 */
public class ExecutionEvent implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	String eventKind, process, customerDomain, sessionId, activity, status, trigger;
	boolean error;
	long userTimestamp, execTimestamp, userDuration, execDuration, inOutDuration, cpu;

	public String getEventKind() { return eventKind; }
	public void setEventKind(String eventKind) { this.eventKind = eventKind; }
	public String getProcess() { return process; }
	public void setProcess(String process) { this.process = process; }
	public String getCustomerDomain() { return customerDomain; }
	public void setCustomerDomain(String customerDomain) { this.customerDomain = customerDomain; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public String getActivity() { return activity; }
	public void setActivity(String activity) { this.activity = activity; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getTrigger() { return trigger; }
	public void setTrigger(String trigger) { this.trigger = trigger; }
	public boolean getError() { return error; }
	public void setError(boolean error) { this.error = error; }
	public long getUserTimestamp() { return userTimestamp; }
	public void setUserTimestamp(long userTimestamp) { this.userTimestamp = userTimestamp; }
	public long getExecTimestamp() { return execTimestamp; }
	public void setExecTimestamp(long execTimestamp) { this.execTimestamp = execTimestamp; }
	public long getUserDuration() { return userDuration; }
	public void setUserDuration(long userDuration) { this.userDuration = userDuration; }
	public long getExecDuration() { return execDuration; }
	public void setExecDuration(long execDuration) { this.execDuration = execDuration; }
	public long getInOutDuration() { return inOutDuration; }
	public void setInOutDuration(long inOutDuration) { this.inOutDuration = inOutDuration; }
	public long getCpu() { return cpu; }
	public void setCpu(long cpu) { this.cpu = cpu; }

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException x)
		{
			throw new IllegalStateException(x);
		}
	}
}
