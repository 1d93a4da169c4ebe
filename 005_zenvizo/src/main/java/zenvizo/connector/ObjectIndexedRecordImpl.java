package zenvizo.connector;

import java.util.ArrayList;

import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectMetaData;

/**
 * A record whose fields are the properties of a Java object, in the order of its metadata.
 */
public class ObjectIndexedRecordImpl extends ArrayList implements ObjectIndexedRecord
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	ObjectMetaData metaData = new ObjectMetaData();

	public ObjectMetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(ObjectMetaData metaData)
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
