package zenvizo.process;

import zenvizo.util.Serialization;

/**
 * this class represents any activity exception.
 * The exception has the name of the activity and the sequence number as well as
 * the traditional exception message.
 *
 * If there is a cause, it must be serializable.  it will be checked for serializability and
 * if not, it will be represented as a JBException with the same stack trace and message and type
 * as before
 */


public class FaultException extends Exception
{
    static final long serialVersionUID = 5238063992599152538L;
    
    /**
     * The sequence can be changed after construction, but the name is fixed.
     */
    int sequence;
    String name;

    public FaultException( String n, int seq, String msg )
    {
        super( msg );
        sequence = seq;
        name = n;
    }

    public int getSequence()
    { return( sequence ); }
    public void setSequence( int seq )
    { sequence = seq; }

    public String getName()
    { return( name ); }

    @Override
    public String toString()
    { return( super.toString()+" ("+name+":"+sequence+")" ); }

    // initCause only accepts serializable causes
    @Override
    public synchronized Throwable initCause(Throwable cause)
    {
        // Serializing the cause is only a test; the bytes produced are thrown away.
        try { Serialization.getByteBuffer( cause ); }
        catch( Exception ex )
        { JBException t = new JBException(cause.getClass().getName(),cause.getMessage()); 
            t.setStackTrace( cause.getStackTrace());
            cause = t; }

        // As with Throwable, a second call still fails even though the cause is replaced first.
        return( super.initCause( cause ) );
    }
}
