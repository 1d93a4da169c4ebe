/*
 * Client-side RMI reference that sends caller identity with each remote call.
 * marshalCustomCallData writes a fixed header, then user, password, IP address, transaction id and
 * session id from TxContext, with null strings replaced by "anonymous" or "". A reader has to take
 * the fields in this same order. Debug output is switched on only by the no-argument constructor
 * when the zenvizo.debug.rmi property is "true".
 */
package zenvizo.client.jrmp;

import java.io.IOException;
import java.io.ObjectOutput;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;
import zenvizo.util.ClassVersion;

import sun.rmi.server.UnicastRef;
import sun.rmi.transport.LiveRef;

@ClassVersion(date={"17/02/2010", "09/06/2011", "21/09/2011"}, reason={"ip-addr", "debug on zenvizo.debug.rmi", "bug fixed : remove Object invoke()"})
public class JUnicastRef extends UnicastRef {
	
	boolean debug;  
	// Timestamp format for the debug trace, shared by all instances.
	static final SimpleDateFormat frTime = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss:SSS");
    
    /**
     * Reads the zenvizo.debug.rmi property to enable debug output.
     */
 	public JUnicastRef() {
 		super();
		debug = "true".equals(System.getProperty("zenvizo.debug.rmi"));
 	}
 	
 	/**
	 * standard constructor
	 * Create a new client-side reference to a remote object.
	 * @param	ref	live reference to remote object
	 */
 	public JUnicastRef(LiveRef ref) {
 		// Debug stays false for references built this way.
 		super(ref);
 	}
 	
 	/**
     * Returns null, no ref class name is written to the stream 'out'. 
     */
 	public String getRefClass(ObjectOutput out) {
 		return null;
 	}
 	
 	// The RMI runtime calls this on the call's output stream before it writes the arguments.
 	protected void marshalCustomCallData(ObjectOutput out) throws IOException {
 		
 		if (debug)System.err.println("JUnicastRef.MarshalCustomCallData");
 		
 		String name = TxContext.getUser();
 		// Defaults are needed because writeUTF cannot write a null string.
 		if (name == null) name = "anonymous";
 		
 		String pwd = TxContext.getPassword();
 		if (pwd == null) pwd = "";
 		
 		String addr = TxContext.getIpAddress();
 		if (addr == null) addr = "";
 		
 		TxId txid = TxContext.get();
 		
 		String sid = TxContext.getSessId();
 		if (sid == null) sid = "";
 		
 		// header: version and marker bytes
 		out.writeShort(1);
 		// writeByte keeps only the low eight bits of its argument.
 		out.writeByte(192);
 		out.writeByte(2);
 		
 		out.writeUTF(name);
 		out.writeUTF(pwd);
 		out.writeUTF(addr);
 		// Written as an object, so a null transaction id is sent as null.
 		out.writeObject(txid);
 		out.writeUTF(sid);
 		
 		
 		if (debug) {
 			
 			try {
 				
 				System.err.println("<JUnicastRef thread=\""+Thread.currentThread()+"\" />");
 				System.err.println(" <time>"+frTime.format(new Date())+"</time>");
 				System.err.println(" <user>"+name+"</user>");
 				// Prints "****" for any non-empty password, so the real value never reaches the
 				// log.
 				System.err.println(" <pwd>"+(pwd.length() == 0 ? "" : "****")+"</pwd>");
 				if (txid == null) System.err.println(" <tx-id>null</tx-id>");
 				else System.err.println(" "+txid);
 				System.err.println(" <sid>"+sid+"</sid>");
 				System.err.println(" <stack>");
 				zenvizo.transaction.TxContext.filterZenvizoStack(new Exception("ClientCall")).printStackTrace();
 				System.err.println(" </stack>");
 				System.err.println("</JUnicastRef>");
			
 			} catch (Throwable t) {
 				// Errors in the trace are only printed; the call data above is already written.
 				t.printStackTrace();
 			}
 		}
 		
    }
 	
}
