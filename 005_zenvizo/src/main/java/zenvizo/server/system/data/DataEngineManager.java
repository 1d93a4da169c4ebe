package zenvizo.server.system.data;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import javax.resource.ResourceException;

import zenvizo.connector.data.MessageQualifier;

/**
 * The administration of the message qualifiers of the data engine: by key (a package of
 * messages) and name.
 */
public interface DataEngineManager extends Remote
{
	Object get(String key, String name) throws RemoteException, ResourceException;

	long put(String key, String name, Object mq) throws RemoteException, ResourceException;

	long put(String[] key, String[] name, MessageQualifier[] mq) throws RemoteException, ResourceException;

	/**
	 * The names of the qualifiers of key (name to name).
	 */
	Map list(String key) throws RemoteException, ResourceException;

	/**
	 * The keys (key to key).
	 */
	Map listKeys() throws RemoteException, ResourceException;

	void remove(String key, String name) throws RemoteException, ResourceException;

	void removeKey(String key) throws RemoteException, ResourceException;

	void setEnable(String key, boolean enable) throws RemoteException, ResourceException;

	void setEnable(String key, String name, boolean enable) throws RemoteException, ResourceException;

	/**
	 * The class of the MessageIterator that cuts the messages of key, or null.
	 */
	String getMessageIterator(String key) throws RemoteException, ResourceException;

	/**
	 * The class of the MessageWriter that writes the messages of key, or null.
	 */
	String getMessageWriter(String key) throws RemoteException, ResourceException;
}
