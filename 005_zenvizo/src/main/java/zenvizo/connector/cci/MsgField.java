package zenvizo.connector.cci;

import zenvizo.server.deploy.ConfigProperty;

/**
 * A field of a message record: its place in the data, its length, padding and Java type.
 */
public interface MsgField
{
	String getName();

	void setName(String name);

	String getRecordName();

	void setRecordName(String name);

	String getRecordKey();

	void setRecordKey(String key);

	String getJavaType();

	void setJavaType(String type);

	int getPosition();

	void setPosition(int position);

	int getLength();

	void setLength(int length);

	/** 0: left justified (trailing padding), 1: right justified. */
	int getJustify();

	void setJustify(int justify);

	char getPadding();

	void setPadding(char padding);

	ConfigProperty[] getConfigProperties();

	void setConfigProperties(ConfigProperty[] cp);
}
