package zenvizo.connector.cci;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * A record of "name=value" lines seen by name.
 */
public class PropertyMappedRecord extends HashMap implements MappedRecord
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;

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
