package zenvizo.server.system.superviser;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the supervisor's administration service (mgmt/Superviser): starts and stops
 * applications ("application"), JeeFS destinations ("jms") and gateways ("gw"), answers server
 * information and transfers data in chunks (startTransfert, available/read, commitTransfert).
 */
public interface Admin extends EJBObject
{
	void setDebug(boolean debug) throws RemoteException;

	void setLogin(String user, String ipAddress) throws RemoteException;

	boolean isAdmin(String user) throws RemoteException;

	void start(String target, String name) throws RemoteException;

	void stop(String target, String name) throws RemoteException;

	void execute(String command, String target, String name) throws RemoteException;

	String getServerInfo(String what, String name) throws RemoteException;

	/**
	 * A command for the server ("get-roles:<user>" ...), with its answer.
	 */
	String setServerCommand(String command) throws RemoteException;

	int startTransfert(String command, int mode, String data) throws RemoteException;

	int available() throws RemoteException;

	byte[] read() throws RemoteException;

	void commitTransfert() throws RemoteException;
}
