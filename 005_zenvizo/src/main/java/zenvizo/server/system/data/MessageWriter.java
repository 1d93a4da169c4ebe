package zenvizo.server.system.data;

import java.io.IOException;
import java.io.Writer;

import javax.resource.cci.Record;

/**
 * Writes records one after the other to a character stream.
 */
public interface MessageWriter
{
	void setStreamWriter(Writer out);

	void writeMessage(Record rec) throws IOException;

	void close() throws IOException;
}
