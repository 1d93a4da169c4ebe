package zenvizo.process;

import java.io.Serializable;

/**
 * The time limit of a scope, a pick's alarm or a wait: an absolute time (until) and/or a period
 * counted from the start (0 leaves either unset). A scope covers the sequences from minSequence to
 * maxSequence. State: 0 not started, 1 running, 2 ended, 3 suspended.
 */
public class TimedActivity implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    int sequence;
    int minSequence;
    int maxSequence;
    long until;
    long period;
    String description;
    boolean scope;
    int state;
    long end;
    long remaining;

    public TimedActivity( int seq, long until, long period, String descr )
    {
        sequence = seq;
        minSequence = seq;
        maxSequence = seq;
        this.until = until;
        this.period = period;
        description = descr;
    }

    public int getSequence()
    { return( sequence ); }
    public void setMinSequence( int v )
    { minSequence = v; }
    public int getMinSequence()
    { return( minSequence ); }
    public void setMaxSequence( int v )
    { maxSequence = v; }
    public int getMaxSequence()
    { return( maxSequence ); }
    public long getUntil()
    { return( until ); }
    public long getPeriod()
    { return( period ); }
    public String getDescription()
    { return( description ); }
    public void setScope( boolean how )
    { scope = how; }
    public boolean getScope()
    { return( scope ); }
    public int getState()
    { return( state ); }
    public long getEnd()
    { return( end ); }

    /**
     * The deadline: the end once started, otherwise the one a start now would give.
     */
    public long getLimit()
    { return( state == 0 ? computeEnd( System.currentTimeMillis() ) : end ); }

    /**
     * Whether the sequence lies in the activity (its range for a scope).
     */
    public boolean contains( int seq )
    { return( seq >= minSequence && seq <= maxSequence ); }

    // The period wins when it ends before the absolute time (or there is none).
    long computeEnd( long start )
    {
        if( period != 0 && ( until == 0 || start + period < until ) )
            return( start + period );
        return( until );
    }

    public void start()
    {
        end = computeEnd( System.currentTimeMillis() );
        state = 1;
    }

    public void end()
    { state = 2; }

    /**
     * Stops the clock of a running limit; the time left is given back by unsuspend.
     * @param seq the current sequence of the process
     */
    public boolean suspend( int seq )
    {
        if( state != 1 )
            return( false );
        remaining = end - System.currentTimeMillis();
        state = 3;
        return( true );
    }

    public boolean unsuspend( int seq )
    {
        if( state != 3 )
            return( false );
        end = System.currentTimeMillis() + remaining;
        state = 1;
        return( true );
    }

    @Override
    public Object clone()
    {
        try {
            return( super.clone() );
        }
        catch( CloneNotSupportedException x ) {
            throw new IllegalStateException( x );
        }
    }
}
