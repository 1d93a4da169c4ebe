package zenvizo.connector;

import java.util.ArrayList;
import java.util.Properties;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlNode;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 * An XML record: its root element name (record name) and attributes, and its child elements
 * (XMLNode) whose value is text or a nested XMLIndexedRecord. Its raw form is an NDList of the
 * same tree (name, properties, NDEntry children), the form the XML extractor and formatter work
 * on.
 */
public class XMLIndexedRecord extends ArrayList implements XmlIndexedRecord, MessageRecordBuilder
{
	private static final long serialVersionUID = 1L;

	String recordName;
	String recordShortDescription;
	Properties attributes;
	XMLMetaData metaData = new XMLMetaData();
	boolean ascii = true;
	boolean escape;

	public XmlNode add()
	{
		XMLNode n = new XMLNode();
		super.add(n);
		return n;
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

	/**
	 * From now on the raw form carries the text values escaped for XML (&amp;, &lt;, &gt;, quotes and,
	 * when ascii, the characters outside ASCII as character references).
	 */
	public void escape(boolean ascii)
	{
		this.ascii = ascii;
		escape = true;
	}

	Object text(Object v)
	{
		if (!escape || !(v instanceof String)) return v;
		StringBuilder sb = new StringBuilder();
		for (char c : ((String) v).toCharArray())
		{
			if (ascii && c > 127) sb.append("&#").append((int) c).append(';');
			else sb.append(zenvizo.convert.XMLEscaper.escape(String.valueOf(c)));
		}
		return sb.toString();
	}

	/**
	 * Whether characters outside ASCII are to be written as character references.
	 */
	public boolean isAscii()
	{
		return ascii;
	}

	public XMLMetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(XMLMetaData metaData)
	{
		this.metaData = metaData;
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

	/**
	 * The record as an NDList tree.
	 */
	public Object getRaw()
	{
		return getRaw(false);
	}

	/**
	 * The record as an NDList tree; when plain, the text values are left unescaped.
	 */
	private Object getRaw(boolean plain)
	{
		NDList l = new NDList();
		l.setName(recordName);
		if (attributes != null) l.setProperties((Properties) attributes.clone());
		for (Object o : this)
		{
			if (o instanceof XMLIndexedRecord)
			{
				XMLIndexedRecord r = (XMLIndexedRecord) o;
				if (escape && !plain) r.escape(ascii);
				l.add(new NDEntry(r.getRecordName(), r.getRaw(plain), r.getAttributes()));
			}
			else if (o instanceof XmlNode)
			{
				XmlNode n = (XmlNode) o;
				if (escape && !plain && n.getValue() instanceof XMLIndexedRecord) ((XMLIndexedRecord) n.getValue()).escape(ascii);
				Object v = n.getValue() instanceof XMLIndexedRecord ? ((XMLIndexedRecord) n.getValue()).getRaw(plain) : plain ? n.getValue() : text(n.getValue());
				l.add(new NDEntry(n.getName(), v, n.getAttributes()));
			}
		}
		return l;
	}

	/**
	 * Replaces the content with the NDList tree raw.
	 */
	public void setRaw(Object raw)
	{
		clear();
		NDList l = (NDList) raw;
		recordName = l.getName();
		attributes = l.getProperties();
		for (Object o : l)
		{
			NDEntry e = (NDEntry) o;
			XMLNode n = new XMLNode(e.getName(), e.getValue());
			n.setAttributes(e.getProperties());
			if (e.getValue() instanceof NDList)
			{
				XMLIndexedRecord sub = new XMLIndexedRecord();
				sub.setRaw(e.getValue());
				n.setValue(sub);
			}
			super.add(n);
		}
	}

	public XmlMappedRecord newXmlMapped()
	{
		return new XmlMappedRecord();
	}

	@Override
	public Object clone()
	{
		XMLIndexedRecord r = new XMLIndexedRecord();
		r.setRaw(getRaw(true));
		r.metaData = metaData;
		r.ascii = ascii;
		r.escape = escape;
		r.recordShortDescription = recordShortDescription;
		return r;
	}
}
