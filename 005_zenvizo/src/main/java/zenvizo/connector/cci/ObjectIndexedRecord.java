package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

/**
 * A record whose fields are the properties of a Java object.
 */
public interface ObjectIndexedRecord extends IndexedRecord
{
	ObjectMetaData getMetaData();

	Object clone();
}
