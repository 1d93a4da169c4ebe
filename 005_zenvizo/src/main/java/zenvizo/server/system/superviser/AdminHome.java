package zenvizo.server.system.superviser;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the supervisor's administration service (mgmt/Superviser).
 */
public interface AdminHome extends EJBHome
{
	Admin create() throws CreateException, RemoteException;
}
