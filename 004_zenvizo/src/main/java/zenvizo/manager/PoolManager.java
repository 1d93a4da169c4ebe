package zenvizo.manager;

import java.sql.Connection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.sql.PooledConnection;

import zenvizo.connector.AbstractManagedConnection;
import zenvizo.connector.ManagedConnectionMetaDataImpl;
import zenvizo.connector.manager.ConnectionPool;
import zenvizo.server.resource.ConnectionWrap;
import zenvizo.util.DynamicConfigProperties;

/**
 * The Pool Manager handles all the pools defainted for a server context. It also built a map of <code>ThreadContext</code> using <code>subject</code>
 * as a key.
 * 
 */
public class PoolManager implements PoolListener {
	/**
	 * a table of <code>AbstractPool</code> indexed on an <code>Object</code> used as a key.  
	 */
	protected Hashtable pools;
    /**
     * a lease manager dedicated to this entity
     */
    protected LeaseManager leaseManager;
    
    /**
     * A map of <code>ThreadConetxt</code> associated with their <code>java.lang.Thread</code>.
     * <p>The <code>Thread</code> key will regenerate the <code>Thread</code> value at each access !!
     * <p>Optimize it by 'freezing' the <code>String</code> value returned by the <code>Thread.toString()</code>.
     */
    protected HashMap ctxByThread;
    /**
     * a map of {@link ExecutionThreadContext} index by <code>User.getSubject()</code>.
     * <code>User.getSubject()</code> don't implement equals nor hascode !
     */
    protected HashMap ctxByApplication;
    String nl = System.getProperty("line.separator");
    
    /**
     *  Constructor for the <code>PoolManager</code> object. It builds an empty 
     *  pool.   
     * 
     */
    public PoolManager() {
        pools=new Hashtable();
        ctxByApplication=new HashMap();
        ctxByThread=new HashMap();
        leaseManager=new LeaseManager();
        // The lease manager thread is started here, so every instance built this way runs its own
        // lease thread from construction on.
        leaseManager.start();		
    }

    /**
     * Constructor for the <code>PoolManager</code> object  
     * 
     * @param lm  a <code>LeaseManger</code> object
     */
    public PoolManager(LeaseManager lm) {
        pools=new Hashtable();
        ctxByApplication=new HashMap();
        ctxByThread=new HashMap();
        leaseManager=lm;
        // A shared lease manager is started only if it is not already running, since starting a
        // Thread twice throws IllegalThreadStateException.
        if(!lm.isAlive()) leaseManager.start();
    }
    
    /**
     * Adds a <code>AbstractPool</code> object to the pool of pools   
     * 
     * @param poolKey  an <code>Object</code> used as a key
     * @param ap  a <code>AbstractPool</code> object
     */
    public synchronized void put(Object poolKey,AbstractPool ap) {
        // The pool is wired to the shared lease manager, given its key and made to report to this
        // manager before it becomes visible in the table, so a caller of get() never sees a
        // half-configured pool.
        ap.setLeaseManager(leaseManager);
        ap.setKey(poolKey);
        ap.addPoolListener(this);
        pools.put(poolKey,ap);
    }
    
    /**
     * Return the object associated with the key in the pool of pools  
     * 
     * @param poolKey  an <code>Object</code> used as a key
     * @return  the <code>AbstractPool</code> object associated with the key  
     */
    public synchronized AbstractPool get(Object poolKey) {
        // Hashtable rejects null keys with a NullPointerException, so a null key is answered with
        // null instead.
        if(poolKey==null) return null;
        return (AbstractPool)pools.get(poolKey);
    }
    
    /**
     * Returns the number of objects in the pool of pools  
     * 
     * @return   the number of objects in the pool of pools  
     */
    public int size() {
        return pools.size();
    }
    
    /**
     * removes the objet associated with the key in the pool of pools
     *   
     * @param poolKey  an <code>Object</code> used as a key
     * @return  the <code>AbstractPool</code> object associated with this relase
     */
    public synchronized AbstractPool remove(Object poolKey) {
        // Same guard as get(): Hashtable.remove throws on a null key.
        if(poolKey==null) return null;
        return (AbstractPool)pools.remove(poolKey);
    }
    
