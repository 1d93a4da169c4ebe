/*
 * Read-only JNDI context that hands out EJB home proxies, either from the local server or from an
 * RMI or IIOP naming service. The constructor parses the environment once: it maps the jbrmi,
 * jbacp and jbiiop provider URL schemes to a protocol, and it picks the local mode on "jblocal:"
 * or on ejb.type=local. Each lookup strips the java:comp/env prefixes. It then either asks the
 * local server for the home or builds a registry name and resolves it through a new
 * InitialContext. In both cases the result is wrapped by HomeProxy, which is loaded reflectively.
 * Write operations throw OperationNotSupportedException, and read operations delegate to a new
 * InitialContext each time.
 */
package zenvizo.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.rmi.PortableRemoteObject;

import zenvizo.server.BootStrap;
import zenvizo.server.ZenvizoAccess;
import zenvizo.transaction.TxContext;
import zenvizo.util.ClassVersion;
import zenvizo.util.URLParser;

/**
 * This class is a read-only Context available to clients so that they
 * can use the same code for local, ACP, RMI and IIOP lookups.
 */
@ClassVersion(date="06/03/2008",reason="Added local ejb access for Examplecorp")
public class ClientContext implements Context {
    /**
     * Private copy of the constructor environment; later add or remove calls change only this
     * table and do not reparse the protocol or credentials.
     */
    Hashtable environment;
    String protocol = null;
    URLParser providerUrl;

    String user, password;
    /**
     * Set for jbacp URLs: they use the RMI registry, but names are looked up under "acp/".
     */
    boolean acp;

    /**
     * Names of the home and bean interfaces, loaded during lookup; the local path needs both.
     */
    String homeIntfName, ejbIntfName;

    public ClientContext(Hashtable env) throws NamingException {
        environment = new Hashtable();

        if (env == null)
            throw new NamingException("null environment");

        environment.putAll(env);

        boolean local = false;
        Enumeration en = env.keys();

        // Each key and value is cast to String, so the environment is expected to hold only string
        // entries.
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            String val = (String) env.get(name);

            if (Context.PROVIDER_URL.equals(name)) {
                // A "jblocal:" URL selects local mode and skips URL parsing, so providerUrl stays
                // null.
                if (val.startsWith("jblocal:")) {
                    protocol = "local";
                    continue;
                }
                
                try {
                    providerUrl = new URLParser(val);

                    String proto = providerUrl.getProtocol();
                    if ("jbrmi".equals(proto)) {
                        providerUrl.setProtocol("rmi");
                    } else if ("jbacp".equals(proto)) {
                        providerUrl.setProtocol("rmi");
                        acp = true;
                    } else if ("jbiiop".equals(proto)) {
                        providerUrl.setProtocol("iiop");
                    } else {
                        throw new NamingException("Unsupported protocol "
                                + proto);
                    }

                    protocol = providerUrl.getProtocol();

                    // User information and an anchor are rejected; credentials must come from the
                    // security principal and credentials entries.
                    if (providerUrl.getUser() != null
                            || providerUrl.getPassword() != null) {
                        throw new NamingException("bad url " + val);
                    }

                    if (providerUrl.getAnchor() != null) {
                        throw new NamingException("bad url " + val);
                    }
                } catch (MalformedURLException x) {
                    System.err
                            .println("ClientContext naming:<" + x.getMessage()
                                    + ">");
                    NamingException nx = new NamingException(x.toString());
                    nx.initCause(x);
                    throw nx;
                }
            } else if (Context.SECURITY_PRINCIPAL.equals(name)) {
                user = new String(val);
            } else if (Context.SECURITY_CREDENTIALS.equals(name)) {
                password = new String(val);
            } else if ("ejb.home.intf".equals(name)) {
                homeIntfName = new String(val);
            } else if ("ejb.ejb.intf".equals(name)) {
                ejbIntfName = new String(val);
            } else if ("ejb.type".equals(name)) {
                if ("local".equals(val)) {
                    local = true;
                }
            }
        }

