package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.server.system.data.DataEngineManager;

/**
 * What the repositories share: a cache of the qualifiers read, the errors met, the resources
 * (keys) the qualifiers point to, the serialized form they are stored in, and the administration
 * of the qualifiers (DataEngineManager) on top of listKeys, listNames, readMQ, writeMQ and removeMQ.
 */
public abstract class AbstractManagerRepository implements ManagerRepository, DataEngineManager
{
	protected List errors = new ArrayList();
	protected HashMap resources = new HashMap();
	protected Map cache = new HashMap();
	protected boolean standalone;
	protected boolean debug;
	protected PrintWriter debugWriter = new PrintWriter(System.err, true);

	/**
	 * The keys of the repository.
	 */
	public abstract String[] keys() throws ResourceAllocationException;

	/**
	 * The names of the qualifiers of key.
	 */
	public abstract String[] names(String key) throws ResourceAllocationException;

	/**
	 * The default place of the repository, given to readMQ and writeMQ.
	 */
	protected abstract Object getPath();

	public List getErrors()
	{
		return errors;
	}

	/**
	 * Standalone (a tool working on the repository beside the server): qualifiers are read again on
	 * each get, so that the changes made by the server are seen.
	 */
	public void setStandalone(boolean standalone)
	{
		this.standalone = standalone;
	}

	public boolean isStandalone()
	{
		return standalone;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setDebugWriter(PrintWriter debugWriter)
	{
		this.debugWriter = debugWriter;
	}

	public HashMap getResources()
	{
		return resources;
	}

	public Map readMessageQualifier() throws ResourceAllocationException
	{
		Map all = new HashMap();
		String[] keys = keys();
		for (int i = 0; i < keys.length; i++) all.putAll(readMessageQualifier(keys[i]));
		return all;
	}

	public Map readMessageQualifier(String key) throws ResourceAllocationException
	{
		List l = new ArrayList();
		String[] names = names(key);
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				l.add(readMQ(getPath(), key, names[i]));
			}
			catch (ResourceAllocationException x)
			{
				errors.add(key + "/" + names[i] + " : " + x.toString());
			}
		}
		Map m = new HashMap();
		m.put(key, l);
		return m;
	}

	/**
	 * The qualifier name of key, read once and then kept.
	 */
	public Object get(String key, String name) throws ResourceAllocationException
	{
		String k = key + "/" + name;
		if (standalone) return readMQ(getPath(), key, name);
		synchronized (cache)
		{
			Object mq = cache.get(k);
			if (mq == null)
			{
				mq = readMQ(getPath(), key, name);
				cache.put(k, mq);
			}
			return mq;
		}
	}

	public long writeMQ(String key, String name, MessageQualifier mq) throws ResourceAllocationException
	{
		synchronized (cache)
		{
			cache.remove(key + "/" + name);
			return writeMQ(getPath(), key, name, mq);
		}
	}

	public long put(String key, String name, Object mq) throws ResourceAllocationException
	{
		return writeMQ(key, name, (MessageQualifier) mq);
	}

	public long put(String[] key, String[] name, MessageQualifier[] mq) throws RemoteException, ResourceException
	{
		long t = 0;
		for (int i = 0; i < mq.length; i++) t = writeMQ(key[i], name[i], mq[i]);
		return t;
	}

	public Map list(String key) throws ResourceAllocationException
	{
		Map m = new TreeMap();
		String[] names = names(key);
		for (int i = 0; i < names.length; i++)
			m.put(names[i], Boolean.valueOf(((MessageQualifier) get(key, names[i])).getEnable()));
		return m;
	}

	/**
	 * The keys, each enabled when one of its qualifiers is.
	 */
	public Map listKeys() throws ResourceAllocationException
	{
		Map m = new TreeMap();
		String[] keys = keys();
		for (int i = 0; i < keys.length; i++) m.put(keys[i], Boolean.valueOf(list(keys[i]).containsValue(Boolean.TRUE)));
		return m;
	}

	public void remove(String key, String name) throws ResourceAllocationException
	{
		removeMQ(key, name);
	}

	public void removeKey(String key) throws ResourceAllocationException
	{
		String[] names = names(key);
		for (int i = 0; i < names.length; i++) removeMQ(key, names[i]);
	}

	public void setEnable(String key, boolean enable) throws ResourceAllocationException
	{
		String[] names = names(key);
		for (int i = 0; i < names.length; i++) setEnable(key, names[i], enable);
	}

	public void setEnable(String key, String name, boolean enable) throws ResourceAllocationException
	{
		MessageQualifier mq = (MessageQualifier) get(key, name);
		mq.setEnable(enable);
		writeMQ(key, name, mq);
	}

	/**
	 * The extractor of the first enabled message record of key, or null.
	 */
	public String getMessageIterator(String key) throws ResourceAllocationException
	{
		MsgIndexedRecord r = firstMessageRecord(key);
		return r == null ? null : r.getMetaData().getExtractor();
	}

	/**
	 * The formatter of the first enabled message record of key, or null.
	 */
	public String getMessageWriter(String key) throws ResourceAllocationException
	{
		MsgIndexedRecord r = firstMessageRecord(key);
		return r == null ? null : r.getMetaData().getFormatter();
	}

	MsgIndexedRecord firstMessageRecord(String key) throws ResourceAllocationException
	{
		String[] names = names(key);
		for (int i = 0; i < names.length; i++)
		{
			MessageQualifier mq = (MessageQualifier) get(key, names[i]);
			if (mq.getEnable() && mq.getRecord() instanceof MsgIndexedRecord) return (MsgIndexedRecord) mq.getRecord();
		}
		return null;
	}

	protected static byte[] serialize(MessageQualifier mq) throws ResourceAllocationException
	{
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bo);
			out.writeObject(mq);
			out.close();
			return bo.toByteArray();
		}
		catch (IOException x)
		{
			throw allocation(mq.getName(), x);
		}
	}

	/**
	 * The qualifier read back, its classes loaded by the thread's context class loader.
	 */
	protected static MessageQualifier deserialize(byte[] b, String what) throws ResourceAllocationException
	{
		try
		{
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (cl == null) return super.resolveClass(desc);
					try
					{
						return Class.forName(desc.getName(), false, cl);
					}
					catch (ClassNotFoundException e)
					{
						return super.resolveClass(desc);
					}
				}
			};
			MessageQualifier mq = (MessageQualifier) in.readObject();
			in.close();
			return mq;
		}
		catch (Exception x)
		{
			throw allocation(what, x);
		}
	}

	protected static ResourceAllocationException allocation(String what, Exception x)
	{
		ResourceAllocationException rax = new ResourceAllocationException(what + " : " + x.toString());
		rax.initCause(x);
		return rax;
	}
}
