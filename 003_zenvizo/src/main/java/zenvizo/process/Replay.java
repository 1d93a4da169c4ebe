/*
 * Connects to a remote process dispatcher and asks it to replay one process instance over a range
 * of sequence numbers. getRemote looks up an EJB home over RMI, creates the dispatcher and keeps
 * it in a field. replay then calls that dispatcher's replay method by reflection and unwraps
 * remote failures. cleanup and finalize release the dispatcher, and main parses command-line
 * arguments and runs the lookup and then the replay.
 */
package zenvizo.process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

public class Replay
{
    /**
     * Set by getRemote and cleared by cleanup; replay needs it non-null, so getRemote must run
     * first.
     */
    EJBObject dispatcher;
    /**
     * Base RMI registry address; getRemote appends "/" and the JNDI name to it.
     */
    String url = "rmi://localhost:1099";

    public Replay()
    {
    }

    public Replay(String rmi)
    {
        url = rmi;
    }

    /**
     * The dispatcher's replay method is found and called by reflection, so the remote type needs
     * no compile-time reference; the int arguments are boxed as Integer to fit Method.invoke.
     */
    public boolean replay(String id, int start, int stop, List skip, int endState) throws Exception
    {
        try
        {
            // Exact parameter types, so the remote method must declare primitive ints and a List
            // in this order.
            Class<?> c[] = { String.class, int.class, int.class, List.class, int.class };
            Method met = dispatcher.getClass().getMethod("replay", c);
            Object[] args = new Object[5];
            args[0] = id;
            args[1] = new Integer(start);
            args[2] = new Integer(stop);
            args[3] = skip;
            args[4] = new Integer(endState);
            return ((Boolean) met.invoke(dispatcher, args)).booleanValue();
        }
        catch (InvocationTargetException x)
        {
            // A failure inside the remote call arrives wrapped in InvocationTargetException, and
            // often again in RemoteException; both layers are stripped so callers see the
            // underlying exception.
            Throwable cause = x.getCause();
            if (cause instanceof RemoteException)
                cause = cause.getCause();

            if (cause instanceof Exception)
                throw (Exception) cause;

            // A non-Exception cause such as an Error is wrapped in a plain Exception that keeps
            // the original as its cause.
            Exception execError = new Exception(cause.toString());
            execError.initCause(cause);
            throw execError;
        }
    }
    
    public Object getRemote(String jndi) throws Exception
    {
        // Any previous dispatcher is removed before a new one is created, so one Replay holds at
        // most one remote instance.
        if (dispatcher != null)
            dispatcher.remove();

        EJBObject remote = null;

        Object obj = Naming.lookup(url + "/" + jndi);
        EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);
        Class<? extends EJBHome> homeClass = home.getClass();
        // The home's no-argument create method is invoked reflectively because only the generic
        // EJBHome type is known here.
        Method met = homeClass.getMethod("create", (Class[]) null);
        remote = (EJBObject) met.invoke(home, (Object[]) null);
        dispatcher = remote;
        return remote;
    }

    public void cleanup()
    {
        if (dispatcher == null)
            return;

        try
        {
            // Failures from remove are ignored; the field is cleared either way, so a second call
            // returns at once.
            dispatcher.remove();
        }
        catch (Throwable x)
        {
        }
        dispatcher = null;
    }

    public void finalize()
    {
        cleanup();
    }

    /**
     * Replays a process
     *
     */
    // replay process-name process-id start-sequence [stop-sequence [skip
    // list [ending-state]]]
     public static void main(String[] args) throws Exception
    {
        // Process name, process id and start sequence are required; the other three arguments are
        // optional and positional.
        if (args.length < 3)
        {
            throw new IllegalArgumentException(
                              "replay process-name process-id start-sequence [stop-sequence [skip-list [end-state]]]");
        }
        
        String proc = args[0];
        String id = args[1];
        int start = Integer.parseInt(args[2]);
        // Used when no stop-sequence argument is given.
        int stop = Integer.MAX_VALUE;
        if (args.length > 3)
            stop = Integer.parseInt(args[3]);
        List skip = null;
        // The skip list is split on whitespace, each token parsed as an Integer; "3 7" gives [3,
        // 7], and a non-numeric token throws NumberFormatException. Without this argument skip
        // stays null.
        if (args.length > 4) {
            skip = new ArrayList();
            StringTokenizer st = new StringTokenizer(args[4]);
            while (st.hasMoreTokens()) skip.add(new Integer(st.nextToken()));            
        }
        int endState = 2;
        if (args.length > 5)
            endState = Integer.parseInt(args[5]);
        
        // The security manager is installed before the RMI lookup in getRemote.
        System.setSecurityManager(new RMISecurityManager());
        Replay replay = new Replay();
        replay.getRemote(proc);
        boolean didit = replay.replay(id, start, stop, skip, endState);
        System.err.println("replay returned " + didit);
    }
}
