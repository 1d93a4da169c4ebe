package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

public interface ObjectMappedRecord extends MappedRecord
{
	Object clone();
}
