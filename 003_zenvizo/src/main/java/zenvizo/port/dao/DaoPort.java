/*
 * Turns example objects into HQL queries and runs them, along with save, saveOrUpdate, merge and
 * delete calls, through a Hibernate session held by one port instance. Every public data method
 * first calls initialize(). When a connection was passed to the constructor, initialize()
 * configures Hibernate locally on it; otherwise it looks up the data source, and the Hibernate
 * instance for application/portName, through JNDI and the server Manager. A criteria search walks
 * the bean's read-write properties twice: buildJoins adds joins for non-null associations and set
 * elements, and buildWhereClause adds named-parameter conditions for significant simple values
 * using the same aliases. Writes join a transaction opened with beginTransaction() or else commit
 * on their own, and after any failure the session is closed and reopened on the next call. The
 * NewOrUpdated variants also open a jdbc/bpm connection, which commit() and rollback() finish
 * together with the Hibernate transaction.
 */
package zenvizo.port.dao;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.JavaXML;
import zenvizo.process.bi.DBConnector;
import zenvizo.process.bi.HibernateDialect;
import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.process.bi.HibernateTransactionProxy;
import zenvizo.server.deploy.runtime.Hibernate;
import zenvizo.util.ClassVersion;
import zenvizo.util.JavaElementTypeMeta;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;

/**
 * Connection, session, transaction and query parameters live in plain instance fields with no
 * synchronization, so concurrent calls on one port share and overwrite that state.
 */
@ClassVersion(date = {"26/04/2011", "17/05/2011",
        "17/06/2011", "24/07/2013"},
        reason = {"Commented out session.evict(what) as it generated an AssertionFailure with Oracle. It seems that it could be necessary for calls made in a loop ?",
                "The joint on composed primary key class caused a NPE",
                "Added flush()",
                "Added DOMAIN_NAME column"
        })
public class DaoPort {

    static HashSet primitives;
    // Five placeholders in order: domain name, process name, DAO name, hash value, creation date;
    // prepared on the bpm connection by initializeBpm().
    static final String insertHash = "insert into ZENVIZO_BPM_DAO_HASH (DOMAIN_NAME,PROC_NAME,DAO_NAME,HASH_VALUE,CDATE) values(?,?,?,?,?)";
    // Returns HASH_VALUE only when a row matches all four keys including the hash itself, so an
    // empty result means that exact hash is not stored; also prepared in initializeBpm().
    static final String getHash = "select HASH_VALUE from ZENVIZO_BPM_DAO_HASH where DOMAIN_NAME=? and PROC_NAME=? and DAO_NAME=? and HASH_VALUE=?";
    static final String deleteProcessHash = "delete from ZENVIZO_BPM_DAO_HASH where DOMAIN_NAME=? and PROC_NAME=?";

    static {
        primitives = new HashSet();
        primitives.add("java.lang.Boolean");
        primitives.add("java.lang.Byte");
        primitives.add("java.lang.Character");
        primitives.add("java.lang.Double");
        primitives.add("java.lang.Float");
        primitives.add("java.lang.Integer");
        primitives.add("java.lang.Long");
        primitives.add("java.util.Date");
        primitives.add("java.util.Calendar");
        primitives.add("java.math.BigDecimal");
        primitives.add("java.math.BigInteger");
    }

    // Read from java:comp/env/zenvizo/application in container mode and joined with portName as
    // application/portName, the key under which the Manager is asked for the Hibernate resource.
    String application;
    // Non-null once initialize() has completed, which makes later initialize() calls return at
    // once; close() sets it back to null.
    Hibernate hibernate;
    // Opened in initialize() and set to null after any failed operation or close(); each operation
    // reopens it from hibernate on this.connection when it is null.
    HibernateSessionProxy session;
    // Non-null only between beginTransaction() and commit(), rollback() or a failed operation;
    // while set, write methods start it if inactive and leave committing to the caller.
    HibernateTransactionProxy transaction;
    ClassLoader classLoader;
    Connection connection;
    // Second connection to the jdbc/bpm data source, opened lazily by initializeBpm() with
    // auto-commit off and committed or rolled back by commit() and rollback().
    Connection bpmConnection;
    PreparedStatement getHashPs;
    PreparedStatement insertHashPs;
    // Standalone
    boolean standalone;
    // JNDI name relative to java:comp/env, used only in container mode; it must be set before the
    // first operation.
    String dataSource;

