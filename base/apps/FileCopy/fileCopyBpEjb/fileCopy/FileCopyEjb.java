package fileCopy;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;
import java.util.*;

import zenvizo.util.MethodParameterNames;
import zenvizo.util.ParameterRestriction;

public interface FileCopyEjb extends EJBObject {

	public boolean changeState(String sess, int state) throws RemoteException;

	public boolean setSuspend(String sess, boolean how, long until) throws RemoteException, Exception;

	public void deploy() throws RemoteException, Exception;

	public void undeploy() throws RemoteException, Exception;

	public String startWork(String user, String perms, List timers) throws RemoteException;

	public boolean hasTimers() throws RemoteException;

	public boolean isStartable() throws RemoteException;

	public boolean replay(String id, int start, int stop, java.util.List skip, int endState) throws RemoteException, Exception;
}
