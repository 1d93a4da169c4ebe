package zenvizo.connector.cci;

import java.util.Properties;

import javax.resource.cci.IndexedRecord;

/**
 * An XML record: its child elements in document order (XmlNode).
 */
public interface XmlIndexedRecord extends IndexedRecord
{
	/** Appends a new, empty element and returns it. */
	XmlNode add();

	/** Whether the text is written with non-ASCII characters escaped. */
	void escape(boolean ascii);

	Properties getAttributes();

	XmlMetaData getMetaData();

	Object clone();
}
