package zenvizo.client;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * A serializable handle on a bean instance reached over ACP: its object handle, the class
 * of its client stub and the handle of its home.
 */
public class AcpHandle implements Handle, Serializable
{
    static final long serialVersionUID = 1L;

    String objectHandle;
    String clientClass;
    AcpHomeHandle homeHandle;
    transient EJBObject ejbObject;

    public AcpHandle(String objectHandle, String clientClass, AcpHomeHandle homeHandle)
    {
        this.objectHandle = objectHandle;
        this.clientClass = clientClass;
        this.homeHandle = homeHandle;
    }

    /** Keeps the stub the handle was taken from, so resolving it gives the same object. */
    public void setEJBObject(EJBObject obj)
    {
        ejbObject = obj;
    }

    /** The stub; after deserialization it is built again from its class. */
    public EJBObject getEJBObject() throws RemoteException
    {
        if (ejbObject == null)
        {
            try
            {
                Class cl = Class.forName(clientClass, true, Thread.currentThread().getContextClassLoader());
                ejbObject = (EJBObject)cl.getConstructor(new Class[] {String.class, AcpHomeHandle.class})
                    .newInstance(new Object[] {objectHandle, homeHandle});
            }
            catch (Exception x)
            {
                throw new RemoteException("object " + objectHandle + " of " + clientClass, x);
            }
        }
        return ejbObject;
    }
}
