package zenvizo.server.system.management;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * A managed object of the server (J2EE management model: J2EEServer, J2EEApplication ...) as the
 * management EJB shows it: read-only attributes and operations without parameters, each answered
 * by the server when called.
 */
public class ManagedObject implements DynamicMBean
{
	final String description;
	final Map<String, Callable<Object>> attributes = new LinkedHashMap<String, Callable<Object>>();
	final Map<String, Callable<Object>> operations = new LinkedHashMap<String, Callable<Object>>();

	public ManagedObject(String description)
	{
		this.description = description;
	}

	public ManagedObject attribute(String name, Callable<Object> value)
	{
		attributes.put(name, value);
		return this;
	}

	public ManagedObject operation(String name, Callable<Object> body)
	{
		operations.put(name, body);
		return this;
	}

	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException
	{
		Callable<Object> c = attributes.get(name);
		if (c == null) throw new AttributeNotFoundException(name);
		try
		{
			return c.call();
		}
		catch (Exception e)
		{
			throw new MBeanException(e, name + " : " + e);
		}
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException
	{
		throw new AttributeNotFoundException(attribute.getName() + " is read-only");
	}

	public AttributeList getAttributes(String[] names)
	{
		AttributeList l = new AttributeList();
		for (int i = 0; names != null && i < names.length; i++)
		{
			try
			{
				l.add(new Attribute(names[i], getAttribute(names[i])));
			}
			catch (Exception e)
			{
				// as the MBean server does: an attribute that can't be read is left out
			}
		}
		return l;
	}

	public AttributeList setAttributes(AttributeList list)
	{
		return new AttributeList();
	}

	public Object invoke(String name, Object[] params, String[] signature) throws MBeanException, ReflectionException
	{
		Callable<Object> c = operations.get(name);
		if (c == null) throw new ReflectionException(new NoSuchMethodException(name), "no operation " + name);
		try
		{
			return c.call();
		}
		catch (Exception e)
		{
			throw new MBeanException(e, name + " : " + e);
		}
	}

	public MBeanInfo getMBeanInfo()
	{
		MBeanAttributeInfo[] ai = new MBeanAttributeInfo[attributes.size()];
		int i = 0;
		for (String n : attributes.keySet())
		{
			ai[i++] = new MBeanAttributeInfo(n, Object.class.getName(), n, true, false, false);
		}
		MBeanOperationInfo[] oi = new MBeanOperationInfo[operations.size()];
		i = 0;
		for (String n : operations.keySet())
		{
			oi[i++] = new MBeanOperationInfo(n, n, new MBeanParameterInfo[0], Object.class.getName(), MBeanOperationInfo.ACTION);
		}
		return new MBeanInfo(getClass().getName(), description, ai, null, oi, null);
	}
}
