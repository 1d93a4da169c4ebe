package zenvizo.connector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Creates the records of ACP calls.
 */
public class AcpRecordFactory implements RecordFactory
{
	public IndexedRecord createIndexedRecord(String name) throws ResourceException
	{
		AcpIndexedRecord r = new AcpIndexedRecord();
		r.setRecordName(name);
		return r;
	}

	public MappedRecord createMappedRecord(String name) throws ResourceException
	{
		throw new NotSupportedException("ACP records are indexed");
	}
}
