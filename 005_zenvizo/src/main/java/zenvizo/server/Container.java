package zenvizo.server;

import java.security.Identity;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.spi.ManagedConnection;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import zenvizo.manager.ContainerResources;

/**
 * The EJB context of one deployed bean instance: the application, bean and JNDI names it runs
 * under, its customer domain, its component environment (the java:comp/env names of the bean), its
 * timers, and what the current call is about (caller, execution context). Every call into the bean
 * goes through {@link #call(Callable)}, which installs the bean's environment, class loader and
 * domain on the calling thread for the time of the call.
 */
public class Container implements SessionContext, MessageDrivenContext, EntityContext, ContainerResources
{
	static final ThreadLocal<Container> current = new ThreadLocal<Container>();
	static final AtomicLong instances = new AtomicLong();

	final String applicationName;
	final String ejbName;
	final String jndiName;
	final String customerDomain;
	final ClassLoader classLoader;
	final Map<String, Object> environment;
	final String objectHandler;
	Object bean;
	TimerServiceImpl timerService;
	volatile boolean mustStop;
	boolean rollbackOnly;
	Principal callerPrincipal;
	java.util.Set<String> callerRoles;
	ExecutionContext executionContext;
	Object primaryKey;
	final List<ManagedConnection> connectors = new ArrayList<ManagedConnection>();
	final List<Object> resources = new ArrayList<Object>();

	/**
	 * @param environment the names of the bean's java:comp/env (without the prefix), which the
	 *            container completes with zenvizo/application, zenvizo/jndiName and
	 *            zenvizo/customerDomain
	 */
	public Container(String applicationName, String ejbName, String jndiName, String customerDomain, ClassLoader classLoader, Map<String, Object> environment)
	{
		this.applicationName = applicationName;
		this.ejbName = ejbName;
		this.jndiName = jndiName;
		this.customerDomain = customerDomain;
		this.classLoader = classLoader;
		this.environment = environment == null ? new HashMap<String, Object>() : environment;
		if (applicationName != null) this.environment.put("zenvizo/application", applicationName);
		if (jndiName != null) this.environment.put("zenvizo/jndiName", jndiName);
		this.environment.put("services/logRecord", zenvizo.server.log.DelegateLog.createUserLogRecord("user", jndiName));
		if (customerDomain != null) this.environment.put("zenvizo/customerDomain", customerDomain);
		objectHandler = Long.toString(instances.incrementAndGet()) + "/" + jndiName;
	}

	/**
	 * The container of the bean the current thread runs for, or null.
	 */
	public static Container getCurrent()
	{
		return current.get();
	}

	/**
	 * The customer domain of the bean the current thread runs for ("" for none), or null outside a bean.
	 */
	public static String getThreadDomain()
	{
		Container c = current.get();
		return c == null ? null : c.customerDomain == null ? "" : c.customerDomain;
	}