    /**
     *  retrives a <code>ThreadContext</code> containing all the resources managed for this execution
     * @return <code>ExecutionThreadContext</code> created for this execution. <code>null</code> if no <code>ThreadContext</code> exists 
     */
    public ExecutionThreadContext getExecutionThreadContext() {
        ExecutionThreadContext eth=null;
        // Both context maps are guarded by the ctxByApplication monitor, not by this, so every
        // read or write of either map must lock that object to stay consistent with the other.
        synchronized(this.ctxByApplication) {
            eth=(ExecutionThreadContext)ctxByThread.get(Thread.currentThread());
        }
        return eth;
    }

    /**
     *  retrives a <code>ThreadContext</code> containing all the resources managed for this execution for
     *  this particular application
     * @param appli an Object uniquely identifying this application
     * @return <code>ExecutionThreadContext</code> created for this execution. <code>null</code> if no <code>ThreadContext</code> exists 
     */
    public ExecutionThreadContext getExecutionThreadContext(Object appli) {
        ExecutionThreadContext eth=null;
        synchronized(ctxByApplication) {
            eth=(ExecutionThreadContext)ctxByApplication.get(appli);
        }
        return eth;
    }

    /**
     * updates a <code>ThreadContext</code> containing all the resources managed for this execution for
     * this particular application. This is mainly used to allow for multi-threaded applications sharing the
     * same subject outside of the pool.
     * 
     * @param appli an Object uniquely identifying this application
     * @return <code>true</code> if a <code>ThreadContext</code> exists, otherwise <code>false</code>. 
     */
    public  boolean updateApplicationThread(Object appli) {
        synchronized(ctxByApplication) {
            ExecutionThreadContext ctx=(ExecutionThreadContext) ctxByApplication.get(appli);
            if(ctx!=null) {
                Thread current=Thread.currentThread();
                // Only a change of thread touches the maps; a call from the thread already bound
                // returns false without tracing.
                if(!current.equals(ctx.getThread())) {

                    // The old thread mapping is dropped first so one context is never reachable
                    // from two threads at once.
                    if(ctx.getThread()!=null) ctxByThread.remove(ctx.getThread());
                    ctx.setThread(Thread.currentThread());
                    ctxByThread.put(ctx.getThread(), ctx);
                    traceContexts("update-application-thread",ctx);
                    return true;
                }
            }
            return false;
        }
    }

    
    /**
     * Retrives the subject associated to the thread
     * @return a <code>Subject</code> object or <code>null</code>
     */
    public Subject getSubject() {
        synchronized(ctxByApplication) {
            // A thread with no context yields null through the caught NullPointerException rather
            // than an error.
            ExecutionThreadContext ctx=(ExecutionThreadContext)ctxByThread.get(Thread.currentThread());
            try {
                return ctx.getSubject();
            } catch (java.lang.NullPointerException npe) {}
            return null;
        }
    }
    
    /**
     * sets the subject associated to the threa<br>
     * the <code>PoolManager</code> object doesn't holds a <code>ThreadContext</code> associated to the thread.
     * the method will throws a <code>NullPointerException</code>
     * 
     * @param subject Subject to assign
     */
    public synchronized  void setSubject(Subject subject) {
        synchronized(ctxByApplication) {
            // Unlike getSubject(), a thread with no context makes this throw NullPointerException
            // to the caller.
            ExecutionThreadContext ctx=(ExecutionThreadContext)ctxByThread.get(Thread.currentThread());
            ctx.setSubject(subject);
        }
    }

    /**
     * removes the subject associated to the threa<br>
     * The <code>PoolManager</code> object doesn't holds a <code>ThreadContext</code> associated to this thread. Nothing is done.
     */    
    public void removeSubject() {
        synchronized(ctxByApplication) {
            ExecutionThreadContext ctx=(ExecutionThreadContext)ctxByThread.get(Thread.currentThread());
            try {
                ctx.setSubject(null);
            } catch (java.lang.NullPointerException npe) {}
        }
    }
    
