/*
 * Keeps a bounded pool of session objects for one key, where subclasses supply how instances are
 * matched, created, timed out and destroyed. getSession first reuses an existing instance, then
 * reserves a slot under maximum to create one, and otherwise queues the calling thread in requests
 * and waits in FIFO order. Callers hand instances back through setAvailable, which either parks
 * them in available under a LeaseManager lease or destroys them. An expired lease comes back
 * through timer(). The all, used and available maps, the current count and the destroying flag are
 * shared by these paths and changed under the pool's monitor, whose notifyAll wakes waiting
 * getSession callers.
 */
package zenvizo.manager;

import java.util.ConcurrentModificationException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

/** 
 * An abstract implementation of a pool.<p>
 * This class is extended per poolable object
 */
@ClassVersion(date={"19/05/2015","18/03/2021","19/04/2021"},reason={"IllegalStateException - No available session, added the time and count session values",
		"In getSession() wait until destroying is cleared","Added traces with traceDebug() controlled by dynaminc-config.properties as pool.debug=true;MessageDriven/apps/tcpintraces/ejb/in"})
public abstract class AbstractPool implements TimerListener {
	// Set once through setKey; used in traces, in toString and to select which pools pool.debug
	// traces.
	Object key;
	
	// A returned TimeStampedObject created before this time is treated as expired by setAvailable.
	protected volatile long expirationTime;
	protected LeaseManager leaseManager;
	// FIFO of waiting callers, each identified by Thread.toString(); only the head may match or
	// create in getSession's wait loop.
	private LinkedList requests;
	protected volatile int lease=60000; // milliseconds
	// Applies when getInstanceTimeout returns a negative value; at 0 a caller that gets no
	// instance fails at once without queue waiting.
	protected volatile int waitTimeout=0;

	protected volatile int maximum=Integer.MAX_VALUE;
	// Slots reserved or held; incremented by reserveSlot or the wait loop, decremented by
	// releaseSlot, remove, timer and expired returns.
	protected volatile int current=0;

	// These three maps map each instance to itself and serve as identity sets; an instance in all
	// is normally also in used or available.
	protected HashMap used=new HashMap();
    protected HashMap available=new HashMap();
	protected HashMap all=new HashMap();
	// Exceptions stored by setError under a request id; getSession rethrows the one for its own id
	// when it times out.
	protected Hashtable errors;
 
	protected PoolListener listener;
	protected volatile boolean removeWhenEmpty;

	protected volatile long createCount;
	protected volatile long destroyCount;
	protected volatile long unavailableCount;
	protected volatile long resetTime;
	// Longest successful queued wait in milliseconds since the last resetCount.
	protected volatile int waitTime;
	
	protected volatile boolean destroying=false;
	
	String nl=System.getProperty("line.separator");

 	protected AbstractPool() {
		resetTime=System.currentTimeMillis();
		requests=new LinkedList();
		errors=new Hashtable();
	}

	// Only the first non-null key sticks; later calls are ignored.
	public void setKey(Object k) {
		if (key==null) key=k;
	}
	
	public Object getKey() {
		return key;
	}

	public void setLease(int l) {
		lease=l;
	}

	public int getLease() {
		return lease;
	}

	// Stamping now makes every in-use TimeStampedObject created earlier expire when it is
	// returned, while destroy() clears the idle ones at once.
	public synchronized void resetExpirationTime() {
		expirationTime=System.currentTimeMillis();
		destroy();
	}
	
	public long getExpirationTime() {
		return expirationTime;
	}

	public void setRemoveWhenEmpty(boolean how) {
		removeWhenEmpty=how;
	}

	public void setLeaseManager(LeaseManager lm) {
		leaseManager=lm;
	}

	void addPoolListener(PoolListener pl) {
		listener=pl;
	}
 
	// There is a single listener slot, so the argument is not compared and any call clears it.
	void removePoolListener(PoolListener pl) {
		listener=null;
	}

	public void setWaitTimeout(int t) {
		waitTimeout=t;
	}

	public int getWaitTimeout() {
		return waitTimeout;
	}

	public void setMaximum(int t) {
		maximum=t;
	}

	public int getMaximum() {
		return maximum;
	}

