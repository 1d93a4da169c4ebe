package zenvizo.connector;

import java.util.ArrayList;

import zenvizo.connector.cci.MsgMetaData;
import zenvizo.server.deploy.ConfigProperty;

/**
 * The description of a message record (MsgMetaData): its fields (FieldDescription) and how the
 * message is cut (fixed positions, separators, quote, escape, repetitor) and converted.
 */
public class MessageMetaData extends ArrayList<Object> implements MsgMetaData
{
	private static final long serialVersionUID = 1L;

	/** Fixed length fields. */
	public static final int FIXED = 0;
	/** Padded fixed length fields. */
	public static final int PADDED = 1;
	/** Fields cut by separators. */
	public static final int SEPARATED = 2;

	String key;
	String recordKey;
	int type;
	String extractor;
	String formatter;
	String validator;
	int position = -1;
	int length = -1;
	char padding = ' ';
	String[] separator;
	String quote;
	String escape;
	String repetitor;
	String characterSetMap;
	int javaType;
	boolean recognizeFields;
	ConfigProperty[] configProperty;

	/**
	 * Appends a new field and returns it.
	 */
	public FieldDescription addField()
	{
		FieldDescription fd = new FieldDescription();
		add(fd);
		return fd;
	}

	public boolean add(FieldDescription fd)
	{
		return super.add(fd);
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

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getExtractor()
	{
		return extractor;
	}

	public void setExtractor(String extractor)
	{
		this.extractor = extractor;
	}

	public String getFormatter()
	{
		return formatter;
	}

	public void setFormatter(String formatter)
	{
		this.formatter = formatter;
	}

	public String getValidator()
	{
		return validator;
	}

	public void setValidator(String validator)
	{
		this.validator = validator;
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

	public char getPadding()
	{
		return padding;
	}

	public void setPadding(char padding)
	{
		this.padding = padding;
	}

	public String[] getSeparator()
	{
		return separator;
	}

	public void setSeparator(String[] separator)
	{
		this.separator = separator;
	}

	/** A single separator. */
	public void setSeparator(String separator)
	{
		this.separator = new String[] { separator };
	}

	public String getQuote()
	{
		return quote;
	}

	public void setQuote(String quote)
	{
		this.quote = quote;
	}

	public String getEscape()
	{
		return escape;
	}

	public void setEscape(String escape)
	{
		this.escape = escape;
	}

	public String getRepetitor()
	{
		return repetitor;
	}

	public void setRepetitor(String repetitor)
	{
		this.repetitor = repetitor;
	}

	public String getCharacterSetMap()
	{
		return characterSetMap;
	}

	public void setCharacterSetMap(String characterSetMap)
	{
		this.characterSetMap = characterSetMap;
	}

	public int getJavaType()
	{
		return javaType;
	}

	public void setJavaType(int javaType)
	{
		this.javaType = javaType;
	}

	public boolean getRecognizeFields()
	{
		return recognizeFields;
	}

	public void setRecognizeFields(boolean recognizeFields)
	{
		this.recognizeFields = recognizeFields;
	}

	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}
}
