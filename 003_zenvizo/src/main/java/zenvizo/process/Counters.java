/*
 * Hands out a run counter per process name, optionally qualified by a domain, kept in a static map
 * for the life of the class. The first call for a name seeds it from the Storage.countInstances
 * query. Later calls only increment in memory, all under one lock on the map.
 */
package zenvizo.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.NamingException;

/**
 * this class returns a counter of the number of times this process has been run,
 * initialised from the database
 */


public class Counters
{
    static HashMap<String,Integer> counters = new HashMap<String,Integer>();

    public static int getCounter( Storage storage, String proc ) throws SQLException
    {
        return( getCounter( storage, null, proc ) );
    }
    public static int getCounter( Storage storage, String dom, String proc ) throws SQLException
    {
        synchronized( counters )
        {
            StringBuilder sb = new StringBuilder();
            // The map key is dom/proc, or just proc with no domain, so one process in different
            // domains counts apart.
            if( dom !=null ) sb.append(dom).append('/');
            sb.append(proc);
            String pn = sb.toString();
            Integer count = counters.get(pn);
            if( count == null )
            {
                PreparedStatement ps = null;
                ResultSet rs = null;
                try
                {
                    // The connection is the storage's own, kept for its later statements.
                    Connection connection = storage.getConnection();
                    ps = connection.prepareStatement(Storage.countInstances);
                    ps.setString(1, proc);
                    if( dom != null )ps.setString(2, dom);
                    rs = ps.executeQuery();
                    // With no row the count starts at -1, so the first call returns 0; a stored
                    // count of 5 makes the first call return 6, then 7.
                    count = -1;
                    if( rs.next() )count = rs.getInt(1);
                }
                catch( NamingException nx )
                { SQLException sx = new SQLException(nx.toString()); sx.initCause(nx); throw sx; }
                finally
                {
                    try { if( rs != null ) rs.close(); }
                    finally { if( ps != null ) ps.close(); }
                }
            }
            // At Integer.MAX_VALUE the counter wraps to 0 instead of overflowing.
            if( count == Integer.MAX_VALUE )count = -1;
            count++;
            counters.put( pn, count );
            return( count );
        }
    }
}
