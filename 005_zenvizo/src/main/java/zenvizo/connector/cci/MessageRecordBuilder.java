package zenvizo.connector.cci;

/**
 * A record built from (and kept as) raw data: the parsed form an extractor or formatter works on.
 */
public interface MessageRecordBuilder
{
	Object getRaw();

	void setRaw(Object raw);

	/** A new, empty XML record of the same kind, for building nested elements. */
	XmlMappedRecord newXmlMapped();
}
