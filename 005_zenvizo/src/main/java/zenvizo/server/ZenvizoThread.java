/*
 * Starts the server on a daemon thread, reaching every server class by reflection through the
 * class loader given to the constructor. When the failover config turns on auto enable, it starts
 * a FailoverAccept thread and hands it this thread. It then loops, waiting on its own monitor; on
 * each wakeup with running set, it either prints a marker (fake) or gets or restarts the Manager,
 * passes it to FailoverAccept and runs the post-enable steps. Without failover, it gets the
 * Manager once and runs the same steps, and any failure exits the JVM. Other threads learn
 * progress through notifyAll on this object or through isStarted. The loop only moves past wait()
 * when this object is notified, so the setters alone start nothing.
 */
package zenvizo.server;

import java.io.File;
import java.lang.reflect.Method;

public class ZenvizoThread extends Thread
{

    /**
     * Used for every reflective lookup, so Manager and the other server classes come from this
     * loader and not from the one that loaded this class.
     */
    ClassLoader classLoader;
    /**
     * Volatile so that isStarted sees it from other threads; it is set just before the first
     * notifyAll in either branch.
     */
    volatile boolean started;
    /**
     * Read after each wakeup of the failover loop; when false, a wakeup does nothing and the loop
     * waits again.
     */
    boolean running = false;
    /**
     * Condition of the failover loop; it is checked only after a wakeup, so clearing it ends the
     * loop at the next notify.
     */
    boolean serve = true;
    /**
     * When set, a running wakeup only prints a marker and neither starts nor restarts the Manager.
     */
    boolean fake = false;

    /**
     * The loader becomes both the context class loader and the lookup loader. The thread is marked
     * daemon here because setDaemon must be called before start.
     */
    @SuppressWarnings("unchecked")
    ZenvizoThread(ClassLoader cl)
    {
        setContextClassLoader(cl);
        classLoader = cl;
        setDaemon(true);
        setName("ZenvizoServer");
    }

    public void setRunning(boolean b)
    {
        running = b;
    }

    public boolean getRunning()
    {
        return running;
    }

    public void setFake(boolean b)
    {
        fake = b;
    }

    public boolean getFake()
    {
        return fake;
    }

    public void stopServer() 
    { 
        // Only the failover loop reads this flag; the non-failover branch ignores it.
        serve = false; 
    }

