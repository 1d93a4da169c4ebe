package zenvizo.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

/**
 * The context of a SOAP call handed to a bean: its serializable properties and its message
 * (kept as SerSOAPMessage, rebuilt on getMessage).
 */
public class JaxrpcMessageContext implements SOAPMessageContext, Serializable
{
	private static final long serialVersionUID = 1L;

	final Map<String, Object> properties = new HashMap<String, Object>();
	SerSOAPMessage message;
	transient SOAPMessage live;
	String[] roles = new String[0];

	public JaxrpcMessageContext()
	{
	}

	/**
	 * A copy of ctx: its serializable properties and, for a SOAP context, its message and roles.
	 */
	public JaxrpcMessageContext(MessageContext ctx)
	{
		for (Iterator it = ctx.getPropertyNames(); it.hasNext();)
		{
			String n = (String) it.next();
			Object v = ctx.getProperty(n);
			if (v instanceof Serializable) properties.put(n, v);
		}
		if (ctx instanceof SOAPMessageContext)
		{
			setMessage(((SOAPMessageContext) ctx).getMessage());
			roles = ((SOAPMessageContext) ctx).getRoles();
		}
	}

	public SOAPMessage getMessage()
	{
		if (live == null && message != null)
		{
			try
			{
				live = message.toSOAPMessage();
			}
			catch (Exception e)
			{
				throw new JAXRPCException(e);
			}
		}
		return live;
	}

	public void setMessage(SOAPMessage m)
	{
		live = m;
		try
		{
			message = m == null ? null : new SerSOAPMessage(m);
		}
		catch (Exception e)
		{
			throw new JAXRPCException(e);
		}
	}

	public String[] getRoles()
	{
		return roles;
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void removeProperty(String name)
	{
		properties.remove(name);
	}

	public boolean containsProperty(String name)
	{
		return properties.containsKey(name);
	}

	public Iterator getPropertyNames()
	{
		return properties.keySet().iterator();
	}
}
