package zenvizo.connector.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * A connection manager that keeps the managed connections of each factory: a connection handle
 * closed by the application gives its managed connection back to the pool, one that failed is
 * destroyed.
 */
public class ConnectionPool implements ConnectionManager, ConnectionEventListener
{
	private static final long serialVersionUID = 1L;

	final Map<ManagedConnectionFactory, List<ManagedConnection>> free = new HashMap<ManagedConnectionFactory, List<ManagedConnection>>();
	final Map<ManagedConnection, ManagedConnectionFactory> all = new HashMap<ManagedConnection, ManagedConnectionFactory>();
	final Map<ManagedConnection, Long> opened = new HashMap<ManagedConnection, Long>();
	int maximum = Integer.MAX_VALUE;

	public void setMaximum(int maximum)
	{
		this.maximum = maximum;
	}

	public int getMaximum()
	{
		return maximum;
	}

	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException
	{
		ManagedConnection mc = null;
		synchronized (this)
		{
			List<ManagedConnection> l = free.get(mcf);
			if (l != null && !l.isEmpty())
			{
				Set<ManagedConnection> s = new HashSet<ManagedConnection>(l);
				mc = mcf.matchManagedConnections(s, null, cri);
				if (mc != null) l.remove(mc);
			}
			if (mc == null && all.size() >= maximum) throw new ResourceException("pool full (" + maximum + ")");
		}
		if (mc == null)
		{
			mc = mcf.createManagedConnection(null, cri);
			mc.addConnectionEventListener(this);
			synchronized (this)
			{
				all.put(mc, mcf);
				opened.put(mc, System.currentTimeMillis());
			}
		}
		return mc.getConnection(null, cri);
	}

	public void connectionClosed(ConnectionEvent ev)
	{
		ManagedConnection mc = (ManagedConnection) ev.getSource();
		synchronized (this)
		{
			ManagedConnectionFactory mcf = all.get(mc);
			if (mcf == null) return;
			try
			{
				mc.cleanup();
			}
			catch (ResourceException e)
			{
				remove(mc);
				return;
			}
			List<ManagedConnection> l = free.get(mcf);
			if (l == null) free.put(mcf, l = new ArrayList<ManagedConnection>());
			if (!l.contains(mc)) l.add(mc);
		}
	}

	public void connectionErrorOccurred(ConnectionEvent ev)
	{
		remove((ManagedConnection) ev.getSource());
	}

	synchronized void remove(ManagedConnection mc)
	{
		ManagedConnectionFactory mcf = all.remove(mc);
		opened.remove(mc);
		if (mcf != null && free.get(mcf) != null) free.get(mcf).remove(mc);
		try
		{
			mc.destroy();
		}
		catch (ResourceException ignored)
		{
		}
	}

	/**
	 * Destroys every managed connection.
	 */
	public synchronized void destroy()
	{
		for (Iterator<ManagedConnection> it = new ArrayList<ManagedConnection>(all.keySet()).iterator(); it.hasNext();) remove(it.next());
		free.clear();
	}

	/**
	 * Each managed connection of the pool with the time it was opened, and whether it is free.
	 */
	public synchronized Map<ManagedConnection, Object[]> getConnections()
	{
		Map<ManagedConnection, Object[]> m = new HashMap<ManagedConnection, Object[]>();
		for (Map.Entry<ManagedConnection, ManagedConnectionFactory> e : all.entrySet())
		{
			List<ManagedConnection> l = free.get(e.getValue());
			m.put(e.getKey(), new Object[] { opened.get(e.getKey()), Boolean.valueOf(l != null && l.contains(e.getKey())) });
		}
		return m;
	}

	public synchronized int size()
	{
		return all.size();
	}

	public void localTransactionStarted(ConnectionEvent ev)
	{
	}

	public void localTransactionCommitted(ConnectionEvent ev)
	{
	}

	public void localTransactionRolledback(ConnectionEvent ev)
	{
	}
}
