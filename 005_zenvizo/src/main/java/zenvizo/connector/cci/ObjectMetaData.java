package zenvizo.connector.cci;

import java.util.ArrayList;

import zenvizo.connector.ObjectDescription;

/**
 * The description of an object record: the class of the object and its properties
 * (ObjectDescription), in record order.
 */
public class ObjectMetaData extends ArrayList<ObjectDescription>
{
	private static final long serialVersionUID = 1L;

	String className;
	String key;
	String recordKey;

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getRecordKey()
	{
		return recordKey;
	}

	public void setRecordKey(String recordKey)
	{
		this.recordKey = recordKey;
	}
}
