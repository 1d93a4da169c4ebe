package zenvizo.manager;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 *   This class provides timer-like services.  It aims at being more efficient and much lighter 
 *   than the <code>java.util.Timer</code> implementation
 *   <p>
 *   A <code>TimerManager</code> is responsible for :
 *   <ul> 
 *   <li> managing a timer object ie a <code>java.lang.Thread</code>
 *   <li> calling back a listener at expiration time.
 *   <li> insert, remove objects while the daemon is running.
 *   </ul>
 */
public class TimerManager extends Thread {
  Thread loopThread;
  /**
   * table  of the objects
   */
  LinkedList table;
  /**
   * the map of times (key,value is insertion times).
   */  
  HashMap times;
  /**
   *  life time granted for the object inside the manager
   */
  int timeOut;

  /**
   *   a list on <code>TimerListener</code>
   */
  LinkedList listeners;
  
  /**
   *   a control variable
   */
  public volatile boolean started=false;
  
  /**
   * Constructor for the <code>TimerManager</code> object
   * 
   * @param to  the number of milliseconds the object will stay in the queue
   */
  public TimerManager(int to) {
	  super(Thread.currentThread().getThreadGroup(),"manager");
	  setDaemon(true);
	  table=new LinkedList();
	  times=new HashMap();
	  timeOut=to;
	  // A timeout of 0 is replaced by 10000 ms.
	  if(timeOut==0) timeOut=10000; // default value
	  listeners=new LinkedList();
  }
  
    /**
    * defines a timer out value for this object
    * default implementation returns the global <code>timeOut</code>
    * @param o <code>Object</code>
    * @return milliseconds
    */
   long getTimeout(Object o) {
	   return timeOut;
   }
  /**
   *  adds a new object in the managed media. 
   *	<p> 
   *	The object goes ttl life time
   *  after the time it is added.
   *	<p>
   *	Several <code>put()</code> will put an object several times in the manager.
   *	no consolidation is made.
   * 
   * @param o   the object 
   */
  public synchronized void put(Object o) {
	  // A repeated put keeps one time entry but adds another queue entry, and the newer time
	  // replaces the earlier one.
	  times.put(o,new Long(System.currentTimeMillis()));
	  table.addLast(o);
	  notifyAll();
  }
  
  	/**
 	 * returns a shallow copy of the insertion list	
 	 * 
 	 * @return Iterator on the timers table
 	 */
  	public Map list() {
  		return (Map)times.clone();
  	}
  
  /**
   * removes an object from the managed media.
   * <p> 
   * The object is removed from the queue and from the times table.
   * 
   * @param o   the object to remove before ttl time out
   * @return return TRue in case of successful remove
   */
  public synchronized boolean remove(Object o) {
	  traceRemove(o);
	  LeasedWrapper lw=null;
	  if (o instanceof LeasedWrapper){
		  lw=(LeasedWrapper)o;
	  }   
	  else {
		  // A plain object is wrapped so the list search uses LeasedWrapper equality.
		  lw=new LeasedWrapper(o,null,1);
	  }
	  if(table.remove(lw)) {
		  // The time entry is removed only when the list held the object and holds it no more.
		  if(!table.contains(lw)) times.remove(lw);
		  return true;
	  }
	  return false;
  }
  
  /**
   * adds a timer listener to this source.
   * All registered listeners must be notify on object expiration. 
   *  
   * @param tl  an <code>TimerListener</code> object to register
   */
  public synchronized void addTimerListener(TimerListener tl) {
      listeners.add(tl);
  }
  
  /**
   * removes a timer listener for this source.
   * 
   * @param tl  an <code>TimerListener</code>
   */
  public synchronized void removeTimerListener(TimerListener tl) {
      listeners.remove(tl);
  }

  /**
   * this method implements the general algorithm :
   * <ul>
   *   <li>get the first element in the list
   *   <li>let's put in <code>t</code> the difference between the current time and its expiration date      
   *   <li>if is superior to 50 ms, compute the R = T - t  (time to wait) 
   *         and wait for R ms at max.
   *   <br>if no event on the <code>wait()</code> call, then expire the object:
   *       warn the listener. Remove the object.     
   *                   
   */
  @Override
  public void run() { 
    long curTime=0,diff=0;
    Object expired=null;
    loopThread=Thread.currentThread();
    started=true;
    long period=timeOut;
    Iterator lit;
    Object first=null;

      while(true) {
    	curTime=System.currentTimeMillis();
    	expired=null;
    	first=null;
    	try {
        	lit=null;
	        synchronized(this) {
	            first=table.getFirst();
	            // The head of the queue is the oldest entry; an empty queue throws
	            // NoSuchElementException, caught below so the loop waits a full timeout.
	            long t=((Long)times.get(first)).longValue();
	            // Time left before expiry; with a 10000 ms timeout and an entry added 9970 ms ago,
	            // diff is 30 and the entry expires.
	            diff=(getTimeout(first)-(curTime-t));

	            /*
	             * ignore system imprecision
	             */
	            if(diff>=50) {
	                // The wait period only ever shrinks here until reset after an expiry or an
	                // error.
	                if(diff<period) period=diff;
	                // we don't want to expire the upper level because it's not expired
	                first=null;
	            } else {
	                expired=first;
	                if(table.remove(expired)) {
	                    if(!table.contains(expired)) times.remove(expired);
	                    lit=new LinkedList(listeners).iterator();
	                }
	                // something has changed in the table, we have to re-compute.
	                try {
	                	first=table.getFirst();
	                } catch(NoSuchElementException nse) {
	                	first=null;
	                }
	            }
	        }
	        // out of sync to avoid deadlock !!
  	        if(expired!=null) {
  	    	   EventObject evt=new EventObject(expired);
	           // a priori, each object will have an associated listener
	           try {
        	       ((LeasedObject)expired).getTimerListener().timer(evt);
	           } catch(Exception e ) {}
  	    	   if(lit!=null) {
           	    	traceExpired(expired);
  	    		   while(lit.hasNext()) {
 	                   ((TimerListener)lit.next()).timer(evt);
  	    		   }
 	           }
    	       // in case the listener has fulfilled the table, evaluate one more time
	           long t=((Long)times.get(first)).longValue();
	           period=getTimeout(first)-(curTime-t);
  	        }
    	}
        catch(Throwable t) {
        	period=timeOut;
       	}
     
    	// A negative or zero period means the new head is already due, so the loop runs again at once.
    	if(period<=0) {
    		Thread.yield();
    		continue;
    	}
 
	    synchronized(this) {
	    	// Clearing started ends the loop at the next wait.
	    	if(started) {
	    		try { wait(period); } catch (InterruptedException e) {}
	    	}
	    	else return;
	    }
    }
  }

  /**
   * override this method to trace <code>remove(Object)</code> behavior.
   * @param o <code>Object</code>
   */
  protected void traceRemove(Object o) {}

  /**
   * override this method to trace <code>expired(Object)</code> behavior.
   * @param o <code>Object</code>
   */
  protected void traceExpired(Object o) {}

}
