package zenvizo.connector.cci;

import java.util.Properties;

/**
 * An element of an XML record: a name, attributes and a value (text or nested record).
 */
public interface XmlElement
{
	String getName();

	Object getValue();

	String getAttribute(String name);

	void setAttribute(String name, String value);

	Properties getAttributes();
}
