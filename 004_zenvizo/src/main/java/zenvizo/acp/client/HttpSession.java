package zenvizo.acp.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import zenvizo.util.ClassVersion;
import zenvizo.util.ZenvizoSSLSocketFactory;
import zenvizo.util.URLParser;

/**
 * The Class HttpSession is used to manage the HTTP and SSL connections.
 */
@ClassVersion(date = "15/09/2017", reason = "accept all certificates for HTTPS")
class HttpSession implements Serializable {
  	
	URL url;
  	
	transient URLConnection http = null;
	
	/**
	 * session request header, with spaces pad
	 */
	String  sessionRequest;  
	
	/**
	 * zip option
	 */
	boolean zip = false;
	
	/**
	 * not null when an error occurs
	 */
	String message;
	
	/**
	 * last http error code
	 */
	int    code = 200;

	HttpSession() {
	}
	
    /**
     * constructor. Builds the session request header padded to 16 characters
     * @param surl the surl
     * @param select the zenvizo server application selector
     * @exception IOException the iO exception
     */
    HttpSession(String surl, String select) throws IOException {
      // Builds the session header, padded with spaces to exactly 16 characters. "Open PMA1" is 9
      // characters and gets 7 spaces. Selectors longer than 11 characters are rejected.
      url = new URL(surl);
      StringBuffer sb = new StringBuffer("Open ").append(select);
      int len = sb.length();
      if(len > 16)
    	 throw new MalformedURLException(select);
      len = 16 - len;
      for(int i=0; i <len; i++)
    	 sb.append(' ');
      sessionRequest = sb.toString();
      
    }
    
    /**
     * Open connection.
     * @param srv the service
     * @exception IOException the iO exception
     */
    void openConnection(AplkService srv) throws IOException { 	  	  
  	  http = url.openConnection();

  	  // For https the connection gets a ZenvizoSSLSocketFactory built with null key and trust
  	  // managers. Any failure while setting it up is rethrown as IOException("SSL error").
  	  if ("https".equals(url.getProtocol().toLowerCase())) {
  		try{
  			boolean debug = false; 

  	        KeyManager[] keyManager = null;

  	        TrustManager[] trustManager = null;

  	        ZenvizoSSLSocketFactory socketfactory = new ZenvizoSSLSocketFactory();
  	        try {
  	        	// If the host cannot be parsed, the exception is ignored and the factory is used
  	        	// without a host.
  	        	URLParser p = new URLParser(url.toString());
  	        	socketfactory.setHost(p.getHost());
  	        }
  	        catch (Exception ex) {
  	        }
  	        
  	        socketfactory.setTrustManager(trustManager);
  	        socketfactory.setKeyManager(keyManager);
  	        socketfactory.setDebug(debug);
  	        (( HttpsURLConnection )http).setSSLSocketFactory(socketfactory);

       	}
  		catch(Exception e) {
  			throw new IOException("SSL error", e);  			
  		}
  	    
      }
      
  	  http.setUseCaches(false); 
  	  http.setDoOutput(true); 
  	  http.setDoInput(true);   
  	  
      // A new request replaces the streams of the previous one. Input is set to null so
      // prepareConnection knows it must open the response of this request.
      if(srv.sess.out != null)
     	 srv.sess.out.close();

      if(srv.sess.inp != null) {
     	 srv.sess.inp.close();
     	 srv.sess.inp = null;
      }
      
      // zip option flag
      if((srv.options & 0x1000) == 0x1000) {   
    	 zip = true;
         http.setRequestProperty("Content-type", "application/zip");
      }
      else
         http.setRequestProperty("Content-type", "application/octet-stream");
      
      srv.sess.out = new DataOutputStream(http.getOutputStream());
      
      String id = srv.getId();
      if(id != null) {
    	  // Ids longer than 16 characters are sent as byte 0x20, a short length, then the id.
    	  // Shorter ids go out as raw bytes, which AcpConverter reads as a fixed 16-byte block. An
    	  // id of 20 characters becomes 0x20, 20, and then 20 bytes.
    	  if(id.length() > 16) {
    		  srv.sess.out.writeByte(0x20);
    		  srv.sess.out.writeShort((short)id.length());
    	  }
    	  srv.sess.out.writeBytes(id);
      }
      else
         srv.sess.out.writeBytes(sessionRequest);  	  
    }
   
    /**
     * free ressources
     * @param srv the service
     * @exception IOException the iO exception
     */
    void endConnection(AplkService srv) throws IOException {
    	// Returns if no connection was opened. Otherwise both streams must be non-null.
    	if(http == null)
    		return;
        srv.sess.out.close();
        srv.sess.inp.close();
    	srv.sess.out = null;
    	srv.sess.inp = null;
        http = null;
    }
    
    /**
     * prepare an HTTP(s) tunnel connection
     * @param srv the service
     * @exception IOException the iO exception
     */
    void prepareConnection(AplkService srv) throws IOException {
      // The previous response ends with a boolean. False means the server has nothing more in that
      // response, so a new request is opened and its request body flushed.
      if(srv.sess.inp != null && ! srv.sess.inp.readBoolean()) {
    	  openConnection(srv);
    	  srv.sess.out.flush();
      }
      
      // The status is checked before reading a fresh response body. An error status becomes an
      // IOException carrying the HTTP reason phrase.
      if(srv.sess.inp == null) {      		
          if(! isOk())           	
         	 throw new IOException(getMessage());  
          srv.sess.inp = new DataInputStream(http.getInputStream());
      }        
    }
    
    /**
     * <i>true</i> when HTTP is OK.
     * @return true if connection is ok (HTTP code 200)
     */
	boolean isOk() {
		// No connection yet counts as OK.
		if(http == null)
			return true;
		
       try {
          String hf = null;
		  int i = 0; 
	      // Reading header fields makes the connection send the request. The first field starting
	      // with "HTTP/" is the status line.
	      for(; (hf = http.getHeaderField(i)) != null; i++) {
	            if(hf.startsWith("HTTP/")) {
	            	String word   = null;
	                int i1 = hf.indexOf(' ');
	                // For "HTTP/1.1 404 Not Found", word is "404" and message is "Not Found".
	                // Without a reason phrase, message keeps its previous value.
	                int i2 = hf.indexOf(' ', ++i1);
	                if(i2 < 0)
	                   word = hf.substring(i1);
	                else {
	            	   word = hf.substring(i1, i2);
	                   message = hf.substring(++i2);
	                }
	           	    code = Integer.parseInt(word);
	            	return (code == 200);
	            }
	        }
		  // A response with no header fields at all counts as OK. Headers without a status line do
		  // not.
		  if(i == 0)  	  
			  return true;
		  else
             return false;
      }
	  catch(Throwable e) {
		  e.printStackTrace();
	      return false;
	  }
    }
    
    /**
     * get the message
     * @return the mesage
     */
    String getMessage() {
    	// Cleared first so that only the status line read by this isOk call can set the returned
    	// message.
    	message = null;
    	if(isOk())
    		return null;
    	return message;
    }
}
