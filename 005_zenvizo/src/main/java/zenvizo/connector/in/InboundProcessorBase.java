package zenvizo.connector.in;

import java.lang.reflect.Method;

import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;

import zenvizo.connector.cci.RequestReply;

/**
 * Handles one request that a listener received: process(target) reads it (from a socket ...) and
 * calls onRequest, which hands it to the endpoint (the message-driven bean) and returns its reply.
 */
public abstract class InboundProcessorBase implements Work
{
	protected ActivationSpecBase as;
	protected MessageEndpointFactory endpointFactory;
	protected ListenerBase listener;
	Object target;

	static final Method ON_REQUEST;
	static
	{
		try
		{
			ON_REQUEST = RequestReply.class.getMethod("onRequest", Object.class);
		}
		catch (NoSuchMethodException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Takes the spec and endpoint factory of the listener.
	 */
	public void configure(ListenerBase l)
	{
		listener = l;
		as = l.getActivationSpec();
		endpointFactory = l.getEndpointFactory();
	}

	void setTarget(Object t)
	{
		target = t;
	}

	public abstract void process(Object target) throws Exception;

	public void run()
	{
		try
		{
			process(target);
		}
		catch (Throwable t)
		{
			if (listener != null) listener.logError(t);
			else t.printStackTrace();
		}
	}

	public void release()
	{
	}

	/**
	 * Delivers request to a new endpoint and returns its reply.
	 */
	public Object onRequest(Object request) throws Exception
	{
		MessageEndpoint ep = endpointFactory.createEndpoint(null);
		try
		{
			ep.beforeDelivery(ON_REQUEST);
			try
			{
				return ((RequestReply) ep).onRequest(request);
			}
			finally
			{
				ep.afterDelivery();
			}
		}
		finally
		{
			ep.release();
		}
	}
}
