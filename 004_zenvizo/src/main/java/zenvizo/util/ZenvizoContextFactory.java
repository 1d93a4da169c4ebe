/*
 * Picks the JNDI context to return from the environment's provider URL and initial factory. The
 * server factory name yields an InitialServerContext, and jbrmi: or jblocal: URLs yield a
 * ClientContext. Other URLs containing a colon, given a factory class, are delegated to that
 * factory. Everything else gets a ZenvizoSelectorContext. Delegation errors are printed and fall
 * through to the selector context, except a NamingException for an ldap URL, which is rethrown.
 */
package zenvizo.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import zenvizo.client.ClientContext;
import zenvizo.server.InitialServerContext;

@ClassVersion(date = "19/06/2015", reason = "NamingException rethrown if PROVIDER_URL starts with ldap (was catched)")
public class ZenvizoContextFactory implements InitialContextFactory {
	boolean trace = true;

	@Override
	public Context getInitialContext(Hashtable env) throws NamingException {
		// Tracing is decided on each call through TraceByThread.
		boolean mustTrace = TraceByThread.isTraced();
		if (mustTrace) {
			System.err.println("ZenvizoContextFactory.getInitialContext " + env);
		}
		String prov;
		String fact;
		if (env != null) {
			prov = (String)env.get("java.naming.provider.url");
			fact = (String)env.get("java.naming.factory.initial");
			// Checked before the provider URL, so it wins even when a URL is also given.
			if ("zenvizo.server.InitialServerContextFactory".equals(fact)) {
				return new InitialServerContext();
			}
			if (prov != null) {
				if (prov.startsWith("jbrmi:") || prov.startsWith("jblocal:")) {
					Context ctx = new ClientContext(env);
					if (mustTrace) {
						System.err.println("ZenvizoContextFactory.getInitialContext found " + ctx);
					}
					return ctx;
				}
				else if (prov.startsWith("java:")) {
					// handled by the selector context below
				}
				else if ((prov.indexOf(":") != -1) && (fact != null)) {
					try {
						InitialContextFactory icf = (InitialContextFactory)Class.forName(fact)
								.newInstance();
						Context ctx = icf.getInitialContext(env);
						if (mustTrace) {
							System.err.println("ZenvizoContextFactory.getInitialContext found " + ctx);
						}
						return ctx;
					}
					catch (NamingException x) {
						if (prov.toLowerCase().startsWith("ldap")) {
							throw x;
						}
						System.err.println("NamingException in ZenvizoContextFactory - prov=[" + prov + "] - fact=["
								+ fact + "]");
						x.printStackTrace();
					}
					catch (IllegalAccessException x) {
						// JDK 9+: java.naming does not export its own factories (com.sun.jndi.ldap); the URL
						// context of the provider's scheme, which it hands out, opens the same context
						Context url = javax.naming.spi.NamingManager.getURLContext(prov.substring(0, prov.indexOf(':')), env);
						// Looks up the whole provider URL in that scheme's URL context. If there
						// is none, the error is printed and the selector context is returned.
						if (url != null) return (Context) url.lookup(prov);
						x.printStackTrace();
					}
					catch (Exception x) {
						System.err.println("Error in ZenvizoContextFactory - prov=[" + prov + "] - fact=[" + fact
								+ "]");
						x.printStackTrace();
					}

				}
			}
		}
		// Reached for java: URLs, a null environment, and any delegation error that was printed
		// rather than rethrown.
		Context ctx = new ZenvizoSelectorContext(env, true);
		if (mustTrace) {
			System.err.println("ZenvizoContextFactory.getInitialContext found " + ctx);
		}
		return ctx;
	}
}
