/*
 * Gives each thread its own CtxHolder through an inheritable thread-local, so data set on a thread
 * is seen by code that later runs on it and by threads it starts. Instance setters go through
 * getCtx, which makes sure a holder is installed for the current thread. Static getters only read,
 * and return null, or false for the propagation flag, when no holder is installed. A child thread
 * gets a clone of its parent's holder, so changes made on either side after the child starts are
 * not seen by the other. filterZenvizoStack trims stack traces for the debug output in set.
 */
package zenvizo.transaction;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;

@ClassVersion(date={"17/02/2010","10/06/2011","21/09/2020"},reason={"ip-addr",
"When cloning the holder, the TxId is cloned too. Added a debug trace if initial thread and actual are not the same, if zenvizo.debug.transaction contains context.", // 10/06/2011
"hide password in toString() method"}) // 21/09/2020
public class TxContext
  {
    // childValue runs in the parent thread while a child Thread is constructed; a null parent
    // value stays null, otherwise the child gets CtxHolder.clone().
    private static final InheritableThreadLocal ctx = new InheritableThreadLocal()
      {
        protected Object childValue(Object parentValue)
          {
            CtxHolder parent = (CtxHolder)parentValue;
            Object child = null;
            if (parent != null)
              {
                child = parent.clone();
              }
            else
              child = null;
            return child;
          }
      };

    // Holder captured by the constructor; getCtx refreshes it from the thread-local on each setter
    // call.
    CtxHolder myCtx;
    boolean debug;

    // Debug tracing is on when the zenvizo.debug.transaction system property contains "context".
    // The constructor reuses this thread's holder, or creates and installs one.
    public TxContext()
      {
        String dbg = System.getProperty("zenvizo.debug.transaction");
        if (dbg != null && dbg.indexOf("context")!=-1) 
          {
            debug=true;
          }    
        myCtx = (CtxHolder)ctx.get();
        if (myCtx == null)
          {
            myCtx = new CtxHolder();
            ctx.set(myCtx);
          }
      }

    public void same()
      {
        getCtx();
      }

    // If the current thread has a holder, it replaces myCtx. Otherwise myCtx, or a new holder, is
    // installed. A TxContext used on a thread other than the one that built it can therefore make
    // both threads share one holder object.
    private CtxHolder getCtx()
      {
        if (ctx.get() != null)
          {
            myCtx = (CtxHolder)ctx.get();
          }
        else
          {
            if (myCtx == null)
              {
                myCtx = new CtxHolder();
              }
            ctx.set(myCtx);
          }
        return myCtx;
      }

    public static Object getHolder()
      {
        return ctx.get();
      }

    public void set(TxId x)
      {
        // A non-null id records the current thread as its initial thread if it has none yet.
        if (x != null)
          x.setInitialThread();
        else
          {
            // With debug on, clearing the id from a thread other than the one the current id
            // started on prints a filtered stack trace to stderr.
            if (debug) // 10/06/2011
              {
                // Both sides are Thread.toString() values, the form TxId stores.
                if (get()!=null && !(Thread.currentThread().toString().equals(get().getInitialThread())))
                  {
                    System.err.println("Set(TxId) error, different threads initial "+get().getInitialThread()+" this one "+Thread.currentThread().toString());
                    Exception ex = new Exception("setTxId "+Thread.currentThread());
                    filterZenvizoStack(ex).printStackTrace();                    
                  }
              }
          }
        getCtx().setTxId(x);
      }

    public static TxId get()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.txId;
      }

    public void setUser(String u)
      {
        getCtx().setUser(u);
      }

    public static String getUser()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.user;
      }

    public void setPassword(String p)
      {
        getCtx().setPassword(p);
      }

    public static String getPassword()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.password;
      }

    public void setIpAddress(String p) // 17/02/10
      {
        getCtx().setIpaddr(p);
      }

    public static String getIpAddress()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.ipaddr;
      }

    public void setProtocol(String p)
      {
        getCtx().setProtocol(p);
      }

    public static String getProtocol()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.protocol;
      }

    public void setSessId(String p)
      {
        getCtx().setSessId(p);
      }

    public void propagateSessId(String p)
      {
        getCtx().propagateSessId(p);
      }

    public static String getSessId()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.sessId;
      }

    public static boolean isSessIdPropagated()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return false;
          }
        return c.isSessIdPropagated();
      }

    public void setContext(Object c)
      {
        getCtx().setContext(c);
      }

    public static Object getContext()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.context;
      }

    public void setContextClassLoader(ClassLoader cl)
      {
        getCtx().setContextClassLoader(cl);
      }

    public static ClassLoader getContextClassLoader()
      {
        CtxHolder c = (CtxHolder)ctx.get();
        if (c == null)
          {
            return null;
          }
        return c.contextClassLoader;
      }

    public String toString()
      {
        StringBuffer sb = new StringBuffer("TxContext@");
        sb.append(ctx.get()).append(":ThreadCtxHolder@");
        if (myCtx == null)
          {
            sb.append("NULL:").append(Thread.currentThread());
          }
        else
          {
            // getCtx may install a holder on the current thread as a side effect of printing.
            sb.append(getCtx().toString());
          }
        return sb.toString();
      }

  // Builds a copy of t with the same class and message when t has a public String constructor,
  // else a plain Throwable. Frames whose text starts with sun., com., javax. or java. are dropped,
  // and the cause chain is filtered recursively. For a four-frame trace with two java.* frames,
  // the copy keeps the other two in their order.
  public static Throwable filterZenvizoStack(Throwable t) // 10/06/2011
    {
      Throwable r;
      try
        {
          Class cl = t.getClass(); 
          Class[] par = new Class[1]; 
          par[0] = String.class;
          Constructor cons =  cl.getConstructor(par);
          Object[] arg = new Object[1];
          arg[0] = t.getMessage();
          r = (Throwable) cons.newInstance(arg);
       }  
     catch (Throwable th)
       {
         // Any failure while finding or calling the String constructor, including one thrown by
         // that constructor, falls back to a plain Throwable.
         r = new Throwable(t.getMessage());
       }      
     ArrayList l = new ArrayList();
     StackTraceElement[] ste = t.getStackTrace();
     for (int i=0;i<ste.length;i++)
       {
         if (     !ste[i].toString().startsWith("sun.")
              &&  !ste[i].toString().startsWith("com.")     
              &&  !ste[i].toString().startsWith("javax.")
              &&  !ste[i].toString().startsWith("java.") )
         l.add(ste[i]);
       }
     r.setStackTrace((StackTraceElement[])l.toArray(new StackTraceElement[l.size()]));
     Throwable c;
     if ((c = t.getCause())!=null)
       {
         r.initCause(filterZenvizoStack(c));
       }
     return r;
    }
}
