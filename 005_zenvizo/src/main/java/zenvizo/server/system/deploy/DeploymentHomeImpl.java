package zenvizo.server.system.deploy;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * The deployment service bound as mgmt/Deploy in the server's RMI registry.
 */
public class DeploymentHomeImpl implements DeploymentHome
{
	public static final String NAME = "mgmt/Deploy";

	final Deployer deployer;
	Registry registry;

	public DeploymentHomeImpl(Deployer deployer)
	{
		this.deployer = deployer;
	}

	public Deployment create() throws RemoteException
	{
		DeploymentImpl d = new DeploymentImpl(deployer);
		return (Deployment) UnicastRemoteObject.exportObject(d, 0);
	}

	/**
	 * Binds the service in the registry of port, created when this JVM has none there.
	 */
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
		catch (RemoteException | NotBoundException e)
		{
		}
	}
}
