package zenvizo.process;

/**
 * The fault raised when an activity's output shows that it failed.
 */
public class OutputException extends FaultException
{
    static final long serialVersionUID = 1L;

    public OutputException( String n, int seq, String msg )
    {
        super( n, seq, msg );
    }
}
