package zenvizo.manager;

/**
 * A pooled object that knows when it was created; a pool drops it once the pool's
 * expiration time is later than its creation.
 */
public interface TimeStampedObject
{
    /** The creation time, in milliseconds since the epoch. */
    public long getCreationTime();
}
