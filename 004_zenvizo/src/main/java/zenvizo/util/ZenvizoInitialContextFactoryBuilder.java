/*
 * Answers each factory request with a new ZenvizoContextFactory and ignores the environment, which
 * that factory reads later in getInitialContext.
 */
package zenvizo.util;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;

public class ZenvizoInitialContextFactoryBuilder implements InitialContextFactoryBuilder {

	@Override
	public InitialContextFactory createInitialContextFactory(Hashtable envt) throws NamingException {
		return new ZenvizoContextFactory();
	}

}
