package zenvizo.manager;

/**
 * An object under lease management: it expires when its time to live runs out,
 * and its timer listener is then told.
 * @see LeaseManager
 */
public interface LeasedObject
{
    /** Starts the countdown. */
    public void setTimerStart();

    /** The object under lease. */
    public Object getObject();

    /** The listener told when the lease expires, or null. */
    public TimerListener getTimerListener();

    /** The time to live in milliseconds from now; negative once expired. */
    public long getTimeToLive();

    /** The time to live in milliseconds at the given time. */
    public long getTimeToLive(long current);
}
