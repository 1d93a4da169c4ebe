package zenvizo.server;

import java.util.Map;

import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPMessage;

/**
 * The container of a session bean, which may be called as a web service: during such a call it
 * holds the SOAP message context of the request (a JAX-RPC context or the JAX-WS context of CXF).
 */
public class SessionContainer extends Container
{
	static final ThreadLocal<Object> incoming = new ThreadLocal<Object>();

	Object messageContext;

	public SessionContainer(String applicationName, String ejbName, String jndiName, String customerDomain, ClassLoader classLoader, Map<String, Object> environment)
	{
		super(applicationName, ejbName, jndiName, customerDomain, classLoader, environment);
	}

	/**
	 * Hands the message context of a web service request to the next call of a bean made by this
	 * thread.
	 */
	public static void setIncomingMessageContext(Object ctx)
	{
		if (ctx == null) incoming.remove();
		else incoming.set(ctx);
	}

	@Override
	public <T> T call(java.util.concurrent.Callable<T> task) throws Exception
	{
		Object ctx = incoming.get();
		if (ctx == null) return super.call(task);
		incoming.remove();
		Object previous = messageContext;
		messageContext = ctx;
		try
		{
			return super.call(task);
		}
		finally
		{
			messageContext = previous;
			incoming.set(ctx);
		}
	}

	@Override
	public MessageContext getMessageContext()
	{
		if (messageContext instanceof MessageContext) return (MessageContext) messageContext;
		return super.getMessageContext();
	}

	/**
	 * The SOAP message of the web service request being served, or null.
	 */
	public SOAPMessage getSOAPMessage()
	{
		if (messageContext instanceof javax.xml.rpc.handler.soap.SOAPMessageContext) return ((javax.xml.rpc.handler.soap.SOAPMessageContext) messageContext).getMessage();
		if (messageContext instanceof javax.xml.ws.handler.soap.SOAPMessageContext) return ((javax.xml.ws.handler.soap.SOAPMessageContext) messageContext).getMessage();
		return null;
	}

	/**
	 * Sets a property of the web service call's context (sent back with the response).
	 */
	public void putMessageContextProperty(String name, Object value)
	{
		if (messageContext instanceof MessageContext) ((MessageContext) messageContext).setProperty(name, value);
		else if (messageContext instanceof javax.xml.ws.handler.MessageContext)
		{
			javax.xml.ws.handler.MessageContext mc = (javax.xml.ws.handler.MessageContext) messageContext;
			mc.put(name, value);
			mc.setScope(name, javax.xml.ws.handler.MessageContext.Scope.APPLICATION);
		}
		else throw new IllegalStateException(getEjbName() + " is not called as a web service");
	}

	public Object getMessageContextObject()
	{
		return messageContext;
	}
}
