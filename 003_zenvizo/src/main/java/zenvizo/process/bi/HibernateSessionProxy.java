/*
 * Wraps an untyped session object and forwards each operation by reflection to the session's
 * public method with the same name and parameter types, so callers need no compile-time link to
 * the session's class. Every forwarding method looks up its target method again on each call,
 * invokes it, and then, in all but one case, logs the call or its result when debug is set. That
 * log goes to the log4j logger named by loggerName with processName in brackets, or to standard
 * error when loggerName is null. beginTransaction and getTransaction wrap the session's
 * transaction in a HibernateTransactionProxy and copy these three settings into it at that moment,
 * so setDebug, setLoggerName and setProcessName should be called before any transaction is
 * obtained. An exception thrown by the session reaches the caller wrapped in
 * InvocationTargetException, and a missing method surfaces as NoSuchMethodException.
 */
package zenvizo.process.bi;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import zenvizo.util.ClassVersion;

import org.apache.log4j.Logger;

@SuppressWarnings({ "unchecked", "deprecation" })
@ClassVersion(date="14/04/2021",reason="loggerName")
public class HibernateSessionProxy implements Serializable {

	// The object that every call is forwarded to; only its runtime class is used to find methods,
	// so any object with matching public methods works.
	Object session;
	// When true, each forwarding method except get(String, Serializable) reports its call or its
	// result after the session call succeeds.
	boolean debug;
	// Chooses the log4j logger for debug output; while null, debug output goes to standard error
	// instead.
	String loggerName;
	// Used only as the bracketed prefix in logger output; the standard-error messages leave it
	// out.
	String processName;

	public HibernateSessionProxy(Object ses) {
		session = ses;
	}

