package zenvizo.tools;

import java.lang.reflect.Method;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * zenvizo : freedom in implementation !
 * ====================================
 *
 * <p>Allow ZenvizoContainer to start startup a RmiJdbc Server (see http://rmijdbc.objectweb.org/)
 *
 * @see zenvizo.server.deploy.ConfigProperty
 */

@ClassVersion(date={"06/10/2011","24/09/2014"},reason={"creation","use of reflection"})
public class RmiJdbcServer extends Thread {
	
	@Override
	public void run() {
		// "-noreg" is passed to the server's main through reflection, so the RmiJdbc library is
		// needed only at run time.
		String[] args= {"-noreg"};
		try {
			Class clazz = Class.forName("org.objectweb.rmijdbc.RJJdbcServer");
			Method main = clazz.getDeclaredMethod("main",new Class[] {args.getClass()});
			Object[] param= new Object[1];
			param[0]=args;
			main.invoke(null,param);
		     // Printed only after main returns normally; any failure, including a missing class,
		     // is printed as a stack trace and ends the thread.
		     System.err.println(getMessage());
		  } catch(Throwable e) {
		    e.printStackTrace();
		  }
	}
	
      	public String getMessage() {
    		return("RmiJdbcServer started");
      }
       
	/**
	* Extension point for arbitrary <code>ConfigProperty</code> declaration.
	*
	* @param cf  configProperty definition
	*
	*/
	public void setConfigProperty(ConfigProperty cf) {
		// Properties are logged and otherwise ignored.
		System.err.println("==> RmiJdbcServer property ignored: name="+cf.getConfigPropertyName()+" type="+cf.getConfigPropertyType()+" value="+cf.getConfigPropertyValue());
	}
      
}
