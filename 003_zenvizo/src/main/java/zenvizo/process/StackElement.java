package zenvizo.process;

import java.io.Serializable;

/**
 * An element of the replay stack of a process instance: the sequence it started at, the sequence
 * reached in it, whether it is being replayed, and the fault that opened it (null for the root).
 */
public class StackElement implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    int startSequence;
    int sequence;
    boolean replay;
    FaultException fault;

    public StackElement( int seq, FaultException fx )
    {
        startSequence = seq;
        sequence = seq;
        fault = fx;
    }

    public int getStartSequence()
    { return( startSequence ); }

    public void setSequence( int seq )
    { sequence = seq; }
    public int getSequence()
    { return( sequence ); }

    public void setReplay( boolean how )
    { replay = how; }
    public boolean getReplay()
    { return( replay ); }

    public void setFault( FaultException fx )
    { fault = fx; }
    public FaultException getFault()
    { return( fault ); }

    @Override
    public Object clone()
    {
        StackElement se = new StackElement( startSequence, fault );
        se.sequence = sequence;
        se.replay = replay;
        return( se );
    }

    @Override
    public String toString()
    {
        return( "StackElement[start "+startSequence+" seq "+sequence+" replay "+replay+(fault != null ? " fault "+fault : "")+"]" );
    }
}
