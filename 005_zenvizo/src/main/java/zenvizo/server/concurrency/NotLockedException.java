package zenvizo.server.concurrency;

/**
 * Thrown when a lock is released by a thread that does not hold it.
 */
public class NotLockedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NotLockedException(String message)
	{
		super(message);
	}
}
