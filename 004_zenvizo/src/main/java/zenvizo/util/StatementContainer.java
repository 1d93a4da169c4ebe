/*
 * Wraps one PreparedStatement so that rows can be queued and later flushed together while their
 * count is tracked. Callers queue a row with addBatch and flush with executeBatch, which runs the
 * batch and commits when auto-commit is off. It also logs failed or slow flushes and resets the
 * counter either way. Both methods and getCurrentBatch synchronize on the container, so the
 * statement and its counter change together.
 */
package zenvizo.util;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import zenvizo.process.Storage;

class StatementContainer {
	PreparedStatement statement;
	/**
	 * Start time in milliseconds of the last successful flush; it stays 0 until one succeeds and
	 * is not updated when a flush fails.
	 */
	long lastExec;
	/**
	 * Rows queued since the last flush; executeBatch resets it to 0 on both success and failure.
	 */
	int currentBatch = 0;
	long execPeriod;
	boolean debug;

	StatementContainer (long ep, PreparedStatement ps, boolean dbg)
	{
		execPeriod = ep;
		statement = ps;
		debug = dbg;
	}

	PreparedStatement getPreparedStatement ()
	{
		return statement;
	}

	synchronized void addBatch ()
		throws SQLException 
	{
		statement.addBatch ();
		currentBatch++;
	}

	synchronized void executeBatch ()
		throws SQLException
	{
		// With nothing queued, no database call is made and lastExec is left unchanged.
		if (currentBatch > 0)
		{
			// Taken before executing, so delta covers both executeBatch and commit, and lastExec
			// records when the flush began.
			long now = System.currentTimeMillis ();
			int[] ret = null;
			try
			{
				ret = statement.executeBatch ();
				statement.clearParameters ();
				// The commit is only needed when auto-commit is off, because otherwise the driver
				// has already committed each statement.
				if (!statement.getConnection ().getAutoCommit ())
					statement.getConnection ().commit ();
			}
			catch (SQLException x)
			{
				System.err.println ("ExecBatch ERROR " + statement + " size " + currentBatch +
								  " " + x + " updates :");
				int[] upds = null;
				// Only a BatchUpdateException carries per-row update counts; each count is printed
				// on its own line with a 1-based index.
				if (x instanceof BatchUpdateException)
					upds = ((BatchUpdateException)x).getUpdateCounts ();
				if (upds != null)
				{
					for (int i = 0; i < upds.length; i++)
						System.err.println ("\t" + (i+1) + "\t" + upds[i]);
				}
				// must remove batch or we will retry forever !!!
				statement.clearBatch ();
				statement.clearParameters ();
				currentBatch = 0;
				x.printStackTrace ();
				return;
			}
			// Integer division in the message truncates, so 12,500 ms against a 10,000 ms limit
			// prints 12s exceeds 10s.
			int delta = (int) (System.currentTimeMillis () - now);
			if (delta >= Storage.getLaggingMaxDuration ())
			{
				Throwable x = new Throwable ();
				x.getStackTrace ();
				System.err.println ("Storage lagging in " + statement +
									" batch size " + currentBatch + " for " +
									(delta/1000) + "s exceeds " + (Storage.getLaggingMaxDuration () / 1000) + "s!"); 
			}
			currentBatch = 0;
			lastExec = now;
		}
	}

	synchronized int getCurrentBatch ()
	{
		return currentBatch;
	}
}
