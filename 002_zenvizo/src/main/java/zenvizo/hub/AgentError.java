package zenvizo.hub;

/**
 * An error or a warning of a hub agent, kept by the hub until it mails the postmaster: the type
 * and the name of the agent, the message, the cause, when it happened and how long the hub waits
 * (while the agent stays in error) before sending the notification.
 */
public class AgentError {

	private final String type;
	private final String module;
	private final String message;
	private final Throwable error;
	private final long time = System.currentTimeMillis();
	private final long interval;

	public AgentError(String type, String module, String message, Throwable error, long interval) {
		this.type = type;
		this.module = module;
		this.message = message;
		this.error = error;
		this.interval = interval;
	}

	/** One notification per agent and kind of problem. */
	public String getKey() {
		return type + ":" + module + ":" + message;
	}

	public String getType() { return type; }
	public String getModule() { return module; }
	public String getMessage() { return message; }
	public Throwable getError() { return error; }
	public long getTime() { return time; }
	public long getInterval() { return interval; }
}
