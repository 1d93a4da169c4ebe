package zenvizo.connector;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.transaction.xa.XAResource;

/**
 * What the managed connections of the adapters share: the listeners told when a handle is closed
 * or fails, the log writer, the user and device the connection is bound to, and the name of the
 * state it is in (for a terminal: the screen shown).
 */
public abstract class AbstractManagedConnection implements ManagedConnection
{
	protected List<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();
	protected PrintWriter logWriter;
	protected String userName;
	protected String deviceName;
	protected String stateName;

	public String getStateName()
	{
		return stateName;
	}

	public void setStateName(String stateName)
	{
		this.stateName = stateName;
	}

	public void addConnectionEventListener(ConnectionEventListener l)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(l)) listeners.add(l);
		}
	}

	public void removeConnectionEventListener(ConnectionEventListener l)
	{
		synchronized (listeners)
		{
			listeners.remove(l);
		}
	}

	/**
	 * Tells the listeners that the handle was closed by the application.
	 */
	public void fireConnectionClosed(Object handle)
	{
		ConnectionEvent ev = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
		ev.setConnectionHandle(handle);
		for (ConnectionEventListener l : copy()) l.connectionClosed(ev);
	}

	/**
	 * Tells the listeners that the connection cannot be used any more.
	 */
	public void fireConnectionError(Exception e)
	{
		ConnectionEvent ev = new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED, e);
		for (ConnectionEventListener l : copy()) l.connectionErrorOccurred(ev);
	}

	List<ConnectionEventListener> copy()
	{
		synchronized (listeners)
		{
			return new ArrayList<ConnectionEventListener>(listeners);
		}
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException
	{
		return new ManagedConnectionMetaDataImpl("Zenvizo " + getClass().getSimpleName(), "1.5", 0, userName, deviceName);
	}

	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter out)
	{
		logWriter = out;
	}

	protected void log(String msg)
	{
		if (logWriter != null) logWriter.println(getClass().getSimpleName() + " " + deviceName + " : " + msg);
	}

	public XAResource getXAResource() throws ResourceException
	{
		throw new NotSupportedException("XA");
	}

	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		throw new NotSupportedException("local transaction");
	}
}
