package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The home of the data engine administration service.
 */
public interface DataEngineManagerHome extends EJBHome
{
	DomDataEngineManager create() throws CreateException, RemoteException;
}