	// Tries in order: match an idle instance, create one in a free slot, then wait in the queue
	// until timeout, returning the instance after marking it used.
	public Object getSession(Object[] args) throws Exception {
		boolean monoThread=false;
		String reqId=null;
		Object sess=null;
		long begin=System.currentTimeMillis();
		long timeout=getInstanceTimeout(args);
		// A negative per-call timeout falls back to the pool-wide waitTimeout.
		if (timeout<0) timeout=waitTimeout;
		
    	traceDebug("getSession for "+key
                   +" Max "+maximum+" Current "+current
                   +" Timeout "+timeout+" WaitTimeout "+waitTimeout+" lease "+lease
           		   +" instanceTimeout "+getInstanceTimeout(args)+" Thread "+Thread.currentThread(),2);

        synchronized (this) {
        	// During cleanup a caller with no timeout still gets a 2000 ms grace, polled every 100
        	// ms, so at most about 20 polls before failing.
        	if (destroying && timeout<=0) timeout=2000;
	        while (destroying && timeout>0) {
	        	try { wait(100); } catch (InterruptedException e) {}
	        	timeout-=100;
	        }
	        if (destroying && timeout<=0)	        
	        	throw new IllegalStateException("No available session, pool "+key+" is being cleaned up");
			try {
				// Exceptions from matchSession are printed and ignored, so the caller goes on to
				// creation.
				sess=matchSession(args);
				if (sess!=null) {
					setUsed(sess);

			    	traceDebug("matchedSession initial "+getId(sess)+" for "+key+" Thread "+Thread.currentThread(),2);
					
					return sess;
				}
			} catch (Exception nex) {
				// maybe the poolable  object is not compatible with
				// args
				nex.printStackTrace();
			}
			// a failing wait() means a single-threaded context
			try { wait(5); } catch(InterruptedException e) {
			} catch(IllegalMonitorStateException ex) {
				monoThread=true;
			}
	
			// Only multi-threaded callers are queued; for a single-threaded caller reqId stays
			// null and the wait loop is skipped.
			if (!monoThread) {
				reqId=Thread.currentThread().toString();
				requests.add(reqId);
			}
        }
			
		// The slot is checked and taken under the monitor, so concurrent callers cannot both pass
		// this test for the last free slot.
		if (reserveSlot()) {
			// create a new instance
			try {
				// Created outside the monitor so slow creation does not block other callers; a
				// null result or a resource IllegalStateException gives the slot back and falls
				// through to waiting.
				sess=startSession(reqId,args);
				if (sess==null)
					releaseSlot();
				else 
					createCount++;
			} catch (javax.resource.spi.IllegalStateException ix) {
				releaseSlot();
			} catch (Exception x) {
				releaseSlot();
				synchronized(this) {
					if (!monoThread) {
						requests.remove(reqId);
					}
				}
				unavailableCount++;
				// Any other creation failure is rethrown after freeing the slot and leaving the
				// queue.
				throw x;
			}
		    synchronized(this) {
				if (sess!=null) {
					setUsed(sess);

			    	traceDebug("startedSsession "+getId(sess)+" for "+key+" Thread "+Thread.currentThread(),2);

			    	if (!monoThread) {
						requests.remove(reqId);
					}
					return sess;
				}
			}
		}

		// With timeout 0, or when creation already used up the time, this goes straight to the
		// failure branch below.
		if ((System.currentTimeMillis()-begin)<timeout && !monoThread) {
			do {
				boolean myTurn=false;
				synchronized(this) {
					// Only the queue head may take an instance or a slot, so callers are served in
					// arrival order.
					if (((String)requests.getFirst()).equals(reqId)) {
						sess=matchSession(args);
			            if (sess!=null) {
			            	
					    	traceDebug("matchedSession "+getId(sess)+" for "+key+" Thread "+Thread.currentThread(),2);

			            	requests.removeFirst();
			            	setUsed(sess);
							updateWaitTime(begin);
			            	return sess;
			            }
						// Same test as reserveSlot, done inline because the monitor is already
						// held.
						if (current<maximum) {
							myTurn=true;
							current++;
						}
					}
				}
			
				if (myTurn) {
					try {
						sess=startSession(reqId,args);
						if (sess==null)
							releaseSlot();
						else
							createCount++;
					} catch (javax.resource.spi.IllegalStateException ix) {
						releaseSlot();
					} catch (Exception x) {
						releaseSlot();
						synchronized(this) {
							// This is the caller's own entry, since myTurn is only set while reqId
							// is at the head.
							requests.removeFirst();
						}
						unavailableCount++;
						throw x;
					}
				    synchronized(this) {
						if (sess!=null) {
							setUsed(sess);

					    	traceDebug("addedSession "+getId(sess)+" for "+key+
                                       " waited "+(int)(System.currentTimeMillis()-begin)+" Thread "+Thread.currentThread(),2);

							requests.removeFirst();
							updateWaitTime(begin);
							return sess;
						}
					}
				}

				synchronized(this) {
			        // Remaining time, e.g. timeout 1000 and 980 ms elapsed gives 20, which ends
			        // the loop because waits under 50 ms are not made.
			        long pause=timeout-(System.currentTimeMillis()-begin);
			        if (pause<=50) break;
			        try {
						// Woken early by notifyAll from setAvailable, remove or timer when an
						// instance or slot may be free.
						wait(pause);
					} catch (InterruptedException e) {
					} 
				}

			} while ((System.currentTimeMillis()-begin)<timeout);
			
			synchronized(this) {
				requests.remove(reqId);
			}
			unavailableCount++;
			
	    	traceDebug("No available session for "+key+" : "+current+"/"+maximum+" waited "+(int)(System.currentTimeMillis()-begin)+", timeout is "+timeout+" Thread "+Thread.currentThread(),2);
		
			// An error recorded for this caller's id replaces the generic message and is removed
			// so it is thrown once.
			Exception sx=(Exception)errors.remove(reqId);
			if (sx!=null) {
				throw sx;
			}
			throw new IllegalStateException("No available session : "
				+current+"/"
				+maximum+", waited "
				+(int)(System.currentTimeMillis()-begin)+", timeout is "
				+timeout);
		}
		else {
			unavailableCount++;
			if (!monoThread)
				synchronized(this) {
					requests.remove(reqId);
				}

			traceDebug("No available session for "+key+" : "+current+"/"+maximum+", waited "+(int)(System.currentTimeMillis()-begin)+", timeout is "+timeout+" Thread "+Thread.currentThread(),2);

			throw new IllegalStateException("No available session : "
				+current+"/"
				+maximum+", waited "
				+(int)(System.currentTimeMillis()-begin)+", timeout is "
				+timeout);
		}
	}

