package zenvizo.server.system.data;

import java.util.Iterator;

import javax.resource.cci.Record;

/**
 * Cuts a stream of data into the messages (records) it holds, one after the other.
 */
public interface MessageIterator extends Iterator<Record>
{
	/**
	 * The data to cut: a String, a byte[] or a Reader.
	 */
	void setMessage(Object message);
}
