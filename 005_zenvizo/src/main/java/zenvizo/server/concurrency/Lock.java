package zenvizo.server.concurrency;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A named read/write lock handed out by {@link LockFactory}: every Lock created under one name
 * shares the same underlying lock, so two threads (or two beans) locking the same name exclude
 * each other. A lock is reentrant; unlock releases the mode taken by the last lock call of the
 * current thread on this Lock.
 */
public class Lock
{
	final String name;
	final ReentrantReadWriteLock rwLock;
	/** modes held by each thread on this Lock, last taken first */
	private final ThreadLocal<Deque<Mode>> held = new ThreadLocal<Deque<Mode>>()
	{
		@Override
		protected Deque<Mode> initialValue()
		{
			return new ArrayDeque<Mode>();
		}
	};

	Lock(String name, ReentrantReadWriteLock rwLock)
	{
		this.name = name;
		this.rwLock = rwLock;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Waits until the lock is granted in the given mode.
	 */
	public void lock(Mode mode)
	{
		if (mode == Mode.Read)
		{
			rwLock.readLock().lock();
		}
		else
		{
			rwLock.writeLock().lock();
		}
		held.get().push(mode);
	}

	/**
	 * Releases the mode taken by the last call to lock of the current thread.
	 * 
	 * @throws NotLockedException if the current thread does not hold this lock
	 */
	public void unlock() throws NotLockedException
	{
		Deque<Mode> modes = held.get();
		if (modes.isEmpty())
		{
			throw new NotLockedException("lock '" + name + "' is not held by " + Thread.currentThread().getName());
		}
		if (modes.pop() == Mode.Read)
		{
			rwLock.readLock().unlock();
		}
		else
		{
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public String toString()
	{
		return "Lock[" + name + "]";
	}
}
