/*
 * Wraps an untyped transaction object and forwards commit, rollback, begin and isActive to its
 * public no-argument methods of the same names by reflection. When debug is set, each call is
 * logged to the log4j logger named loggerName with processName in brackets, or to standard error
 * when loggerName is null. The setters are package-private, so logging is configured from within
 * this package, as HibernateSessionProxy does.
 */
package zenvizo.process.bi;

import java.lang.reflect.Method;

import zenvizo.util.ClassVersion;

import org.apache.log4j.Logger;

@ClassVersion(date="14/04/2021",reason="loggerName")
public class HibernateTransactionProxy {

	Object transaction;
	boolean debug;
	String loggerName;
	String processName;

	public HibernateTransactionProxy(Object tx) {
		transaction = tx;
	}

	void setDebug(boolean how) {
		debug = how;
	}
	void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}
	void setProcessName(String processName) {
		this.processName = processName;
	}

	public void commit() throws Exception {
		Method mt = transaction.getClass().getMethod("commit", (Class[])null);
		mt.invoke(transaction, (Object[])null);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HTP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HTP: "+mt.getName()+" called");
			}
		}
	}

	public void rollback() throws Exception {
		Method mt = transaction.getClass().getMethod("rollback", (Class[])null);
		mt.invoke(transaction, (Object[])null);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HTP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HTP: "+mt.getName()+" called");
			}
		}
	}

	public void begin() throws Exception {
		Method mt = transaction.getClass().getMethod("begin", (Class[])null);
		mt.invoke(transaction, (Object[])null);
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HTP: "+mt.getName()+" called");
			}
			else {
				System.err.println("HTP: "+mt.getName()+" called");
			}
		}
	}
	public boolean isActive() throws Exception {
		Method mt = transaction.getClass().getMethod("isActive", (Class[])null);
		// The result is cast to Boolean and unboxed; a primitive boolean return arrives boxed from
		// invoke, while a null return would throw NullPointerException here.
		Boolean active = (Boolean)mt.invoke(transaction, (Object[])null);
		boolean how = active.booleanValue();
		if(debug) {
			if(loggerName!=null) {
				Logger.getLogger(loggerName)
				.debug("["+processName+"] HTP: "+mt.getName()+" returns "+how);
			}
			else {
				System.err.println("HTP: "+mt.getName()+" returns "+how);
			}
		}
		return how;
	}
}
