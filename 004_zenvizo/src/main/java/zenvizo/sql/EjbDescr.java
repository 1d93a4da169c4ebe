/*
 * Holds the settings that describe one bean to be generated from a database source (table,
 * procedure, function or command), covering naming, keys, find methods, column types, connection
 * details and statement limits. Most setters save the old value, store the new one and report the
 * change through the shared PropertyChangeSupport under the matching key constant, so listeners
 * registered with addPropertyChangeListener follow every edit. The setters for the generated class
 * name, the two debug flags, maxAvailSessions and tableHasPrimaryKey fire nothing. clone builds an
 * independent copy through the same setters, and getGeneratedBeanName derives a bean name from the
 * explicit name or the table.
 */
package zenvizo.sql;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import zenvizo.server.deploy.runtime.JdbcResource;

/**
 Contains all the information necessary<br>
 to generate a particular EJB.
*/
public class EjbDescr
{
    /**
     * Values for setGenerate; the field starts at GENERATE_SESSION, and the setter stores whatever
     * int it is given without checking it against these constants.
     */
    public static final int GENERATE_ENTITY  = 0x0001;
    public static final int GENERATE_SESSION = 0x0002;
    /**
     * Kinds of source the bean reads from, kept in srcType. The constructor picks SRC_TABLE.
     * getGeneratedBeanName treats SRC_COMMAND apart, because only the explicit name can name such
     * a bean.
     */
    public static final int SRC_TABLE        = 0;
    public static final int SRC_PROC         = 1;
    public static final int SRC_FUNC         = 2;
    public static final int SRC_COMMAND      = 3;

    // property change keys
    public static final String NAME             = "edName";
    public static final String PKGNAME          = "edPkg";
    public static final String TABLE            = "edTable";
    public static final String SYNONYM          = "edSynonym";
    public static final String CASEDEP          = "edCaseDep";
    public static final String PRIMKEY          = "edPrimK";
    public static final String PROTOCOL         = "edProto";
    public static final String DATASOURCE       = "edDs";
    public static final String COLUMNTYPE       = "edColumnT";
    public static final String FINDMETHOD       = "edFindM";
    public static final String GENERATE         = "edGener";

    /**
     * The keys below name the remaining observed properties. A listener added with
     * addPropertyChangeListener(key, listener) hears only the setter that fires that key.
     */
    public static final String JDBCRES          = "edJdbcRes";
    public static final String FETCHSIZE        = "edFetchS";
    public static final String MAXROWS          = "edMaxR";
    public static final String TIMEOUT          = "edTO";
    public static final String SRC_TYPE         = "edSrcType";
    public static final String SCHEMA           = "edSchema";
    public static final String CATALOG          = "edCatalog";
    public static final String TABLETYPE        = "edTableType";
    public static final String QUOTE            = "edQuote";
    public static final String CUSTOMERDOMAIN   = "edCustomerDomain";
    public static final String SSHDOMAINPROXY   = "edSshDomainProxy";

    /**
     * Stored exactly as passed to setGenerate; a new descriptor starts as a session bean.
     */
    int generate = GENERATE_SESSION;
    String name;
    String packageName;
    String table;
    String synonym;
    String quote;
    JdbcResource jdbcResource;
    boolean caseDep;
    /**
     * The array fields protocol, primaryKey, columnType and findMethod are stored and returned by
     * reference. A caller that edits the slots of a returned array changes this descriptor without
     * any event.
     */
    String[] protocol;
    String dataSource;
    String[] primaryKey;
    ColumnType[] columnType;
    FindMethod[] findMethod;
    int fetchSize;
    int maxRows;
    int timeout;
    /**
     * Read and written only through its own accessors; no event reports it, and clone leaves the
     * copy's value at zero.
     */
    int maxAvailSessions;
    int srcType;
    String schema;
    String catalog;
    String tableType;
    boolean debug;
    boolean debugGenerate;
    /**
     * Set without an event, but clone does carry it over to the copy.
     */
    boolean tableHasPrimaryKey;
    String generatedClassName;
    String customerDomain;
    String sshDomainProxy;

