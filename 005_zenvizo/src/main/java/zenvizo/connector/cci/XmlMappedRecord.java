package zenvizo.connector.cci;

import java.util.HashMap;
import java.util.Properties;

import javax.resource.cci.MappedRecord;

import zenvizo.connector.XMLNode;

/**
 * An XML element seen by child name: each name gives the array (XmlElement[]) of the children of
 * that name, in document order; a child with children is itself an XmlMappedRecord.
 */
public class XmlMappedRecord extends HashMap implements MappedRecord, XmlNode, MessageRecordBuilder
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	Object value;
	Properties attributes;
	Object raw;
	XmlIndexedRecord indexedRecord;

	/**
	 * Appends a child named name; value is its text or, when an XmlMappedRecord, the child itself.
	 */
	public XmlNode add(String name, Object value)
	{
		XmlNode node;
		if (value instanceof XmlMappedRecord)
		{
			node = (XmlMappedRecord) value;
			node.setName(name);
		}
		else node = new XMLNode(name, value);
		Object old = get(name);
		int n = old instanceof XmlElement[] ? ((XmlElement[]) old).length : 0;
		XmlElement[] a = new XmlElement[n + 1];
		if (n > 0) System.arraycopy(old, 0, a, 0, n);
		a[n] = node;
		put(name, a);
		return node;
	}

	/**
	 * The XML record this one was built from, if any.
	 */
	public XmlIndexedRecord getIndexedRecord()
	{
		return indexedRecord;
	}

	public void setIndexedRecord(XmlIndexedRecord rec)
	{
		indexedRecord = rec;
	}

	public XmlMappedRecord newXmlMapped()
	{
		return new XmlMappedRecord();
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

	public String getName()
	{
		return recordName;
	}

	public void setName(String name)
	{
		recordName = name;
	}

	public Object getValue()
	{
		return value == null ? this : value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String getAttribute(String n)
	{
		return attributes == null ? null : attributes.getProperty(n);
	}

	public void setAttribute(String n, String v)
	{
		if (attributes == null) attributes = new Properties();
		if (v == null) attributes.remove(n);
		else attributes.setProperty(n, v);
	}

	public Properties getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Properties attributes)
	{
		this.attributes = attributes;
	}

	public Object getRaw()
	{
		return raw;
	}

	public void setRaw(Object raw)
	{
		this.raw = raw;
	}

	@Override
	public Object clone()
	{
		return super.clone();
	}
}
