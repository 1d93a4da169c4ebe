/*
 * Maps a live connection to a Hibernate dialect class name in two steps. First, getDriver reads
 * the driver name from the connection metadata and turns it into a package-like key. Then
 * getDialect walks that key's dotted prefixes until one matches the dialects table. getDialect
 * lowercases its argument at once, so a null from getDriver cannot be passed on to it.
 */
package zenvizo.process.bi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.StringTokenizer;

import zenvizo.util.ClassVersion;

@ClassVersion( date = "07/04/2020", reason = "MySql 5")
public class HibernateDialect 
{
    /**
     * Keys are lower-case package prefixes and values are Hibernate dialect class names.
     */
    static HashMap dialects = new HashMap();
    static
    {
        dialects.put("org.hsqldb", "org.hibernate.dialect.HSQLDialect");
        dialects.put("org.h2", "org.hibernate.dialect.H2Dialect");
        dialects.put("com.mysql5", "org.hibernate.dialect.MySQL5Dialect");
        dialects.put("com.mysql", "org.hibernate.dialect.MySQLDialect");
        dialects.put("org.gjt.mm.mysql", "org.hibernate.dialect.MySQLDialect");
        dialects.put("oracle.jdbc", "org.hibernate.dialect.Oracle10gDialect");
        dialects.put("com.sybase", "org.hibernate.dialect.SybaseAnywhereDialect");
        dialects.put("com.informix", "org.hibernate.dialect.InformixDialect");
        dialects.put("com.microsoft", "org.hibernate.dialect.SQLServerDialect");
        dialects.put("com.ibm.as400", "org.hibernate.dialect.DB2400Dialect");
        dialects.put("com.ibm.db2", "org.hibernate.dialect.DB2Dialect");
        dialects.put("org.postgresql", "org.hibernate.dialect.PostgreSQLDialect");
        dialects.put("net.sourceforge.jtds", "org.hibernate.dialect.SQLServerDialect");
    }
    /**
     * Parallel arrays: a driver name containing driverStr[i] gives driverClass[i]. The first match
     * wins, so MYSQL-5 must stay before MYSQL. SYBASE and ADAPTIVE share one class.
     */
    final static String[] driverStr = {"HSQL", "H2", "MYSQL-5", "MYSQL", "ORACLE", "SYBASE", "ADAPTIVE", "MICROSOFT", "POSTGRES" };
    final static String[] driverClass = {"org.hsqldb.drv", "org.h2.drv", "com.mysql5.drv", "com.mysql.drv", "oracle.jdbc.drv", "com.sybase.drv", "com.sybase.drv", "com.microsoft.drv", "org.postgresql" };

    public static String getDriver(Connection connection)
    {
        if ( connection == null )
        {
            System.err.println("HibernateDialect connection is null, returning null.");
            return null;
        }
        try
        {
            DatabaseMetaData meta = connection.getMetaData();
            String driver = meta.getDriverName().toUpperCase();
            if ( driver.indexOf("MYSQL") != -1 )
            {
                // A MySQL driver on a server above major version 4 is replaced by the marker
                // MYSQL-5. That marker gives com.mysql5.drv and then MySQL5Dialect. Older servers
                // keep the full name and reach com.mysql.drv.
                if ( meta.getDatabaseMajorVersion() > 4 )
                {
                    driver = "MYSQL-5";
                }
            }
            System.err.println("Search driver for "+driver);
            for ( int i=0; i<driverStr.length; i++)
            {
                if ( driver.indexOf(driverStr[i]) != -1 )
                    return driverClass[i];
            }
        }
        catch (SQLException e)
        {
            // A metadata failure gives null, just like an unrecognised driver name.
            return null;
        }
        return null;
    }

    public static String getDialect(String driver)
    {
        driver = driver.toLowerCase();
        StringTokenizer st = new StringTokenizer(driver,".");
        StringBuilder sb = new StringBuilder();
        int i=0;
        // try ever longer package prefixes of the driver class name
        while (st.hasMoreTokens())
        {
            // The shortest matching prefix wins. com.mysql5.drv tries com and then com.mysql5,
            // which gives MySQL5Dialect. For net.sourceforge.jtds.jdbc.Driver the third prefix is
            // the one that matches.
            if ( i > 0 )
                sb.append('.');
            sb.append(st.nextToken());
            String dial = (String) dialects.get(sb.toString());
            if ( dial != null )
                return dial;
            i++;
        }
        // Reached when no prefix matched, and also for an empty name, which yields no tokens.
        throw new IllegalArgumentException("Unknown dialect for : "+driver);
    }
}
