package zenvizo.connector.cci;

import java.util.Properties;

/**
 * An element of an XML record that can be changed.
 */
public interface XmlNode extends XmlElement
{
	void setName(String name);

	void setValue(Object value);

	void setAttributes(Properties attributes);
}
