package zenvizo.server;

import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.RollbackException;
import javax.transaction.Status;

import zenvizo.transaction.TransactionFactory;
import zenvizo.transaction.TxId;
import zenvizo.transaction.TxProxy;
import zenvizo.transaction.UserTransactionImpl;

/**
 * The server's UserTransaction (java:comp/UserTransaction): the pseudo transaction of
 * {@link UserTransactionImpl} on a factory of this server (empty factory url), whose transactions
 * hold their status: begun active, committed, rolled back, or marked for rollback (then a commit
 * is refused).
 */
public class ServerUserTransaction extends UserTransactionImpl
{
	private static final long serialVersionUID = 1L;
	static final AtomicLong ids = new AtomicLong();

	public ServerUserTransaction()
	{
		super("");
	}

	@Override
	protected TransactionFactory getLocalFactory()
	{
		return timeout -> new TxId(ids.incrementAndGet(), new Transaction(), "local");
	}

	/** A transaction of the server, with its status. */
	static class Transaction implements TxProxy
	{
		int status = Status.STATUS_ACTIVE;

		public synchronized void commit() throws RollbackException
		{
			if (status == Status.STATUS_MARKED_ROLLBACK)
			{
				status = Status.STATUS_ROLLEDBACK;
				throw new RollbackException("transaction marked for rollback");
			}
			status = Status.STATUS_COMMITTED;
		}

		public synchronized void rollback()
		{
			status = Status.STATUS_ROLLEDBACK;
		}

		public synchronized void setRollbackOnly()
		{
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		public synchronized int getStatus()
		{
			return status;
		}

		public void setTransactionTimeout(int seconds)
		{
			// the lease is the factory's: a local transaction does not expire
		}
	}
}