	public void setDebug(boolean how) {
		debug = how;
	}
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void flush() throws Exception {
		// A null parameter-type array makes getMethod look for the no-argument overload; the
		// lookup is not cached and repeats on every call.
		Method mt = session.getClass().getMethod("flush", (Class[])null);
		mt.invoke(session, (Object[])null);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				// The standard-error fallback runs only when debug is set and no logger name was
				// given.
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public void clear() throws Exception {
		Method mt = session.getClass().getMethod("clear", (Class[])null);
		mt.invoke(session, (Object[])null);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public Connection close() throws Exception {
		Method mt = session.getClass().getMethod("close", (Class[])null);
		// The session's close must return a Connection or null; any other return type makes this
		// cast throw ClassCastException, and a null is passed back unchanged.
		Connection con = (Connection)mt.invoke(session, (Object[])null);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+con);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+con);
			}
		}
		return con;
	}

	public Serializable save(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		// getMethod needs an exact match on the declared parameter types, so the session must
		// declare save(Object) itself; save(SomeEntity) would not be found.
		Method mt = session.getClass().getMethod("save", pars);
		Serializable ser = null;
		try {
			// InvocationTargetException means the session's own save threw; the real cause is held
			// inside it.
			ser = (Serializable)mt.invoke(session, args);
		} catch(InvocationTargetException itx) { 
			// Before rethrowing, prints the entity's class loader next to the thread's context
			// class loader, so the two loaders involved can be compared.
			System.err.println("JB-Hibernate-proxy.save targetCL "
			+object.getClass().getClassLoader()
			+" contextCL "+Thread.currentThread().getContextClassLoader()
			+" : "+itx);
			// The exception is rethrown unchanged, so callers still receive the wrapper and have
			// to read its cause.
			throw itx; 
		}
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+ser);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+ser);
			}
		}
		return ser;
	}

	public Serializable save(String entity, Object object) throws Exception {
		// The entity name comes first, matching a session method declared exactly as save(String,
		// Object).
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("save", pars);
		Serializable ser = null;
		try {
			ser = (Serializable)mt.invoke(session, args);
		} catch(InvocationTargetException itx) { 
			System.err.println("JB-Hibernate-proxy.save targetCL "
			+object.getClass().getClassLoader()
			+" contextCL "+Thread.currentThread().getContextClassLoader()
			+" : "+itx);
			throw itx; 
		}
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+ser);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+ser);
			}
		}
		return ser;
	}

	public void saveOrUpdate(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("saveOrUpdate", pars);
		try {
			mt.invoke(session, args);
		} catch(InvocationTargetException itx) { 
			System.err.println("JB-Hibernate-proxy.saveOrUpdate targetCL "
			+object.getClass().getClassLoader()
			+" contextCL "+Thread.currentThread().getContextClassLoader()
			+" : "+itx);
			throw itx; 
		}
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public void saveOrUpdate(String entity, Object object) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("saveOrUpdate", pars);
		// Unlike the one-argument overload, this one prints no class loader details on failure;
		// the wrapped exception propagates directly.
		mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public void update(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("update", pars);
		mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public void update(String entity, Object object) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("update", pars);
		mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public Object merge(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("merge", pars);
		// Returns whatever the session's merge returns, which can be a different object from the
		// one passed in, so callers should keep using the returned object.
		Object obj = mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+obj);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+obj);
			}
		}
		return obj;
	}

	public Object merge(String entity, Object object) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, object };
		Method mt = session.getClass().getMethod("merge", pars);
		Object obj = mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+obj);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+obj);
			}
		}
		return obj;
	}
	public void refresh(Object object) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { object };
		Method mt = session.getClass().getMethod("refresh", pars);
		mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public HibernateTransactionProxy beginTransaction() throws Exception {
		// an already active transaction is reused instead of starting a new one
		HibernateTransactionProxy trans = getTransaction();
		// The current transaction is fetched through getTransaction first; when it is active, the
		// caller gets that transaction in a new proxy and the session's beginTransaction is never
		// invoked.
		if(trans.isActive()) return trans;
		// Reached only when the current transaction is inactive.
		Method mt = session.getClass().getMethod("beginTransaction", (Class[])null);
		Object tx = mt.invoke(session, (Object[])null);
		// A fresh proxy is built each time, carrying the debug, logger and process settings as
		// they are now; later setter calls here do not reach proxies already returned.
		HibernateTransactionProxy proxy = new HibernateTransactionProxy(tx);
		proxy.setDebug(debug);
		proxy.setLoggerName(loggerName);
		proxy.setProcessName(processName);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+proxy);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+proxy);
			}
		}
		return proxy;
	}
	public HibernateTransactionProxy getTransaction() throws Exception {
		Method mt = session.getClass().getMethod("getTransaction", (Class[])null);
		Object tx = mt.invoke(session, (Object[])null);
		// Every call wraps the transaction in a new proxy, so two proxies from two calls are never
		// the same object even when they wrap the same transaction.
		HibernateTransactionProxy proxy = new HibernateTransactionProxy(tx);
		proxy.setDebug(debug);
		proxy.setLoggerName(loggerName);
		proxy.setProcessName(processName);
		if(debug) {
			if(loggerName!=null) {
				// The logger is given the proxy's hash code, while the standard-error branch
				// prints its default toString, which also ends in a hash.
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+proxy.hashCode());
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+proxy);
			}
		}
		return proxy;
	}

	public Object get(Class clazz, Serializable id) throws Exception {
		// The exact types Class and Serializable must match the session's declared get(Class,
		// Serializable) overload.
		Class[] pars = { Class.class, Serializable.class };
		Object[] args = { clazz, id };
		Method mt = session.getClass().getMethod("get", pars);
		Object obj = mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+obj);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+obj);
			}
		}
		return obj;
	}

	public Object get(String entity, Serializable id) throws Exception {
		Class[] pars = { String.class, Serializable.class };
		Object[] args = { entity, id };
		Method mt = session.getClass().getMethod("get", pars);
		// This overload returns the result directly and writes no debug output.
		return mt.invoke(session, args);
	}
	public Object delete(String entity, Object id) throws Exception {
		Class[] pars = { String.class, Object.class };
		Object[] args = { entity, id };
		Method mt = session.getClass().getMethod("delete", pars);
		// For a session delete declared void, Method.invoke returns null, so this method then
		// returns null.
		Object obj = mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+obj);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+obj);
			}
		}
		return obj;
	}
	public Object delete(Object what) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { what };
		Method mt = session.getClass().getMethod("delete", pars);
		Object obj = mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+obj);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+obj);
			}
		}
		return obj;
	}

	public void evict(Object what) throws Exception {
		Class[] pars = { Object.class };
		Object[] args = { what };
		Method mt = session.getClass().getMethod("evict", pars);
		mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" called");
			}
		}
	}

	public Connection disconnect() throws Exception {
		Method mt = session.getClass().getMethod("disconnect", (Class[])null);
		// The same cast rule as close applies: the session's disconnect must return a Connection
		// or null.
		Connection con = (Connection)mt.invoke(session, (Object[])null);
		if(debug) {
			if(loggerName!=null) {
				// Only the connection's hash code, or the word null, is logged here rather than
				// its string form.
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns connection [ "
				+(con!=null?""+con.hashCode():"null")+" ]");
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns connection [ "+con+" ]");
			}
		}
		return con;
	}

	public Object createQuery(String query) throws Exception {
		Class[] pars = { String.class };
		Object[] args = { query };
		Method mt = session.getClass().getMethod("createQuery", pars);
		// The query object is returned untyped; callers must cast it or call it by reflection
		// themselves.
		Object obj = mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+obj);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+obj);
			}
		}
		return obj;
	}

	public Object createSQLQuery(String query) throws Exception {
		Class[] pars = { String.class };
		Object[] args = { query };
		Method mt = session.getClass().getMethod("createSQLQuery", pars);
		Object obj = mt.invoke(session, args);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HSP: "+mt.getName()+" returns "+obj);
			}
			else {
				System.err.println("HSP: "+mt.getName()+" returns "+obj);
			}
		}
		return obj;
	}

	// Exposes the raw session for operations this class does not forward.
	public Object getSession() { return session; }

	// Appends the text of the session's connection() result, or the text of any Throwable raised
	// while finding or calling it, so this method does not throw even when the session is null.
	public String toString() {
		String conn = null;
		try {
			Method mt = session.getClass().getMethod("connection", (Class[])null);
			conn = ""+mt.invoke(session, (Object[])null);
		} catch(Throwable th) {
			conn = th.toString();
		}
		return super.toString()+" "+conn;
	}
}
