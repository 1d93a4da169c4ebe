package zenvizo.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import zenvizo.util.ClassVersion;

/**
 * Initial context factory of the server: {@code java.naming.factory.initial} of the server JVM.
 */
@ClassVersion(date = "12/12/2026", reason = "factory of the server naming context")
public class InitialServerContextFactory implements InitialContextFactory
{
	public Context getInitialContext(Hashtable<?, ?> env) throws NamingException
	{
		return new InitialServerContext(env);
	}
}
