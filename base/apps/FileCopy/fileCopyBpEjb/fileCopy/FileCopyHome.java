package fileCopy;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

import zenvizo.util.ParameterRestriction;

public interface FileCopyHome extends EJBHome {
	public FileCopyEjb create() throws CreateException, RemoteException;
}
