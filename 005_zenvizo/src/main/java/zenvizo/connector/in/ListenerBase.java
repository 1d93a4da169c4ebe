package zenvizo.connector.in;

import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

/**
 * The listener an inbound adapter runs for an endpoint: process() waits for requests (on a
 * socket, a mailbox ...) while isRunning(), and hands each to an InboundProcessorBase through
 * scheduleWork; release() stops it.
 */
public abstract class ListenerBase implements Work
{
	protected ActivationSpecBase activSpec;
	protected MessageEndpointFactory endpointFactory;
	protected WorkManager workManager;
	protected boolean debug;
	volatile boolean running;

	public void setActivationSpec(ActivationSpecBase spec)
	{
		activSpec = spec;
	}

	public ActivationSpecBase getActivationSpec()
	{
		return activSpec;
	}

	public MessageEndpointFactory getEndpointFactory()
	{
		return endpointFactory;
	}

	public void setEndpointFactory(MessageEndpointFactory endpointFactory)
	{
		this.endpointFactory = endpointFactory;
	}

	public WorkManager getWorkManager()
	{
		return workManager;
	}

	public void setWorkManager(WorkManager workManager)
	{
		this.workManager = workManager;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * Called once before process(); the spec and factory are set.
	 */
	public void initialize() throws Exception
	{
		debug = debug || "true".equals(activSpec.getDebug());
		running = true;
	}

	/**
	 * Waits for and dispatches requests until release().
	 */
	public abstract void process() throws Exception;

	public boolean isRunning()
	{
		return running;
	}

	public void release()
	{
		running = false;
	}

	public void run()
	{
		try
		{
			process();
		}
		catch (Throwable t)
		{
			logError(t);
		}
		finally
		{
			running = false;
		}
	}

	/**
	 * Runs processor on target in the work manager (a thread of its own without one).
	 */
	public void scheduleWork(final InboundProcessorBase processor, Object target) throws WorkException
	{
		processor.setTarget(target);
		if (workManager != null) workManager.scheduleWork(processor);
		else
		{
			Thread t = new Thread(processor, "inbound-" + activSpec.getPortName());
			t.setDaemon(true);
			t.start();
		}
	}

	public void logError(Throwable t)
	{
		System.err.println(getClass().getName() + " [" + activSpec.getProcessName() + "/" + activSpec.getPortName() + "] : " + t);
		if (debug) t.printStackTrace();
	}
}
