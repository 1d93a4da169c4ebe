package zenvizo.server;

import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.axis.MessageContext;

/**
 * The base of the Axis service classes generated to publish a session bean: each generated method
 * hands the request's SOAP context to the bean (setMessageContext), calls it, and brings the
 * properties and message the bean changed back into the response (updateMessageContext).
 */
public class WebsvcEjbProxy
{
	protected String url;
	protected String jndi;
	JaxrpcMessageContext sent;

	/**
	 * The home bound at jndi (in the server at url when given).
	 */
	protected Object createHome() throws NamingException
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		if (url != null && url.length() > 0) env.put(Context.PROVIDER_URL, url);
		return new InitialContext(env).lookup(jndi);
	}

	/**
	 * Hands the current Axis request's context to the next call of bean.
	 */
	protected void setMessageContext(Object bean)
	{
		MessageContext mc = MessageContext.getCurrentContext();
		sent = mc == null ? null : new JaxrpcMessageContext(mc);
		SessionContainer.setIncomingMessageContext(sent);
	}

	/**
	 * Copies the properties the bean set during the call into the Axis context.
	 */
	protected void updateMessageContext(Object bean)
	{
		SessionContainer.setIncomingMessageContext(null);
		MessageContext mc = MessageContext.getCurrentContext();
		if (mc == null || sent == null) return;
		for (Iterator it = sent.getPropertyNames(); it.hasNext();)
		{
			String n = (String) it.next();
			mc.setProperty(n, sent.getProperty(n));
		}
	}
}
