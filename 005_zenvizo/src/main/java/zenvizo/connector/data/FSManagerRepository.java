package zenvizo.connector.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.resource.spi.ResourceAllocationException;

/**
 * A repository of message qualifiers in a folder: one sub-folder per key, one file
 * (name.mq, the serialized qualifier) per message.
 */
public class FSManagerRepository extends AbstractManagerRepository
{
	static final String EXT = ".mq";

	protected String repository;

	public FSManagerRepository(String directory)
	{
		repository = directory;
	}

	protected Object getPath()
	{
		return repository;
	}

	public String getRepository()
	{
		return repository;
	}

	public String[] keys() throws ResourceAllocationException
	{
		List<String> l = new ArrayList<String>();
		File[] f = new File(repository).listFiles();
		for (int i = 0; f != null && i < f.length; i++)
			if (f[i].isDirectory()) l.add(f[i].getName());
		return l.toArray(new String[l.size()]);
	}

	public String[] names(String key) throws ResourceAllocationException
	{
		List<String> l = new ArrayList<String>();
		File[] f = key == null ? null : new File(repository, key).listFiles();
		for (int i = 0; f != null && i < f.length; i++)
		{
			String n = f[i].getName();
			if (f[i].isFile() && n.endsWith(EXT)) l.add(n.substring(0, n.length() - EXT.length()));
		}
		return l.toArray(new String[l.size()]);
	}

	static File file(Object path, String key, String name)
	{
		return new File(new File(path == null ? "." : path.toString(), key), name + EXT);
	}

	public MessageQualifier readMQ(Object path, String key, String name) throws ResourceAllocationException
	{
		File f = file(path, key, name);
		if (debug) debugWriter.println("FSManagerRepository: read " + f);
		try
		{
			MessageQualifier mq = deserialize(Files.readAllBytes(f.toPath()), key + "/" + name);
			mq.setLastModified(f.lastModified());
			return mq;
		}
		catch (IOException x)
		{
			throw allocation(key + "/" + name, x);
		}
	}

	public long writeMQ(Object path, String key, String name, MessageQualifier mq) throws ResourceAllocationException
	{
		File f = file(path, key, name);
		if (debug) debugWriter.println("FSManagerRepository: write " + f);
		f.getParentFile().mkdirs();
		byte[] b = serialize(mq);
		try
		{
			FileOutputStream out = new FileOutputStream(f);
			try
			{
				out.write(b);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException x)
		{
			throw allocation(key + "/" + name, x);
		}
		return f.lastModified();
	}

	public void removeMQ(String key, String name) throws ResourceAllocationException
	{
		synchronized (cache)
		{
			cache.remove(key + "/" + name);
		}
		File f = file(repository, key, name);
		if (f.exists() && !f.delete()) throw new ResourceAllocationException("cannot delete " + f);
		synchronized (cache)
		{
			cache.remove(key + "/" + name);
		}
	}
}
