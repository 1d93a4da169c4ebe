package zenvizo.connector.cci;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * A record of "name=value" lines: the values in the order of the metadata's fields.
 */
public class PropertyIndexedRecord extends ArrayList implements IndexedRecord
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	PropertyMetaData metaData = new PropertyMetaData();

	public PropertyMetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(PropertyMetaData metaData)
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
		PropertyIndexedRecord r = (PropertyIndexedRecord) super.clone();
		r.metaData = metaData;
		return r;
	}
}