    /**
     * implements <code>PoolListener</Code> interface.<br>
     * It must used as a listener in the pool entries to clean some data when this pool expired.
     */
    @Override
    public void poolStateChanged(StateEvent evt) {
        traceDebug("poolStateChanged",evt);
        Object src=evt.getSource();
        ExecutionThreadContext ctx=null;
        traceCall(evt);
        
        // Event ids: 1 idle, 2 removed, 3 error, 4 used, 5 pool removed; other ids do nothing
        // here.
        switch(evt.getId()) {
            
            // idle
            case 1: {
                // update context
                synchronized(ctxByApplication) {
                    ctx=(ExecutionThreadContext)ctxByThread.get(Thread.currentThread());
                    try {
                        // An idle ManagedConnection is taken out of the current thread's
                        // container; a missing context or container failure is swallowed so the
                        // rest of the idle handling still runs.
                        if(src instanceof ManagedConnection) {
                            if(ctx.getContainer()!=null) {
                                ctx.getContainer().removeConnector(src,0);
                            }
                        }
                    } catch(Exception npe) {
                    }
                    // An idle container unbinds the current thread but keeps its entry in
                    // ctxByApplication, so a later "used" event can reattach the same context.
                    if(src instanceof ContainerResources && (ctx!=null)) {
                        ctxByThread.remove(Thread.currentThread());
                        ctx.setThread(null);  // reset thread value
                        traceContexts("remove",ctx);
                    }
                }
            }
            break;	
            
            // removed, error
            case 2:
            case 3: {
                if(src instanceof ContainerResources ) // no thread connected anymore
                {
                    synchronized(ctxByApplication) {
                        ((ContainerResources)src).releaseResources();
                        ctx=(ExecutionThreadContext)ctxByApplication.remove(src);
                        if(ctx!=null) {
                            Thread th=ctx.getThread();
                            // The thread mapping is removed too, otherwise the thread map would
                            // keep a context that no application entry owns.
                            if(th!=null) ctxByThread.remove(th);
                            if(evt.getId()==2)
                                traceContexts("remove",ctx);
                            else traceContexts("error",ctx);
                        }
                    }
                }
            }
            break;
            
            
            // used
            case 4: {
                if(src instanceof ContainerResources) {   	
                    synchronized(ctxByApplication) {
                        // A container already known reuses its context and is rebound to the
                        // calling thread; otherwise a new context is created and registered in
                        // both maps.
                        ctx=(ExecutionThreadContext)ctxByApplication.get(src);
                        if(ctx!=null) {
                            ctx.setThread( Thread.currentThread());
                            ctxByThread.put(ctx.getThread(), ctx);
                            traceContexts("reuse-action",ctx);
                        }
                        else {
                            ctx=new ExecutionThreadContext((ContainerResources)src);
                            ctxByApplication.put(src,ctx);
                            ctxByThread.put(ctx.getThread(), ctx);
                            traceContexts("new",ctx);	
                        }
                    }
                }
            }
            break;

            // pool removed
            case 5: {
                Object ap=evt.getPool();
                // A ConnectionPool is removed by the event source as key; any other pool by the
                // key it was given in put().
                if(ap instanceof ConnectionPool) {
                    ap=pools.remove(src);
                } else {
                    ap=pools.remove(evt.getPool().getKey());
                }
            }
            break;	
		}
        traceResult(evt);
	}

	/**
	 * create an iterator of <code>ThreadContext</code>{@link ExecutionThreadContext}
	 * <p>
	 * this accessor is subject to <code>ThreadContext</code> being added/removed at the same time by other threads
	 * the implementation retries up to 100 times to see if the source <code>HashMap</code> will remain unchnaged.
	 * <p>
	 * if it fails, an empty <code>HashMap</code> is returned.
	 * @return Iterator of <code>ThreadContext</code> or null
	 */

	public Iterator executionThreadsIterator() {
		// The clone is made while holding the ctxByApplication lock that guards both maps; up to
		// 100 attempts are made before falling back to an empty iterator.
		for(int i=0;i<100;i++) {
			try {
				// Iterating a clone lets callers walk the contexts while other threads add or
				// remove them.
				synchronized(ctxByApplication) {
					return ((Map)ctxByThread.clone()).values().iterator();
				}
			}catch(ConcurrentModificationException e) {
				continue;
			}
		}
		return (new HashMap()).values().iterator();
	}

    public Iterator executionThreadsByApplicationIterator() {
		for(int i=0;i<100;i++) {
			try {
				synchronized(ctxByApplication) {
					return ((Map)ctxByApplication.clone()).values().iterator();
				}
			} catch(ConcurrentModificationException e) {
				continue;
			}
		}
		return (new HashMap()).values().iterator();
	}
    
	public String dumpPools() {
		Iterator it=null;
		Map cpools=null;
		// avoid ConcurrentModificationException by eating exception
		// and retrying
		for(int i=0;i<100;i++) {
			try {
				cpools=(Map) pools.clone() ;
			} catch (ConcurrentModificationException x) {
				continue;	
			}
		}
		StringBuffer sb=new StringBuffer();
		sb.append("<PoolManager>").append(nl);
		// If every clone attempt failed, only the empty enclosing tags are written.
		if(cpools!=null) {
			it=cpools.values().iterator();
			while(it.hasNext()) {
				sb.append(it.next().toString());
			}
		}
		sb.append("</PoolManager>").append(nl);
		return sb.toString();
	}

