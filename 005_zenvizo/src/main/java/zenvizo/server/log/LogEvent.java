package zenvizo.server.log;

import java.util.HashMap;

/**
 * One event of the server log as read back (from a log file or the tables of {@link JdbcLog}):
 * the event's name, level and module, the component name, time and sequence; the other fields of
 * the record are the entries of the map.
 */
public class LogEvent extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	String eventName, eventLevel, eventModule, name;
	long time, sequence;

	public String getEventName() { return eventName; }
	public void setEventName(String eventName) { this.eventName = eventName; }
	public String getEventLevel() { return eventLevel; }
	public void setEventLevel(String eventLevel) { this.eventLevel = eventLevel; }
	public String getEventModule() { return eventModule; }
	public void setEventModule(String eventModule) { this.eventModule = eventModule; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public long getSequence() { return sequence; }
	public void setSequence(long sequence) { this.sequence = sequence; }
}
