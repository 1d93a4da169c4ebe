/*
 * Stand-in for tyrex.concurrency.LockSet of Tyrex 0.9 (not served by Maven Central): a
 * read/write lock taken and released by mode, on java.util.concurrent's ReentrantReadWriteLock.
 */
package tyrex.concurrency;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockSet
{
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	public void lock(LockMode mode)
	{
		if (mode == LockMode.Write)
			rwLock.writeLock().lock();
		else
			rwLock.readLock().lock();
	}

	public void unlock(LockMode mode) throws LockNotHeldException
	{
		if (mode == LockMode.Write)
		{
			if (!rwLock.isWriteLockedByCurrentThread())
				throw new LockNotHeldException("write lock not held");
			rwLock.writeLock().unlock();
		}
		else
		{
			if (rwLock.getReadHoldCount() == 0)
				throw new LockNotHeldException("read lock not held");
			rwLock.readLock().unlock();
		}
	}
}
