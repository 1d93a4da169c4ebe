package zenvizo.connector.cci;

import java.io.Serializable;

/**
 * How an XML record is written.
 */
public interface XmlMetaData extends Serializable
{
	String getKey();

	void setKey(String key);

	String getRecordKey();

	void setRecordKey(String key);

	/** "dtd=..." or "xsd=...", or null. */
	String getDtd();

	void setDtd(String dtd);

	String getValidator();

	void setValidator(String validator);

	String getCharacterSetMap();

	void setCharacterSetMap(String map);

	int getIndent();

	void setIndent(int indent);

	boolean getXmlHeader();

	void setXmlHeader(boolean b);

	boolean getGenerateAll();

	void setGenerateAll(boolean b);
}
