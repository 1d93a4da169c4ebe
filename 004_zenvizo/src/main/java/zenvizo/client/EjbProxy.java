/*
 * Dynamic proxy wrapper that lets an EJB object be used through interfaces loaded by the current
 * thread's context class loader. newInstance reloads the bean interface and its direct
 * superinterfaces by name through that loader and builds a proxy over them. Each call is matched
 * by name and parameter types against the wrapped object's public methods and invoked
 * reflectively. Exceptions thrown by the target are rethrown unwrapped. Finalization calls the
 * target's no-argument remove.
 */
package zenvizo.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.naming.NamingException;

import zenvizo.util.ClassVersion;

@ClassVersion(date="02/05/2016",reason="remove caused.prinStackTrace in invoke() if system property DISABLE_EJBPROXY_TRACE is true")
public class EjbProxy implements InvocationHandler {
    private Object ejb;

    public static Object newInstance(Object obj, Class ejbClass) throws Throwable {

        try {
            // Only the direct superinterfaces and the class itself are listed; interfaces further
            // up are included by the proxy through inheritance.
            Class[] intf = ejbClass.getInterfaces();
            Class[] allIntf = new Class[intf.length + 1];
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            for (int i = 0; i < intf.length; i++) {
                allIntf[i] = cl.loadClass(intf[i].getName());
            }

            allIntf[intf.length] = cl.loadClass(ejbClass.getName());
            return Proxy.newProxyInstance(cl, allIntf,
                    new EjbProxy(obj));
        } catch (Throwable x) {
            x.printStackTrace();
            NamingException nex = new NamingException(x.toString());
            nex.initCause(x);
            throw nex;
        }
    }

    private EjbProxy(Object obj) {
        ejb = obj;
    }

    public Object invoke(Object proxy, Method m, Object[] args)
            throws Throwable {
        Object result = null;
        
        // Looks up the method again on the target's own class, because the proxy's Method may come
        // from another class loader; a method that is not public on the target throws
        // NoSuchMethodException.
        m = ejb.getClass().getMethod(m.getName(), m.getParameterTypes());

        try {
            result = m.invoke(ejb, args);
        } catch (InvocationTargetException e) {
            Throwable caused = e.getTargetException();

            // DISABLE_EJBPROXY_TRACE set to "quiet" prints one line and "true" prints nothing; any
            // other value prints the full stack trace. In every case the target's own exception is
            // rethrown.
            if ("quiet".equals(System.getProperty("DISABLE_EJBPROXY_TRACE"))) {
                System.err.println("EjbProxy ITE : " + caused.toString());
            } else if (!"true".equals(System.getProperty("DISABLE_EJBPROXY_TRACE"))) {
                caused.printStackTrace();
            }
            throw e.getTargetException();
        }

        return result;
    }

    /**
     * Calls remove() on the target when the proxy is collected; any failure, including a target
     * without remove, is ignored.
     */
    protected void finalize() {
        try {
            Method rm = ejb.getClass().getMethod("remove", (Class[])null);
            rm.invoke(ejb, (Object[])null);
            ejb = null;
        } catch (Throwable e) {
        }
    }
}
