package zenvizo.process;

/**
 * Stands for a cause that can't be serialized: it keeps the cause's class name and message.
 */
public class JBException extends Exception
{
    static final long serialVersionUID = 1L;

    String type;

    public JBException( String type, String msg )
    {
        super( msg );
        this.type = type;
    }

    public String getType()
    { return( type ); }

    @Override
    public String toString()
    {
        String msg = getLocalizedMessage();
        return( msg != null ? type+": "+msg : type );
    }
}
