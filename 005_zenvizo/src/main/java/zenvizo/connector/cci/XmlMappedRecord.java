package zenvizo.connector.cci;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Properties;

import javax.resource.cci.MappedRecord;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.XMLNode;

/**
 * An XML element seen by child name: each name gives the array (XmlElement[]) of the children of
 * that name, in document order; a child with children is itself an XmlMappedRecord. With an
 * indexed record, the children are those of the indexed record (what the extractor fills and the
 * formatter writes).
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
	 * The children named name (XmlElement[]), or null; a child with children is seen as an XmlMappedRecord.
	 */
	@Override
	public Object get(Object name)
	{
		if (indexedRecord == null) return super.get(name);
		ArrayList found = new ArrayList();
		for (ListIterator it = indexedRecord.listIterator(); it.hasNext();)
		{
			XmlElement e = (XmlElement) it.next();
			if (!name.equals(e.getName())) continue;
			if (e.getValue() instanceof XmlIndexedRecord)
			{
				XmlMappedRecord m = new XmlMappedRecord();
				m.setName(e.getName());
				m.setAttributes(e.getAttributes());
				m.setIndexedRecord((XmlIndexedRecord) e.getValue());
				it.set(e = m);
			}
			found.add(e);
		}
		return found.isEmpty() ? null : found.toArray(new XmlElement[0]);
	}

	/**
	 * Replaces the children named name by value (an XmlElement or XmlElement[]).
	 */
	@Override
	public Object put(Object name, Object value)
	{
		if (indexedRecord == null) return super.put(name, value);
		Object old = get(name);
		int at = indexedRecord.size();
		for (int i = at - 1; i >= 0; i--)
			if (name.equals(((XmlElement) indexedRecord.get(i)).getName())) indexedRecord.remove(at = i);
		indexedRecord.addAll(at, Arrays.asList(value instanceof XmlElement[] ? (XmlElement[]) value : new XmlElement[] { (XmlElement) value }));
		return old;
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
		return DelegateCon.createXMLMappedRecord();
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
		XmlMappedRecord r = (XmlMappedRecord) super.clone();
		if (indexedRecord != null) r.indexedRecord = (XmlIndexedRecord) indexedRecord.clone();
		return r;
	}
}
