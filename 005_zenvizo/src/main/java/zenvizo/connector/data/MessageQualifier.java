package zenvizo.connector.data;

import java.io.Serializable;

import javax.resource.cci.IndexedRecord;

/**
 * A message type known to the data engine: its name, whether it is enabled, and the record that
 * describes it.
 */
public class MessageQualifier implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	String name;
	String description;
	boolean enable = true;
	IndexedRecord record;
	long lastModified;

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

	public boolean getEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public IndexedRecord getRecord()
	{
		return record;
	}

	public void setRecord(IndexedRecord record)
	{
		this.record = record;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A one-line description: name, state and record.
	 */
	public String display()
	{
		StringBuilder sb = new StringBuilder(String.valueOf(name));
		sb.append(enable ? " (enabled)" : " (disabled)");
		if (description != null) sb.append(" - ").append(description);
		if (record != null) sb.append(" : ").append(record.getClass().getName()).append(' ').append(record.getRecordName()).append(" [").append(record.size()).append(" fields]");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return display();
	}
}
