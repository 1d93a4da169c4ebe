package zenvizo.connector.cci;

import java.util.ArrayList;

/**
 * The description of a property record: its fields and how the lines are laid out (separator
 * between name and value, line separator, header and footer lines).
 */
public class PropertyMetaData extends ArrayList<PropertyField>
{
	private static final long serialVersionUID = 1L;

	String key;
	String recordKey;
	String separator = "=";
	String lineSeparator = System.getProperty("line.separator");
	String header;
	String footer;
	String validator;
	boolean generateAll = true;
	int position = -1;
	int length = -1;

	public PropertyField addField()
	{
		PropertyField f = new PropertyField();
		add(f);
		return f;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getRecordKey()
	{
		return recordKey;
	}

	public void setRecordKey(String recordKey)
	{
		this.recordKey = recordKey;
	}

	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public String getLineSeparator()
	{
		return lineSeparator;
	}

	public void setLineSeparator(String lineSeparator)
	{
		this.lineSeparator = lineSeparator;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public String getFooter()
	{
		return footer;
	}

	public void setFooter(String footer)
	{
		this.footer = footer;
	}

	public String getValidator()
	{
		return validator;
	}

	public void setValidator(String validator)
	{
		this.validator = validator;
	}

	public boolean getGenerateAll()
	{
		return generateAll;
	}

	public void setGenerateAll(boolean generateAll)
	{
		this.generateAll = generateAll;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
