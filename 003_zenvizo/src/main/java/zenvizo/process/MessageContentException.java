package zenvizo.process;

/**
 * The fault raised when a message does not hold what its activity expects (validation).
 */
public class MessageContentException extends FaultException
{
    static final long serialVersionUID = 1L;

    public MessageContentException( String n, int seq, String msg )
    {
        super( n, seq, msg );
    }
}
