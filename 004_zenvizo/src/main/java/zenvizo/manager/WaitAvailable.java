package zenvizo.manager;

import java.util.Date;
import java.util.LinkedList;

/**
 *	This class provides an counting/timing unit.
 *
 */
public class WaitAvailable {
	private final static int PACING=100;
	private String name="Generic";
	private volatile int maximum=0;
	private volatile int current=0;
	private LinkedList requests; // list of threads calling request
	private int timeout;
	private long limitDate;
	private String licenseKey;
	
	/**
	 * creates a WaitAvailable with default values.
	 * <p> Max is zero and timeOut is zero.
	 * 
	 */
	public WaitAvailable() {
		requests=new LinkedList();
		limitDate=Long.MAX_VALUE;
	}
	
	/**
	 * creates a WaitAvailable setting max and timeOut.
	 * <p> to is in ms. If too is negative, it's set to zero.
	 *
	 * @param max  Max number for the WaitAvailable object.
	 * @param to  Time out for the WaitAvailable object.
	 */
	public WaitAvailable(int max,int to) {
		maximum=max;
		timeout=to;
		if(timeout<0) timeout=0;
		requests=new LinkedList();
		limitDate=Long.MAX_VALUE;
	}

	/**
	 * creates a WaitAvailable keeping the license key and setting timeOut.
	 * <p> to is in ms. The maximum is set to 256.
	 * 
	 * @param key  license key.
	 * @param to  Time out for the WaitAvailable object.
	 */
	public WaitAvailable(String key,int to){
		requests=new LinkedList();
		limitDate=Long.MAX_VALUE;
		timeout=to;
		try{
			// A null key makes this throw; the maximum is 256 either way and the key stays null.
			licenseKey=new String(key);
		} catch(java.lang.NullPointerException nex){
			maximum=256;
			return;
		}  
		maximum=256;
	}

	/**
	 * requests a seat in the <code>WaitAvailable</code> object.<br>
	 * if <code>maximum==0</code> then the request always succeeds.
	 * 
	 * @return a boolean saying if the call succeeded or not.
     */
	public boolean request() {
		boolean timedout=true;
		// With no limit the count still rises so free() stays balanced.
		if(maximum==0) {
			current++;
			return true;
		}

		long begin=System.currentTimeMillis();
		// if limit date is equal to Long.MAX, we consider we don't have a expiration date
		if(begin>limitDate) {
			Date expired=new Date(limitDate);
			throw new IllegalStateException( expired.toString());
		}
		String reqId=Thread.currentThread().toString();
		// preserve the notification order
		synchronized(this) {
			requests.add(reqId);
		}
		
		do {
			synchronized(this) {
				// Ids come from Thread.toString(), so two threads with the same text would share a
				// queue position.
				if (requests.getFirst().equals(reqId)) {
					if(current<maximum) {
						requests.removeFirst();
						current++;
						return true;
					}
				}
			}
			
			// give up once the timeout has elapsed
			if (System.currentTimeMillis()-begin>=timeout) {
				break;
			}
			
			synchronized(this) {
				try {
					// PACING is a design value : it fixes the duration at which this thread will wake-up
					// to check if it is in the first position in the list.
					wait(PACING);
				} catch(InterruptedException e) {}
				catch(IllegalMonitorStateException x) {
					timedout=false;
					break;
				}
			}
		} while(System.currentTimeMillis()-begin<timeout);
		// use the object to remove it and not the index
		synchronized(this) {
			requests.remove(reqId);
		}
		return false;
	}
    
	
	/**
	 * free a seat in the <code>WaitAvailable</code> object.
	 * <p/>
	 * notifies the threads waiting in the queue.
	 * 
     */
	public synchronized void free() {
		// Waiting threads wake early here rather than after PACING ms.
		current--;
		notifyAll();
	}
	
    /**
     * Sets the maximum for the WaitAvailable
     * 
     * @param l an <code>int</code> objects
     */
	public void setLimit(int l) {
		maximum=l;
	}
    
    /**
     * returns the maximum for the WaitAvailable.
     * 
     * @return <code>int</code> as the limit
     */
	public int getLimit() {
		return maximum;
	}
    
    /**
     * returns the current for the WaitAvailable.
     * 
     * @return <code>int</code> as the number of taken resources
     */
	public int getCurrent() {
		return current;
	}
	public String getLicenseKey(){
		return licenseKey;
	}
	public void increment(){
		current++;
	}
	public void setName(String n) {name=new String(n);}
	
	}