    /** Return an existing instance matching args.<p>*/
    public abstract Object matchSession(Object[] args) throws Exception;

	/**
	 * Create an instance and associate it to args 
	 * @return null if instance could not be created
	 */
	public abstract Object startSession(String reqId,Object[] args) throws Exception;

	/** Return the timeout applied to instances, can be -1 */
	public abstract long getInstanceTimeout(Object[] args);
	
    /** destroy a poolable object.<p>*/
    public abstract void destroy(Object bo);

	/**
	 * Destroy all instances.
	 * Remove them from the pool.
	 */
	public void destroy() {
	    // Set before taking the monitor so getSession and setAvailable already see it while this
	    // waits for the lock.
	    destroying=true;
	    synchronized (this) {
	        // used instances cannot be released
			for (Iterator it=available.values().iterator();it.hasNext();) {
			    Object o=it.next();
				it.remove();
				// remove also decrements current, cancels the lease and wakes waiters.
				remove(o);
				destroy(o);
				destroyCount++;
			}
		}
		destroying=false;
    }

	/** Force destroy even used instances */
	public void killDestroy() {
		destroying=true;
		synchronized (this) {
			// Iterating a clone lets remove() change all; it.remove() touches only the clone.
			for (Iterator it=((HashMap)all.clone()).values().iterator();it.hasNext();) {
			    Object o=it.next();
				it.remove();
				remove(o);
				destroy(o);
				destroyCount++;
			}
		}
		destroying=false;
    }

	protected synchronized void setUsed(Object o) {
		// already used, nothing to do
		if (used.containsKey(o)) return;

    	traceDebug("setUsed session "+getId(o)+" for "+key+" Thread "+Thread.currentThread(),2);
		
		if (!all.containsKey(o)) {
			add(o);
		}
	 	// Leaving the idle set cancels its lease so timer() will not destroy it while in use.
	 	if (available.remove(o)!=null && leaseManager!=null) {
			leaseManager.remove(o);
		}
		used.put(o,o);
		if (listener!=null) {
			// The listener gets a StateEvent carrying the instance and this pool.
			StateEvent evt=new StateEvent(4,o);
			evt.setPool(this);
			listener.poolStateChanged(evt);
		}
	}