    public void run() 
    {
        // Reads server.xml and the failover file each time run starts; any error there falls
        // through to the non-failover branch.
        if(isFailoverEnabled())
        {
            try
            {
                // create FailoverAccept thread
                Class foaClass = classLoader.loadClass("zenvizo.server.FailoverAccept");
                // Needs a public no-arg constructor. The FailoverAccept thread is started before
                // it is given this thread or the Manager.
                Thread foa = (Thread) foaClass.newInstance();
                foa.start(); 
                
                Method mt;
                Class[] pc = new Class[1];
                Object[] p = new Object[1];
                // give FailoverAccept a reference to this thread
                pc[0] = Object.class;
                p[0] = this;
                mt = foaClass.getMethod("setZenvizoThread",pc);
                mt.invoke(foa,p);

                // ask FailoverAccept to display startup logo
                mt = foaClass.getMethod("displayStartupLogo",(Class[])null);
                mt.invoke(foa,(Object[])null);                

                // Set before the notifyAll below, so a woken waiter that checks isStarted sees
                // true.
                started = true;

                Class mgrClass;
                Object manager;
                // Selects getInstance when 0 and restart after that. It grows only after that call
                // returns, so a failed first start retries getInstance. Example: the first running
                // wakeup calls getInstance and gives 1, and the second calls restart and gives 2.
                int startCount = 0;
                synchronized(this) 
                { 
                    notifyAll(); 
                }

                while(serve)
                {
                    synchronized(this) 
                    { 
                        try
                        {
                            System.err.println("--> JBT wait: running="+running +" startCount="+startCount);
                            // Releases the monitor while waiting. An exception is printed, and the
                            // code still goes on to check running.
                            wait(); 
                        }
                        catch(Exception ie)
                        { 
                            ie.printStackTrace(); 
                        }
                    }
                    if(running)
                    {
                        if(fake)
                        {
                            System.err.println("=== ZENVIZO STARTED ===");
                        }
                        else
                        {
                            try
                            {
                                // make sure Manager is loaded with our classloader
                                mgrClass = classLoader.loadClass("zenvizo.server.Manager");

                                // get Manager instance (and start server if this its first 'running' state)
                                if(startCount == 0)
                                {
                                    mt = mgrClass.getMethod("getInstance",(Class[])null);
                                    manager = mt.invoke(null,(Object[])null);
                                }
                                else
                                {
                                    // on later cycles, ask Manager to restart
                                    mt = mgrClass.getMethod("restart",(Class[])null);
                                    manager = mt.invoke(null,(Object[])null);
                                }

                                // Counted before the handoff, so a failure later in this cycle
                                // still makes the next cycle call restart.
                                startCount++;

                                // give this manager to FailoverAccept
                                pc[0] = Object.class;
                                p[0] = manager;
                                mt = foaClass.getMethod("setManager",pc);
                                mt.invoke(foa,p);

                                // Notifies waiters once FailoverAccept holds the Manager, before
                                // the post-enable steps run.
                                synchronized(this) 
                                { 
                                    notifyAll(); 
                                }

                                // Post-enable order: JmsMDB, Scheduler, External, GW, Supervisor,
                                // then the Manager's startup logo.
                                mt = mgrClass.getMethod("postEnableJmsMDB",(Class[])null);
                                mt.invoke(manager,(Object[])null);

                                mt = mgrClass.getMethod("postEnableScheduler",(Class[])null);
                                mt.invoke(manager,(Object[])null);

                                mt = mgrClass.getMethod("postEnableExternal",(Class[])null);
                                mt.invoke(manager,(Object[])null);

                                mt = mgrClass.getMethod("postEnableGW",(Class[])null);
                                mt.invoke(manager,(Object[])null);

                                mt = mgrClass.getMethod("postEnableSupervisor",(Class[])null);
                                mt.invoke(manager,(Object[])null);

                                mt = mgrClass.getMethod("displayStartupLogo",(Class[])null);
                                mt.invoke(manager,(Object[])null);

                                // Drops the local reference between cycles; the next cycle gets
                                // the Manager again from getInstance or restart.
                                manager = null;
                            }
                            catch(Throwable x)
                            {
                                // A failure in one cycle is only printed; the loop goes on and
                                // waits for the next notify.
                                x.printStackTrace();
                            }
                        }
                    }
                }
                // Tells waiters the loop has ended after serve was cleared.
                synchronized(this) 
                { 
                    notifyAll(); 
                }
            }
            catch(Throwable t)
            {
                // A setup failure in the failover branch ends run without exiting the JVM; started
                // may still be false.
                t.printStackTrace();
            }
        }
        else // no failover
        {
            try
            { 
                // make sure Manager is loaded with our classloader
   	        Class mgrClass = classLoader.loadClass("zenvizo.server.Manager");

                // get Manager instance (and start server)
		Method method = mgrClass.getMethod("getInstance",(Class[])null);
		Object manager = method.invoke(null,(Object[])null);

                // Set only after getInstance returned, and before the post-enable steps.
                started = true;

                synchronized(this) 
                { 
                    notifyAll(); 
                }
   		method = mgrClass.getMethod("postEnableJmsMDB",(Class[])null);
		method.invoke(manager,(Object[])null);

   	        method = mgrClass.getMethod("postEnableScheduler",(Class[])null);
		method.invoke(manager,(Object[])null);

   	        method = mgrClass.getMethod("postEnableExternal",(Class[])null);
		method.invoke(manager,(Object[])null);

   	        method = mgrClass.getMethod("postEnableGW",(Class[])null);
		method.invoke(manager,(Object[])null);

		method = mgrClass.getMethod("postEnableSupervisor",(Class[])null);
		method.invoke(manager,(Object[])null);

	        method = mgrClass.getMethod("displayStartupLogo",(Class[])null);
		method.invoke(manager,(Object[])null);
            }
            catch(Throwable x)
            { 
                x.printStackTrace(); 
                // Unlike the failover branch, any failure in startup or post-enable ends the JVM
                // with status 1.
                System.exit(1); 
            }
        }
    }

