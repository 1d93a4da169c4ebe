package zenvizo.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.naming.ContextBindings;
import org.apache.naming.SelectorContext;

import zenvizo.server.InitialServerContext;

/**
 * The naming context of the "java:" namespace that ZenvizoContextFactory hands out. It selects,
 * at each call, the context that the calling thread or its class loader has bound through Tomcat's
 * ContextBindings (the standalone tools bind one, see zenvizo.sql.StandaloneContext), and
 * otherwise the server's own name space, InitialServerContext.
 */
public class ZenvizoSelectorContext implements Context
{
	private final Hashtable<Object, Object> env;

	/** The environment as the initial context factory got it; the flag tells an initial context, which every one made here is. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public ZenvizoSelectorContext(Hashtable env, boolean initialContext) {
		this.env = env == null ? new Hashtable<Object, Object>() : (Hashtable<Object, Object>) env.clone();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private Context selected() throws NamingException {
		if (ContextBindings.isThreadBound() || ContextBindings.isClassLoaderBound())
			return new SelectorContext((Hashtable) env, false); // a java: URL context: the "java:" prefix is taken off the names
		return new InitialServerContext(env);
	}

	public java.lang.Object addToEnvironment(java.lang.String p0, java.lang.Object p1) throws javax.naming.NamingException {
		return selected().addToEnvironment(p0, p1);
	}

	public void bind(java.lang.String p0, java.lang.Object p1) throws javax.naming.NamingException {
		selected().bind(p0, p1);
	}

	public void bind(javax.naming.Name p0, java.lang.Object p1) throws javax.naming.NamingException {
		selected().bind(p0, p1);
	}

	public void close() throws javax.naming.NamingException {
		selected().close();
	}

	public java.lang.String composeName(java.lang.String p0, java.lang.String p1) throws javax.naming.NamingException {
		return selected().composeName(p0, p1);
	}

	public javax.naming.Name composeName(javax.naming.Name p0, javax.naming.Name p1) throws javax.naming.NamingException {
		return selected().composeName(p0, p1);
	}

	public javax.naming.Context createSubcontext(java.lang.String p0) throws javax.naming.NamingException {
		return selected().createSubcontext(p0);
	}

	public javax.naming.Context createSubcontext(javax.naming.Name p0) throws javax.naming.NamingException {
		return selected().createSubcontext(p0);
	}

	public void destroySubcontext(java.lang.String p0) throws javax.naming.NamingException {
		selected().destroySubcontext(p0);
	}

	public void destroySubcontext(javax.naming.Name p0) throws javax.naming.NamingException {
		selected().destroySubcontext(p0);
	}

	public java.util.Hashtable<?, ?> getEnvironment() throws javax.naming.NamingException {
		return selected().getEnvironment();
	}

	public java.lang.String getNameInNamespace() throws javax.naming.NamingException {
		return selected().getNameInNamespace();
	}

	public javax.naming.NameParser getNameParser(java.lang.String p0) throws javax.naming.NamingException {
		return selected().getNameParser(p0);
	}

	public javax.naming.NameParser getNameParser(javax.naming.Name p0) throws javax.naming.NamingException {
		return selected().getNameParser(p0);
	}

	public javax.naming.NamingEnumeration<javax.naming.NameClassPair> list(java.lang.String p0) throws javax.naming.NamingException {
		return selected().list(p0);
	}

	public javax.naming.NamingEnumeration<javax.naming.NameClassPair> list(javax.naming.Name p0) throws javax.naming.NamingException {
		return selected().list(p0);
	}

	public javax.naming.NamingEnumeration<javax.naming.Binding> listBindings(java.lang.String p0) throws javax.naming.NamingException {
		return selected().listBindings(p0);
	}

	public javax.naming.NamingEnumeration<javax.naming.Binding> listBindings(javax.naming.Name p0) throws javax.naming.NamingException {
		return selected().listBindings(p0);
	}

	public java.lang.Object lookup(java.lang.String p0) throws javax.naming.NamingException {
		return selected().lookup(p0);
	}

	public java.lang.Object lookup(javax.naming.Name p0) throws javax.naming.NamingException {
		return selected().lookup(p0);
	}

	public java.lang.Object lookupLink(java.lang.String p0) throws javax.naming.NamingException {
		return selected().lookupLink(p0);
	}

	public java.lang.Object lookupLink(javax.naming.Name p0) throws javax.naming.NamingException {
		return selected().lookupLink(p0);
	}

	public void rebind(java.lang.String p0, java.lang.Object p1) throws javax.naming.NamingException {
		selected().rebind(p0, p1);
	}

	public void rebind(javax.naming.Name p0, java.lang.Object p1) throws javax.naming.NamingException {
		selected().rebind(p0, p1);
	}

	public java.lang.Object removeFromEnvironment(java.lang.String p0) throws javax.naming.NamingException {
		return selected().removeFromEnvironment(p0);
	}

	public void rename(java.lang.String p0, java.lang.String p1) throws javax.naming.NamingException {
		selected().rename(p0, p1);
	}

	public void rename(javax.naming.Name p0, javax.naming.Name p1) throws javax.naming.NamingException {
		selected().rename(p0, p1);
	}

	public void unbind(java.lang.String p0) throws javax.naming.NamingException {
		selected().unbind(p0);
	}

	public void unbind(javax.naming.Name p0) throws javax.naming.NamingException {
		selected().unbind(p0);
	}

}
