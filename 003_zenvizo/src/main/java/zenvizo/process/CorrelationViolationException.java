package zenvizo.process;

/**
 * The fault raised when a message does not correlate with the instance, or was already processed.
 */
public class CorrelationViolationException extends FaultException
{
    static final long serialVersionUID = 1L;

    public CorrelationViolationException( String n, int seq, String msg )
    {
        super( n, seq, msg );
    }
}
