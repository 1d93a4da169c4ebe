/*
 * Wraps an object in a java.lang.reflect.Proxy that forwards every call to it. newInstance builds
 * the proxy from the interfaces that the object's own class declares directly, leaving out any
 * whose name starts with "java.". invoke passes each call through, tags toString, and rethrows the
 * target's own exceptions.
 */
package zenvizo.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class TomcatGenericProxy implements InvocationHandler {

	Object target;


	public TomcatGenericProxy(Object val) {
		target = val;
	}


	public static Object newInstance(Object obj, String cn) throws Exception {
		ClassLoader cl = obj.getClass().getClassLoader();
        Class main = obj.getClass();

        Class[] sintf = main.getInterfaces();
        ArrayList lst = new ArrayList();
        for (int i = 0; i < sintf.length; i++)
            if (!sintf[i].getName().startsWith("java.")) {
                lst.add(sintf[i]);
            }
        Class[] intf = (Class[]) lst.toArray(new Class[0]);

		return Proxy.newProxyInstance(cl, intf, new TomcatGenericProxy(obj));
	}


	/**
	 * Unwrapping InvocationTargetException lets callers see the exception the target threw, just
	 * as a direct call would.
	 */
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		if (m.getName().equals("toString"))
			return target.toString() + ":TomcatGenericProxy";
		try {
			return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
	}


	public String toString() {
		return target.toString() + "@TomcatGenericProxy";
	}

}