        // A provider URL is required unless ejb.type is local, and local mode then overrides any
        // protocol taken from a URL.
        if (protocol == null && !local) {
            throw new NamingException("no java.naming.provider.url");
        }
        
        if (local) {
            protocol = "local";
        }
    }

    /**
     * Joins the name components with '/'; for example components "ejb" and "Account" give
     * "ejb/Account".
     */
    public Object lookup(Name name) throws NamingException {
        int i = 0;

        StringBuffer sb = new StringBuffer();
        Enumeration e = name.getAll();

        while (e.hasMoreElements()) {
            if (i > 0)
                sb.append('/');

            sb.append((String) e.nextElement());
            i++;
        }

        return lookup(sb.toString());
    }

    public Object lookup(String name) throws NamingException {

        // The JMS prefix is checked first because it is longer; "java:comp/env/jms/Queue" becomes
        // "Queue" and "java:comp/env/ejb/A" becomes "ejb/A".
        if (name.startsWith("java:comp/env/jms/")) {
            name = name.substring("java:comp/env/jms/".length());
        } else if (name.startsWith("java:comp/env/")) {
            name = name.substring("java:comp/env/".length());
        }
        
        // Local mode asks the server manager for the home by name, using the stored credentials.
        // HomeProxy and both interfaces are loaded through the class loader of the returned
        // object, so the proxy and the home share one loader.
        if ("local".equals(protocol)) {
            ZenvizoAccess access = BootStrap.zenvizoAccess;
            try {
                Object[] args = { name, user, password };

                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                
                Object home = access
                        .execute("manager",
                                "lookupLocalEjb(java.lang.String,java.lang.String,java.lang.String)",
                                args);
                cl = home.getClass().getClassLoader();
                
                Class[] params = { Object.class, String.class, Class.class, Class.class };
                Class proxy = cl.loadClass("zenvizo.client.HomeProxy");
                Method newInstance = proxy.getMethod("newLocalInstance", params);
                
                Class ejbHomeClass = cl.loadClass(homeIntfName);
                Class ejbClass = cl.loadClass(ejbIntfName);
     
                Object[] pargs = {home, name, ejbHomeClass, ejbClass};
                home = newInstance.invoke(null, pargs);
                
                return home;
           } catch (Throwable x) {
                // A NamingException raised as the cause is rethrown as is; every other failure is
                // wrapped.
                Throwable th = x.getCause();

                if (th instanceof NamingException) {
                    throw (NamingException) th;
                }

                x.printStackTrace();
                NamingException nex = new NamingException(x.toString());
                nex.initCause(x);
                throw nex;
            }        	
        }

        // Starts the registry name with the URL path, adding '/' when needed, so the path "apps"
        // and name "A" give "apps/A".
        StringBuffer sb = new StringBuffer();
        String pref = providerUrl.getFile();
        if (pref != null) {
            sb.append(pref);
            if (!pref.endsWith("/"))
                sb.append('/');
        }

        Context initialNamingContext = getInitialContext();

        if ("rmi".equals(providerUrl.getProtocol())) {
            if (acp) {
                sb.append("acp/");
            }
            sb.append(name);

            name = sb.toString();
            int len = name.length();
            sb.setLength(0);

            // escape slashes for the RMI registry name
            for (int i = 0; i < len; i++) {
                char ch = name.charAt(i);

                if (ch == '/')
                    sb.append('\\');
                sb.append(ch);
            }

            // For RMI, when a principal was given, the credentials are handed to a new TxContext.
            if (user != null) {
                TxContext ctx = new TxContext();
                
                ctx.setUser(user);
                ctx.setPassword(password);
            }
        } else if ("iiop".equals(providerUrl.getProtocol())) {
            sb.append(name);
        }

        Object obj = initialNamingContext.lookup(sb.toString());
        Class ejbHomeClass = null;
        Class ejbClass = null;
        Class proxy = null;

        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        // With configured interface names, the home, bean and HomeProxy classes all come from the
        // thread context loader, and a missing class becomes a NamingException.
        if (homeIntfName != null) {
            try {
                ejbHomeClass = cl.loadClass(homeIntfName);
                ejbClass = cl.loadClass(ejbIntfName);
                proxy = cl.loadClass("zenvizo.client.HomeProxy");
            } catch (ClassNotFoundException x) {
                throw new NamingException(x.toString());
            }
        } else {
            // Without interface names, the generic EJBHome type is used and ejbClass stays null.
            // When EJBHome is not visible to Class.forName, it is retried through the context
            // loader and the found object is narrowed to it.
            try {
                ejbHomeClass = Class.forName("javax.ejb.EJBHome");
                proxy = cl.loadClass("zenvizo.client.HomeProxy");
            } catch (ClassNotFoundException x) {
                try {
                    ejbHomeClass = cl.loadClass("javax.ejb.EJBHome");
                    PortableRemoteObject.narrow(obj, ejbHomeClass);
                    proxy = cl.loadClass("zenvizo.client.HomeProxy");
                } catch (ClassNotFoundException xx) {
                    throw new NamingException(xx.toString());
                }
            }
        }

        try {
            Class[] params = { Object.class, Context.class, String.class,
                    String.class, Class.class, Class.class };
            Method newInstance = proxy.getMethod("newInstance", params);
            Object[] args = { obj, initialNamingContext, sb.toString(),
                    providerUrl.getProtocol(), ejbHomeClass, ejbClass };
            obj = newInstance.invoke(null, args);
        } catch (ClassCastException e) {
        } catch (InvocationTargetException x) {
            // Failures thrown inside HomeProxy.newInstance are unwrapped, so a NamingException
            // reaches the caller unchanged.
            Throwable th = x.getCause();
            th.printStackTrace();

            if (th instanceof NamingException) {
                throw (NamingException) th;
            }

            NamingException nex = new NamingException(th.toString());
            nex.initCause(th);
            throw nex;
        } catch (Throwable x) {
            x.printStackTrace();
            NamingException nex = new NamingException(x.toString());
            nex.initCause(x);
            throw nex;
        }

        return obj;
    }

    /**
     * Builds a new InitialContext on every call, from the URL access point without its trailing
     * '/' and with the registry or CosNaming factory for the protocol. In local mode providerUrl
     * is null, so the delegating read methods need a remote URL.
     */
    private Context getInitialContext() throws NamingException {
        Hashtable env = new Hashtable();

        String url = providerUrl.getAccessPoint();
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);

        if ("rmi".equals(providerUrl.getProtocol())) {
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.rmi.registry.RegistryContextFactory");
            env.put(Context.PROVIDER_URL, url);
        } else if ("iiop".equals(providerUrl.getProtocol())) {
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.cosnaming.CNCtxFactory");
            env.put(Context.PROVIDER_URL, url);
        }

        return new InitialContext(env);
    }

    public void bind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return getInitialContext().list(name);
    }

    public NamingEnumeration list(String name) throws NamingException {
        return getInitialContext().list(name);
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return getInitialContext().listBindings(name);
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return getInitialContext().listBindings(name);
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("read only");
    }

    public Object lookupLink(Name name) throws NamingException {
        return getInitialContext().lookupLink(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return getInitialContext().lookupLink(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return getInitialContext().getNameParser(name);
    }

    public NameParser getNameParser(String name) throws NamingException {
        return getInitialContext().getNameParser(name);
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return getInitialContext().composeName(name, prefix);
    }

    public String composeName(String name, String prefix)
            throws NamingException {
        return getInitialContext().composeName(name, prefix);
    }

    /**
     * Returns the previous value, or null when the property was absent.
     */
    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        Object prev = environment.get(propName);

        environment.put(propName, propVal);

        return prev;
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        return environment;
    }

    /**
     * Holds no connection of its own, so there is nothing to release.
     */
    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        return getInitialContext().getNameInNamespace();
    }
}
