package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A field of the form of a user activity: its name and label, its type (from the XML schema type
 * name), whether it is input or required, and its value. A date (type 7) or date-time (type 8) is
 * kept as a Date and exchanged as text through getStringValue/setStringValue.
 */
public class WorkData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String[] TYPE_NAMES = { "string", "boolean", "int", "long", "double", "float", "short", "date", "dateTime", "time", "base64Binary" };
	static final String DATE = "yyyy-MM-dd";
	static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

	String name;
	String label;
	String typeName;
	int type;
	int index;
	boolean input;
	boolean required;
	Object value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getTypeName()
	{
		return typeName;
	}

	/**
	 * Sets the type from its schema name ("xs:date", "integer" ...); unknown names are strings.
	 */
	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
		String t = typeName == null ? "string" : typeName.substring(typeName.indexOf(':') + 1);
		if ("integer".equals(t)) t = "int";
		if ("decimal".equals(t)) t = "double";
		type = 0;
		for (int i = 0; i < TYPE_NAMES.length; i++)
			if (TYPE_NAMES[i].equals(t)) type = i;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isInput()
	{
		return input;
	}

	public void setInput(boolean input)
	{
		this.input = input;
	}

	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * The values of a repeated field.
	 */
	public void setValue(String[] value)
	{
		this.value = value;
	}

	public void setValue(Date value)
	{
		this.value = value;
	}

	SimpleDateFormat format()
	{
		return new SimpleDateFormat(type == 8 ? DATE_TIME : DATE);
	}

	/**
	 * The value as text; a date or date-time in ISO form.
	 */
	public String getStringValue()
	{
		if (value instanceof Date) return format().format((Date) value);
		if (value instanceof String[]) return String.join(",", (String[]) value);
		return value == null ? null : value.toString();
	}

	/**
	 * Sets the value from text; a date or date-time is parsed from its ISO form.
	 */
	public void setStringValue(String s)
	{
		if ((type == 7 || type == 8) && s != null && s.length() > 0)
		{
			try
			{
				value = format().parse(s);
				return;
			}
			catch (ParseException e)
			{
				throw new IllegalArgumentException(label + ": " + s + " is not a " + TYPE_NAMES[type]);
			}
		}
		value = s;
	}
}
