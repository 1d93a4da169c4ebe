package zenvizo.server.log;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import zenvizo.util.SimpleLogRecord;

/**
 * A named server log: writes each record to the server's log writer and hands it to the
 * destinations ({@link AbstractLog}) registered on it. The logs are created by name on first use.
 */
public class DelegateLog
{
	private static final Map<String, DelegateLog> logs = new HashMap<String, DelegateLog>();
	private static volatile PrintWriter writer;

	final String name;
	final List<AbstractLog> destinations = new CopyOnWriteArrayList<AbstractLog>();

	DelegateLog(String name)
	{
		this.name = name;
	}

	public static synchronized DelegateLog getLog(String name)
	{
		DelegateLog log = logs.get(name);
		if (log == null)
		{
			log = new DelegateLog(name);
			logs.put(name, log);
		}
		return log;
	}

	/** The writer every log writes its records to (the server's log file); null writes to stderr. */
	public static void setWriter(PrintWriter pw)
	{
		writer = pw;
	}

	/**
	 * A record of the log of the given name, written for the component of the given jndi name.
	 */
	public static UserLogRecord createUserLogRecord(String logName, String jndiName)
	{
		return new UserLogRecord(getLog(logName), jndiName);
	}

	public String getName()
	{
		return name;
	}

	public void register(AbstractLog destination)
	{
		destinations.add(destination);
	}

	public void unregister(AbstractLog destination)
	{
		destinations.remove(destination);
	}

	/** Writes the record and hands it to every started destination. */
	public void publish(SimpleLogRecord record)
	{
		LogMessageEvent event = new LogMessageEvent(this, record);
		PrintWriter pw = writer;
		if (pw != null)
		{
			synchronized (pw)
			{
				pw.print(event.getText());
				pw.flush();
			}
		}
		else
		{
			System.err.print(event.getText());
		}
		for (AbstractLog dest : destinations)
		{
			if (dest.isStopped())
			{
				continue;
			}
			try
			{
				dest.logMessage(event);
			}
			catch (RuntimeException x)
			{
				System.err.println("DelegateLog " + name + ": destination " + dest.getName() + " failed: " + x);
			}
		}
	}
}
