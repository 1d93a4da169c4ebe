package zenvizo.server.deploy;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A config-property of a descriptor: a name, a Java type and a value. The value read from XML is
 * a string; getValue gives it converted to the declared type. configure sets the properties on a
 * bean through its setters, the way a resource adapter is configured.
 */
public class ConfigProperty implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	String description;
	String configPropertyName;
	String configPropertyType;
	Object configPropertyValue;

	public ConfigProperty()
	{
	}

	public ConfigProperty(String name, String type, Object value)
	{
		configPropertyName = name;
		configPropertyType = type;
		configPropertyValue = value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getConfigPropertyName()
	{
		return configPropertyName;
	}

	public void setConfigPropertyName(String configPropertyName)
	{
		this.configPropertyName = configPropertyName;
	}

	public String getConfigPropertyType()
	{
		return configPropertyType;
	}

	public void setConfigPropertyType(String configPropertyType)
	{
		this.configPropertyType = configPropertyType;
	}

	public Object getConfigPropertyValue()
	{
		return configPropertyValue;
	}

	public void setConfigPropertyValue(Object configPropertyValue)
	{
		this.configPropertyValue = configPropertyValue;
	}

	@Override
	public Object clone()
	{
		return new ConfigProperty(configPropertyName, configPropertyType, configPropertyValue);
	}

	@Override
	public String toString()
	{
		return configPropertyName + "(" + configPropertyType + ")=" + configPropertyValue;
	}

	/**
	 * The value converted to the declared type ("java.lang.Integer" or "Integer" ...).
	 */
	Object typedValue()
	{
		return convert(configPropertyValue, typeClass(configPropertyType));
	}

	public static ConfigProperty[] arrayClone(ConfigProperty[] cp)
	{
		if (cp == null) return null;
		ConfigProperty[] c = new ConfigProperty[cp.length];
		for (int i = 0; i < cp.length; i++) c[i] = cp[i] == null ? null : (ConfigProperty) cp[i].clone();
		return c;
	}

	/**
	 * The property named name in cp, or null.
	 */
	public static ConfigProperty get(String name, ConfigProperty[] cp)
	{
		if (cp == null || name == null) return null;
		for (int i = 0; i < cp.length; i++)
			if (cp[i] != null && name.equals(cp[i].getConfigPropertyName())) return cp[i];
		return null;
	}

	/**
	 * The value of the property named name, converted to its type, or null.
	 */
	public static Object getValue(String name, ConfigProperty[] cp)
	{
		ConfigProperty p = get(name, cp);
		return p == null ? null : p.typedValue();
	}

	/**
	 * As getValue, but an empty string gives null.
	 */
	public static Object getUsefulValue(String name, ConfigProperty[] cp)
	{
		Object v = getValue(name, cp);
		if (v instanceof String && ((String) v).trim().length() == 0) return null;
		return v;
	}

	/**
	 * The value of the property named name as a string, or null.
	 */
	public static String getStringValue(String name, ConfigProperty[] cp)
	{
		ConfigProperty p = get(name, cp);
		if (p == null || p.getConfigPropertyValue() == null) return null;
		return p.getConfigPropertyValue().toString();
	}

	/**
	 * Splits a list separated by ',', ';' or blanks.
	 */
	public static String[] getAsArray(String val)
	{
		if (val == null) return null;
		ArrayList<String> l = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(val, ",; \t\r\n");
		while (st.hasMoreTokens()) l.add(st.nextToken());
		return l.toArray(new String[l.size()]);
	}

	public static void configure(Object target, ConfigProperty[] cp)
	{
		configure(target, cp, false);
	}

	/**
	 * Calls the setter of target named after each property with the property's value. A property
	 * without setter throws IllegalArgumentException unless ignoreUnknown.
	 */
	public static void configure(Object target, ConfigProperty[] cp, boolean ignoreUnknown)
	{
		if (cp == null || target == null) return;
		for (int i = 0; i < cp.length; i++)
		{
			if (cp[i] == null || cp[i].getConfigPropertyName() == null) continue;
			Method m = findSetter(target, cp[i].getConfigPropertyName());
			if (m == null)
			{
				if (ignoreUnknown) continue;
				throw new IllegalArgumentException("No property " + cp[i].getConfigPropertyName() + " in " + target.getClass().getName());
			}
			invoke(target, m, cp[i].typedValue());
		}
	}

	/**
	 * Sets one property of target through its setter; name is the property or the setter name.
	 */
	public static void setConfigProperty(Object target, String name, Object value)
	{
		Method m = findSetter(target, name);
		if (m == null) throw new IllegalArgumentException("No property " + name + " in " + target.getClass().getName());
		invoke(target, m, value);
	}

	static Method findSetter(Object target, String name)
	{
		String set = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method[] ms = target.getClass().getMethods();
		for (int k = 0; k < 2; k++)
		{
			for (int i = 0; i < ms.length; i++)
				if (ms[i].getParameterTypes().length == 1 && ms[i].getName().equals(k == 0 ? set : name)) return ms[i];
		}
		return null;
	}

	static void invoke(Object target, Method m, Object value)
	{
		try
		{
			m.invoke(target, new Object[] { convert(value, m.getParameterTypes()[0]) });
		}
		catch (Exception e)
		{
			Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			throw new IllegalArgumentException(m.getName() + "(" + value + ") on " + target.getClass().getName() + ": " + t, t);
		}
	}

	static Class<?> typeClass(String type)
	{
		if (type == null) return null;
		String t = type.startsWith("java.lang.") ? type.substring(10) : type;
		if (t.equals("Integer") || t.equals("int")) return Integer.class;
		if (t.equals("Long") || t.equals("long")) return Long.class;
		if (t.equals("Boolean") || t.equals("boolean")) return Boolean.class;
		if (t.equals("Double") || t.equals("double")) return Double.class;
		if (t.equals("Float") || t.equals("float")) return Float.class;
		if (t.equals("Short") || t.equals("short")) return Short.class;
		if (t.equals("Byte") || t.equals("byte")) return Byte.class;
		if (t.equals("Character") || t.equals("char")) return Character.class;
		if (t.equals("String")) return String.class;
		return null;
	}

	/**
	 * Converts a string value to the wrapper or primitive type cl; other values are left as they
	 * are.
	 */
	static Object convert(Object value, Class<?> cl)
	{
		if (cl == null || value == null || cl.isInstance(value)) return value;
		String s = value.toString().trim();
		if (cl == String.class) return value.toString();
		if (cl == Object.class) return value;
		if (s.length() == 0 && !cl.isPrimitive()) return null;
		if (cl == Integer.class || cl == int.class) return Integer.valueOf(s);
		if (cl == Long.class || cl == long.class) return Long.valueOf(s);
		if (cl == Boolean.class || cl == boolean.class) return Boolean.valueOf(s);
		if (cl == Double.class || cl == double.class) return Double.valueOf(s);
		if (cl == Float.class || cl == float.class) return Float.valueOf(s);
		if (cl == Short.class || cl == short.class) return Short.valueOf(s);
		if (cl == Byte.class || cl == byte.class) return Byte.valueOf(s);
		if (cl == Character.class || cl == char.class) return Character.valueOf(s.charAt(0));
		return value;
	}
}
