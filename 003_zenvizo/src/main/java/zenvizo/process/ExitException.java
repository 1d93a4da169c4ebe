package zenvizo.process;

/**
 * Leaves the execution of a process instance without a fault: the message tells why ("async"
 * when it waits, "terminate" or "terminated", "aborted", "replay").
 */
public class ExitException extends RuntimeException
{
    static final long serialVersionUID = 1L;

    public ExitException( String msg )
    {
        super( msg );
    }
}
