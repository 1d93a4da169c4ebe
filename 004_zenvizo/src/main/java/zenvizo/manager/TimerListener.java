package zenvizo.manager;

import java.util.EventObject;

/**
 * Told when a leased or timed object expires; the event source is the expired object.
 */
public interface TimerListener
{
    public void timer(EventObject ev);
}
