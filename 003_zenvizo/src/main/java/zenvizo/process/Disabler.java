package zenvizo.process;

import zenvizo.port.admin.ZenvizoAdmin;

/**
 * Disables a process (stops its application on the server) from a thread of its own, so the
 * instance that failed can finish first.
 */
public class Disabler extends Thread
{
    String processName;

    public Disabler( String processName )
    {
        super( "Disabler-"+processName );
        this.processName = processName;
        setDaemon( true );
    }

    @Override
    public void run()
    {
        try {
            System.err.println( "Disabling process "+processName+" after an error" );
            new ZenvizoAdmin().disableProcess( processName );
        }
        catch( Exception x ) {
            System.err.println( "Can't disable process "+processName+": "+x );
        }
    }
}