	public Iterator iterator() {
		// avoid ConcurrentModificationException by eating exception
		// and retrying
		for(int i=0;i<100;i++) {
			try {
				return ((Map)pools.clone()).values().iterator();
			} catch(ConcurrentModificationException e) {
				continue;
			}
		}
		return (new HashMap()).values().iterator();
	}
    
    /**
     *  debug/JMX interface only !!
     * @return  dump in a <code>String<code> object.
     */
    public String dumpExecutionThreads() {
        Iterator it,cit;
        ExecutionThreadContext ctx;
        StringBuffer sb=new StringBuffer();
        sb.append("<ExecutionThreads>").append(nl);
        it=executionThreadsIterator();
        while(it.hasNext()) {
            ctx=(ExecutionThreadContext)it.next();
            sb.append(" <ExecutionThreadContext>").append(nl);
            String thname=null;
            // The thread is empty for contexts whose thread was reset by an idle event.
            if(ctx!=null && ctx.getThread()!=null) thname=ctx.getThread().toString();
            if(thname!=null)
                sb.append("  <Thread>"+thname+"</Thread>").append(nl);
            else
                sb.append("  <Thread></Thread>").append(nl);
            sb.append("  <Id>"+Integer.toString(ctx.hashCode())+"</Id>").append(nl);
            sb.append("  <StartTime>"+( new Date(ctx.getStartTime()))+"</StartTime>").append(nl);
            String subString=null;
            if(ctx.getSubject()!=null) {
            	subString=ctx.getSubject().toString();
            }
            sb.append("  <Subject>"+subString+"  </Subject>").append(nl);
            ctx.getContainer();
            sb.append("  <Container>"+ctx.getContainer()+"</Container>").append(nl);
            cit=ctx.getContainer().connectors();
            while(cit.hasNext())
                sb.append("  <Connector>"+cit.next().getClass().getName()+"</Connector>").append(nl);
            cit=ctx.getContainer().resources();
            while(cit.hasNext())
                sb.append("  <Resource>"+cit.next().getClass().getName()+"</Resource>").append(nl);
            sb.append(" </ExecutionThreadContext>").append(nl);
        }
        sb.append("</ExecutionThreads>").append(nl);
        return sb.toString();    	
    }
    
	/**
	 * releases all <code>ContainerRessource</code> resources.
	 * <p><code>releaseResources</code> includes caches.   
	 */
    public synchronized void releaseResources() {
        Iterator it;
        ExecutionThreadContext ctx;
        // Works on a snapshot of the thread map, so only contexts currently bound to a thread are
        // released; idle ones are skipped.
        it=executionThreadsIterator();
        while(it.hasNext()) {
            ctx=(ExecutionThreadContext)it.next();
            ctx.getContainer().releaseResources();
        }     	
    }

	/**
	 * find an execution <code>(ThreadContext)</code> given a <code>ManagedConnection<code>,
	 * a <code>Connection</code> or a <code>ConnectionHandle</code>
	 * @param resource <code>Object</code>
	 * @return an <code>ExecutionThreadContext</code> holding the resource or <code>null</code>
	 */
	public ExecutionThreadContext getExecutionThreadContextByResource(Object resource) {
		Iterator it;
		ExecutionThreadContext ctx;
		// Searches all application contexts, including idle ones, by identity (==) rather than
		// equals.
		it=executionThreadsByApplicationIterator();
		while(it.hasNext()) {
			ctx=(ExecutionThreadContext)it.next();
			ContainerResources ct=ctx.getContainer();
			// A ManagedConnection is looked up among connectors; JDBC connections and wrappers
			// among resources; any other type never matches.
			if(resource instanceof ManagedConnection) {
				Iterator ic=ct.connectors();
				while(ic.hasNext()) {
					Object ses=ic.next();
					if(ses==resource) return ctx;
				}
			} else if(
				(resource instanceof Connection) ||
				(resource instanceof PooledConnection) ||
				(resource instanceof ConnectionWrap)) {
				Iterator ic=ct.resources();
				while(ic.hasNext()) {
					Object obj=ic.next();
					if(obj==resource) return ctx;
				}
			}
		}
		return null;
	}