    boolean isStarted()
    {
        return started;
    }

    /**
     * Returns true only if server.xml names a failover config file that exists and that file sets
     * auto enable. Any error, including a missing zenvizo.base, is logged and gives false.
     */
    boolean isFailoverEnabled()
    {
        try
        {
            // Path is base + separator + conf + separator + server.xml.
            StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
            sb.append(File.separator).append("conf");
            sb.append(File.separator).append("server.xml");
            
            Class fcClass = classLoader.loadClass("zenvizo.util.FileContent");
            Class[] cp = new Class[1];
            cp[0] = String.class;
            Method mt = fcClass.getMethod("getContent",cp);
            Object[] obj = new Object[1];
            obj[0] = sb.toString();
            
            byte[] buff = (byte[]) mt.invoke(null,obj);
            // Decodes with the platform default charset.
            String xml = new String(buff);

            Class jbsrvClass = classLoader.loadClass("zenvizo.server.deploy.runtime.ZenvizoServer");
            Object jbsrv = jbsrvClass.newInstance();
            
            Class x2jClass = classLoader.loadClass("zenvizo.convert.XMLJava");
            Object x2j = x2jClass.newInstance();
            
            cp = new Class[2];
            cp[0] = Object.class;
            cp[1] = Object.class;
            mt = x2jClass.getMethod("convert",cp);
            obj = new Object[2];
            obj[0] = xml;
            obj[1] = jbsrv;            
            // The returned object replaces jbsrv, so the failover setting is read from what
            // convert returns.
            jbsrv = mt.invoke(x2j,obj);
            mt = jbsrvClass.getMethod("getFailOverConfig",(Class[])null);
            String foc = (String) mt.invoke(jbsrv,(Object[])null);            
            
            if(foc == null) return false;
            
            // Example: with foc "conf/fo.xml" and base "/opt/z", the file checked is
            // "/opt/z/conf/fo.xml".
            File fp = new File(foc);
            // A relative path is resolved against zenvizo.base. The '/' is swapped for the platform
            // separator, which also converts any '/' inside the configured value.
            if(!fp.isAbsolute())
            {
                sb = new StringBuffer(System.getProperty("zenvizo.base"));
                sb.append("/").append(foc);
                fp = new File(sb.toString().replace('/',File.separatorChar));
            }
            if(!fp.exists()) return false;
                              
            // conf file specified and it exists
            cp = new Class[1];
            cp[0] = String.class;
            mt = fcClass.getMethod("getContent",cp);
            obj = new Object[1];
            obj[0] = fp.getAbsolutePath();            
            buff = (byte[]) mt.invoke(null,obj);
            xml = new String(buff);
            Class foConfigClass = classLoader.loadClass("zenvizo.server.deploy.runtime.FailOverConfig");
            Object conf = foConfigClass.newInstance();

            // generic conversion
            cp = new Class[2];
            cp[0] = Object.class;
            cp[1] = Object.class;
            mt = x2jClass.getMethod("convert",cp);
            obj = new Object[2];
            obj[0] = xml;
            obj[1] = conf;            
            conf = mt.invoke(x2j,obj);
            // Looked up on the runtime class of the converted object. A null result fails on
            // unboxing and is caught, which gives false.
            mt = conf.getClass().getMethod("getAutoEnable",(Class[])null);
            return ((Boolean) mt.invoke(conf,(Object[])null)).booleanValue();
        }
        catch(Throwable x)
        {
            x.printStackTrace();
        }
        return false;
    }
}
