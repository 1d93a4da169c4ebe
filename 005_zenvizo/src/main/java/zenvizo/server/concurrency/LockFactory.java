package zenvizo.server.concurrency;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Creates named locks; the server binds one LockFactory at java:comp/env/services/lockFactory.
 */
public class LockFactory
{
	private final Map<String, ReentrantReadWriteLock> locks = new HashMap<String, ReentrantReadWriteLock>();

	/**
	 * Returns a lock on the given name; locks created under one name exclude each other.
	 */
	public synchronized Lock create(String name)
	{
		ReentrantReadWriteLock rw = locks.get(name);
		if (rw == null)
		{
			rw = new ReentrantReadWriteLock();
			locks.put(name, rw);
		}
		return new Lock(name, rw);
	}
}