	protected void setAvailable(Object o,int to) {

    	traceDebug("setAvailable session "+getId(o)+" for "+key+" Thread "+Thread.currentThread(),4);

		// During cleanup a returned instance is destroyed instead of kept; destroyCount only
		// counts it if it was still in all.
		if (destroying) {
			if (remove(o)) destroyCount++;
			destroy(o);
			return;
		}
		
		synchronized(this) {
			// else it was not added to the pool (timeout or destroy)
			if (!all.containsKey(o) || !used.containsKey(o))
				return;
			// Expired if it is a TimeStampedObject created before expirationTime, or if the lease
			// given is zero or less.
			boolean expired=false;

			if (o instanceof TimeStampedObject)
				expired=expirationTime>((TimeStampedObject)o).getCreationTime();

			// a lease of zero or less means the instance is not kept
			if (to <=0) expired=true;
				
			if (!expired) {
				if (!all.containsKey(o)) {
					add(o);
				}
			}
			used.remove(o);
			if (!expired) {
				available.put(o,o);
				// A LeasedObject is leased as is; anything else is wrapped with this pool as
				// listener, so its expiry calls timer().
				if (leaseManager!=null) 
					if (o instanceof LeasedObject)
						leaseManager.put(o);
					else
						leaseManager.put(new LeasedWrapper(o,this,to));
			}
			else if (all.remove(o)!=null) {
				destroy(o);
				destroyCount++;
				current--;
				// The empty-pool event carries the key, while the one in remove carries the
				// instance.
				if (current==0 && removeWhenEmpty) {
					if (listener!=null) {
						StateEvent evt=new StateEvent(5,key);
						evt.setPool(this);
						listener.poolStateChanged(evt);
					}
				}
			}
			// Wakes queued getSession callers to retry for the idle instance or the freed slot.
			notifyAll();
		}
	}

	public void setAvailable(Object o) {
		setAvailable(o,lease);
    }
    
	// Only records the instance; current is not changed here.
	public synchronized boolean add(Object o) {
		
    	traceDebug("add session "+getId(o)+" for "+key+" Thread "+Thread.currentThread(),2);
		
		all.put(o,o);
		return true;
	}
	
    // HashMap order makes the returned instance unspecified; it stays in available.
    public synchronized Object getFirstAvailable() {
    	if (available.size()==0) {
        	traceDebug("getFirstAvailable session null for "+key+" Thread "+Thread.currentThread(),3);
        			
        	return null;
        }
	    Object o=available.values().iterator().next();

    	traceDebug("getFirstAvailable session "+getId(o)+" for "+key+" Thread "+Thread.currentThread(),3);
    	
        return o;
    }
	
	// Returns false and changes nothing for an instance not in all.
	public synchronized boolean remove(Object o) {
		
    	traceDebug("remove session "+getId(o)+" for "+key+" Thread "+Thread.currentThread(),5);
		
		if (all.remove(o)!=null) {
			used.remove(o);
			if (available.remove(o)!=null && leaseManager!=null) {
				leaseManager.remove(o);
			}
			current--;
			if (current==0 && removeWhenEmpty) {
				if (listener!=null) {
					StateEvent evt=new StateEvent(5,o);
					evt.setPool(this);
					listener.poolStateChanged(evt);
				}
			}
			notifyAll();
			return true;
		}
		return false;

	}

	public synchronized void setError(String id,Exception err) {
		errors.put(id,err);
	}

	// Called by the LeaseManager when a lease runs out; acts only if the instance is still idle,
	// so one taken by setUsed in the meantime is left alone.
	public void timer(EventObject ev) {
		Object o=((LeasedWrapper)ev.getSource()).getObject();
		boolean destroyObject=false;
		synchronized(this) {
			if (available.remove(o)!=null) {
				all.remove(o);
				used.remove(o);
				current--;
				notifyAll();
				destroyObject=true;
			}
		}
		// destroy is done outside the synchronized block
		if (destroyObject) {
			destroy(o);
			destroyCount++;
		}
	}

    public synchronized long getReadyCount() {
        return available.size();
    }

    public synchronized long getUsedCount() {
        return used.size();
    }
    
	public long getCreateCount() {
		return createCount;
	}

	public long getDestroyCount() {
		return destroyCount;
	}

	// Only statistics are reset; current and the maps are unchanged.
	public void resetCount() {
		resetTime=System.currentTimeMillis();
		createCount=0;
		destroyCount=0;
		waitTime=0;
		unavailableCount=0;
	}

	public long getResetTime() {
		return resetTime;
	}
	
	public long getUnavailableCount() {
		return unavailableCount;
	}

	public int getWaitTime() {
		return waitTime;
	}

	private synchronized boolean reserveSlot() {
		if (current>=maximum) return false;
		current++;
		return true;
	}

