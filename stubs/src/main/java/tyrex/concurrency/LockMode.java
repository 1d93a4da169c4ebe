/*
 * Stand-in for tyrex.concurrency.LockMode of Tyrex 0.9 (Maven Central serves only Tyrex 1.0,
 * which has no concurrency package): the modes a LockSet is taken in.
 */
package tyrex.concurrency;

public final class LockMode
{
	public static final LockMode Read = new LockMode("Read");
	public static final LockMode Write = new LockMode("Write");

	private final String name;

	private LockMode(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