    /**
     * Used by every firing setter. Each instance, clones included, starts with its own empty
     * listener list.
     */
    protected PropertyChangeSupport change = new PropertyChangeSupport(this);

    public EjbDescr()
    {
        // Fetch size, row limit and timeout start at zero and the source starts as a table. quote
        // starts as a non-null string, so getQuote yields null only after setQuote(null).
        fetchSize = 0;
        maxRows   = 0;
        timeout   = 0;
        srcType   = SRC_TABLE;
        quote     = "";
    }


    /**
     * Fires NAME after storing. PropertyChangeSupport sends nothing when old and new are equal and
     * non-null, so setting the same name twice notifies only once.
     */
    public void setName(String val)
    {
        String old = name;
        name = val;
        firePropertyChange(NAME, old, name);
    }
    public String getName()
    {
        return name;
    }

    /**
     * Plain setter: listeners are never told about the generated class name.
     */
    public void setGeneratedClassName(String val)
    {
        generatedClassName = val;
    }
    public String getGeneratedClassName()
    {
        return generatedClassName;
    }

    public void setDebug(boolean val)
    {
        debug = val;
    }
    public boolean getDebug()
    {
        return debug;
    }

    public void setDebugGenerate(boolean val)
    {
        debugGenerate = val;
    }
    public boolean getDebugGenerate()
    {
        return debugGenerate;
    }


    public void setPackageName(String val)
    {
        String old = packageName;
        packageName = val;
        firePropertyChange(PKGNAME, old, packageName);
    }
    public String getPackageName()
    {
        return packageName;
    }



    public void setTable(String val)
    {
        String old = table;
        table = val;
        firePropertyChange(TABLE, old, table);
    }
    public String getTable()
    {
        return table;
    }

    public void setSynonym(String val)
    {
        String old = synonym;
        synonym = val;
        firePropertyChange(SYNONYM, old, synonym);
    }
    public String getSynonym()
    {
        return synonym;
    }

    
    public void setQuote(String val)
    {
        String old = quote;
        quote = val;
        firePropertyChange(QUOTE, old, quote);
    }
    public String getQuote()
    {
        return quote;
    }


    public void setCaseDep(boolean val)
    {
        boolean old = caseDep;
        caseDep = val;
        firePropertyChange(CASEDEP, old, caseDep);
    }
    public boolean getCaseDep()
    {
        return caseDep;
    }

    /**
     * The array is kept without copying. Arrays compare by identity, so a new array holding the
     * same keys still fires PRIMKEY, while passing the same array object again does not.
     */
    public void setPrimaryKey(String[] val)
    {
        String[] old = primaryKey;
        primaryKey = val;
        
        firePropertyChange(PRIMKEY, old, primaryKey);
    }
    public String[] getPrimaryKey()
    {
        return primaryKey;
    }

    public void setProtocol(String[] val)
    {
        String[] old = protocol;
        protocol = val;
        firePropertyChange(PROTOCOL, old, protocol);
    }
    public String[] getProtocol()
    {
        return protocol;
    }

    public void setDataSource(String val)
    {
        String old = dataSource;
        dataSource = val;
        firePropertyChange(DATASOURCE, old, dataSource);
    }
    public String getDataSource()
    {
        return dataSource;
    }

    public void setFindMethod(FindMethod[] val)
    {
        Object old = findMethod;
        findMethod = val;
        firePropertyChange(FINDMETHOD, old, findMethod);
    }
    public FindMethod[] getFindMethod()
    {
        return findMethod;
    }

    public void setColumnType(ColumnType[] val)
    {
        Object old = columnType;
        columnType = val;
        firePropertyChange(COLUMNTYPE, old, columnType);
    }
    public ColumnType[] getColumnType()
    {
        return columnType;
    }

    public void setGenerate(int what)
    {
        int old = generate;
        generate = what;
        firePropertyChange(GENERATE, old, generate);
    }
    public int getGenerate()
    {
        return generate;
    }


