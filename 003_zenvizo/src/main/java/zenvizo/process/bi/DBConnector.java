/*
 * Builds JDBC connections from jdbc resource descriptions, either read from an XML file or passed
 * in as objects. Every public getConnection fills a fresh Properties through prepareEnv and then
 * hands the resulting DataSource or Driver to the private getConnection(Object, Properties), which
 * does the actual connect. The overloads taking a customer domain and an ssh domain proxy may also
 * get a DomainTcpForwarding back. That forwarding is remembered in the static connectionProxy map,
 * keyed by the connection, so such connections must be released through closeConnection and not
 * plain Connection.close. One overload instead rewrites a loopback host in the driver url to a
 * given server host.
 */
package zenvizo.process.bi;

import java.sql.Connection;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.DomainTcpForwarding;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.StandaloneContext;
import zenvizo.tools.ClientDomainManager;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

/**
 * Opens database connections from jdbc resource descriptions, either through
 * a DataSource or a Driver, optionally through a domain tcp forwarding proxy
 * which is released when the connection is closed with closeConnection.
 */
@ClassVersion(date = "22/09/2014", reason = "version 47")
public class DBConnector extends StandaloneContext
{
    /**
     * Shared by all callers. An entry exists only from a successful proxied getConnection until
     * the matching closeConnection.
     */
    private static HashMap<Connection, DomainTcpForwarding> connectionProxy = new HashMap<Connection, DomainTcpForwarding>();

    /**
     * The XML is converted into zenvizo.server.deploy.runtime objects. A JdbcResource is used as
     * is, and a Resources is searched for the source named which. Any other root gives null.
     */
    public static Connection getConnection(String resFile, String which) throws Exception
    {
        // The whole file is read into memory before conversion.
        byte [] xml = FileContent.getContent(resFile);
		XMLJava conv = new XMLJava();
		conv.setFormat("package.1=zenvizo.server.deploy.runtime");
		Object o = conv.convert(xml);
        Connection con = null;
        if ( o instanceof JdbcResource )
        {
            JdbcResource res = (JdbcResource) o;
            con = getConnection(res, which );
        }
        else if ( o instanceof Resources)
        {
            // The source named which is looked up in the Resources. Its resource then goes through
            // the same path as a bare JdbcResource.
            JdbcSource src = ((Resources)o).getAnyJdbcSource(which);
            JdbcResource res = src.getResource();
            con = getConnection(res, which );
        }
        return con;
    }

    public static Connection getConnection(JdbcResource res, String which) throws Exception
    {
		Properties driverProperties = new Properties();
		// prepareEnv fills driverProperties, from which driver-url is read later, and returns the
		// object to connect with.
		Object o = prepareEnv(res, which, driverProperties );
        return getConnection(o, driverProperties);
    }

    public static Connection getConnection(JdbcResource res, String which, String customerDomain, String sshDomainProxy) throws Exception
    {
        Properties driverProperties = new Properties();
        Object o = prepareEnv(res, which, driverProperties, customerDomain, sshDomainProxy );
        DomainTcpForwarding proxyObject = null;
        Object jdbcObject;
        // prepareEnv returns {jdbcObject, proxy} when a forwarding proxy was set up
        if ( o instanceof Object[])
        {
            jdbcObject = ((Object[])o)[0];
            proxyObject = (DomainTcpForwarding) ((Object[])o)[1];
        }
        else
            jdbcObject = o;
        System.err.println("DBConnector.getConnection apres prepareEnv: jdbcObject="+jdbcObject+" - driverProperties="+driverProperties.keySet());

        Connection conn;
        // If the connect fails, the proxy mapping set up for this call is closed before the
        // exception is rethrown. A failed connect therefore leaves no forwarding open and nothing
        // in connectionProxy.
        try
        {
            conn = getConnection(jdbcObject, driverProperties);
        }
        catch ( Exception e )
        {
            if ( proxyObject != null )
            {
                try { ClientDomainManager.closeDomainProxyMapping(proxyObject); } catch ( Exception e1 ) { }
            }
            throw e;
        }
        // Registration happens only after the connect has succeeded. closeConnection later finds
        // the proxy by this same connection object.
        if ( proxyObject != null )
            connectionProxy.put(conn, proxyObject);
        return conn;
    }

