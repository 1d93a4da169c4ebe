package zenvizo.acp.tunneling;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.util.ClassVersion;

/**
 * <p/>
 * AcpConverter allows running an aplk Client channel between an AplkService and a relay Aplk Server. <br>
 * the relation between AplkService (remote) and server applications is defined in J2EE context.<br>
 * This option is called "tunneling"
 * <br>
 * The AcpConverter servlet is configured in the WEB.XML file<br>
 * <br><blockquote><pre>
 * &lt;servlet>
 * 	&lt;servlet-name>acp&lt;/servlet-name>
 *    &lt;servlet-class>zenvizo.acp.tunneling.AcpConverter&lt;/servlet-class>
 *    &lt;init-param>        <br>
 *      &lt;param-name>log-level&lt;/param-name>       <br>
 *      &lt;param-value>0&lt;/param-value>  &lt;!-- optional (0=no trace) -->
 *    &lt;/init-param>   <br>
 *    &lt;init-param>     <br>  
 *      &lt;param-name>inspect-period&lt;/param-name> <br>     
 *      &lt;param-value>20000&lt;/param-value>  &lt;!-- minimum value optional --> <br>
 *    &lt;/init-param>  <br>  
 *    &lt;init-param> <br>   
 *      &lt;param-name>persistence&lt;/param-name> <br>      
 *      &lt;param-value>30000&lt;/param-value>  &lt;!-- minimum value optional (must be greater than inspect-period) --> <br>
 *    &lt;/init-param> <br>
 *    &lt;init-param> <br>  
 *      &lt;param-name>PMA1&lt;/param-name> <br>  	  	       
 *      &lt;param-value>server_ip:server_port&lt;/param-value> <br>
 *    &lt;/init-param><br>   
 * &lt;/servlet>
 * <br>
 * &lt;servlet-mapping>                 <br>
 *    &lt;servlet-name>acp&lt;/servlet-name>        <br>
 *    &lt;url-pattern>/acp&lt;/url-pattern>        <br>
 * &lt;/servlet-mapping>               <br>
 * </pre>
 * </blockquote>
 */
@ClassVersion(date="19/02/2010", reason="More traces on Bad client")
public class AcpConverter extends HttpServlet {
  
    /**
     * These statics are shared by every instance of the servlet. persistence is computed once from
     * the default period: 20000 + 10000 = 30000.
     */
    static int INSPECT_PERIOD = 20 * 1000;
    static Hashtable sessions = new Hashtable();
    static AcpSessManager sessManager = null;
    static int persistence = INSPECT_PERIOD + (INSPECT_PERIOD/2);
    
    int logLevel = 0;
    ServletConfig servletConfig;
    
    /**
     * Init.
     * @param config the servlet config
     * @exception ServletException the servlet exception
     */
    public void init(ServletConfig config) throws ServletException {
    	servletConfig = config;
        
    	// If log-level is missing or not a number, parseInt throws and the level stays 0.
    	try { logLevel = Integer.parseInt(config.getInitParameter("log-level")); }
        catch(Exception e) {   	     	
        }
      
        try 
        { 
        	// inspect-period can only raise the 20000 ms default, never lower it.
        	int p = Integer.parseInt(config.getInitParameter("inspect-period"));
        	if(p > INSPECT_PERIOD)
               INSPECT_PERIOD = p;
        }
        catch(Exception e) {   	     	
     	}

        try 
        { 
        	// persistence is accepted only if it is greater than the effective inspect-period.
        	// Otherwise it stays 30000, even when inspect-period was raised.
        	int p = Integer.parseInt(config.getInitParameter("persistence"));
        	if(p > INSPECT_PERIOD)
               persistence = p;
        }
        catch(Exception e) {   	     	
        }
        
        // One sessions table and one manager thread serve all requests.
        sessManager = new AcpSessManager(sessions, INSPECT_PERIOD);
        sessManager.start();
        
    }

