package zenvizo.transaction;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Creates transactions on the side that coordinates them (locally, over ACP or RMI).
 */
public interface TransactionFactory extends Remote
{
    /**
     * Begins a transaction.
     * @param timeout the lease of the transaction
     * @return its TxId
     */
    public Object create(long timeout) throws RemoteException;
}
