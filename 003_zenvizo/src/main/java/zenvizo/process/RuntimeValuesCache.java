/*
 * Holds runtime values in memory as nested maps keyed by domain, process name, integer category
 * and key, filled once from the ZENVIZO_BPM_RTVALUE table when the singleton is first requested.
 * Each public method folds a null, "*" or "default" domain into the empty string, so these
 * spellings share one entry. Reads, writes and removals are synchronized on the singleton, and
 * get(domain, proc) hands out copies so callers cannot change the cache. Debug tracing is switched
 * on per process through a dynamic configuration property checked by isDebug.
 */
package zenvizo.process;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.sql.StandaloneContext;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileContent;

/**
 * cache simple non final runtime values.
 *
 */
@ClassVersion(date={"05/07/2021","08/03/2022", "10/03/2022"},
                          reason={"First version.", "Bug in get(dom, proc, cat, key), if domain was * and the key was found, returned dn instead of val", "null * or default domain is processed the same way, as '' + use of DCP for debug can be set for certain process(es) only"})
public class RuntimeValuesCache
{
    // Property name read by isDebug; its values select which processes are traced.
    final static String dbg = "process.rtv.cached.debug";

    private static RuntimeValuesCache instance;
    // Used by load; main sets it first so load skips the Manager connection.
    private static Connection connection;


    // nested maps : domain-process-category-keys
    static HashMap<String,HashMap<String, HashMap<Integer, HashMap<String, String>>>> values = new HashMap();

    private RuntimeValuesCache()
    {
    }

    // The first call builds the cache and loads every row; if loading throws SQLException the
    // instance is reset to null, so this returns null and the next call tries again.
    public static synchronized RuntimeValuesCache getInstance()
    {
        if (instance == null)
        {
            try
            {
                instance = new RuntimeValuesCache();
                instance.load();
                if (isDebug(null))
                {
                    System.err.println("runtime values loaded in cache " + instance.toString());
                }
            }
            catch (SQLException x)
            {
                x.printStackTrace();
                instance = null;
            }            
        }
        return instance;
    }

    // Missing levels are created on the way down, and an existing key is overwritten.
    public synchronized void put(String domain, String proc, int cat, String key, String val)
    {
        if (domain == null || "*".equals(domain) || "default".equalsIgnoreCase(domain)) domain = "";
        
        HashMap<String, HashMap<Integer, HashMap<String, String>>> byDom = values.get(domain);
        if (byDom == null)
        {
            byDom = new HashMap();
            values.put(domain, byDom);
        }
        
        HashMap<Integer, HashMap<String, String>> byProc = byDom.get(proc);
        if (byProc == null)
        {
            byProc = new HashMap();
            byDom.put(proc, byProc);
        }

        HashMap<String, String> byCat = byProc.get(cat);
        if (byCat == null)
        {
            byCat = new HashMap();
            byProc.put(cat, byCat);
        }

        byCat.put(key, val);
    }

    // Returns a copy of the category map and of each key map inside it, so changes by the caller
    // never reach the cache; an unknown domain or process gives an empty map.
    public synchronized Map<Integer, HashMap<String, String>> get(String domain, String proc)
    {
        if (domain == null || "*".equals(domain) || "default".equalsIgnoreCase(domain)) domain = "";

        HashMap<String, HashMap<Integer, HashMap<String, String>>> byDom = values.get(domain);
        if (byDom == null) return new HashMap();

        HashMap<Integer, HashMap<String, String>> byProc = byDom.get(proc);
        if (byProc == null) return new HashMap();

        byProc = (HashMap<Integer, HashMap<String, String>>)byProc.clone();
        Iterator<Map.Entry<Integer, HashMap<String, String>>> it = byProc.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, HashMap<String, String>> entry = it.next();
            // The outer clone alone would still share the inner maps, so each one is replaced by
            // its own copy.
            entry.setValue((HashMap<String, String>)entry.getValue().clone());
        }
        