    public static Connection getConnection(JdbcResource res, String which, String serverHostName) throws Exception
    {
		Properties driverProperties = new Properties();
		Object o = prepareEnv(res, which, driverProperties );
        // point a local driver url at the given server host
        if ( serverHostName != null && !"localhost".equals(serverHostName) && !"127.0.0.1".equals(serverHostName) && !"::1".equals(serverHostName))
        {
            String driverUrl = driverProperties.getProperty("driver-url");
            if ( driverUrl != null )
            {
                int pos = driverUrl.indexOf("localhost");
                if ( pos != -1 )
                {
                    driverUrl = driverUrl.substring(0,pos)+serverHostName+driverUrl.substring(pos+9);
                    System.err.println("driverUrl '"+driverProperties.getProperty("driver-url")+"' changed to '"+driverUrl+"'");
                    // The rewritten url replaces the one prepareEnv stored, so the Driver branch
                    // connects to the server host. A DataSource never reads driverProperties.
                    driverProperties.put("driver-url", driverUrl);
                }
                else
                {
                    pos = driverUrl.indexOf("127.0.0.1");
                    if ( pos != -1 )
                    {
                        driverUrl = driverUrl.substring(0,pos)+serverHostName+driverUrl.substring(pos+9);
                        System.err.println("driverUrl '"+driverProperties.getProperty("driver-url")+"' changed to '"+driverUrl+"'");
                        driverProperties.put("driver-url", driverUrl);
                    }
                    else
                    {
                        pos = driverUrl.indexOf("::1");
                        if ( pos != -1 )
                        {
                            driverUrl = driverUrl.substring(0,pos)+serverHostName+driverUrl.substring(pos+3);
                            System.err.println("driverUrl '"+driverProperties.getProperty("driver-url")+"' changed to '"+driverUrl+"'");
                            driverProperties.put("driver-url", driverUrl);
                        }
                    }
                }
            }
        }
        return getConnection(o, driverProperties);
    }

    public static Connection getConnection(JdbcResource res, JdbcSource jds) throws Exception
    {
        return getConnection(res, jds, null, null);
    }

    public static Connection getConnection(JdbcResource res, JdbcSource jds, String customerDomain, String sshDomainProxy) throws Exception
    {
		Properties driverProperties = new Properties();
        System.err.println("DBConnector.getConnection avant prepareEnv: customerDomain="+customerDomain+" sshDomainProxy="+sshDomainProxy);

		// Unlike the other overloads, the JdbcSource itself is handed to prepareEnv instead of a
		// source name.
		Object o = prepareEnv(res, jds, driverProperties, customerDomain, sshDomainProxy );
        DomainTcpForwarding proxyObject = null;
        Object jdbcObject;
        if ( o instanceof Object[])
        {
            jdbcObject = ((Object[])o)[0];
            proxyObject = (DomainTcpForwarding) ((Object[])o)[1];
        }
        else
            jdbcObject = o;
        System.err.println("DBConnector.getConnection apres prepareEnv: jdbcObject="+jdbcObject+" - driverProperties="+driverProperties.keySet());
        Connection conn;
        try
        {
            conn = getConnection(jdbcObject, driverProperties);
        }
        catch ( Exception e )
        {
            if ( proxyObject != null )
            {
                try { ClientDomainManager.closeDomainProxyMapping(proxyObject); } catch ( Exception e1 ) { }
            }
            throw e;
        }
        if ( proxyObject != null )
            connectionProxy.put(conn, proxyObject);
        return conn;
    }

    /**
     * A DataSource connects with its own configuration. Any other object is cast to Driver, so
     * null or a foreign type ends in an exception.
     */
    private static Connection getConnection(Object o, Properties driverProperties) throws Exception
    {
        Connection con = null;
        if ( o instanceof DataSource)
        {
            DataSource ds = (DataSource)o;
            con = ds.getConnection();
        }
        else
        {
            Driver drv = (Driver)o;
            // driver-url is removed so that it goes in as the url argument and not as a connection
            // property. This changes the caller's Properties object.
            String driverUrl = (String) driverProperties.remove("driver-url");
            con = drv.connect(driverUrl,driverProperties);
        }
        return con;
    }
	/**
	 * Stores val in the static jndiName field, which every user of the class shares.
	 */
	public static void setJndiName(String val)
    {
		jndiName = val;
	}

	/**
	 * Releases any proxy mapping first and then closes the connection. A connection without a
	 * mapping is simply closed.
	 */
	public static void closeConnection(Connection conn)
    {
		try
        {
            // The entry is removed before the proxy is closed, so it leaves the map even when
            // closing the proxy fails.
            DomainTcpForwarding fwd = connectionProxy.remove(conn);
            if ( fwd != null )
            {
                ClientDomainManager.closeDomainProxyMapping(fwd);
            }
		}
        catch ( Exception e)
        {
			// An Exception while closing the proxy is swallowed. The connection is still closed,
			// and any close error is ignored.
			try
            {
				conn.close();
				return;
			}
            catch ( Exception e1)
            {
                return;
            }
		}
        catch ( Throwable e)
        {
            // A Throwable that is not an Exception still gets the connection closed, but is then
            // rethrown.
            try
            {
                conn.close();
            }
            catch ( Exception e1){ }
            throw e;
        }
		// On the normal path close errors are ignored, so a failed close is never reported.
		try
        { conn.close(); }
        catch ( Exception e){}
	}
}
