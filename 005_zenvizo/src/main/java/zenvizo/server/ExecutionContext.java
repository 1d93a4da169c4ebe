package zenvizo.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the container knows about one execution of a bean (one message, request or timeout): its
 * identifier, when it started, and the fields the bean adds for the execution log.
 */
public class ExecutionContext
{
	static final AtomicLong counter = new AtomicLong();

	final String executionId;
	final long startTime = System.currentTimeMillis();
	final Map<String, String> logFields = new LinkedHashMap<String, String>();

	public ExecutionContext()
	{
		executionId = Long.toString(startTime, 36) + "-" + Long.toString(counter.incrementAndGet(), 36);
	}

	public String getExecutionId()
	{
		return executionId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public synchronized void addLogField(String name, String value)
	{
		logFields.put(name, value);
	}

	public synchronized Map<String, String> getLogFields()
	{
		return new LinkedHashMap<String, String>(logFields);
	}

	@Override
	public synchronized String toString()
	{
		return executionId + " " + logFields;
	}
}
