package zenvizo.server.log;

import zenvizo.util.LogRecord;

/**
 * A log record written by application code (processes, ports): its type is the record's code,
 * its module the component (jndi name) it is written for, and {@link #record()} writes it to the
 * server log through the {@link DelegateLog} that created it.
 */
public class UserLogRecord extends LogRecord
{
	final DelegateLog log;
	final String moduleName;

	UserLogRecord(DelegateLog log, String moduleName)
	{
		this.log = log;
		this.moduleName = moduleName;
	}

	/**
	 * Starts a new record of the given type and message; a type that is a level name ("debug",
	 * "info", "warning", "error", "fatal") is also the record's level, the others are "info".
	 */
	public void initialize(String type, String message)
	{
		reset();
		String lev = "info";
		if ("debug".equals(type) || "warning".equals(type) || "error".equals(type) || "fatal".equals(type))
		{
			lev = type;
		}
		fill(lev, moduleName == null ? "user" : moduleName, type, message);
	}

	/** Writes the record to the server log. */
	public void record()
	{
		log.publish(this);
	}
}
