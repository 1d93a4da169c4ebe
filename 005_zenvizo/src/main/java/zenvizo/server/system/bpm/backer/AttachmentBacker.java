package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

/**
 * A message attached to a user activity: its name, description and whether it must be given or may be changed.
 */
public class AttachmentBacker implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	boolean readOnly;
	boolean mandatory;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}
}
