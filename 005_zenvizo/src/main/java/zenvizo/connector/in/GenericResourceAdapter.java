package zenvizo.connector.in;

import java.util.HashMap;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;

/**
 * The inbound adapter of the plug-in ports: for each endpoint activated it creates the listener
 * named by the activation spec (ActivationSpecBase.getListenerClass), initializes it and runs it
 * as work; deactivation releases it.
 */
public class GenericResourceAdapter implements ResourceAdapter
{
	protected WorkManager workManager;
	protected Map<MessageEndpointFactory, ListenerBase> listeners = new HashMap<MessageEndpointFactory, ListenerBase>();

	public void start(BootstrapContext ctx) throws ResourceAdapterInternalException
	{
		if (ctx != null) workManager = ctx.getWorkManager();
	}

	public synchronized void stop()
	{
		for (ListenerBase l : listeners.values()) l.release();
		listeners.clear();
	}

	public void endpointActivation(MessageEndpointFactory mef, ActivationSpec spec) throws ResourceException
	{
		if (!(spec instanceof ActivationSpecBase)) throw new NotSupportedException(spec.getClass().getName());
		ActivationSpecBase as = (ActivationSpecBase) spec;
		if (as.getResourceAdapter() == null) as.setResourceAdapter(this);
		as.validate();
		ListenerBase l = createListener(as);
		l.setActivationSpec(as);
		l.setEndpointFactory(mef);
		l.setWorkManager(workManager);
		try
		{
			l.initialize();
		}
		catch (Exception e)
		{
			ResourceAdapterInternalException rx = new ResourceAdapterInternalException(as.getListenerClass() + " : " + e);
			rx.initCause(e);
			throw rx;
		}
		synchronized (this)
		{
			listeners.put(mef, l);
		}
		try
		{
			if (workManager != null) workManager.startWork(l);
			else
			{
				Thread t = new Thread(l, "listener-" + as.getProcessName() + "/" + as.getPortName());
				t.setDaemon(true);
				t.start();
			}
		}
		catch (WorkException e)
		{
			synchronized (this)
			{
				listeners.remove(mef);
			}
			l.release();
			throw e;
		}
	}

	/**
	 * A new listener of the spec's listener class, loaded like the spec.
	 */
	protected ListenerBase createListener(ActivationSpecBase as) throws ResourceException
	{
		try
		{
			ClassLoader cl = as.getClass().getClassLoader();
			return (ListenerBase) Class.forName(as.getListenerClass(), true, cl).newInstance();
		}
		catch (Exception e)
		{
			ResourceAdapterInternalException rx = new ResourceAdapterInternalException(as.getListenerClass() + " : " + e);
			rx.initCause(e);
			throw rx;
		}
	}

	public void endpointDeactivation(MessageEndpointFactory mef, ActivationSpec spec)
	{
		ListenerBase l;
		synchronized (this)
		{
			l = listeners.remove(mef);
		}
		if (l != null) l.release();
	}

	public XAResource[] getXAResources(ActivationSpec[] specs) throws ResourceException
	{
		return null;
	}
}
