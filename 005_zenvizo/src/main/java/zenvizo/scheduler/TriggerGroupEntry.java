package zenvizo.scheduler;

import java.io.Serializable;

/**
 * A group of triggers of the scheduler's configuration (the triggers of one process).
 */
public class TriggerGroupEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name, description;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
