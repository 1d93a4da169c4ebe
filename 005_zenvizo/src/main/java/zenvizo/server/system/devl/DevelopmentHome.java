package zenvizo.server.system.devl;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the development service (mgmt/devl).
 */
public interface DevelopmentHome extends EJBHome
{
	Development create() throws CreateException, RemoteException;
}