    /**
     * Get is not allowed
     * @param request the request
     * @param response the response
     * @exception IOException the iO exception
     * @exception ServletException the servlet exception
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {    
        throw new ServletException("GET Unsupported");
    }
  
    /**
     * Post execution
     * @param request the request
     * @param response the response
     * @exception IOException the iO exception
     * @exception ServletException the servlet exception
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String sid = null;
        AcpSession srv = null;
        boolean first = false;
        
        DataInputStream in = new DataInputStream(request.getInputStream());

        byte header = in.readByte();

        byte[] id = null;

        // The header byte 0x20 introduces a short-prefixed id of any length. Any other first byte
        // is the first of a fixed 16-byte id.
        if(header == (byte)0x20) {
            short lsid = in.readShort();
            id = new byte[lsid];
            in.readFully(id);
        }
        else {
            id = new byte[16];
            id[0] = header;
            in.readFully(id, 1, 15);
        }
        // The id is decoded with the platform default charset. It is both the lookup key and, for
        // a new session, the "Open <selector>" text.
        sid = new String(id);

        srv = (AcpSession) sessions.get(sid);

        ServletContext ctx = servletConfig.getServletContext();

        try {
            if (srv == null) {
                first = true;
                try {
                    // An unknown id must be an "Open" request. The next token names the init-param
                    // that holds the "server_ip:server_port" address, for example "PMA1".
                    StringTokenizer st = new StringTokenizer(sid);
                    String tok = st.nextToken();
                    if (!tok.equals("Open")) {
                        System.err.println("Available sessions " + sessions);
                        throw new IOException("Bad client request [" + sid + "][" + tok + "]");
                    }

                    tok = st.nextToken();

                    String addr = servletConfig.getInitParameter(tok);
                    if (addr == null) {
                        System.err.println("Acp tunnelink sessions " + sessions);
                        throw new IOException("Bad address:" + tok);
                    }
                    srv = new AcpSession(addr, request.getContentType(), request.getRemoteAddr(), ctx, logLevel);

                } catch (IOException e) {
                    e.printStackTrace();
                    response.sendError(404, e.getMessage());
                    return;
                } catch (NoSuchElementException e) {
                    e.printStackTrace();
                    response.sendError(400, "Session timed out.");
                    return;
                }

                if (logLevel > 1) srv.logEvent("call", null);
            } else if (logLevel > 1) srv.logEvent("message", null);

            // A session is stored only under the id the server returns. A null id keeps a new
            // session out of the table.
            sid = srv.execute(in, request, response, ctx);
            
            if (srv.isFinished()) {
                if (sid != null)
                    sessions.remove(sid);
            }
            else if (first && sid != null) { 
                // A new session whose returned id is already in use is aborted, and the existing
                // entry is kept.
                if(sessions.containsKey(sid)) {
                    RuntimeException re = new IllegalStateException("Duplicate session-id");
                    srv.abortSession("AcpConverter-Duplicate session-id", re);
                    throw re;
                }
                
            	sessions.put(sid, srv);
            }

            response.flushBuffer();
        } catch (IOException ex) {
            ex.printStackTrace();
            if (srv != null) srv.logEvent("fatal IO", ex);
            response.sendError(400, ex.getMessage());
            return;
        } catch (RuntimeException ex) {
            if (srv != null) srv.logEvent("fatal runtime", ex);
            ex.printStackTrace();
            response.sendError(500, ex.toString());
            return;
        }

        // srv is non-null here, because every path that leaves it null has returned.
        if (logLevel > 1) {
            if (srv.isFinished())
                srv.logEvent("end", null);
            else
                srv.logEvent("return", null);
        }
    }

    /**
     * On destroy : stop monitor sessions thread.
     */
    public void destroy() {
        // The stop flag is set before the final check.
        sessManager.stop = true;
        sessManager.checkObsolence(true);
    }
}
