package zenvizo.server.log;

import java.util.Properties;

/**
 * A destination of the server log: once registered with {@link DelegateLog} and started, each
 * record written to the log reaches {@link #logMessage(LogMessageEvent)}.
 */
public abstract class AbstractLog
{
	protected String name;
	protected Properties properties = new Properties();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Properties getProperties() { return properties; }
	public void setProperties(Properties properties) { this.properties = properties; }

	public abstract void start();

	public abstract void stop();

	public abstract boolean isStopped();

	public abstract void logMessage(LogMessageEvent lme);
}
