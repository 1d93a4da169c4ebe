package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

/**
 * A message record seen by field name.
 */
public interface MsgMappedRecord extends MappedRecord
{
	MsgIndexedRecord getIndexedRecord();

	Object clone();
}