    String portName;

    // Named parameters for the current criteria query, cleared by search(Object, boolean) and
    // filled by buildWhereClause(); its keys match the :names written into the HQL.
    Map parameters = new HashMap();

    // Starts true, so traces go to stderr unless setDebug(false) is called; initialize() can only
    // raise it from the StderrTrace entry, never lower it.
    boolean debug = true;

    // True until the first initialize(), the only moment a constructor-supplied connection selects
    // standalone mode; after close() the next initialize() takes the JNDI path because connection
    // and hibernate are null.
    boolean first = true;

    public DaoPort() throws Exception {
    }

    // Supplying a connection makes the first initialize() use it directly and configure Hibernate
    // locally rather than through JNDI.
    public DaoPort(Connection con) throws Exception {
        this.connection = con;
    }

    // Sets up hibernate, classLoader and session once; the early return on a non-null hibernate
    // lets every public operation call it first at little cost.
    private void initialize() throws Exception {
        if (hibernate != null)
            return;

        if (this.connection != null && first) {
            standalone = true;
            first = false;
        } else {
            first = false;

            InitialContext initialContext = new InitialContext();

            try {
                // An absent or unreadable StderrTrace entry is ignored; only the exact string true
                // changes debug.
                String trace = (String) initialContext.lookup("java:comp/env/StderrTrace");
                if ("true".equals(trace))
                    debug = true;
            } catch (Exception x) {
            }

            // Unlike StderrTrace, a missing application entry throws a NamingException out of
            // initialize().
            application = (String) initialContext.lookup("java:comp/env/zenvizo/application");

            if (debug)
                System.err.println("DaoPort dataSource " + dataSource + " id " + application + "/" + portName);

            // Container mode requires dataSource to have been set, since it is appended to
            // java:comp/env/.
            DataSource ds = (DataSource) initialContext.lookup("java:comp/env/" + dataSource);
            this.connection = ds.getConnection();
            this.connection.setAutoCommit(false);

            // The Manager is reached by reflection: its static getInstance() returns the instance,
            // whose getHibernate(String) is called with the application/portName key.
            Class mgrClass = Class.forName("zenvizo.server.Manager");
            Method mt = mgrClass.getMethod("getInstance", (Class[]) null);
            Object manager = mt.invoke(null, (Object[]) null);

            Class[] args = new Class[]{String.class};
            mt = mgrClass.getMethod("getHibernate", args);

            Object[] pars = new Object[]{application + "/" + portName};
            hibernate = (Hibernate) mt.invoke(manager, pars);

            if (debug)
                System.err.println("DaoPort hibernate id " + pars[0] + " got " + hibernate);

            // A null result stops initialization here, leaving hibernate null so the next call
            // repeats the whole lookup.
            if (hibernate == null)
                throw new MissingResourceException("Not found Hibernate resource for " + pars[0], "Hibernate", (String) pars[0]);
        }

        // Standalone mode builds its own Hibernate with a mapping path under the apps directory of
        // the zenvizo.base system property and the JDBC driver derived from the connection; if
        // that property is unset, getProperty returns null and the StringBuilder constructor
        // throws NullPointerException.
        if (standalone) {
            hibernate = new Hibernate();
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("apps");
            sb.append(File.separatorChar).append("AdtDxCareIdentite");
            hibernate.addPath(sb.toString());
            hibernate.addId("DaoPort");

            // Auto-commit is turned off here too, so changes through this connection persist only
            // when a transaction commits.
            this.connection.setAutoCommit(false);

            String driver = HibernateDialect.getDriver(this.connection);
            System.err.println("Driver " + driver);
            hibernate.setDriver(driver);
            hibernate.configure();
        }

        // Used by buildJoins() to load the element classes named on Set properties; falls back to
        // this class's loader when the thread has none.
        classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = getClass().getClassLoader();
        }

