package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * A message record: the values of its fields, in the order of its metadata.
 */
public interface MsgIndexedRecord extends IndexedRecord
{
	MsgMetaData getMetaData();

	Object clone();
}
