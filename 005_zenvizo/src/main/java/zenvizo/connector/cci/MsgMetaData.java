package zenvizo.connector.cci;

import java.io.Serializable;

/**
 * The description of a message record: its fields (MsgField) and how the message is parsed
 * (extractor) and built (formatter).
 */
public interface MsgMetaData extends Serializable
{
	Object get(int index);

	int size();

	String getKey();

	void setKey(String key);

	String getRecordKey();

	void setRecordKey(String key);

	int getType();

	void setType(int type);

	String getExtractor();

	void setExtractor(String className);

	String getFormatter();

	void setFormatter(String className);

	int getPosition();

	void setPosition(int position);

	int getLength();

	void setLength(int length);

	boolean getRecognizeFields();

	void setRecognizeFields(boolean b);
}
