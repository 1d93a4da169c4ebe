package zenvizo.connector;

import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;

/**
 * Creates the records of the connectors, and tells the input and output fields of a terminal
 * screen apart.
 */
public class DelegateCon
{
	public static MessageIndexedRecord createMessageIndexedRecord()
	{
		return new MessageIndexedRecord();
	}

	public static ObjectIndexedRecord createObjectIndexedRecord()
	{
		return new ObjectIndexedRecordImpl();
	}

	public static PropertyIndexedRecord createPropertyIndexedRecord()
	{
		return new PropertyIndexedRecord();
	}

	public static XMLIndexedRecord createXMLIndexedRecord()
	{
		return new XMLIndexedRecord();
	}

	public static XmlMappedRecord createXMLMappedRecord()
	{
		XmlMappedRecord r = new XmlMappedRecord();
		r.setIndexedRecord(new XMLIndexedRecord());
		return r;
	}

	/**
	 * Whether field index of the screen is typed in by the user: writable and not protected.
	 */
	public static boolean isInput(TerminalMetaData md, int index)
	{
		ScreenField f = md.getField(index);
		return f.isWritable() && !f.isProtected();
	}

	/**
	 * Whether field index of the screen shows data: readable and visible.
	 */
	public static boolean isOutput(TerminalMetaData md, int index)
	{
		ScreenField f = md.getField(index);
		return f.isReadable() && !f.isInvisible();
	}
}
