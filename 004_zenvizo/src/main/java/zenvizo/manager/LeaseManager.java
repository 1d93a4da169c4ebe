package zenvizo.manager;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A lease manager for objects pools.<p>
 * The lease manager checks periodically if the poold objects are returned
 * to the pool before their deadline. The deadline is provided by pool implementations,
 * through <code>setAvailable(Object,int)</code> !
 */
public class LeaseManager extends Thread {
	/**
	 * Objects with less than 50 ms left are expired now instead of scheduling a wait that short.
	 */
	static final int EXPIRATION_GAP=50;
	Thread loopThread;
	int timeOut=10000;
	/**
	 * Kept in decreasing time-to-live order, so the last element is always the next to expire.
	 */
	LinkedList objects;
	LinkedList listeners;
	
	volatile long expirationPeriod;
	public volatile boolean started=false;
	
	public LeaseManager() {
		super(Thread.currentThread().getThreadGroup(),"manager");
		setDaemon(true);
		expirationPeriod=timeOut;
		objects=new LinkedList();
	}

	/**
	 * Put an object under lease.<p>
	 * @param o the object
	 */
	public void put(Object o) {
		LeasedObject lo=null;
		if (!(o instanceof LeasedObject)) {
			lo=new LeasedWrapper(o,null,-1);
		}
		else
			lo=(LeasedObject)o;
		lo.setTimerStart();
		long cur=System.currentTimeMillis();
		long ttl=0;
		synchronized(this) {
			boolean added=false;
			ttl=lo.getTimeToLive(cur);
			// the list is ordered by decreasing time to live
			ListIterator it=objects.listIterator();
			while (it.hasNext()) {
				LeasedObject stored=(LeasedObject)it.next();
				// Skips entries that live longer; the new object goes before the first entry that
				// expires no later than it, keeping the descending order.
				if (ttl<stored.getTimeToLive(cur)) continue;

				if (it.previousIndex()==0)
					objects.addFirst(lo);
				else {
					it.previous();
					it.add(lo);
				}
				added=true;
				break;
				}
			if (!added) {
				objects.add(lo);
				}
			// Shortens the sleep of run() so a lease shorter than the current period is checked in
			// time.
			if (expirationPeriod>ttl) {
				expirationPeriod=ttl;
				}
			notifyAll();
			}
		tracePut(lo,ttl);
	}
	
	/** Remove and object from the manager */
	public boolean remove(Object o) {
		LeasedObject lw=null;
		if (o instanceof LeasedObject)
			lw=(LeasedObject)o;
		else
			lw=new LeasedWrapper(o,null,1);

		boolean ret=false;
		synchronized(this) {
	                ret=objects.remove(lw);
		    }
				
		traceRemove(o);
			
		return ret;
		}

	public synchronized void addTimerListener(TimerListener tl) {
		if (listeners==null)
			listeners=new LinkedList();
		listeners.add(tl);
	}
	
	public synchronized void removeTimerListener(TimerListener tl) {
		listeners.remove(tl);
		if (listeners.size()==0)
			listeners=null;
	}

	/**
	 * Apply periodically listeners on expired objects
	 */
	public void run() {
		long curTime=0;
		long diff=0;
		loopThread=currentThread();
		started=true;

		// objects will expire in idle.
		long period=timeOut;
		while (true) {
			curTime=System.currentTimeMillis();

			LeasedObject expired=null;
			Iterator lit=null;
			LeasedObject first=null;

			// Expires at most one object per pass; the loop continues without waiting while more
			// are overdue.
			synchronized(this) {
			    int size=objects.size();
			    if (size>0) {
				// remove those who must expire
				first=(LeasedObject)objects.getLast();
				diff=first.getTimeToLive(curTime);

				if (diff>=EXPIRATION_GAP) {
				    // calculate next period to check expiration
				    if (diff<period) period=diff;
				    first=null;
				}
				else {
				    // expires in idle
				    expired=first;
				    // remove the expired one, the next to expire becomes the first
					objects.removeLast();

				    if (objects.size()>0)
					first=(LeasedObject)objects.getLast();
				    else first=null;
					
				    if (listeners!=null)
				    	lit=new LinkedList(listeners).iterator();
				}
			    }
			    else expirationPeriod=timeOut;
			    }
			// Listeners run outside the monitor so they can call put() or remove() without
			// blocking other threads; their exceptions are ignored so one failure does not stop
			// the thread.
			if (expired!=null) {
				// apply listeners outside synchrnisation block
				EventObject ev=new EventObject(expired);

					TimerListener timl=expired.getTimerListener();
					if (timl!=null) {
						try {
							timl.timer(ev);
						}
						catch(Exception e) {}
					}
					if (lit!=null) {
					    while (lit.hasNext()) {
						TimerListener listen=(TimerListener)lit.next();
						try {
						    listen.timer(ev);
						}
						catch(Exception e) {}
					    }
					}
					traceExpired(expired);
			}
			synchronized(this) {
				if (first!=null) {
					period=first.getTimeToLive(curTime);
				}
		    		else
					period=timeOut;
				if (period>expirationPeriod && expirationPeriod>=EXPIRATION_GAP) {
					period=expirationPeriod;
					}
				else
					if (period>EXPIRATION_GAP)
						expirationPeriod=period;

				// A negative or zero period means the next object is already due, so the loop yields
				// and checks again instead of calling wait() with a negative value or wait(0).
				if (period<=0) {
					yield();
					period=expirationPeriod;
					continue;
					}

				// finish() clears started and wakes the thread, which then leaves run().
				if (started) {
					try {
						wait(period);
						}
					catch(InterruptedException e) {}
					if (started)
						continue;
					}
				return;
			}
		}
	}

	/** A log */
	protected void tracePut(Object o,long ttl) {
	}

	/** A log */
	protected void traceRemove(Object o) {
	}

	/** A log */
	protected void traceExpired(Object o) {
	}

	/**
	 * Demande l'arret du thread
	 */
	public synchronized void finish() {
		started=false;
	    notifyAll();
	}

}
