package zenvizo.server;

import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Calls, for a CXF endpoint, the method of the session bean bound at jndiName, the SOAP message
 * context of the request being handed to the bean's container.
 */
public class CxfExecution
{
	final String jndiName;
	SOAPMessageContext messageContext;

	public CxfExecution(String jndiName)
	{
		this.jndiName = jndiName;
	}

	public void setMessageContext(SOAPMessageContext ctx)
	{
		messageContext = ctx;
	}

	/**
	 * Creates the bean from its home and calls its method named met with params.
	 */
	public Object execute(String met, Object[] params) throws Exception
	{
		Object home = new InitialContext().lookup(jndiName);
		Object bean = home.getClass().getMethod("create").invoke(home);
		Method m = null;
		for (Method c : bean.getClass().getMethods())
		{
			if (!c.getName().equals(met) || c.getParameterTypes().length != (params == null ? 0 : params.length)) continue;
			m = c;
			boolean ok = true;
			for (int i = 0; params != null && i < params.length; i++)
				if (params[i] != null && !wrap(c.getParameterTypes()[i]).isInstance(params[i])) ok = false;
			if (ok) break;
		}
		if (m == null) throw new NoSuchMethodException(jndiName + "." + met);
		SessionContainer.setIncomingMessageContext(messageContext);
		try
		{
			return m.invoke(bean, params);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof Exception) throw (Exception) t;
			throw e;
		}
		finally
		{
			SessionContainer.setIncomingMessageContext(null);
		}
	}

	static Class<?> wrap(Class<?> c)
	{
		if (!c.isPrimitive()) return c;
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == boolean.class) return Boolean.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == short.class) return Short.class;
		if (c == byte.class) return Byte.class;
		return Character.class;
	}
}
