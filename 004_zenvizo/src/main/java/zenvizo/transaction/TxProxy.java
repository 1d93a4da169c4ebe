package zenvizo.transaction;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * The client's handle on a transaction held on another side: the UserTransaction of the
 * calling thread forwards its calls to it.
 */
public interface TxProxy extends Remote
{
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
        SystemException, IllegalStateException, SecurityException, RemoteException;

    public void rollback() throws SystemException, IllegalStateException, SecurityException, RemoteException;

    public void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException;

    public int getStatus() throws SystemException, RemoteException;

    public void setTransactionTimeout(int seconds) throws SystemException, RemoteException;
}
