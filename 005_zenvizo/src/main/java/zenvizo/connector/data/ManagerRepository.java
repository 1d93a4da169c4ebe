package zenvizo.connector.data;

import java.util.List;
import java.util.Map;

import javax.resource.spi.ResourceAllocationException;

/**
 * Where the data engine keeps its message qualifiers, by key (a package of messages) and name.
 */
public interface ManagerRepository
{
	/**
	 * All the qualifiers: key to List of MessageQualifier.
	 */
	Map readMessageQualifier() throws ResourceAllocationException;

	/**
	 * The qualifiers of one key: key to List of MessageQualifier.
	 */
	Map readMessageQualifier(String key) throws ResourceAllocationException;

	MessageQualifier readMQ(Object path, String key, String name) throws ResourceAllocationException;

	long writeMQ(Object path, String key, String name, MessageQualifier mq) throws ResourceAllocationException;

	void removeMQ(String key, String name) throws ResourceAllocationException;

	/**
	 * The errors met while reading (one line each).
	 */
	List getErrors();
}
