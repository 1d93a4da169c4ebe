/*
 * Wraps an EJB home in a dynamic proxy whose handler forwards every call to the real home object
 * by reflection. For remote homes, newInstance narrows the stub ("iiop") or uses its interfaces
 * ("rmi"), and the handler keeps the JNDI context, name and the TxContext user and password read
 * at build time. invoke creates a TxContext with those credentials, and if a remote call fails
 * with NoSuchObjectException it looks the home up again once and retries. newLocalInstance builds
 * a local handler that tries once. The result of "create" is wrapped in LocalEjbProxy or EjbProxy
 * around ejbClass.
 */
package zenvizo.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import zenvizo.transaction.TxContext;

public class HomeProxy implements InvocationHandler {
   
   /**
    * Target of every forwarded call; replaced by a new lookup of url when a remote call reports
    * the object is gone.
    */
   private Object home;
   /**
    * Interface the created bean is wrapped with; on the remote path a null value makes create
    * return the bean unwrapped.
    */
   private Class  ejbClass;
   private Context initialContext;
   private String url;
   private String user;
   private String pass;
   
   /**
    * Chooses a single attempt, LocalEjbProxy wrapping of create results and the class loader
    * suffix on toString.
    */
   boolean local = false;
   
   public HomeProxy(Object obj, Context ctx, String url, Class ejbCl) throws Throwable {
   	  home = obj;
   	  ejbClass = ejbCl;
   	  initialContext = ctx;
   	  this.url = url;
   	  
   	  // Credentials are read once here and reused for every later invoke on this proxy.
   	  user = TxContext.getUser();
   	  pass = TxContext.getPassword();
   }
   
   /**
    * Leaves the context, url and credentials null; newLocalInstance finds this public (Object,
    * Class) constructor by reflection.
    */
   public HomeProxy(Object obj, Class locEjb) throws Throwable {
   	  home = obj;
   	  local = true;
   	  ejbClass = locEjb;
   }
   
   public static Object newInstance(Object obj, Context ctx, String url, String type, Class ejbHomeClass, Class ejbCl) throws NamingException {
 		
 		if ("iiop".equals(type)) {
 			try {
 				// Narrows to the given home class only to read the metadata, which names the real
 				// home interface narrowed to next.
 				EJBHome home = (EJBHome)PortableRemoteObject.narrow(obj, ejbHomeClass);
 				EJBMetaData md = home.getEJBMetaData();
 				Class homeIntf = md.getHomeInterfaceClass();
 				Object objHome = PortableRemoteObject.narrow(obj, homeIntf);
   	 		  	Class[] intf = homeIntf.getInterfaces();
   	 		  	
   	 		  	// add the home interface itself
   	 		  	Class[] allIntf = new Class[intf.length+1];
   	 		  	// Interfaces are reloaded by name through the context class loader so the proxy's
   	 		  	// types match the caller's.
   	 		  	ClassLoader cl   = Thread.currentThread().getContextClassLoader();
   	 		  	for (int i=0;i<intf.length;i++) allIntf[i] = cl.loadClass(intf[i].getName());
   	 		  	allIntf[intf.length] = cl.loadClass(homeIntf.getName());
   	 		  	
   	 		  	// The handler receives the stub narrowed to the real home interface, not the raw
   	 		  	// lookup result.
   	 		  	return Proxy.newProxyInstance(ejbHomeClass.getClassLoader(), allIntf, new HomeProxy(objHome, ctx, url, ejbCl));
   	 		  	
 			} catch (Throwable x) { 
 				x.printStackTrace();
 				// Any failure surfaces as a NamingException that keeps the original cause.
 				NamingException nex = new NamingException(x.toString());
 				nex.initCause(x);
 				throw nex;
 			}
 		}
 		
 		if ("rmi".equals(type)) {
 			try {
				Class[] intf = obj.getClass().getInterfaces();
				ClassLoader cl   = Thread.currentThread().getContextClassLoader();
				// Only the interfaces the stub class declares directly are proxied, each replaced
				// in place by the context loader's copy.
				for (int i=0;i<intf.length;i++) intf[i] = cl.loadClass(intf[i].getName());
				return Proxy.newProxyInstance(cl, intf, new HomeProxy(obj, ctx, url, ejbCl));
	
			} catch (Throwable x) { 
				x.printStackTrace();
				NamingException nex = new NamingException(x.toString());
				nex.initCause(x);
				throw nex;
			}
		}
		
		// Reached for any other type, including null.
		throw new NamingException("unknown type "+type);
   }
   