    /**
     * The resource is kept by reference; the event fires unless the same non-null object is set
     * again.
     */
    public void setJdbcResource(JdbcResource ds)
    {
        Object old = jdbcResource;
        jdbcResource = ds;
        firePropertyChange(JDBCRES, old, jdbcResource);
    }
    public JdbcResource getJdbcResource()
    {
        return jdbcResource;
    }

    public void setFetchSize(int val)
    {
        int old = fetchSize;
        fetchSize = val;
        firePropertyChange(FETCHSIZE, old, fetchSize);
    }
    public int getFetchSize()
    {
        return fetchSize;
    }

    public void setMaxRows(int val)
    {
        int old = maxRows;
        maxRows = val;
        firePropertyChange(MAXROWS, old, maxRows);
    }
    public int getMaxRows()
    {
        return maxRows;
    }

    public void setTimeout(int val)
    {
        int old = timeout;
        timeout = val;
        firePropertyChange(TIMEOUT, old, timeout);
    }
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Fires no event.
     */
    public void setMaxAvailSessions(int val)
    {
        maxAvailSessions = val;
    }
    public int getMaxAvailSessions()
    {
        return maxAvailSessions;
    }

    public void setSourceType(int val)
    {
        int old = srcType;
        srcType = val;
        firePropertyChange(SRC_TYPE, old, srcType);
    }
    public int getSourceType()
    {
        return srcType;
    }


    public void setSchema(String val)
    {
        String old = schema;
        schema = val;
        firePropertyChange(SCHEMA, old, schema);
    }
    public String getSchema()
    {
        return schema;
    }

    public void setCatalog(String val)
    {
        String old = catalog;
        catalog = val;
        firePropertyChange(CATALOG, old, catalog);
    }
    public String getCatalog()
    {
        return catalog;
    }

    public void setTableType(String val)
    {
        String old = tableType;
        tableType = val;
        firePropertyChange(TABLETYPE, old, tableType);
    }
    public String getTableType()
    {
        return tableType;
    }

    public void setCustomerDomain (String val)
    {
        String old = customerDomain;
        customerDomain = val;
        firePropertyChange (CUSTOMERDOMAIN, old, customerDomain);
    }
    public String getCustomerDomain ()
    {
        return customerDomain;
    }

    public void setSshDomainProxy (String val)
    {
        String old = sshDomainProxy;
        sshDomainProxy = val;
        firePropertyChange (SSHDOMAINPROXY, old, sshDomainProxy);
    }
    public String getSshDomainProxy ()
    {
        return sshDomainProxy;
    }

    /**
     * Listeners added here hear every fired key; the overload that takes a key hears only that
     * property.
     */
    public void addPropertyChangeListener(PropertyChangeListener x)
    {
        change.addPropertyChangeListener(x);
    }

    public void addPropertyChangeListener(String prop, PropertyChangeListener x)
    {
        change.addPropertyChangeListener(prop, x);
    }

    public void removePropertyChangeListener(PropertyChangeListener x)
    {
        change.removePropertyChangeListener(x);
    }

    public void removePropertyChangeListener(String prop, PropertyChangeListener x)
    {
        change.removePropertyChangeListener(prop, x);
    }

    protected void firePropertyChange(String key, Object old, Object value)
    {
        change.firePropertyChange(key, old, value);
    }

    /**
     * Boxes the flags so PropertyChangeSupport can compare and deliver them; setting a flag to its
     * current value sends nothing.
     */
    protected void firePropertyChange(String key, boolean old, boolean value)
    {
        change.firePropertyChange(key, new Boolean(old), new Boolean(value));
    }

    /**
     * Boxes the ints for delivery. For example, setFetchSize(50) on a fresh descriptor delivers
     * the old value 0 and the new value 50; setting 50 again sends nothing.
     */
    protected void firePropertyChange(String key, int old, int value)
    {
        change.firePropertyChange(key, new Integer(old), new Integer(value));
    }

