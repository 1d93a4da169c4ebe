package zenvizo.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import zenvizo.util.ClassVersion;

/**
 * The server's naming context. One name space is shared by the whole server (resources such as
 * {@code jdbc/...}, {@code mail/...} and the services {@code services/lockFactory},
 * {@code services/dataEngine}, {@code services/logRecord}, {@code UserTransaction}); on top of it
 * each thread may carry the environment of the component it runs for ({@code zenvizo/jndiName},
 * {@code zenvizo/application}, {@code services/processRuntime} …), set by the container around a
 * call with {@link #setComponentEnvironment(Map)}. The environment prefixes {@code java:comp/env/},
 * {@code java:/comp/env/}, {@code java:comp/} and {@code java:} are stripped from the names, so
 * {@code java:comp/env/jdbc/work} and {@code jdbc/work} are the same entry.
 */
@ClassVersion(date = "12/12/2026", reason = "server name space with per-thread component environment")
public class InitialServerContext implements Context
{
	private static final Map<String, Object> global = new ConcurrentHashMap<String, Object>();
	private static final ThreadLocal<Map<String, Object>> component = new InheritableThreadLocal<Map<String, Object>>();
	private static final String[] prefixes = { "java:comp/env/", "java:/comp/env/", "java:comp/", "java:/comp/", "java:/", "java:" };
	private static final NameParser parser = new NameParser()
	{
		public Name parse(String name) throws NamingException
		{
			return new CompositeName(name);
		}
	};

	private final Hashtable<Object, Object> environment;

	public InitialServerContext()
	{
		this(null);
	}

	public InitialServerContext(Hashtable<?, ?> env)
	{
		environment = new Hashtable<Object, Object>();
		if (env != null)
		{
			environment.putAll(env);
		}
	}

	/**
	 * Sets the environment of the component the current thread runs for (null clears it); returns
	 * the previous one, for the caller to restore.
	 */
	public static Map<String, Object> setComponentEnvironment(Map<String, Object> env)
	{
		Map<String, Object> previous = component.get();
		component.set(env);
		return previous;
	}

	public static Map<String, Object> getComponentEnvironment()
	{
		return component.get();
	}

	/** Binds an object in the server-wide name space, replacing any former binding. */
	public static void bindGlobal(String name, Object obj)
	{
		global.put(normalize(name), obj);
	}

	public static Object unbindGlobal(String name)
	{
		return global.remove(normalize(name));
	}

	/** Drops every binding (server stop or restart). */
	public static void clearGlobal()
	{
		global.clear();
	}

