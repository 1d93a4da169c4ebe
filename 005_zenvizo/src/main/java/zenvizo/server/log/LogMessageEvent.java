package zenvizo.server.log;

import java.util.EventObject;
import java.util.Map;

import zenvizo.util.SimpleLogRecord;

/**
 * A record written to the server log, as handed to each {@link AbstractLog}.
 */
public class LogMessageEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	final transient SimpleLogRecord record;
	final String text;
	final long time;

	public LogMessageEvent(Object source, SimpleLogRecord record)
	{
		super(source);
		this.record = record;
		this.text = record.toString();
		this.time = System.currentTimeMillis();
	}

	public SimpleLogRecord getRecord() { return record; }
	public String getLevel() { return record.getLevel(); }
	public String getModule() { return record.getModule(); }
	public String getCode() { return record.getCode(); }
	public long getTime() { return time; }

	/** The fields of the record (time, message, thread, sequence and the added fields). */
	public Map getFields() { return record.getFields(); }

	/** The record as its xml text. */
	public String getText() { return text; }

	@Override
	public String toString() { return text; }
}