        return byProc;
    }

    
    // Returns null when any level is missing as well as when the key itself is absent; with debug
    // on, each missing level is logged separately.
    public synchronized String get(String domain, String proc, int cat, String key)
    {
        if (isDebug(proc))
        {
            System.err.println("RuntimeValuesCache.get domain=" + domain + " proc=" + proc + " cat=" + cat + " (" + getCategorie(cat)+ ") key=" + key);
            // The stack trace is only for locating callers; the exception is created and printed,
            // never thrown.
            if ("true".equals(DynamicConfigProperties.getProperty("process.rtv.cached.stack")))
                new Exception("TRACE_RTV_CACHE__NOT_ERROR").printStackTrace();
        }

        if (domain == null || "*".equals(domain) || "default".equalsIgnoreCase(domain)) domain = "";

        HashMap<String, HashMap<Integer, HashMap<String, String>>> byDom = values.get(domain);
        if (byDom == null)
        {
            if (isDebug(proc)) System.err.println("RuntimeValuesCache.get byDomain null");
            return null;
        }

        HashMap<Integer, HashMap<String, String>> byProc = byDom.get(proc);
        if (byProc == null)
        {
            if (isDebug(proc)) System.err.println("RuntimeValuesCache.get byProcess null");
            return null;
        }


        HashMap<String, String> byCat = byProc.get(cat);
        if (byCat == null)
        {
            if (isDebug(proc)) System.err.println("RuntimeValuesCache.get byCategory null");
            return null;
        }

        String rtv = byCat.get(key);
        
        if (isDebug(proc)) System.err.println("RuntimeValuesCache.get byKey got [" + rtv + "]");
        
        return rtv;
    }

    // Returns true only if the key existed; a category left empty is dropped, while its process
    // and domain entries stay.
    public synchronized boolean remove(String domain, String proc, int cat, String key)
    {
        if (domain == null || "*".equals(domain) || "default".equalsIgnoreCase(domain)) domain = "";

        HashMap<String, HashMap<Integer, HashMap<String, String>>> byDom = values.get(domain);
        if (byDom == null) return false;

        HashMap<Integer, HashMap<String, String>> byProc = byDom.get(proc);
        if (byProc == null) return false;

        HashMap<String, String> byCat = byProc.get(cat);
        if (byCat == null) return false;

        boolean didit = byCat.remove(key) != null;
        if (didit)
        {
            if (byCat.size() == 0) byProc.remove(cat);
        }

        return didit;
    }

    public synchronized boolean remove(String domain, String proc)
    {
        if (domain == null || "*".equals(domain) || "default".equalsIgnoreCase(domain)) domain = "";

        HashMap<String, HashMap<Integer, HashMap<String, String>>> byDom = values.get(domain);
        if (byDom == null) return false;

        boolean didit = byDom.remove(proc) != null;
        // The domain entry is dropped whenever it ends up empty.
        if (byDom.size() == 0)
            values.remove(domain);
        
        return didit;
    }

    // Removes a whole category, and the process entry too if that leaves it empty.
    public synchronized boolean remove(String domain, String proc, int cat)
    {
        if (domain == null || "*".equals(domain) || "default".equalsIgnoreCase(domain)) domain = "";

        HashMap<String, HashMap<Integer, HashMap<String, String>>> byDom = values.get(domain);
        if (byDom == null) return false;

        HashMap<Integer, HashMap<String, String>> byProc = byDom.get(proc);
        if (byProc == null) return false;

        boolean didit = byProc.remove(cat) != null;
        
        if (didit)
        {
            if (byProc.size() == 0) byDom.remove(proc);
        }

        return didit;
    }
    
    public String toString()
    {
        return values.toString();
    }
    
    // Uses the preset connection if there is one, otherwise asks Manager for one, then puts every
    // row through put and closes the result set, statement and connection.
    private synchronized void load() throws SQLException
    {
        if (connection == null)
            connection = Manager.getInstance().getConnection();
        
        String dom = "";
        String sql = "select " +
                     "DOMAIN_NAME, " +
                     "PROC_NAME, " +
                     "RT_CATEGORY, " +
                     "RT_KEY, " +
                     "RT_VALUE " +
                     "from ZENVIZO_BPM_RTVALUE";
        
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next())
        {
            // Null and "default" domains are mapped here; put also maps "*", so all three end up
            // under "".
            if (rs.getString(1) == null || "default".equalsIgnoreCase(rs.getString(1)))
                dom = "";
            else
                dom = rs.getString(1);
            
            put(dom, rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5));
        }
        rs.close();
        stmt.close();
        connection.close();
    }

    // Gives the category's display name, or the number as text when it has no entry in
    // ProcessRuntime.categories, for example when it is out of range.
    private String getCategorie(int cat)
    {
        try {
            return ProcessRuntime.categories[cat];
        } catch (Exception e) {
            return ""+cat;
        }
    }

    /**
     * Indicates whether runtime values debugging is enabled for a process.
     * to debug for all processes : process.rtv.cached.debug=all
     * to debug for process named Minimal : process.rtv.cached.debug=Minimal
     */
    public static boolean isDebug(String proc)
    {
        try
        {
            // Each returned entry either enables tracing for all processes or names part of a
            // process name.
            String [] t = DynamicConfigProperties.getQualifiedProperty(dbg);
            if (t != null)
            {
                for (int i = 0; i < t.length; i++)
                {
                    if ("all".equals(t[i]) || "true".equals(t[i]))
                        return true;

                    // Case-insensitive substring match: an entry "mini" traces a process named
                    // "Minimal"; a null proc matches only "all" or "true".
                    if ((proc != null) && (proc.toLowerCase().contains(t[i].toLowerCase())))
                        return true;
                }
                
                return false;
            }            
            return false;
        }
        catch (Exception x)
        {
            // A failure while reading the property turns tracing off rather than reaching the
            // caller.
            return false;
        }
    }


    // Reads a JDBC resource description from the XML file named by args[0], opens a connection
    // from it and prints the loaded cache plus two sample lookups.
    public static void main(String[] args) throws Exception
    {
        byte [] xml = FileContent.getContent(args[0]);
        
        XMLJava conv = new XMLJava();
        conv.setFormat("package.1=zenvizo.server.deploy.runtime");
        JdbcResource res = (JdbcResource)conv.convert(xml);

        Connection con = null;
        Properties driverProperties = new Properties();
        // prepareEnv yields either a DataSource or a Driver; for a Driver, the URL is taken out of
        // the properties before the rest are passed to connect.
        Object jdbc = StandaloneContext.prepareEnv(res, (String) null, driverProperties);
        if (jdbc instanceof DataSource)
            con = ((DataSource) jdbc).getConnection();
        else
        {
            Driver drv = (Driver) jdbc;
            String driverUrl = (String) driverProperties.remove("driver-url");
            con = drv.connect(driverUrl, driverProperties);
        }
        // Must be set before getInstance, because load only asks Manager when this field is null.
        connection = con;
        
        RuntimeValuesCache rtv = RuntimeValuesCache.getInstance();
        System.err.println(rtv.toString());
        // Looks up category 8, key "Start:batchSize", of process "Minimal" in the default domain.
        System.err.println("batchSize " + rtv.get("", "Minimal", 8, "Start:batchSize"));
        System.err.println("Minimal " + rtv.get("", "Minimal"));
    }
}
