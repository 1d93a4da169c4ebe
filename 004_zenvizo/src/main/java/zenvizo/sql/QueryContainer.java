/*
 * Keeps, for one query text, a list of StatementContainer entries that hold its prepared
 * statements, along with what is learned from its results: a column mapping (meta), an optional
 * result class, and a map from column names to type codes. add uses contains, which matches
 * statements by identity, so a second entry for the same statement object is refused. getMeta
 * builds the column mapping from the first result set it is given and reuses it afterwards. Every
 * getMeta call also refreshes the timestamp that isExpired measures.
 */
package zenvizo.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import zenvizo.util.DomainProxyMapper;

/**
 Holds the cached statements and result meta data of one query.
*/
class QueryContainer extends LinkedList
{
    /**
     * A new object for each container; toString and the debug output print it to tell containers
     * apart.
     */
    Object id;
    /**
     * Null until getMeta fills it. It then holds a single column name, the configured result
     * column, or a map from normalized column names to column references.
     */
    Object meta;
    boolean call;
    String query;
    long timestamp;
    String findResultColumn;
    Class resultClass;
    HashMap colClass; // key => colname, value Integer
    boolean noMeta;
    boolean debug;

    QueryContainer(String q, String frc)
    {
        super();
        colClass = new HashMap();
        noMeta = false;
       id = new Object();
       query = q;
       findResultColumn = frc;
       timestamp = System.currentTimeMillis();
    }

    QueryContainer(String q)
    {
        this(q, null);
    }

    public void setDebug (boolean how)
    {
        debug = how;
    }
    /**
     * A Statement is compared by reference with the statement inside each entry; any other object
     * falls back to the list's equals-based search.
     */
    public synchronized boolean contains(Object ent)
    {
        if (ent instanceof Statement)
        {
            Iterator i = iterator();
            while (i.hasNext())
            {
                StatementContainer sc = (StatementContainer) i.next();
                if (ent == sc.getStatement())
                {
                    return true;
                }
            }
            return false;
        } else {
            return super.contains(ent);
        }
    }

    /**
     * Returns false and leaves the list unchanged when the entry's statement is already held. The
     * nested contains call takes the same lock again, which Java monitors allow.
     */
    public synchronized boolean add(Object o)
    {
        if (o instanceof StatementContainer)
        {
            PreparedStatement ps = ((StatementContainer)o).getStatement();
            if (contains(ps))
            {
                return false;
            }
        }
        return super.add(o);
    }
    
    public synchronized Object remove(int i)
    {
        return super.remove(i);
    }

    public synchronized boolean remove(Object o)
    {
        return super.remove(o);
    }

    /**
     * Restarts the expiry clock, marking the container as just used.
     */
    void reset()
    {
       timestamp = System.currentTimeMillis();
    }

    /**
     * Requires meta to already hold a Map; the name is stored with idx as its value.
     */
    void put(String name, String idx)
    {
       ((Map) meta).put(name, idx);
    }

    void setResultClass(Class rc)
    {
        resultClass = rc;
    }
    Class getResultClass()
    {
        return resultClass;
    }

    void setNoMeta()
    {
        noMeta = true;
    }
    
    public void setFindResultColumn(String rc)
    {
        findResultColumn = rc;
    }
    
    /**
     * When both names are given, the Java class name is looked up in SmartQuery.javaMapping and
     * its type code is stored; an unknown class name throws IllegalArgumentException carrying that
     * name. If either argument is null, every stored mapping is cleared.
     */
    public void setColClass (String name, String cn)
    {
        if (name != null && cn != null)
        {
            Integer ct = (Integer) SmartQuery.javaMapping.get(cn);
            if (ct == null) {
                throw new java.lang.IllegalArgumentException(cn);
            } else {
                colClass.put(name, ct);
            }
        } else {
            colClass.clear();
        }
    }

    Map getColClass()
    {
        return colClass;
    }

