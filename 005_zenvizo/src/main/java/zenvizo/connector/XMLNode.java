package zenvizo.connector;

import java.io.Serializable;
import java.util.Properties;

import zenvizo.connector.cci.XmlNode;

/**
 * An element of an XML record: name, attributes and value.
 */
public class XMLNode implements XmlNode, Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	Object value;
	Properties attributes;

	public XMLNode()
	{
	}

	public XMLNode(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Object getValue()
	{
		return value;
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

	@Override
	public String toString()
	{
		return "<" + name + (attributes == null ? "" : " " + attributes) + ">" + value;
	}
}