	/**
	 * Runs task for the bean: with its environment, class loader and domain on this thread, and a
	 * new execution context when the call is not nested in another call of the same bean.
	 */
	public <T> T call(Callable<T> task) throws Exception
	{
		Container previous = current.get();
		Map<String, Object> previousEnv = InitialServerContext.setComponentEnvironment(environment);
		Thread th = Thread.currentThread();
		ClassLoader previousLoader = th.getContextClassLoader();
		ExecutionContext previousExec = executionContext;
		boolean outer = previous != this;
		current.set(this);
		if (classLoader != null) th.setContextClassLoader(classLoader);
		if (outer)
		{
			executionContext = new ExecutionContext();
			environment.put("zenvizo/executionId", executionContext.getExecutionId());
		}
		try
		{
			return task.call();
		}
		finally
		{
			if (outer)
			{
				executionContext = previousExec;
				if (previousExec != null) environment.put("zenvizo/executionId", previousExec.getExecutionId());
				releaseResources();
			}
			th.setContextClassLoader(previousLoader);
			InitialServerContext.setComponentEnvironment(previousEnv);
			if (previous == null) current.remove();
			else current.set(previous);
		}
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getEjbName()
	{
		return ejbName;
	}

	public String getJndiName()
	{
		return jndiName;
	}

	public String getCustomerDomain()
	{
		return customerDomain;
	}

	public ClassLoader getClassLoader()
	{
		return classLoader;
	}

	public Map<String, Object> getComponentEnvironment()
	{
		return environment;
	}

	public Object getBean()
	{
		return bean;
	}

	public void setBean(Object bean)
	{
		this.bean = bean;
	}

	public ExecutionContext getExecutionContext()
	{
		return executionContext;
	}

	/**
	 * Whether the bean is asked to stop what it does (undeployment, server stop).
	 */
	public boolean getMustStop()
	{
		return mustStop;
	}

	public void setMustStop(boolean mustStop)
	{
		this.mustStop = mustStop;
	}

	/**
	 * "instance number/jndi name" of the bean instance.
	 */
	public String getObjectHandler()
	{
		return objectHandler;
	}

	public String getObjectBaseHandler()
	{
		return jndiName;
	}

	/**
	 * The caller of the next calls and the roles (groups) it holds.
	 */
	public void setCaller(Principal p, java.util.Set<String> roles)
	{
		callerPrincipal = p;
		callerRoles = roles;
	}

	// --- EJBContext

	public EJBHome getEJBHome()
	{
		throw new IllegalStateException(ejbName + " has no remote home");
	}

	public EJBLocalHome getEJBLocalHome()
	{
		throw new IllegalStateException(ejbName + " has no local home");
	}

	/**
	 * The bean's environment entries of type String, as properties.
	 */
	public Properties getEnvironment()
	{
		Properties p = new Properties();
		for (Map.Entry<String, Object> e : environment.entrySet())
			if (e.getValue() instanceof String) p.setProperty(e.getKey(), (String) e.getValue());
		return p;
	}

	@SuppressWarnings("deprecation")
	public Identity getCallerIdentity()
	{
		throw new UnsupportedOperationException("getCallerIdentity is deprecated, use getCallerPrincipal");
	}

	public Principal getCallerPrincipal()
	{
		return callerPrincipal;
	}

	@SuppressWarnings("deprecation")
	public boolean isCallerInRole(Identity role)
	{
		return role != null && isCallerInRole(role.getName());
	}

	/**
	 * Whether the caller holds role (the roles are set with the caller).
	 */
	public boolean isCallerInRole(String role)
	{
		return callerRoles != null && callerRoles.contains(role);
	}

	public UserTransaction getUserTransaction() throws IllegalStateException
	{
		try
		{
			return (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
		}
		catch (NamingException e)
		{
			throw new IllegalStateException("no UserTransaction : " + e);
		}
	}

	public void setRollbackOnly()
	{
		rollbackOnly = true;
	}

	public boolean getRollbackOnly()
	{
		return rollbackOnly;
	}

	public synchronized TimerService getTimerService()
	{
		if (timerService == null) timerService = new TimerServiceImpl(this);
		return timerService;
	}

	/**
	 * Looks name up in the bean's environment first, then in the server's name space.
	 */
	public Object lookup(String name)
	{
		String key = InitialServerContext.normalize(name);
		if (environment.containsKey(key)) return environment.get(key);
		try
		{
			return call(() -> new InitialContext().lookup(name));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(name + " : " + e, e);
		}
	}

	// --- EntityContext

	/**
	 * The primary key of the entity bean held, null for a session bean.
	 */
	public Object getPrimaryKey()
	{
		return primaryKey;
	}

	// --- SessionContext

	public EJBLocalObject getEJBLocalObject()
	{
		throw new IllegalStateException(ejbName + " has no local interface");
	}

	public EJBObject getEJBObject()
	{
		throw new IllegalStateException(ejbName + " has no remote interface object");
	}

	public MessageContext getMessageContext()
	{
		throw new IllegalStateException(ejbName + " is not called as a web service");
	}

	public <T> T getBusinessObject(Class<T> intf)
	{
		if (intf.isInstance(bean)) return intf.cast(bean);
		throw new IllegalStateException(ejbName + " does not implement " + intf.getName());
	}

	public Class getInvokedBusinessInterface()
	{
		throw new IllegalStateException(ejbName + " is not called through a business interface");
	}

	// --- ContainerResources

	public synchronized void addConnector(ManagedConnection mc)
	{
		connectors.add(mc);
	}

	public synchronized void addResource(Object r)
	{
		resources.add(r);
	}

	public synchronized Iterator connectors()
	{
		return new ArrayList<ManagedConnection>(connectors).iterator();
	}

	public synchronized Iterator resources()
	{
		return new ArrayList<Object>(resources).iterator();
	}

	public synchronized void removeConnector(Object connection, int mode)
	{
		connectors.remove(connection);
	}

	/**
	 * Closes the resources (JDBC connections ...) taken during the call that are still open.
	 */
	public synchronized void releaseResources()
	{
		for (Object r : resources)
		{
			try
			{
				if (r instanceof AutoCloseable) ((AutoCloseable) r).close();
			}
			catch (Exception ignored)
			{
			}
		}
		resources.clear();
		connectors.clear();
	}

	/**
	 * Stops the bean's timers and asks the bean to stop.
	 */
	public synchronized void destroy()
	{
		mustStop = true;
		if (timerService != null) timerService.cancelAll();
	}

	@Override
	public String toString()
	{
		return "Container[" + applicationName + "/" + ejbName + " " + objectHandler + "]";
	}
}