    synchronized Object getMeta(ResultSet result)
    throws SQLException
    {
        reset();
        if (debug) DomainProxyMapper.printMessage("GET-META no " + noMeta + " class " + resultClass + " id " + id);
        // Once setNoMeta has been called, no mapping is ever built.
        if (noMeta) {
            return null;
        }
        // Built from the first result set only. For a call (setCall true) nothing is built, and
        // whatever meta holds is returned as is.
        if (meta == null)
            if (!call)
            {
                ResultSetMetaData rmd = result.getMetaData();
                int ncol = rmd.getColumnCount();

                if (debug) {
                    DomainProxyMapper.printMessage("\tncol:" + ncol);
                    for (int i = 0; i < ncol; i++)
                    {
                        int k = i + 1;
                        String cata = rmd.getCatalogName(k);
                        String cname = rmd.getColumnName(k);
                        String ccname = rmd.getColumnClassName(k);
                        String clabel = rmd.getColumnLabel(k);
                        String ctypename = rmd.getColumnTypeName(k);
                        String schema = rmd.getSchemaName(k);
                        String tname = rmd.getTableName(k);
                        DomainProxyMapper.printMessage("\tcolumn " + k);
                        DomainProxyMapper.printMessage("\t\tcatalog:" + cata + " schema:" + schema + " table:" + tname);
                        DomainProxyMapper.printMessage("\t\tcolname:" + cname + " label:" + clabel + " class:" + ccname + " type:" + ctypename);
                    }
                }

                // A one-column result maps to that column's name; an empty name becomes null.
                if (ncol == 1) {
                    meta = rmd.getColumnName(1);
                    if (meta != null && ((String) meta).length() == 0)
                    {
                       meta = null;
                    }
                } else {
                    // An explicit result column takes the place of a column map.
                    if (findResultColumn != null)
                    {
                        meta = findResultColumn;
                    } else {
                        HashMap cols = new HashMap();
                        String ft = rmd.getTableName(1);
                        if (debug) DomainProxyMapper.printMessage("\tgetMeta tableName [" + ft + "]");
                        boolean compose = false;
                        // compose becomes true when the first column's table name is non-blank and
                        // some later column comes from a different table.
                        if (ft != null)
                        {
                            if (ft.trim().length() > 0)
                            {
                                for (int i=1; i < ncol; i++)
                                {
                                    if (!ft.equals(rmd.getTableName(i + 1)))
                                    {
                                        if (debug) DomainProxyMapper.printMessage("\tgetMeta compose true [" + rmd.getTableName(i + 1) + "]");
                                        compose = true;
                                        break;
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < ncol; i++)
                        {
                            String colname = rmd.getColumnName(i + 1);
                            String tablename =  rmd.getTableName(i + 1);

                            // For example, with column ID from ORDERS and NAME from CUSTOMER, the
                            // map gets the key normalizeColName("ORDERS_ID") with the value
                            // "ORDERS.ID". Without compose, the key is the normalized bare name
                            // and the value is the bare name.
                            if (compose && tablename != null && !"".equals(tablename))
                            {
                                StringBuffer sb = new StringBuffer(tablename);
                                sb.append('.').append(colname);
                                StringBuffer csb = new StringBuffer(tablename);
                                csb.append('_').append(colname);
                                cols.put(SmartQuery.normalizeColName(csb.toString()), sb.toString());
                            } else {
                                cols.put(SmartQuery.normalizeColName(colname), colname);
                            }
                        }
                        meta = cols;
                    }
                }
                return meta;
            } else
            {
            return meta;
        }
        return meta;
    }

    void setCall(boolean how)
    {
       call = how;
    }

    /**
     * For example, with the timestamp at 1000 ms, now at 7000 ms and to set to 5000, the 6000 ms
     * gap exceeds the limit, so the container counts as expired.
     */
    boolean isExpired(long to)
    {
       return System.currentTimeMillis() - timestamp > to;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("QueryContainer [");
        sb.append(query);
        sb.append("] colClass:").append(colClass.toString());
        sb.append(" resClass:").append(resultClass);
        sb.append(" size:").append(size()).append(" id:");
        sb.append(id.toString());
        return sb.toString();
    }
}
