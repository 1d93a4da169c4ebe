package zenvizo.connector;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * The fields of a terminal screen by name; the metadata is the one of the screen's indexed record.
 */
public class TerminalMappedRecord extends HashMap implements MappedRecord
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	TerminalMetaData metaData;

	public TerminalMappedRecord()
	{
	}

	/**
	 * The fields of rec by name.
	 */
	public TerminalMappedRecord(TerminalIndexedRecord rec)
	{
		recordName = rec.getRecordName();
		metaData = rec.getMetaData();
		for (int i = 0; i < rec.size() && i < metaData.size(); i++) put(metaData.getName(i), rec.get(i));
	}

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
