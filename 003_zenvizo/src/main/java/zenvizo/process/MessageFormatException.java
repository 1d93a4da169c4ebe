package zenvizo.process;

/**
 * The fault raised when an incoming message can't be read into the process.
 */
public class MessageFormatException extends FaultException
{
    static final long serialVersionUID = 1L;

    public MessageFormatException( String n, int seq, String msg )
    {
        super( n, seq, msg );
    }
}
