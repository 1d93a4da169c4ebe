package zenvizo.server.system.devl;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the development service of the server (mgmt/devl): reads and sets the
 * server's development information.
 */
public interface Development extends EJBObject
{
	String getInfo(String what) throws RemoteException;

	String setParameter(String what, String data) throws RemoteException;
}
