package zenvizo.transaction;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import zenvizo.util.URLParser;

/** implement a pseudo user transaction
 *
 */
public
class UserTransactionImpl
implements UserTransaction, Status, Serializable, Remote
{

	int lease=120;
	URLParser parsedURL;
	String factoryURL;
	transient TransactionFactory factory;


	/** constructor setting the TransactionFactory URL
	 * @param factUrl String with local reference or target to look up
	 */
	public UserTransactionImpl(String factUrl)
	{
		factoryURL=factUrl;
	}


	/** constructor
	 */
	public UserTransactionImpl()
	{
	}


	/**
	 * Create a new pseudo transaction (nested transactions are not supported)
	 *
	 * @throws NotSupportedException if a transaction is already active
	 * @throws SystemException
	 */
	public
	void begin()
	throws NotSupportedException, SystemException
	{

		// A fresh TxContext is only a view of the calling thread's association; the transaction
		// state is not held in this object.
		TxContext ctx = new TxContext();
		// Only one transaction per thread: a second begin() before commit or rollback is refused
		// rather than nested.
		if ( ctx.get() != null )
			throw new NotSupportedException("nested transactions");
		if ( factoryURL == null && factory == null )
			throw new SystemException("unknown TransactionFactory url");
		// The factory is transient, so after deserialization it is null and is looked up again
		// from factoryURL on the next begin().
		if ( factory == null ) {
			factory = (TransactionFactory) getFactory();
		}
		// Hook runs before any transaction exists, so an exception here leaves the thread
		// unassociated.
		beforeBegin();

		try {
			TxId id = (TxId) factory.create(lease);
			// The id is bound to the thread before the proxy is set, so a failure in setTxProxy
			// still leaves the thread associated and the next begin() is refused.
			ctx.set(id);
			// parsedURL is only set by getFactory() for a non-empty URL, so a local or injected
			// factory never becomes the proxy here.
			if ( parsedURL != null
					&& "rmi".equals(parsedURL.getProtocol())
					) {
				id.setTxProxy(factory);
			}
		}
		catch (Exception t) {
			t.printStackTrace();
			throw new SystemException(t.toString());
		}
		postBegin();
	}


	/**
	 * create the factory to be used by this transaction.
	 * Valid URLs can be empty (local), rmi, acp or http
	 *
	 * @throws SystemException wrapping the underlying exception
	 */
	Object getFactory()
	throws SystemException, NotSupportedException
	{

		if (factoryURL == null)
			throw new SystemException("null");

		// An empty URL selects getLocalFactory(), which returns null unless overridden; begin()
		// would then fail on the null factory.
		if ( factoryURL.length() == 0 )
			// an empty url means we use a local factory
			// -> overwrite getLocalFactory()
			factory = getLocalFactory();
		else {
			try {
				// is it RMI or 'real' ACP ?
				parsedURL = new URLParser(factoryURL);
				String proto = parsedURL.getProtocol();
				if ( "acp".equals(proto) || "http".equals(proto) ) {
					// Loaded by name so the proxy class is needed only when an acp or http URL is
					// actually used.
					Class fc = Class.forName("zenvizo.transaction.AcpTxProxy");
					Class params[] = { String.class };
					Constructor ct = fc.getDeclaredConstructor(params);
					Object args[] = new Object[1];
					args[0] = factoryURL;
					factory = (TransactionFactory) ct.newInstance(args);
				} else if ( "rmi".equals(proto) ) {
					// The bound object is treated as a home: its no-argument create() is called
					// reflectively and its result must be a TransactionFactory.
					Object home = Naming.lookup(factoryURL);
					Method mt = home.getClass().getMethod(
							"create", (Class[])null);
					factory = (TransactionFactory) mt.invoke(home, (Object[]) null);
				} else
					throw new NotSupportedException(factoryURL);
			} catch (MalformedURLException x) {
				if ( factoryURL != null )
					throw new NotSupportedException(factoryURL);
			} catch (NotBoundException x) {
				throw new SystemException("TransactionFactory:" + x.toString());
			} catch (AccessException x) {
				throw new SystemException("TransactionFactory:" + x.toString());
			} catch (RemoteException x) {
				throw new SystemException("TransactionFactory:" + x.toString());
			} catch (InvocationTargetException x) {
				throw new SystemException(x.getTargetException().toString());
			} catch (IllegalArgumentException x) {
				throw new SystemException(x.toString());
			} catch (IllegalAccessException x) {
				throw new SystemException(x.toString());
			} catch (ClassNotFoundException x) {
				throw new SystemException(x.toString());
			} catch (NoSuchMethodException x) {
				throw new SystemException(x.toString());
			} catch (InstantiationException x) {
				throw new SystemException(x.toString());
			} catch (ClassCastException x) {
				throw new SystemException(x.toString());
			}
		}
		// The result is also stored in the factory field, so later calls reuse it.
		return factory;
	}


	/**
	 * Commit the transaction which has been associated with the calling thread.
	 */
	public
	void commit()
	throws RollbackException, HeuristicMixedException,
	HeuristicRollbackException, SecurityException,
	IllegalStateException, SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = ctx.get();
		if ( id == null )
			throw new IllegalStateException("Inactive "
					+ Thread.currentThread() + " " + ctx);
		else {
			try {
				// The proxy must implement TxProxy; any other type is reported as unsupported by
				// class name.
				TxProxy rtx = (TxProxy) id.getTxProxy();
				rtx.commit();
				postComplete(true);
			} catch (ClassCastException x) {
				String txname = id.getTxProxy().getClass().getName();
				throw new SystemException("unsupported " + txname);
			} catch (RemoteException x) {
				x.printStackTrace();
				throw new SystemException(x.toString());
			} finally {
				// The thread association is always cleared, even when commit fails, so a failed
				// commit cannot be retried or rolled back on this thread.
				ctx.set(null);
			}
		}
	}


	/**
	 * 'Roll back' the transaction which has been associated with the calling thread.
	 */
	public
	void rollback()
	throws IllegalStateException, SecurityException, SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = ctx.get();
		if ( id == null )
			throw new IllegalStateException("Inactive");
		else {
			try {
				TxProxy rtx = (TxProxy) id.getTxProxy();
				rtx.rollback();
				postComplete(false);
			} catch (ClassCastException x) {
				String txname = id.getTxProxy().getClass().getName();
				throw new SystemException("unsupported " + txname);
			} catch (RemoteException x) {
				throw new SystemException(x.toString());
			} finally {
				ctx.set(null);
			}
		}
	}


	/**
	 * Set Seconds of lease to specified value for the Transaction
	 */
	public
	void setTransactionTimeout(int seconds)
	throws SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = ctx.get();
		// With an active transaction the new timeout is forwarded to it; the transaction stays
		// associated with the thread.
		if ( id != null ) {
			try {
				TxProxy rtx = (TxProxy) id.getTxProxy();
				rtx.setTransactionTimeout(seconds);
			} catch (ClassCastException x) {
				String txname = id.getTxProxy().getClass().getName();
				throw new SystemException("unsupported " + txname);
			} catch (RemoteException t) {
				throw new SystemException(t.toString());
			}
		}
		// The stored lease applies to transactions begun later: setTransactionTimeout(30) before
		// begin() makes begin() request create(30).
		lease=seconds;
	}


	/**
	 * Mark the transaction which has been associated with the calling thread
	 * for rollback only (it cannot be committed any more).
	 */
	public
	void setRollbackOnly()
	throws IllegalStateException, SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = ctx.get();
		if ( id == null )
			throw new IllegalStateException("Inactive");
		else {
			try {
				TxProxy rtx = (TxProxy) id.getTxProxy();
				// The transaction stays associated with the thread, to be rolled back (or refused
				// its commit) by the caller.
				rtx.setRollbackOnly();
			} catch (ClassCastException x) {
				String txname = id.getTxProxy().getClass().getName();
				throw new SystemException("unsupported " + txname);
			} catch (RemoteException t) {
				throw new SystemException(t.toString());
			}
		}
	}


	/**
	 * Get the status of the transaction associated with the calling thread.
	 */
	public
	int getStatus()
	throws SystemException
	{
		TxContext ctx = new TxContext();
		TxId id = ctx.get();
		if ( id == null )
			return STATUS_NO_TRANSACTION;
		else {
			try {
				TxProxy rtx = (TxProxy) id.getTxProxy();
				return rtx.getStatus();
			} catch (ClassCastException x) {
				String txname = id.getTxProxy().getClass().getName();
				throw new SystemException("unsupported " + txname);
			} catch (RemoteException t) {
				throw new SystemException(t.toString());
			}
		}
	}


	public
	long getTid()
	{
		TxContext ctx = new TxContext();
		try {
			// Returns -1 when no transaction is bound to the thread.
			return ctx.get().getTid();
		} catch (NullPointerException x) {
			return -1;
		}
	}


	/**
	 * Override to supply a factory for an empty URL.
	 */
	protected
	TransactionFactory getLocalFactory() { return null; }

	protected void beforeBegin() throws SystemException {}
	protected void postBegin() throws SystemException {}
	/**
	 * Called with true after commit and with false after rollback.
	 */
	protected void postComplete(boolean how) throws SystemException {}


	public
	String toString()
	{
		StringBuffer sb = new StringBuffer("<user-transaction>\n");
		if ( factory != null )
			sb.append("\t<factory>").append(factory.getClass().getName()).append("</factory>\n");
		else
			sb.append("\t<factory></factory>\n");
		sb.append("\t<factory-url>").append(factoryURL).append("</factory-url>\n");
		TxContext ctx = new TxContext();
		TxId id = ctx.get();
		if ( id != null )
			sb.append(id.toString());
		else
			sb.append("<tx-id></tx-id>\n");
		sb.append("</user-transaction>\n");
		return sb.toString();
	}

}