    /**
     * Copies this descriptor into a fresh instance by calling each setter. The copy has no
     * listeners yet, so these calls reach no one, and this object's listeners are not notified
     * either. Primary key and protocol arrays are copied slot by slot. Find methods, column types
     * and the JDBC resource are cloned element by element. maxAvailSessions, debug and
     * debugGenerate keep the copy's defaults.
     */
    @Override
    public Object clone()
    {
        EjbDescr ed = new EjbDescr();

        ed.setName(getName());
        ed.setPackageName(getPackageName());
        ed.setGeneratedClassName(getGeneratedClassName());

        ed.setTable(getTable());
        ed.setSynonym(getSynonym());
        ed.setQuote(getQuote());
        ed.setCaseDep(getCaseDep());

        String[] str = getPrimaryKey();
        if (str != null)
        {
            // A new array holding the same strings, so later edits to the slots of either array
            // leave the other unchanged.
            String[] str2 = new String[str.length];
            int i;
            for (i = 0; i < str.length; i++ )
            {
                str2[i] = str[i];
            }

            ed.setPrimaryKey(str2);
        }

        str = getProtocol();
        if (str != null)
        {
            String[] str2 = new String[str.length];
            int i;
            for (i = 0; i < str.length; i++)
            {
                str2[i] = str[i];
            }
            ed.setProtocol(str2);
        }

        ed.setDataSource(getDataSource());

        FindMethod[] fm = getFindMethod();
        if (fm != null)
        {
            FindMethod[] fm2 = new FindMethod[fm.length];
            for (int i = 0; i < fm.length; i++)
                try
                {
                    // If an element cannot be cloned (a null slot included), the exception is
                    // swallowed and its slot in the copy stays null while the rest are still
                    // copied.
                    fm2[i] = (FindMethod) fm[i].clone();
                }
                catch(Exception e) { ; }
            ed.setFindMethod(fm2);
        }

        ColumnType[] ct = getColumnType();
        if (ct != null)
        {
            ColumnType[] ct2 = new ColumnType[ct.length];
            for (int i = 0; i < ct.length; i++)
                try
                {
                    ct2[i] = (ColumnType) ct[i].clone();
                }
                catch (Exception e) { ; }
            ed.setColumnType(ct2);
        }

        ed.setGenerate(getGenerate());

        try
        {
           // With no JDBC resource, or when cloning it fails, the exception is dropped and the
           // copy keeps a null resource.
           ed.setJdbcResource((JdbcResource) getJdbcResource().clone());
        }
        catch(Exception e) { ; }

        ed.setFetchSize(getFetchSize());
        ed.setMaxRows(getMaxRows());
        ed.setTimeout(getTimeout());
        ed.setSourceType(getSourceType());
        ed.setSchema(getSchema());
        ed.setCatalog(getCatalog());
        ed.setTableType(getTableType());
        ed.setTableHasPrimaryKey(getTableHasPrimaryKey());
        ed.setCustomerDomain(getCustomerDomain());
        ed.setSshDomainProxy (getSshDomainProxy());

        return ed;
    }

    public void setTableHasPrimaryKey(boolean b)
    {
        tableHasPrimaryKey = b;
    }
    public boolean getTableHasPrimaryKey()
    {
        return tableHasPrimaryKey;
    }



    /**
     * A non-empty explicit name is returned unchanged. Otherwise the table name is used in lower
     * case, except for a command source, which yields null. For example, name null, source
     * SRC_TABLE and table "ORDERS" give "orders"; the same with SRC_COMMAND gives null.
     */
    public String getGeneratedBeanName ()
    {
        if ( getName() != null && getName().length() > 0 )
        {
            return getName();
        }
        String nm = null;
        // sources for names
        if ( getSourceType() != SRC_COMMAND )
        {
            // for command source the name comes only from getName()
            nm = getTable();
        }

        if ( nm != null )
        {
            // An empty table name counts as no name, so callers get null rather than an empty bean
            // name.
            if ( nm.length() == 0 )
            {
                nm = null;
            }
            else
            {
                nm = nm.toLowerCase();
            }
        }
        return nm;
    }
}// end of class EjbDescr
