package zenvizo.connector;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * The record of an ACP call: the arguments sent, or the values returned with the session id of
 * a stateful object, the next action (2: a trailing "end" record follows) and the record type.
 */
public class AcpIndexedRecord extends ArrayList implements IndexedRecord
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	String recordType = "data";
	String sessionId;
	int nextAction;
	AcpMetaData metaData;

	public AcpMetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(AcpMetaData metaData)
	{
		this.metaData = metaData;
	}

	public String getRecordType()
	{
		return recordType;
	}

	public void setRecordType(String recordType)
	{
		this.recordType = recordType;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public int getNextAction()
	{
		return nextAction;
	}

	public void setNextAction(int nextAction)
	{
		this.nextAction = nextAction;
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
