package zenvizo.superviser;

import java.io.Serializable;

/**
 * An alert of the supervisor: a record of level warning or more of the server log.
 */
public class LogCell implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String level, module, code, text;
	final long time;

	public LogCell(String level, String module, String code, String text, long time)
	{
		this.level = level;
		this.module = module;
		this.code = code;
		this.text = text;
		this.time = time;
	}

	public String getLevel() { return level; }
	public String getModule() { return module; }
	public String getCode() { return code; }
	public String getText() { return text; }
	public long getTime() { return time; }
}
