/*
 * Prints messages to standard error, prefixed with "==>" and, when found, the process name fetched
 * once from the process runtime through JNDI. Strings, byte arrays, records and other objects are
 * each turned into text first.
 */
package zenvizo.process.eics;

import javax.naming.InitialContext;

import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DomRecord;

public class Logger {

    boolean initialized;
    String processName;
    
    /**
     * Runs lazily on the first log call and only once, even if the lookup failed, so a later-bound
     * runtime is never seen.
     */
    private void init() {
	if ( initialized ) 
	    return;
	try {
	    InitialContext ctx = new InitialContext();
	    ProcessRuntime runtime = (ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
	    processName = runtime.getProcessName();
	} catch(Exception e) {
	    // no process runtime: log without process name
	}
	initialized = true;
    }
    
    public void log( Object message ) {
	init();
	String text;
	if ( message == null ) {
	    text = "null";
	} else if ( message instanceof String ) { 
	    text = (String) message;
	} else if ( message instanceof byte[] ) {
	    // Bytes are decoded with the platform default charset.
	    text = new String( (byte[]) message );
	} else if ( message instanceof DomRecord ) {
	    text = (String) ((DomRecord) message).assemble();
	} else {
	    text = message.toString();
	}
	// Example: process "p1", message "hi" prints "==> [p1] - [ hi ]"; without a process name it
	// prints "==> [ hi ]".
	System.err.println("==>" + (processName==null?"":" ["+processName+"] -")+" [ "+text+" ]");
    }
}
