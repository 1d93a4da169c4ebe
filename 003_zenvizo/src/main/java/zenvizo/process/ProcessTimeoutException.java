package zenvizo.process;

/**
 * The fault raised when an activity, a scope or the process passed its time limit.
 */
public class ProcessTimeoutException extends FaultException
{
    static final long serialVersionUID = 1L;

    public ProcessTimeoutException( String n, int seq, String msg )
    {
        super( n, seq, msg );
    }
}