   public static Object newLocalInstance(Object obj, String url, Class ejbHomeClass, Class ejbClass) throws NamingException {
 		
		try {
			Class[] intf = ejbHomeClass.getInterfaces();
			Class[] allIntf = new Class[intf.length+1]; // add the home class itself
			System.arraycopy(intf, 0, allIntf, 0, intf.length);
			allIntf[intf.length] = ejbHomeClass;
			
			// reload the appropriates classes
			ClassLoader cl = ejbHomeClass.getClassLoader();
			// The handler class is loaded through the home's own loader, so its instance belongs
			// to the same loader as the home interfaces.
			Class clazz = cl.loadClass("zenvizo.client.HomeProxy");
			
			// now we can instantiate the object
			Class[] pars = new Class[]{Object.class, Class.class};
			Constructor con = clazz.getConstructor(pars);
			Object[] args = new Object[]{obj, ejbClass};
			Object proxy = con.newInstance(args);
			
			return Proxy.newProxyInstance(cl, allIntf,  (InvocationHandler)proxy);

		} catch (Throwable x) { 
			x.printStackTrace();
			NamingException nex = new NamingException(x.toString());
			nex.initCause(x);
			throw nex;
		}
	}
   
   public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		Object result = null;
		
		if (user == null) user = "anonymous";
		TxContext ctx = new TxContext();
		ctx.setUser(user);
		ctx.setPassword(pass);
		
		
		// remote homes get a second try after a fresh lookup when the object is gone
		int limit = 2;
		
		// The interface method is matched by name and parameter types to a public method on the
		// target's class before calling it.
		m = home.getClass().getMethod(m.getName(), m.getParameterTypes());
		if (local) limit = 1;
		
		// Remote: a first NoSuchObjectException triggers a lookup and a second try, whose failure
		// is rethrown; other exceptions are rethrown at once. Local: the first failure is
		// rethrown.
		for (int i=0;i<limit;i++) {
		   try {         			
		   		result = m.invoke(home, args);
		   		break;
		   		
			} catch (InvocationTargetException e) { 
				Throwable caused = e.getTargetException();
			    caused.printStackTrace();
			    if (i==limit-1) throw e.getTargetException();
				
	    	    if (caused instanceof NoSuchObjectException) {
	    	    	home = initialContext.lookup(url);
	    	    	System.err.println("proxy-lookup("+url+") "+home); 
	    	    	
	     	    } else {
	     	    	throw e.getTargetException();  
	     	    }
		  	}
		}
		
		// A local create result is wrapped in LocalEjbProxy, which calls remove on the bean when
		// that handler is finalized.
		if (local && "create".equals(m.getName())) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			cl = home.getClass().getClassLoader();
			Class ejbProxy = Class.forName("zenvizo.client.LocalEjbProxy");			
			Class[] params = {Object.class, Class.class};
			Method m2 = ejbProxy.getMethod("newInstance", params );
            Object[] pargs = { result, ejbClass};
			result = m2.invoke(null, pargs);			
		} else 
		if ("create".equals(m.getName())) {
			// Without ejbClass there is no interface to wrap, so the remote bean is returned as
			// is.
			if (ejbClass == null) return result;
		
			ClassLoader cl  = Thread.currentThread().getContextClassLoader();
			Class ejbProxy = cl.loadClass("zenvizo.client.EjbProxy");			
			Class[] params = {Object.class, Class.class};
			Method m2 = ejbProxy.getMethod("newInstance", params );
            Object[] pargs = { result, ejbClass};
			result = m2.invoke(null, pargs);
		}
		
		if (local && "toString".equals(m.getName())) {
			// For example "Home@1a cl " followed by this handler's class loader.
			result = result+" cl "+getClass().getClassLoader();
		}
		
		return result;		
    }
    
}
