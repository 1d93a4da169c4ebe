package zenvizo.client;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

/**
 * A serializable handle on the home of a bean reached over ACP: its URL and the class of
 * its client stub, from which the home is built again after deserialization.
 */
public class AcpHomeHandle implements HomeHandle, Serializable
{
    static final long serialVersionUID = 1L;

    String url;
    String homeClass;
    boolean session;
    boolean stateless;
    transient EJBHome home;

    /**
     * @param homeClass the home stub class, which has a constructor taking the URL
     */
    public AcpHomeHandle(String url, String homeClass, boolean session, boolean stateless)
    {
        this.url = url;
        this.homeClass = homeClass;
        this.session = session;
        this.stateless = stateless;
    }

    public String getUrl()
    {
        return url;
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        if (home == null)
        {
            try
            {
                Class cl = Class.forName(homeClass, true, Thread.currentThread().getContextClassLoader());
                home = (EJBHome)cl.getConstructor(new Class[] {String.class}).newInstance(new Object[] {url});
            }
            catch (Exception x)
            {
                throw new RemoteException("home " + homeClass + " at " + url, x);
            }
        }
        return home;
    }
}
