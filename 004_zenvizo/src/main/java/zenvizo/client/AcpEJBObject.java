package zenvizo.client;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * This class is used to emulate an EJB client interface on the local
 * computer. It delegates all methods to the ACP server.
 *
 */
public class AcpEJBObject extends AcpMethod implements EJBObject {

    /**
     * Source of the URL, home object and session flags for this object; it is also passed to every
     * handle created by getHandle.
     */
    AcpHomeHandle homeHandle;
    String clientClass;
    protected Object primaryKey;

    /** Construct a new ACP client object.
     * @param oh A handle to the remote object to access.
     * @param hh The AcpHomeHandle.
     */
    public AcpEJBObject(String oh, AcpHomeHandle hh) {
        objectHandle = oh;
        homeHandle = hh;
        session = homeHandle.session;
        stateless = homeHandle.stateless;
        // Uses the runtime class name, so a subclass records its own name in handles.
        clientClass = getClass().getName();
    }

    public EJBHome getEJBHome() throws RemoteException {
        return homeHandle.getEJBHome();
    }

    public Handle getHandle() throws RemoteException {
        AcpHandle hand = new AcpHandle(objectHandle, clientClass, homeHandle);
        hand.setEJBObject(this);
        return hand;
    }

    /**
     * Two objects are identical when their handles match up to the last ':'; for example "a:b:1"
     * and "a:b:7" compare equal. A handle without ':' makes substring throw, and the catch then
     * returns false.
     */
    public boolean isIdentical(EJBObject obj) throws RemoteException {
        if (obj == null)
            return false;
        if (!(obj instanceof AcpEJBObject))
            return false;

        try {
            String hisId = ((AcpEJBObject) obj).getObjectHandle();
            hisId = hisId.substring(0, hisId.lastIndexOf(':'));
            return hisId.equals(objectHandle.substring(0,
                    objectHandle.lastIndexOf(':')));

        } catch (Exception e) {
            return false;
        }
    }

    public Object getPrimaryKey() throws RemoteException {
        // Session beans have no primary key, so this returns null before any remote call is made.
        if (homeHandle.getEJBHome().getEJBMetaData().isSession()) {
            return null;
        }

        // A key set by setPrimaryKey or fetched earlier is reused without going back to the
        // server.
        if (primaryKey != null)
            return primaryKey;

        try {
            primaryKey = execute(getUrl(), "getPrimaryKey", null, null);
            return primaryKey;
        } catch (Exception lx) {
            // RemoteExceptions pass through unchanged; any other failure is wrapped in a
            // RemoteException with an empty message.
            if (lx instanceof RemoteException)
                throw (RemoteException) lx;

            throw new RemoteException("", lx);
        }
    }

    public void remove() throws RemoteException, RemoveException {
        try {
            execute(getUrl(), "ejbRemove", null, null);

            // After a successful ejbRemove the connection is closed and cleared, so a later
            // execute would open a new one.
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        } catch (Exception lx) {
            if (lx instanceof RemoveException)
                throw (RemoveException) lx;
            if (lx instanceof RemoteException)
                throw (RemoteException) lx;

            throw new RemoteException("", lx);
        }
    }

    String getObjectHandle() {
        return objectHandle;
    }

    /**
     * Releases the connection still held by a stub that was never removed; close failures are
     * ignored.
     */
    protected void finalize() {
        if (connection == null)
            return;

        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    public String getUrl() {
        return homeHandle.getUrl();
    }

    protected void setPrimaryKey(Object pk) {
        primaryKey = pk;
    }
}
