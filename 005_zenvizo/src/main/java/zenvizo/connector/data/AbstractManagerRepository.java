package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.spi.ResourceAllocationException;

/**
 * What the repositories share: a cache of the qualifiers read, the errors met, the resources
 * (keys) the qualifiers point to, and the serialized form they are stored in.
 */
public abstract class AbstractManagerRepository implements ManagerRepository
{
	protected List errors = new ArrayList();
	protected Map resources = new HashMap();
	protected Map cache = new HashMap();

	/**
	 * The keys of the repository.
	 */
	public abstract String[] listKeys() throws ResourceAllocationException;

	/**
	 * The names of the qualifiers of key.
	 */
	public abstract String[] listNames(String key) throws ResourceAllocationException;

	/**
	 * The default place of the repository, given to readMQ and writeMQ.
	 */
	protected abstract Object getPath();

	public List getErrors()
	{
		return errors;
	}

	public Map getResources()
	{
		return resources;
	}

	public Map readMessageQualifier() throws ResourceAllocationException
	{
		Map all = new HashMap();
		String[] keys = listKeys();
		for (int i = 0; i < keys.length; i++) all.putAll(readMessageQualifier(keys[i]));
		return all;
	}

	public Map readMessageQualifier(String key) throws ResourceAllocationException
	{
		List l = new ArrayList();
		String[] names = listNames(key);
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
		}
		return writeMQ(getPath(), key, name, mq);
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
