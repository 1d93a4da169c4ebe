package zenvizo.connector;

import java.io.Serializable;

/**
 * How an XML record is written: DTD or schema, header, indentation, character set.
 */
public class XMLMetaData implements Serializable, zenvizo.connector.cci.XmlMetaData
{
	private static final long serialVersionUID = 1L;

	String key;
	String recordKey;
	String dtd;
	String validator;
	String characterSetMap;
	int indent = 1;
	boolean xmlHeader = true;
	boolean generateAll;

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

	public String getDtd()
	{
		return dtd;
	}

	public void setDtd(String dtd)
	{
		this.dtd = dtd;
	}

	public String getValidator()
	{
		return validator;
	}

	public void setValidator(String validator)
	{
		this.validator = validator;
	}

	public String getCharacterSetMap()
	{
		return characterSetMap;
	}

	public void setCharacterSetMap(String characterSetMap)
	{
		this.characterSetMap = characterSetMap;
	}

	public int getIndent()
	{
		return indent;
	}

	public void setIndent(int indent)
	{
		this.indent = indent;
	}

	public boolean getXmlHeader()
	{
		return xmlHeader;
	}

	public void setXmlHeader(boolean xmlHeader)
	{
		this.xmlHeader = xmlHeader;
	}

	public boolean getGenerateAll()
	{
		return generateAll;
	}

	public void setGenerateAll(boolean generateAll)
	{
		this.generateAll = generateAll;
	}
}
