package zenvizo.connector;

import java.util.ArrayList;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;

/**
 * A message record: the values of its fields in the order of its metadata, and the raw data it
 * was extracted from.
 */
public class MessageIndexedRecord extends ArrayList implements MsgIndexedRecord, MessageRecordBuilder
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	MessageMetaData metaData = new MessageMetaData();
	Object raw;

	public MessageMetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(MessageMetaData metaData)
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

	/**
	 * The data the record was extracted from.
	 */
	public Object getRawData()
	{
		return raw;
	}

	public Object getRaw()
	{
		return raw;
	}

	public void setRaw(Object raw)
	{
		this.raw = raw;
	}

	public XmlMappedRecord newXmlMapped()
	{
		return new XmlMappedRecord();
	}

	/**
	 * A copy of the record; nested records are copied too, the metadata is shared.
	 */
	@Override
	public Object clone()
	{
		MessageIndexedRecord r = (MessageIndexedRecord) super.clone();
		for (int i = 0; i < r.size(); i++)
			if (r.get(i) instanceof MessageIndexedRecord) r.set(i, ((MessageIndexedRecord) r.get(i)).clone());
		return r;
	}
}
