/*
 * Stand-in for tyrex.concurrency.LockNotHeldException of Tyrex 0.9 (not served by Maven
 * Central): thrown when a mode is released that the current thread does not hold.
 */
package tyrex.concurrency;

public class LockNotHeldException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LockNotHeldException(String message)
	{
		super(message);
	}
}
