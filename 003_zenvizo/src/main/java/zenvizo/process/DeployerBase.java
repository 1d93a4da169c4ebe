package zenvizo.process;

import java.rmi.Naming;

/**
 * The base of the Deployer that ProcessGenerator writes for a process: its main looks up the home
 * of each process session bean on the running server (RMI, the jndi name "ejb/[domain/]Name") and
 * calls deploy, or undeploy when asked.
 * <p>
 * Arguments: -url rmi://host:port (default rmi://localhost:1099), -domain customerDomain,
 * -undeploy.
 */
public class DeployerBase
{
    public static final String DEFAULT_URL = "rmi://localhost:1099";

    static String getArg( String[] args, String name )
    {
        for( int i = 0; args != null && i < args.length - 1; i++ )
            if( name.equals( args[i] ) )
                return( args[i+1] );
        return( null );
    }

    public static boolean isUndeploy( String[] args )
    {
        for( int i = 0; args != null && i < args.length; i++ )
            if( "-undeploy".equals( args[i] ) )
                return( true );
        return( false );
    }

    /**
     * @param procName the name of the process
     * @return the remote home of the process session bean
     */
    public static Object getHome( String[] args, String procName ) throws Exception
    {
        String url = getArg( args, "-url" );
        if( url == null )
            url = DEFAULT_URL;
        if( url.endsWith( "/" ) )
            url = url.substring( 0, url.length() - 1 );
        String domain = getArg( args, "-domain" );
        // the server binds the home under its JNDI name (ejb/[domain/]javaName) without "ejb/"
        String name = url + "/" + ( domain != null && domain.length() > 0 ? domain + "/" : "" ) + GenUtility.toJavaName( procName );
        return( Naming.lookup( name ) );
    }
}
