/*
 * Subclasses the JNDI InitialContext to print to stderr when the no-argument constructor runs and
 * on each lookup by String name. Each lookup line shows the default context and the context
 * resolved for that name, then the call goes to InitialContext.
 */
package zenvizo.util;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * InitialContext wrapper tracing creation and lookups on stderr
 *
 */
public class InitialContextWrap extends InitialContext {

	public InitialContextWrap() throws NamingException {
		System.err.println("New InitialContext "+defaultInitCtx);
	}

	public InitialContextWrap(Hashtable environment) throws NamingException {
		super(environment);
	}

	@Override
	public Object lookup(String name) throws NamingException {
		System.err.println("InitialContext.lookup() "+name+" "+defaultInitCtx+" ctx "+getURLOrDefaultInitCtx(name));
		return super.lookup(name);
	}

}