	private synchronized void releaseSlot() {
		current--;
	}

	// Keeps the maximum, e.g. waits of 120 and then 80 ms leave 120.
	private void updateWaitTime(long begin) {
		long wt=System.currentTimeMillis()-begin;
		if (wt>waitTime)
			waitTime=(int)wt;
	}

	// Returns an iterator over a clone made without the monitor; each
	// ConcurrentModificationException from cloning is retried, up to 100 tries, then an empty
	// iterator is returned.
	public Iterator used() {
		for (int i=0;i<100;i++) {
        	try {
				return ((HashMap)used.clone()).values().iterator();
        	} catch(ConcurrentModificationException e) {}
		}
		return (new HashMap()).values().iterator();
	}

	public Iterator available() {
		for (int i=0;i<100;i++) {
			try {
				return ((HashMap)available.clone()).values().iterator();
			} catch(ConcurrentModificationException e) {}
		}
		return (new HashMap()).values().iterator();
	}

	public Iterator all() {
		for (int i=0;i<100;i++) {
			try {
				return ((HashMap)all.clone()).values().iterator();
			} catch(ConcurrentModificationException e) {}
		}
		return (new HashMap()).values().iterator();
	}

	// Dumps the key, class and the all, used and available sets as tagged lines using snapshot
	// iterators.
	public String toString() {
		StringBuffer sb=new StringBuffer();
		if (key instanceof String) {
			sb.append(" <").append((String)key).append(" class=");
		}
		else if (key!=null) {
			sb.append(" <connector ").append(key.toString()).append(" class=");
		}
		sb.append(getClass().getName());
		sb.append(" hash=").append(Integer.toString(hashCode()));
		sb.append(">").append(nl);
		sb.append("  <all>").append(nl);
		for (Iterator it=all();it.hasNext();) {
			sb.append("   ").append(it.next().toString()).append("").append(nl);
		}
		sb.append("  </all>").append(nl);
		sb.append("  <used>").append(nl);
		for (Iterator it=used();it.hasNext();) {
			sb.append("   ").append(it.next().toString()).append("").append(nl);
		}
		sb.append("  </used>").append(nl);
		sb.append("  <available>").append(nl);
		for (Iterator it=available();it.hasNext();) {
			sb.append("   ").append(it.next().toString()).append("").append(nl);
		}
		sb.append("  </available>").append(nl);
		if (key instanceof String) {
			sb.append(" </").append((String)key).append(">").append(nl);
		}
		else
			sb.append(" </connector>").append(nl);
		return sb.toString();
	}

    protected void traceDebug(String message)
    {
   		traceDebug(message,0);
    }

	protected void traceDebug(String message,int depth) 
    {
           // traces are enabled by pool.debug=true;<key>;... for the listed pool keys
           String prop="pool.debug";
           String dbg[];
           // Tracing needs the property's first value to be true and one of the values to equal
           // this pool's key.
           if ((dbg=DynamicConfigProperties.getQualifiedProperty(prop))!=null && "true".equals(dbg[0]) && dbg.length>1)
    	   {
              boolean trace=false;
              for (String t:dbg)
              {
                 if (t.equals(key.toString()))
                 {
                    trace=true;
                    break;
                 }
              }     
              if (trace)
              {
                  String stack="";
           	      if (depth>0)
           	      {
           	    	  // Frames 0 and 1 are this method and its direct caller, so with depth 2
           	    	  // frames 2 and 3 are printed, separated by ';'.
           	    	  StackTraceElement[] callStack=new Exception().getStackTrace();
           	    	  int limit=2+depth;

                      StringBuilder sb=new StringBuilder(" ");
                      for (int i=2;i<callStack.length && i<limit;i++) // skip the first two frames
               	      {
                           sb.append(callStack[i]);
                           if (i!=callStack.length-1 && i!=limit-1)
                      	      sb.append(';');
                      }
                      stack=sb.toString();
           	      }
           	      System.err.println("pool "+message+stack+" ["+prop+"]");
              }    		
       	}
    }
    
    // Short id made of the simple class name and hex hash code, e.g. a.b.Sess with hash 255 gives
    // Sess@ff; null gives null.
    private String getId(Object sess)
    {
    	String id=null;
    	if (sess==null) return null;
    	
    	String cn=sess.getClass().getName();
    	int dot=cn.lastIndexOf('.');
    	
    	id=cn.substring(dot+1)+"@"+Integer.toHexString(sess.hashCode());
    	
    	return id;
    }
}
