package zenvizo.superviser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenvizo.server.log.AbstractLog;
import zenvizo.server.log.LogMessageEvent;

/**
 * The supervisor's view of the server log: a cell per process that has run (from the
 * "processExecuted" records the processes write, whose module is the process's jndi name).
 */
public class SuperviserLog extends AbstractLog
{
	final Map<String, ProcessCell> processes = new ConcurrentHashMap<String, ProcessCell>();
	volatile boolean stopped = true;

	public void start()
	{
		stopped = false;
	}

	public void stop()
	{
		stopped = true;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	public void logMessage(LogMessageEvent lme)
	{
		Map fields = lme.getFields();
		if ("processExecuted".equals(lme.getCode()) && fields.get("process") != null)
		{
			String name = fields.get("process").toString();
			ProcessCell pc = processes.get(name);
			if (pc == null)
			{
				pc = new ProcessCell(name);
				processes.put(name, pc);
			}
			synchronized (pc)
			{
				pc.jndiName = lme.getModule();
				pc.started = true;
				pc.executions++;
				pc.lastTime = lme.getTime();
				pc.lastStatus = fields.get("status") == null ? null : fields.get("status").toString();
				if (fields.get("error") != null)
				{
					pc.errors++;
				}
			}
		}
	}

	/** The supervised processes by name. */
	public Map<String, ProcessCell> getMap()
	{
		return processes;
	}

	public String getJndiName(String processName)
	{
		ProcessCell pc = processes.get(processName);
		return pc == null ? null : pc.getJndiName();
	}

	public boolean isStarted(String processName)
	{
		ProcessCell pc = processes.get(processName);
		return pc != null && pc.isStarted();
	}
}
