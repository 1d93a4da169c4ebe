package zenvizo.transform;

import java.io.Serializable;

/**
 * One line of a mapping table: a key, the value it maps to and a description.
 */
public class MappingEntry implements Serializable
{
    String key;
    String value;
    String description;

    public MappingEntry()
    {
    }

    public MappingEntry(String key, String value, String description)
    {
        this.key = key;
        this.value = value;
        this.description = description;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
