package zenvizo.server.system.deploy;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The deployment service of the server, bound as mgmt/Deploy: each create() opens a session.
 */
public interface DeploymentHome extends Remote
{
	Deployment create() throws RemoteException;
}
