package zenvizo.server;

import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

/**
 * The base of the JAX-RPC handlers generated for a web service: the handler class named by
 * handlerClass runs in the server, in the bean (WebsvcEjb) found at jndi; the context it changed
 * comes back into the web service's context. "handled" set to false in the context stops the
 * chain.
 */
public class JaxrpcHandler implements Handler
{
	protected String handlerClass;
	protected String url;
	protected String jndi;
	protected WebsvcEjb bean;
	protected HandlerInfo info;

	/**
	 * The home bound at jndi (in the server at url when given).
	 */
	protected Object createHome() throws NamingException
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		if (url != null && url.length() > 0) env.put(Context.PROVIDER_URL, url);
		return new InitialContext(env).lookup(jndi);
	}

	interface Step
	{
		JaxrpcMessageContext run(JaxrpcMessageContext c) throws Exception;
	}

	boolean call(MessageContext ctx, Step step)
	{
		try
		{
			JaxrpcMessageContext back = step.run(new JaxrpcMessageContext(ctx));
			for (Iterator it = back.getPropertyNames(); it.hasNext();)
			{
				String n = (String) it.next();
				ctx.setProperty(n, back.getProperty(n));
			}
			if (ctx instanceof SOAPMessageContext && back.getMessage() != null) ((SOAPMessageContext) ctx).setMessage(back.getMessage());
			return !Boolean.FALSE.equals(back.getProperty("handled"));
		}
		catch (Exception e)
		{
			throw new JAXRPCException(handlerClass + " : " + e, e);
		}
	}

	public boolean handleRequest(MessageContext ctx)
	{
		return call(ctx, c -> bean.handleRequest(handlerClass, c));
	}

	public boolean handleResponse(MessageContext ctx)
	{
		return call(ctx, c -> bean.handleResponse(handlerClass, c));
	}

	public boolean handleFault(MessageContext ctx)
	{
		return call(ctx, c -> bean.handleFault(handlerClass, c));
	}

	public void init(HandlerInfo info)
	{
		this.info = info;
	}

	public void destroy()
	{
		try
		{
			if (bean != null) bean.remove();
		}
		catch (Exception e)
		{
		}
		bean = null;
	}

	public QName[] getHeaders()
	{
		return info == null ? new QName[0] : info.getHeaders();
	}
}