        session = hibernate.getSession(this.connection);
        session.setDebug(debug);
    }

    // Opens the jdbc/bpm connection and prepares the hash lookup and insert statements once; later
    // calls do nothing while bpmConnection is non-null.
    private void initializeBpm() throws Exception {
        if (bpmConnection == null) {
            InitialContext initialContext = new InitialContext();
            DataSource ds = (DataSource) initialContext.lookup("java:comp/env/jdbc/bpm");
            bpmConnection = ds.getConnection();
            bpmConnection.setAutoCommit(false);
            getHashPs = bpmConnection.prepareStatement(getHash);
            insertHashPs = bpmConnection.prepareStatement(insertHash);
        }
    }

    @MethodInvisible(value = "true")
    public void setDebug(boolean val) {
        this.debug = val;
    }

    @MethodInvisible(value = "true")
    public void setDataSource(String val) {
        this.dataSource = val;
    }

    @MethodInvisible(value = "true")
    public String getDataSource() {
        return dataSource;
    }

    @MethodInvisible(value = "true")
    public void setPortName(String val) {
        this.portName = val;
    }

    @MethodInvisible(value = "true")
    public String getPortName() {
        return portName;
    }

    @MethodParameterNames(value = {"criteriaMessage"})
    @MethodReturnName(value = {"resultCollection"})
    public Iterator search(Object criteria) throws Exception {
        Iterator result = search(criteria, false);
        if (result == null)
            return null;

        return new CloningIterator(result, session);
    }

    @MethodParameterNames(value = {"hqlRequest"})
    @MethodReturnName(value = {"resultCollection"})
    public Iterator query(String hql) throws Exception {
        Iterator result = search(hql, new HashMap());

        if (result == null)
            return null;

        return new CloningIterator(result, session);
    }

    @MethodParameterNames(value = {"criteriaMessage"})
    @MethodReturnName(value = {"resultCollection"})
    public Iterator searchPhonetic(Object criteria) throws Exception {
        Iterator result = search(criteria, true);
        if (result == null)
            return null;
        return new CloningIterator(result, session);
    }

    @MethodParameterNames(value = {"criteriaMessage"})
    @MethodReturnName(value = {"resultCollection"})
    public Iterator searchNewOrUpdated(Object criteria) throws Exception {
        Iterator result = search(criteria, false);
        if (result == null)
            return null;
        initializeBpm();
        return new FilteringCloningIterator(result, this);
    }

    @MethodParameterNames(value = {"hqlRequest"})
    @MethodReturnName(value = {"resultCollection"})
    public Iterator queryNewOrUpdated(String hql) throws Exception {
        Iterator result = search(hql, new HashMap());

        if (result == null)
            return null;

        initializeBpm();
        return new FilteringCloningIterator(result, this);
    }

    // Builds select distinct alias from the fully qualified class as alias, then the joins, then
    // where true=true followed by one and-condition per significant property. Example: an
    // a.b.Person criteria whose only significant property is name = Sm% yields select distinct
    // person from a.b.Person as person  where true=true and person.name like :person_name, with
    // person_name bound to Sm%.
    private Iterator search(Object criteria, boolean phonetic) throws Exception {
        if (debug)
            System.err.println("DaoPort.search() " + criteria + " phonetic " + phonetic);

        if (criteria == null)
            return null;

        initialize();

        StringBuilder sb = new StringBuilder("select distinct ");

        // The alias is the simple class name with its first letter lowered, the same rule as
        // toProperty(), so it matches the curName from which buildJoins() and buildWhereClause()
        // start.
        int dot = criteria.getClass().getName().lastIndexOf(".");
        String name = criteria.getClass().getName().substring(dot + 1);
        StringBuilder cn = new StringBuilder();
        cn.append(Character.toLowerCase(name.charAt(0)));
        cn.append(name.substring(1));
        name = cn.toString();
        sb.append(name).append(" from ");
        sb.append(criteria.getClass().getName()).append(" as ");
        sb.append(name).append(" ");

        buildJoins(criteria, null, sb, new ArrayList());

        // With no significant property only true=true remains and every row of the class matches;
        // delete() uses this search, so an empty criteria deletes every row of that class.
        sb.append(" where true=true ");

        // Cleared before each criteria build because the map is a field that still holds the
        // previous search's values.
        parameters.clear();
        buildWhereClause(criteria, null, sb, new ArrayList(), phonetic);

        return search(sb.toString(), parameters);
    }

    // The local parameters map shadows the field: criteria searches pass the field, while query()
    // and queryNewOrUpdated() pass an empty map.
    private Iterator search(String hql, Map parameters) throws Exception {
        if (debug) {
            System.err.println("Dao query : " + hql);
            System.err.println("Dao params " + parameters);
        }

        // query(hql) and queryNewOrUpdated(hql) come here first: the session is set up once
        initialize();
        try {
            if (session == null) {
                session = hibernate.getSession(this.connection);
                session.setDebug(debug);
            }

            Query query = (Query) session.createQuery(hql);

            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                query.setParameter((String) entry.getKey(), entry.getValue());
            }
            query.setCacheable(true);
            Iterator result = query.iterate();
            // An empty result is reported as null, which every public caller passes straight back.
            if (!result.hasNext())
                return null;
            return result;
        } catch (Exception x) {
            transaction = null;
            if (session != null)
                session.close();
            session = null;
            throw x;
        }
    }

    @MethodInvisible(value = "true")
    public void close() {
        if (debug)
            System.err.println("DaoPort close " + this.connection);

        try {
            transaction = null;
            if (session != null)
                session.close();
            session = null;
        } catch (Exception x) {
            System.err.println(x);
        }
        try {
            if (this.connection != null)
                this.connection.close();
            this.connection = null;
            hibernate = null;
        } catch (Exception x) {
            System.err.println(x);
        }
        try {
            // The hash statements are null when initializeBpm() never ran; the inner catches
            // absorb the resulting NullPointerException so the bpm connection is still closed.
            try {
                getHashPs.close();
            } catch (Exception x) {
            }
            try {
                insertHashPs.close();
            } catch (Exception x) {
            }
            if (bpmConnection != null)
                bpmConnection.close();
            this.bpmConnection = null;
        } catch (Exception x) {
            System.err.println(x);
        }
    }

    @Override
    @MethodInvisible(value = "true")
    public void finalize() {
        close();
    }

    @MethodInvisible(value = "true")
    public void beginTransaction() throws Exception {
        if (debug)
            System.err.println("DaoPort beginTransaction " + transaction);

        if (transaction == null) {
            initialize();
            transaction = session.getTransaction();
        }
    }

    @MethodInvisible(value = "true")
    public void commit() throws Exception {
        if (debug)
            System.err.println("DaoPort commit " + transaction);

        if (transaction != null && transaction.isActive())
            transaction.commit();
        transaction = null;

        if (bpmConnection != null) {
            bpmConnection.commit();
        }
    }

    @MethodInvisible(value = "true")
    public void rollback() throws Exception {
        if (debug)
            System.err.println("DaoPort rollback " + transaction);

        if (transaction != null && transaction.isActive())
            transaction.rollback();
        transaction = null;

        if (bpmConnection != null) {
            bpmConnection.rollback();
        }
    }

    // Entry point for join building outside any set element, marked by index -1.
    private void buildJoins(Object object, String curName, StringBuilder sb, List processed) throws Exception {
        buildJoins(object, curName, sb, processed, -1);
    }

    // Appends joins for the associations the criteria object fills: a property whose type lies in
    // the criteria's package becomes one join when non-null, and a Set becomes one join per
    // element, aliased with its position. Aliases are property names and must stay identical to
    // the curName values buildWhereClause() uses. The processed list holds every name already
    // used, which stops cycles between entities that refer to each other.
    private void buildJoins(Object object, String curName, StringBuilder sb, List processed, int index) throws Exception {
        Class current = null;
        // A Class argument carries no values, so no joins are appended for it; only the names it
        // reaches are recorded in processed.
        if (object instanceof Class) {
            current = (Class) object;
            object = null;
        } else
            current = object.getClass();
        // Any property whose type name starts with this package prefix is treated as a mapped
        // association; a class in the default package has no dot, and substring(0, -1) throws.
        int dot = current.getName().lastIndexOf(".");
        String pkg = current.getName().substring(0, dot);

        if (curName == null) {
            curName = toProperty(current.getName());
            processed.add(curName);
        }

	// Inside a set element the alias gains the element index, so addresses becomes addresses0 for
	// the first element.
	if (index != -1)
	    curName += index;
        
	BeanInfo bi = Introspector.getBeanInfo(current);
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();

        for (int i = 0; i < pd.length; i++) {
            // Only read-write bean properties count, which also drops getClass().
            if (pd[i].getReadMethod() == null || pd[i].getWriteMethod() == null)
                continue;

            // the id property is not joined
            if ("id".equals(pd[i].getName()))
                continue;

            Class propClass = pd[i].getPropertyType();
            if (Class.class.equals(propClass))
                continue;

            String name = null;
            Object value = null;

            // Example: for an a.b.Person criteria whose city property holds a non-null a.b.City,
            // this appends join person.city as city and recurses into City with curName city.
            if (propClass.getName().startsWith(pkg)) {
                name = pd[i].getName();

                // do not follow circular hibernate associations
                if (processed.contains(name))
                    continue;
                processed.add(name);

                if (object != null) {
                    Method met = pd[i].getReadMethod();
                    if (met != null)
                        value = met.invoke(object, (Object[]) null);
                }

                if (value != null) {
                    sb.append("join ").append(curName);
                    sb.append('.').append(name);
                    sb.append(" as ").append(name);
                    if (index != -1)
                        sb.append(index);
                    sb.append(' ');
                    buildJoins(value, name, sb, processed, index);
                }
            } else if (Set.class.isAssignableFrom(propClass)) {
                Method met = pd[i].getWriteMethod();
                if (met == null)
                    continue;

                // The setter of a Set property must carry JavaElementTypeMeta naming the element
                // class; without it, an is null and an.value() throws NullPointerException.
                // Duplicates are detected by that class's property-style name, not by the set's
                // name.
                JavaElementTypeMeta an = met.getAnnotation(JavaElementTypeMeta.class);
                String clName = toProperty(an.value());

                // do not follow circular hibernate associations
                if (processed.contains(clName))
                    continue;
                processed.add(clName);

                name = pd[i].getName();
                propClass = classLoader.loadClass(an.value());

                if (object != null) {
                    met = pd[i].getReadMethod();
                    if (met != null) {
                        Object set = met.invoke(object, (Object[]) null);
                        if (set != null) {
                            Iterator it = ((Set) set).iterator();
			    int j = 0;
                            while (it.hasNext()) {
                                value = it.next();

                                // each set element gets its own alias: set name followed by its position
                                sb.append("join ").append(curName).append('.');
                                sb.append(name);
                                sb.append(" as ").append(name).append(j).append(' ');
                                // Passing j gives nested aliases inside this element the same
                                // suffix: the second addresses element is joined as addresses1,
                                // and its own associations are joined from addresses1 with aliases
                                // ending in 1.
                                buildJoins(value, name, sb, processed, j);

				j++;
                            }                            
                        }
                    }
                }
            }
        }
    }

    // Entry point for condition building outside any set element, marked by index -1.
    private void buildWhereClause(Object object, String curName,
            StringBuilder sb, List processed, boolean phonetic) throws Exception {
        buildWhereClause(object, curName, sb, processed, phonetic, -1);
    }

    // Adds one and-condition per significant simple property. It recurses into non-null
    // associations with the property name as alias and into each Set element with its index,
    // mirroring buildJoins() so every alias used here was declared as a join. Its processed list
    // is separate from the one used for joins.
    private void buildWhereClause(Object object, String curName,
            StringBuilder sb, List processed, boolean phonetic, int index) throws Exception {
        Class current = object.getClass();
        int dot = current.getName().lastIndexOf(".");
        String pkg = current.getName().substring(0, dot);

        if (curName == null) {
            curName = toProperty(current.getName());
            processed.add(curName);
        }

	if (index != -1)
	    curName += index;
        
	BeanInfo bi = Introspector.getBeanInfo(current);
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();

        for (int i = 0; i < pd.length; i++) {
            if (pd[i].getReadMethod() == null || pd[i].getWriteMethod() == null)
                continue;

            Class propClass = pd[i].getPropertyType();
            if (Class.class.equals(propClass))
                continue;

            Method rm = pd[i].getReadMethod();
            if (rm == null)
                continue;

            // The value is read before the type checks, so an association or set is followed only
            // when non-null, exactly as in buildJoins().
            Object val = rm.invoke(object, (Object[]) null);

            // do not put in where clause primitives with not significant value (NULL, 0)
            if (!isSignificant(val))
                continue;

            if (propClass.getName().startsWith(pkg)) {
                // do not follow circular hibernate associations
                if (processed.contains(pd[i].getName()))
                    continue;
                processed.add(pd[i].getName());
                buildWhereClause(val, pd[i].getName(), sb, processed, phonetic, index);
            } else if (Set.class.isAssignableFrom(propClass)) {
                Method met = pd[i].getWriteMethod();
                if (met == null)
                    continue;

                JavaElementTypeMeta an = met.getAnnotation(JavaElementTypeMeta.class);
                String clName = toProperty(an.value());

                // do not follow circular hibernate associations
                if (processed.contains(clName))
                    continue;
                processed.add(clName);

                // An empty set adds no condition, matching buildJoins(), which then adds no join
                // either.
                Iterator it = ((Set) val).iterator();

		int j = 0;
                while (it.hasNext()) {
                    val = it.next();
                    buildWhereClause(val, pd[i].getName(), sb, processed, phonetic, j);
		    j++;
                }
            } else {
                // Example: with phonetic on and name = Smith (more than three characters) this
                // writes and soundex(person.name) = soundex(:person_name); without phonetic, Sm%
                // writes and person.name like :person_name, and a value without % uses =.
                sb.append("and ");
                boolean soundex = false;
                if (phonetic && val instanceof String && ((String) val).length() > 3)
                    soundex = true;
                if (soundex)
                    sb.append("soundex(");
                sb.append(curName);
                sb.append(".").append(pd[i].getName());
                if (soundex)
                    sb.append(")");
                // A % in a soundex-compared string stays part of the value, because like is used
                // only when soundex is off.
                if (val instanceof String && ((String)val).indexOf('%') != -1 && !soundex)
                    sb.append(" like ");
                else
                    sb.append(" = ");
                // The parameter name is the alias, the index again inside a set element, an
                // underscore and the property, which keeps names unique across elements; for the
                // first addresses element the condition reads addresses0.street =
                // :addresses00_street because curName already carries the index.
                String name = curName;
		if (index != -1)
		    name += index;
		name += ("_" + pd[i].getName());
                if (soundex)
                    sb.append("soundex(");
                sb.append(':').append(name);
                if (soundex)
                    sb.append(")");
                sb.append(" ");
                parameters.put(name, val);
            }
        }
    }

    // Keeps the part after the last dot and lowers its first character, so a.b.PersonAddress gives
    // personAddress; a name without a dot is used whole.
    private String toProperty(String name) {
        int dot = name.lastIndexOf(".");
        String curName = name.substring(dot + 1);
        StringBuilder cn = new StringBuilder();
        cn.append(Character.toLowerCase(curName.charAt(0)));
        cn.append(curName.substring(1));
        curName = cn.toString();
        return curName;
    }

    @MethodParameterNames(value = {"message"})
    @MethodReturnName(value = {"savedMessage"})
    public Object save(Object what) throws Exception {
        if (debug)
            System.err.println("DaoPort.save() " + what);

        initialize();

        try {
            if (session == null) {
                session = hibernate.getSession(this.connection);
                session.setDebug(debug);
            }

            if (transaction != null) {
                if (!transaction.isActive())
                    transaction.begin();
            } else if (session.getTransaction() != null && !session.getTransaction().isActive()) {
                session.beginTransaction();
            }

            session.save(what);

            CloningIterator cloner = new CloningIterator();

            if (transaction == null)
                session.getTransaction().commit();

            return cloner.cloneObject(what);
        } catch (Exception x) {
            if (session != null) {
                if (session.getTransaction() != null && transaction == null)
                    session.getTransaction().rollback();
                transaction = null;
                session.close();
            }
            session = null;
            throw x;
        }
    }

    @MethodParameterNames(value = {"message"})
    @MethodReturnName(value = {"savedMessage"})
    public Object saveOrUpdate(Object what) throws Exception {
        if (debug)
            System.err.println("DaoPort.saveOrUpdate() " + what);

        initialize();

        Exception error = null;
        for (int loop = 0; loop < 2; loop++) {
            try {
                if (session == null) {
                    session = hibernate.getSession(this.connection);
                    session.setDebug(debug);
                }

                if (transaction != null) {
                    if (!transaction.isActive())
                        transaction.begin();
                } else if (session.getTransaction() != null && !session.getTransaction().isActive()) {
                    session.beginTransaction();
                }

                session.saveOrUpdate(what);

                if (transaction == null)
                    session.getTransaction().commit();

                CloningIterator cloner = new CloningIterator();
                return cloner.cloneObject(what);
            } catch (NonUniqueObjectException x) {
                // evict the conflicting instance and try once more
                session.evict(session.get(x.getEntityName(), x.getIdentifier()));
                error = x;
            } catch (InvocationTargetException x) {
                if (x.getCause() instanceof NonUniqueObjectException) {
                    // evict the conflicting instance and try once more
                    session.evict(session.get(((NonUniqueObjectException) x.getCause()).getEntityName(), ((NonUniqueObjectException) x.getCause()).getIdentifier()));
                    // The unwrapped cause is kept so the caller sees the Hibernate exception, not
                    // the reflection wrapper.
                    error = (Exception) x.getCause();
                } else {
                    if (session != null) {
                        if (session.getTransaction() != null && transaction == null)
                            session.getTransaction().rollback();
                        transaction = null;
                        session.close();
                    }
                    session = null;
                    throw (Exception) x.getCause();
                }
            } catch (Exception x) {
                if (session != null) {
                    if (session.getTransaction() != null && transaction == null)
                        session.getTransaction().rollback();
                    transaction = null;
                    session.close();
                }
                session = null;
                throw x;
            }
        }

        // Reached only after both attempts failed with a non-unique conflict.
        if (session != null) {
            if (session.getTransaction() != null && transaction == null)
                session.getTransaction().rollback();
            transaction = null;
            session.close();
        }

	throw error;
    }

    @MethodParameterNames(value = {"message"})
    @MethodReturnName(value = {"mergedMessage"})
    public Object merge(Object what) throws Exception {
        if (debug)
            System.err.println("DaoPort.merge() " + what);

        initialize();

        try {
            if (session == null) {
                session = hibernate.getSession(this.connection);
                session.setDebug(debug);
            }

            if (transaction != null) {
                if (!transaction.isActive())
                    transaction.begin();
            } else if (session.getTransaction() != null && !session.getTransaction().isActive()) {
                session.beginTransaction();
            }

            what = session.merge(what);

            if (transaction == null)
                session.getTransaction().commit();

            CloningIterator cloner = new CloningIterator();
            return cloner.cloneObject(what);
        } catch (Exception x) {
            if (session != null) {
                if (session.getTransaction() != null && transaction == null)
                    session.getTransaction().rollback();
                transaction = null;
                session.close();
            }
            session = null;
            throw x;
        }
    }

    @MethodParameterNames(value = {"criteriaMessage"})
    @MethodReturnName(value = {"deletedCount"})
    public int delete(Object what) throws Exception {
        if (debug)
            System.err.println("DaoPort.delete() " + what);

        initialize();

        try {
            if (session == null) {
                session = hibernate.getSession(this.connection);
                session.setDebug(debug);
            }

            int didit = 0;
            // On a query failure search() closes and nulls the session before the catch below
            // runs, which then finds session null.
            Iterator result = search(what, false);
            if (result != null) {
                if (transaction != null) {
                    if (!transaction.isActive())
                        transaction.begin();
                } else if (session.getTransaction() != null && !session.getTransaction().isActive()) {
                    session.beginTransaction();
                }

                while (result.hasNext()) {
                    session.delete(result.next());
                    didit++;
                }

                if (transaction == null)
                    session.getTransaction().commit();
            }

            return didit;
        } catch (Exception x) {
            if (session != null) {
                if (session.getTransaction() != null && transaction == null)
                    session.getTransaction().rollback();
                transaction = null;
                session.close();
            }
            session = null;
            throw x;
        }
    }

    @MethodParameterNames(value = {"emptyMessage"})
    @MethodReturnName(value = {"deletedCount"})
    public int deleteAll(Object what) throws Exception {
        if (debug)
            System.err.println("DaoPort.deleteAll() " + what);

        initialize();

        int dot = what.getClass().getName().lastIndexOf(".");
        String name = what.getClass().getName().substring(dot + 1);
        StringBuilder sb = new StringBuilder("delete ");
        sb.append(name);

        try {
            if (session == null) {
                session = hibernate.getSession(this.connection);
                session.setDebug(debug);
            }

            if (transaction != null) {
                if (!transaction.isActive())
                    transaction.begin();
            } else if (session.getTransaction() != null && !session.getTransaction().isActive()) {
                session.beginTransaction();
            }

            Query query = (Query) session.createQuery(sb.toString());

            int didit = query.executeUpdate();

            if (transaction == null)
                session.getTransaction().commit();

            return didit;
        } catch (Exception x) {
            if (session != null) {
                if (session.getTransaction() != null && transaction == null)
                    session.getTransaction().rollback();
                transaction = null;
                session.close();
            }
            session = null;
            throw x;
        }
    }

    // Pushes pending session changes to the connection without beginning or committing a
    // transaction, so they stay uncommitted until commit() or a write that commits its own
    // transaction.
    public void flush() throws Exception {
        if (debug)
            System.err.println("DaoPort.flush()");

        initialize();

        try {
            if (session == null) {
                session = hibernate.getSession(this.connection);
                session.setDebug(debug);
            }

            session.flush();
        } catch (Exception x) {
            if (session != null) {
                if (session.getTransaction() != null && transaction == null)
                    session.getTransaction().rollback();
                transaction = null;
                session.close();
            }
            session = null;
            throw x;
        }
    }

    // Examples: null, Integer 0, 0.0, the NUL or space character and the empty string are skipped,
    // while Boolean false and a string of spaces are kept; a primitive boolean property therefore
    // always adds a condition, and a zero value can never be searched for.
    private boolean isSignificant(Object val) {
        // do not put in where clause primitives with not significant value (NULL, 0)
        if (val == null)
            return false;

        if (val instanceof Number && ((Number) val).doubleValue() == 0)
            return false;

        if (val instanceof Character) {
            char cv = ((Character) val).charValue();
            if (cv == '\000' || cv == ' ')
                return false;
        }

        if (val instanceof String && ((String) val).length() == 0)
            return false;

        return true;
    }

    @MethodInvisible(value = "true")
    public static void main(String[] args) throws Exception {
        JavaXML convertor = new JavaXML();

        convertor.setFormat("check-circular=true");
        convertor.setFormat("class-comments=false");
        convertor.setFormat("date-time=iso");

        convertor.setFormat("exclude=jimRelationshipsForSubjectId1");
        convertor.setFormat("exclude=jimRelationshipsForSubjectId2");
        convertor.setFormat("exclude=session");
        convertor.setFormat("exclude=storedSnapshot");
        convertor.setFormat("exclude=directlyAccessible");
        convertor.setFormat("exclude=dirty");
        convertor.setFormat("exclude=rowUpdatePossible");
        convertor.setFormat("exclude=unreferenced");
        convertor.setFormat("exclude=role");
        convertor.setFormat("exclude=hibernateLazyInitializer");
        convertor.setFormat("exclude=key");
        convertor.setFormat("exclude=owner");

        Connection con = DBConnector.getConnection(args[0], null);

        boolean found = false;

        DaoPort port = new DaoPort(con);

        if (!found)
            System.err.println("Nothing found!");

        port.close();
    }


}