	/**
	 * find an execution <code>(ThreadContext)</code> with a specific <code>ManagedConnection<code>.
	 * a match on user or on dev is searched, whichever is not null
	 * @param user <code>String</code>
	 * @param dev <code>String</code>
	 * @return the object base handler of the execution or the state name of the connection, or null
	 */
	public String findExecution(String resource,String user,String dev,boolean active) {
		Iterator it,it2;
		ExecutionThreadContext ctx;
		// Only a null resource or "ra" is searched; any other resource name returns null.
		if(resource==null || "ra".equals(resource)) {
			// Active mode searches connections held by thread-bound contexts and returns the
			// container's object base handler; otherwise pooled connections are searched and their
			// state name returned.
			if(active) {
				it=executionThreadsIterator();
				while(it.hasNext()) {
					ctx=(ExecutionThreadContext)it.next();
					ContainerResources ct=ctx.getContainer();
					Iterator ic=ct.connectors();
					while(ic.hasNext()) {
						ManagedConnection mc=(ManagedConnection)ic.next();
						if(mc instanceof AbstractManagedConnection) {
							try {
								ManagedConnectionMetaDataImpl md=(ManagedConnectionMetaDataImpl) mc.getMetaData();
								// The user is tested before the device, so a match on user wins
								// when both are given.
								if(user!=null && user.equals(md.getUserName())) return ct.getObjectBaseHandler();
								if(dev!=null && dev.equals(md.getDeviceName())) return ct.getObjectBaseHandler();
							} catch(Exception x) {
								x.printStackTrace();
							}
						}
					}
				}
			} else {
				it2=iterator();
				while(it2.hasNext()) {
					AbstractPool pool=(AbstractPool)it2.next();
					if((Object)pool instanceof ConnectionPool) {
						Iterator all=pool.all();
						while(all.hasNext()) {
							ManagedConnection mc=(ManagedConnection)all.next();
							// The scan of this pool stops at the first connection that is not an
							// AbstractManagedConnection.
							if(!(mc instanceof AbstractManagedConnection)) break;
							AbstractManagedConnection amc=(AbstractManagedConnection)mc;
							try {
								ManagedConnectionMetaDataImpl md=(ManagedConnectionMetaDataImpl) mc.getMetaData();
								if(user!=null && user.equals(md.getUserName())) {
									if(amc.getStateName()!=null) return amc.getStateName();
									// A user match with no state name skips the device test for
									// that connection.
									continue;
								}
							    if(dev!=null && dev.equals(md.getDeviceName())) {
									if(amc.getStateName()!=null) return amc.getStateName();
								}
							} catch(Exception x) {
								x.printStackTrace();
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * override this method to trace all calls to <code>poolStateChanged</code>
	 * @param evt StateEvent
	 */
	protected void traceCall(StateEvent evt) {}

	/**
	 * override this method to trace all calls to <code>poolStateChanged</code>
	 * @param evt StateEvent
	 */
	protected void traceResult(StateEvent evt) {
	}
	
	/**
	 * override this method to trace all Context changes to <code>ctxByApplication</code>
	 * @param op String
	 * @param ctx ThreadContext
	 */
	protected void traceContexts(String op, ExecutionThreadContext ctx) {}

    protected void traceDebug(String msg,StateEvent evt) {
        Object src=evt.getSource();
        if(src==null) return;
        if(!(src instanceof ContainerResources)) return;
        String key=src.toString();
        // The key is cut after the first '/' and before the last '#'; "a/pool#3" gives "pool".
        int sep=key.indexOf('/');
        key=key.substring(sep+1);
        sep=key.lastIndexOf('#');
        if(sep!=-1) key=key.substring(0,sep);
        
        String prop="pool.debug";
        boolean trace=false;
        String[] dbg=DynamicConfigProperties.getQualifiedProperty(prop);
        // Tracing needs "true" as the first value plus at least one more entry, which is compared
        // with the key.
        if(dbg!=null && "true".equals(dbg[0]) && dbg.length>1) {
            for(String t:dbg) {
                if(t.equals(key.toString())) {
                    trace=true;
                    break;
                }
            }
        }
        if(!trace) return;
        String event=null;
        switch(evt.getId()) {
            case 1:event="IDLE";break;
            case 2:event="REMOVED";break;
            case 3:event="ERROR_OCCURED";break;
            case 4:event="USED";break;
        }
        StringBuilder sb=new StringBuilder("pool-manager");
        sb.append(' ').append(msg);
        sb.append(' ').append(event);
        sb.append(' ').append(key);
        sb.append('@').append(Integer.toHexString(src.hashCode()));
        sb.append(" ["+prop+"]");
        System.err.println(sb.toString());
    }
}
