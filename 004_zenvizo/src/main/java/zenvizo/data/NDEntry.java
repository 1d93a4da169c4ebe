package zenvizo.data;

import java.io.Serializable;
import java.util.Properties;

/**
 * A named entry of an NDList: a name, a value (a String, another NDList, an array...)
 * and optional properties.
 */
public class NDEntry implements Cloneable, Serializable
{
    static final long serialVersionUID = 1L;
    String name;
    Object value;
    Properties properties;

    public NDEntry(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    /** @param props properties written as "a=b" lines */
    public NDEntry(String name, Object value, String props)
    {
        this(name, value);
        if (props != null)
            properties = NDList.ParseProperties(props);
    }

    public NDEntry(String name, Object value, Properties props)
    {
        this(name, value);
        properties = props;
    }

    public String getName()
    {
        return name;
    }

    /** The name, as the key of the entry. */
    public Object getKey()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public String getProperty(String key)
    {
        return properties == null ? null : properties.getProperty(key);
    }

    /** A copy; a nested NDList and the properties are copied too. */
    public Object clone()
    {
        Object v = value instanceof NDList ? ((NDList)value).clone() : value;
        return new NDEntry(name, v, properties == null ? null : (Properties)properties.clone());
    }

    public String toString()
    {
        return "NDEntry name: " + name + " value: " + value + (properties == null ? "" : " prop: " + properties);
    }
}
