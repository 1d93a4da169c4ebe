package zenvizo.connector;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * The values of the fields of a terminal screen, in the order of its metadata.
 */
public class TerminalIndexedRecord extends ArrayList implements IndexedRecord
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	TerminalMetaData metaData = new TerminalMetaData();

	public TerminalMetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(TerminalMetaData metaData)
	{
		this.metaData = metaData;
	}

	public String getRecordName()
	{
		return recordName;
	}

	public void setRecordName(String name)
	{
		recordName = name;
	}

	public String getRecordShortDescription()
	{
		return recordShortDescription;
	}

	public void setRecordShortDescription(String description)
	{
		recordShortDescription = description;
	}

	@Override
	public Object clone()
	{
		return super.clone();
	}
}
