/*
 * Wraps a local EJB object in a proxy that implements only the given interface and forwards each
 * call by reflection, rethrowing the bean's own exceptions. When the handler is finalized it calls
 * the bean's public no-argument remove method and ignores any failure. instances counts handlers
 * created minus those finalized.
 */
package zenvizo.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import zenvizo.util.ClassVersion;

@ClassVersion(date="15/10/2020", reason="remove exception.tostring in finalize() catch")
public class LocalEjbProxy implements InvocationHandler {
	/**
	 * Raised by the constructor and lowered by finalize.
	 */
	static volatile int instances = 0;
	
    private Object ejb;
    
    public static Object newInstance(Object obj, Class ejbClass) {
    	Class[] allIntf = new Class[1]; 
    	allIntf[0] = ejbClass;
    	// The proxy uses the bean's class loader.
    	return Proxy.newProxyInstance(obj.getClass().getClassLoader(), allIntf, new LocalEjbProxy(obj));
    }
   
    private LocalEjbProxy(Object obj) {
    	instances++;
		if (instances > 100) {
		}
		ejb = obj;
	}
   
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    	Object result = null;
		// The interface method is matched by name and parameter types to a public method on the
		// bean's class.
		m = ejb.getClass().getMethod(m.getName(), m.getParameterTypes());

		try {         			
			result = m.invoke(ejb, args);		    
		} catch (InvocationTargetException e) { 
		    Throwable caused = e.getTargetException();	
		    caused.printStackTrace();
		    // The cause is rethrown so callers see the bean's exception instead of the reflection
		    // wrapper.
		    throw e.getTargetException();   
		} 
		
		return result;		
    }
    
    protected void finalize() { 
    	instances--;
		try {
			// release the bean
			Method rm = ejb.getClass().getMethod("remove", (Class[])null);
		    rm.invoke(ejb, (Object[])null);
		    ejb = null;
		} catch (Throwable e) {
		    // failures of remove are ignored
		}
    }
    
}
