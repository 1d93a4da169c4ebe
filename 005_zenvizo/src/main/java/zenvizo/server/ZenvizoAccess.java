package zenvizo.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import zenvizo.util.ClassVersion;

/**
 * Access to the running server's objects by name, for code that shares only the boot class space
 * with the server: the server registers its objects (the Manager under "manager") and
 * {@link BootStrap#zenvizoAccess} hands this access on. A method is named by its signature, e.g.
 * {@code lookupLocalEjb(java.lang.String,java.lang.String,java.lang.String)}.
 */
@ClassVersion(date = "12/12/2026", reason = "access to the server objects by name and method signature")
public class ZenvizoAccess
{
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public synchronized void register(String name, Object object)
	{
		objects.put(name, object);
	}

	public synchronized Object get(String name)
	{
		return objects.get(name);
	}

	/**
	 * Calls the method of the given signature on the object registered under name.
	 * 
	 * @throws Exception the exception thrown by the method itself, or NoSuchMethodException /
	 *           IllegalArgumentException when the name or signature is unknown
	 */
	public Object execute(String name, String signature, Object[] args) throws Exception
	{
		Object target = get(name);
		if (target == null)
		{
			throw new IllegalArgumentException("no server object registered as '" + name + "'");
		}
		int open = signature.indexOf('(');
		int close = signature.lastIndexOf(')');
		if (open < 0 || close < open)
		{
			throw new IllegalArgumentException("bad method signature '" + signature + "'");
		}
		String methodName = signature.substring(0, open).trim();
		StringTokenizer st = new StringTokenizer(signature.substring(open + 1, close), ",");
		Class<?>[] types = new Class<?>[st.countTokens()];
		ClassLoader cl = target.getClass().getClassLoader();
		for (int i = 0; i < types.length; i++)
		{
			types[i] = typeOf(st.nextToken().trim(), cl);
		}
		Method method = target.getClass().getMethod(methodName, types);
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException x)
		{
			Throwable t = x.getTargetException();
			if (t instanceof Exception)
			{
				throw (Exception) t;
			}
			throw x;
		}
	}

	private static Class<?> typeOf(String name, ClassLoader cl) throws ClassNotFoundException
	{
		if ("int".equals(name)) return int.class;
		if ("long".equals(name)) return long.class;
		if ("boolean".equals(name)) return boolean.class;
		if ("short".equals(name)) return short.class;
		if ("byte".equals(name)) return byte.class;
		if ("char".equals(name)) return char.class;
		if ("double".equals(name)) return double.class;
		if ("float".equals(name)) return float.class;
		return Class.forName(name, false, cl);
	}
}
