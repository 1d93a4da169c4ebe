package zenvizo.connector;

import java.io.Serializable;
import zenvizo.server.deploy.ConfigProperty;

/**
 * A field of a message record (MsgField): where it is, how long, how padded, its Java type, and whether it is used to recognize the message.
 */
public class FieldDescription implements Serializable, zenvizo.connector.cci.MsgField
{
	private static final long serialVersionUID = 1L;

	String name;
	String recordName;
	String recordKey;
	String javaType = String.class.getName();
	int position = -1;
	int length = -1;
	int justify;
	char padding = 0x20;
	boolean recognize;
	String recognizerKey;
	ConfigProperty[] configProperties;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getRecordName()
	{
		return recordName;
	}

	public void setRecordName(String recordName)
	{
		this.recordName = recordName;
	}

	public String getRecordKey()
	{
		return recordKey;
	}

	public void setRecordKey(String recordKey)
	{
		this.recordKey = recordKey;
	}

	public String getJavaType()
	{
		return javaType;
	}

	public void setJavaType(String javaType)
	{
		this.javaType = javaType;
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

	public int getJustify()
	{
		return justify;
	}

	public void setJustify(int justify)
	{
		this.justify = justify;
	}

	public char getPadding()
	{
		return padding;
	}

	public void setPadding(char padding)
	{
		this.padding = padding;
	}

	public boolean getRecognize()
	{
		return recognize;
	}

	public void setRecognize(boolean recognize)
	{
		this.recognize = recognize;
	}

	public String getRecognizerKey()
	{
		return recognizerKey;
	}

	public void setRecognizerKey(String recognizerKey)
	{
		this.recognizerKey = recognizerKey;
	}

	public ConfigProperty[] getConfigProperties()
	{
		return configProperties;
	}

	public void setConfigProperties(ConfigProperty[] configProperties)
	{
		this.configProperties = configProperties;
	}
}
