package zenvizo.server.system.management;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;

/**
 * The server's management EJB, bound as mgmt/MEJB in the server's RMI registry: each create()
 * opens a session on the server's managed objects (an MBean server of its own, holding the
 * J2EEDomain, the J2EEServer and the deployed J2EEApplications).
 */
public class ZenvizoManagementHomeImpl implements ZenvizoManagementHome
{
	public static final String NAME = "mgmt/MEJB";

	final MBeanServer mbeanServer;
	final Runnable refresh;
	Registry registry;

	/**
	 * @param refresh brings the managed objects up to date before each session (may be null)
	 */
	public ZenvizoManagementHomeImpl(String defaultDomain, Runnable refresh)
	{
		mbeanServer = MBeanServerFactory.newMBeanServer(defaultDomain);
		this.refresh = refresh;
	}

	public MBeanServer getMBeanServer()
	{
		return mbeanServer;
	}

	public Management create() throws RemoteException
	{
		if (refresh != null) refresh.run();
		try
		{
			java.rmi.server.RemoteServer.getClientHost();
		}
		catch (java.rmi.server.ServerNotActiveException local)
		{
			// a caller of the server's JVM (through JNDI) gets the session itself: exported, it
			// would be held only weakly and could be collected before its first call
			return new Session();
		}
		return (Management) UnicastRemoteObject.exportObject(new Session(), 0);
	}

	/** Binds the service in the registry of port (the one of this JVM, created if none is there). */
	public void bind(int port) throws RemoteException
	{
		Registry r;
		try
		{
			r = LocateRegistry.createRegistry(port);
		}
		catch (RemoteException e)
		{
			r = LocateRegistry.getRegistry(port);
		}
		r.rebind(NAME, UnicastRemoteObject.exportObject(this, 0));
		registry = r;
	}

	public void unbind()
	{
		try
		{
			if (registry != null) registry.unbind(NAME);
			UnicastRemoteObject.unexportObject(this, true);
		}
		catch (Exception e)
		{
			// already unbound or not exported
		}
	}

	public void remove(Handle handle) throws RemoveException
	{
		throw new RemoveException("the management EJB has no handles");
	}

	public void remove(Object primaryKey) throws RemoveException
	{
		throw new RemoveException("the management EJB has no primary keys");
	}

	public EJBMetaData getEJBMetaData() throws RemoteException
	{
		throw new RemoteException("no EJB meta data");
	}

	public HomeHandle getHomeHandle() throws RemoteException
	{
		throw new RemoteException("no home handle");
	}

	/** A session of the management EJB: the MBean server's calls. */
	class Session implements ZenvizoManagement
	{
		public Set queryNames(ObjectName name, QueryExp query)
		{
			return mbeanServer.queryNames(name, query);
		}

		public boolean isRegistered(ObjectName name)
		{
			return mbeanServer.isRegistered(name);
		}

		public Integer getMBeanCount()
		{
			return mbeanServer.getMBeanCount();
		}

		public MBeanInfo getMBeanInfo(ObjectName name) throws IntrospectionException, InstanceNotFoundException, ReflectionException
		{
			return mbeanServer.getMBeanInfo(name);
		}

		public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException
		{
			return mbeanServer.getAttribute(name, attribute);
		}

		public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException
		{
			return mbeanServer.getAttributes(name, attributes);
		}

		public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
		{
			mbeanServer.setAttribute(name, attribute);
		}

		public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException
		{
			return mbeanServer.setAttributes(name, attributes);
		}

		public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException
		{
			return mbeanServer.invoke(name, operation, params, signature);
		}

		public String getDefaultDomain()
		{
			return mbeanServer.getDefaultDomain();
		}

		public ListenerRegistration getListenerRegistry() throws RemoteException
		{
			throw new RemoteException("no notifications over RMI");
		}

		public EJBHome getEJBHome()
		{
			return ZenvizoManagementHomeImpl.this;
		}

		public Object getPrimaryKey() throws RemoteException
		{
			throw new RemoteException("a session has no primary key");
		}

		public void remove() throws NoSuchObjectException
		{
			UnicastRemoteObject.unexportObject(this, true);
		}

		public Handle getHandle() throws RemoteException
		{
			throw new RemoteException("no handle");
		}

		public boolean isIdentical(EJBObject obj)
		{
			return obj == this;
		}
	}
}
