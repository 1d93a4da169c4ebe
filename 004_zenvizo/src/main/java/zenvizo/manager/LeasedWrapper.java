package zenvizo.manager;

/**
 * Any object put under lease management must be wrapped
 * through this class.<p>
 * When there is no special constraint on lease times,
 * the object should implement <code>LeasedObject</code>
 * @see LeaseManager
 */
public class LeasedWrapper implements LeasedObject {
	/**
	 * Default lease, shared by all instances, used when the constructor gets a negative duration.
	 */
	static long LEASE=60000; // 60 sec
	long timerStart;
	long lease;
	Object wrapped;
	TimerListener timer;
		
	/** A lease of <code>leaseDuration</code> milliseconds is applied to <code>o</code>.
	    A negative duration applies the default lease.
	    The wrapper is the source of the timer event sent to <code>tl</code>.
	    */
	public LeasedWrapper(Object o,TimerListener tl,int leaseDuration) {
		if (leaseDuration<0)	
		    lease=LEASE;
		else
		    lease=leaseDuration;
		wrapped=o;
		timer=tl;
	}
		
	/**
	 * Starts the countdown
	 */
	public void setTimerStart() {
		timerStart=System.currentTimeMillis();
	}
	
	/**
	 * Retrieve the object under lease
	 */
	public Object getObject() {
		return wrapped;
	}

	/**
	 * Retrieve the listener attached to the object
	 */
	public TimerListener getTimerListener() {
		return timer;
	}

	/**
	 * Retrieve the lease duration.
	 * @return the lease, in milliseconds
	 */
	public long getLease() {
	    return lease;
	}

	/**
	 * Retrieve the time to live for that object.
	 * If negative, the object is expired
	 * @return the time to live, in milliseconds
	 */
	public long getTimeToLive() {
		// Remaining lease from setTimerStart(); e.g. a lease of 60000 started 45000 ms ago gives
		// 15000, and it becomes negative once overdue.
		return lease-(System.currentTimeMillis()-timerStart);
	}

	public long getTimeToLive(long current) {
		return lease-(current-timerStart);
	}
	
	/**
	 * Hash and equality follow the wrapped object, so a wrapper equals the raw object or another
	 * wrapper of it; this lets the pool and LeaseManager remove leases by the bare instance.
	 */
	public int hashCode() {
	    return wrapped.hashCode();
	}
	
	public boolean equals(Object o) {
		if (o==null) return false;

		if (o instanceof LeasedObject)
			return wrapped.equals(((LeasedObject)o).getObject());
		else
			return wrapped.equals(o);
	}
	
	public String toString() {
		return wrapped.toString();
	}
}