	static String normalize(String name)
	{
		if (name == null)
		{
			return "";
		}
		for (String p : prefixes)
		{
			if (name.startsWith(p))
			{
				name = name.substring(p.length());
				break;
			}
		}
		while (name.startsWith("/"))
		{
			name = name.substring(1);
		}
		while (name.endsWith("/"))
		{
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	private static Object find(String key)
	{
		Map<String, Object> env = component.get();
		if (env != null && env.containsKey(key))
		{
			return env.get(key);
		}
		return global.get(key);
	}

	/** All names visible from this thread, component names first. */
	private static Map<String, Object> visible()
	{
		Map<String, Object> all = new TreeMap<String, Object>(global);
		Map<String, Object> env = component.get();
		if (env != null)
		{
			all.putAll(env);
		}
		return all;
	}

	public Object lookup(String name) throws NamingException
	{
		String key = normalize(name);
		if (key.length() == 0)
		{
			return new InitialServerContext(environment);
		}
		Object obj = find(key);
		if (obj != null)
		{
			return obj;
		}
		// a prefix of bound names is a sub context
		for (String bound : visible().keySet())
		{
			if (bound.startsWith(key + "/"))
			{
				return new SubContext(key, environment);
			}
		}
		throw new NameNotFoundException(name + " not bound");
	}

	public Object lookup(Name name) throws NamingException
	{
		return lookup(name.toString());
	}

	public void bind(String name, Object obj) throws NamingException
	{
		String key = normalize(name);
		if (find(key) != null)
		{
			throw new NameAlreadyBoundException(name);
		}
		store(key, obj);
	}

	public void bind(Name name, Object obj) throws NamingException
	{
		bind(name.toString(), obj);
	}

	public void rebind(String name, Object obj) throws NamingException
	{
		store(normalize(name), obj);
	}

	private static void store(String key, Object obj)
	{
		Map<String, Object> env = component.get();
		if (env != null && env.containsKey(key))
		{
			env.put(key, obj);
		}
		else
		{
			global.put(key, obj);
		}
	}

	public void rebind(Name name, Object obj) throws NamingException
	{
		rebind(name.toString(), obj);
	}

	public void unbind(String name) throws NamingException
	{
		String key = normalize(name);
		Map<String, Object> env = component.get();
		if (env != null && env.remove(key) != null)
		{
			return;
		}
		global.remove(key);
	}

	public void unbind(Name name) throws NamingException
	{
		unbind(name.toString());
	}

	public void rename(String oldName, String newName) throws NamingException
	{
		Object obj = lookup(oldName);
		bind(newName, obj);
		unbind(oldName);
	}

	public void rename(Name oldName, Name newName) throws NamingException
	{
		rename(oldName.toString(), newName.toString());
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException
	{
		List<NameClassPair> list = new ArrayList<NameClassPair>();
		for (Map.Entry<String, Object> e : children(normalize(name)).entrySet())
		{
			list.add(new NameClassPair(e.getKey(), e.getValue().getClass().getName()));
		}
		return new ListEnumeration<NameClassPair>(list);
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
	{
		return list(name.toString());
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException
	{
		List<Binding> list = new ArrayList<Binding>();
		for (Map.Entry<String, Object> e : children(normalize(name)).entrySet())
		{
			list.add(new Binding(e.getKey(), e.getValue()));
		}
		return new ListEnumeration<Binding>(list);
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
	{
		return listBindings(name.toString());
	}

	/** Direct children of a name: bound objects, or sub contexts for deeper names. */
	private Map<String, Object> children(String key)
	{
		Map<String, Object> result = new TreeMap<String, Object>();
		String prefix = key.length() == 0 ? "" : key + "/";
		for (Map.Entry<String, Object> e : visible().entrySet())
		{
			if (!e.getKey().startsWith(prefix))
			{
				continue;
			}
			String rest = e.getKey().substring(prefix.length());
			int slash = rest.indexOf('/');
			if (slash < 0)
			{
				result.put(rest, e.getValue());
			}
			else if (!result.containsKey(rest.substring(0, slash)))
			{
				result.put(rest.substring(0, slash), new SubContext(prefix + rest.substring(0, slash), environment));
			}
		}
		return result;
	}

	public void destroySubcontext(String name) throws NamingException
	{
		String prefix = normalize(name) + "/";
		for (Iterator<String> it = global.keySet().iterator(); it.hasNext();)
		{
			if (it.next().startsWith(prefix))
			{
				it.remove();
			}
		}
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		destroySubcontext(name.toString());
	}

	public Context createSubcontext(String name) throws NamingException
	{
		return new SubContext(normalize(name), environment);
	}

	public Context createSubcontext(Name name) throws NamingException
	{
		return createSubcontext(name.toString());
	}

	public Object lookupLink(String name) throws NamingException
	{
		return lookup(name);
	}

	public Object lookupLink(Name name) throws NamingException
	{
		return lookup(name);
	}

	public NameParser getNameParser(String name) throws NamingException
	{
		return parser;
	}

	public NameParser getNameParser(Name name) throws NamingException
	{
		return parser;
	}

	public Name composeName(Name name, Name prefix) throws NamingException
	{
		return ((Name) prefix.clone()).addAll(name);
	}

	public String composeName(String name, String prefix) throws NamingException
	{
		if (prefix == null || prefix.length() == 0)
		{
			return name;
		}
		return prefix + "/" + name;
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException
	{
		return environment.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException
	{
		return environment.remove(propName);
	}

	public Hashtable<?, ?> getEnvironment() throws NamingException
	{
		return (Hashtable<?, ?>) environment.clone();
	}

	public void close() throws NamingException
	{
		environment.clear();
	}

	public String getNameInNamespace() throws NamingException
	{
		return "";
	}

	@Override
	public String toString()
	{
		return "InitialServerContext" + Collections.list(Collections.enumeration(visible().keySet()));
	}

	/** A context below a name of the server name space: names are taken relative to it. */
	static class SubContext extends InitialServerContext
	{
		final String base;

		SubContext(String base, Hashtable<?, ?> env)
		{
			super(env);
			this.base = base;
		}

		private String full(String name)
		{
			String n = normalize(name);
			return n.length() == 0 ? base : base + "/" + n;
		}

		@Override
		public Object lookup(String name) throws NamingException
		{
			return super.lookup(full(name));
		}

		@Override
		public void bind(String name, Object obj) throws NamingException
		{
			super.bind(full(name), obj);
		}

		@Override
		public void rebind(String name, Object obj) throws NamingException
		{
			super.rebind(full(name), obj);
		}

		@Override
		public void unbind(String name) throws NamingException
		{
			super.unbind(full(name));
		}

		@Override
		public NamingEnumeration<NameClassPair> list(String name) throws NamingException
		{
			return super.list(full(name));
		}

		@Override
		public NamingEnumeration<Binding> listBindings(String name) throws NamingException
		{
			return super.listBindings(full(name));
		}

		@Override
		public Context createSubcontext(String name) throws NamingException
		{
			return super.createSubcontext(full(name));
		}

		@Override
		public void destroySubcontext(String name) throws NamingException
		{
			super.destroySubcontext(full(name));
		}

		@Override
		public String getNameInNamespace() throws NamingException
		{
			return base;
		}
	}

	static class ListEnumeration<T> implements NamingEnumeration<T>
	{
		final Iterator<T> it;

		ListEnumeration(List<T> list)
		{
			it = list.iterator();
		}

		public T next() throws NamingException
		{
			return nextElement();
		}

		public boolean hasMore() throws NamingException
		{
			return it.hasNext();
		}

		public void close() throws NamingException
		{
			// a list in memory holds nothing to release
		}

		public boolean hasMoreElements()
		{
			return it.hasNext();
		}

		public T nextElement()
		{
			if (!it.hasNext())
			{
				throw new NoSuchElementException();
			}
			return it.next();
		}
	}
}
