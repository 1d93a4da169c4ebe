/*
 * Relays one client channel between HTTP POST bodies and a TCP connection to a configured server.
 * The constructor opens the socket and checks the server's six-byte signature. Each execute call
 * then reads one client frame from the request, forwards it to the server, and copies server
 * frames into the response until the server reports no more. endSession sends a fixed end frame
 * and closes the socket, while actTime and executing let isExpired decide when an idle session may
 * be reclaimed.
 */
package zenvizo.acp.tunneling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AcpSession
 */
class AcpSession implements AcpConstants {

    String host;

    String options;

    String address;

    boolean zenvizo_2;

    int port;

    /**
     * Time of the last completed exchange in milliseconds, compared with AcpConverter.persistence
     * by isExpired.
     */
    long actTime;

    int logLevel = 0;

    Socket server = null;

    DataInputStream inpS = null;

    DataOutputStream outS = null;

    AcpFrame cliFrame;

    AcpFrame srvFrame;

    String sessionId;

    /**
     * Once true, AcpConverter removes the session from its table after the call that set it.
     */
    boolean finished = false;

    
    /**
     * Fixed frame written to the server by endSession just before the socket is closed.
     */
    static final byte[] endFrame = new byte[]{0x00, 0x00, 0x00, 0x06, 0x00, 0x01, 0x00, 0x05, 0x00, 0x00, 0x00, 0x00,
                                                        0x00, 0x02, 0x00, 0x49, 0x30, 0x00};


    ServletContext ctx;

    /**
     * is executing
     */
    volatile boolean executing = false;


    /**
     * Instantiates a new acp session.
     *
     * @param url
     *            the configured server address (host:port)
     * @param opt
     *            the content type of the request
     * @param rem
     *            the remote address owning the session
     * @param ctx
     *            the ctx
     * @param l
     *            the log level
     * @exception IOException
     *                the iO exception
     */
    public AcpSession(String url, String opt, String rem, ServletContext ctx, int l) throws IOException {
        logLevel = l;
        this.ctx = ctx;
        address = rem;
        // The configured address is split on colons, so "srv:7000" gives host "srv" and port 7000;
        // a missing or non-numeric port is turned into an IOException naming the address.
        StringTokenizer st = new StringTokenizer(url, ":");
        
        try {
            String host = st.nextToken();
            int port = Integer.parseInt(st.nextToken());
            startSession(host, port);
        }
        catch (NoSuchElementException e) {
            throw new IOException("Bad configured address:" + url);
        }
        catch (NumberFormatException e) {
            throw new IOException("Bad configured address:" + url);
        }

        if (opt != null) {
            st = new StringTokenizer(opt, "/");
            while (st.hasMoreTokens())
                options = st.nextToken();
        }

        options = opt;

    }

    /**
     * new session
     *
     * @param host the host
     * @param port the port
     * @exception IOException the iO exception
     */
    private void startSession(String host, int port) throws IOException {
        byte[] sign = new byte[6];

        this.host = host;
        this.port = port;
        actTime = System.currentTimeMillis();
        try {
            server = new Socket(host, port);
            // Short ten-second timeout while waiting for the server signature, raised to two
            // minutes once the handshake succeeds.
            server.setSoTimeout(10000);

            inpS = new DataInputStream(new BufferedInputStream(server.getInputStream()));
            outS = new DataOutputStream(new BufferedOutputStream(server.getOutputStream()));

            inpS.readFully(sign);
            server.setSoTimeout(2 * 60000);
            String val = new String(sign);
            // Four six-byte signatures are accepted as they are; one other marks the server as
            // zenvizo_2, and anything else is refused with an IOException.
            if (!val.equals(new String("APL20" + (char) 127))
                    && !val.equals(new String("ADM20" + (char) 127))
                    && !val.equals(new String("CUS20" + (char) 127))
                    && !val.equals(new String("EAM20" + (char) 127))) {

                if (val.equals(new String("JBP20" + (char) 127))) {
                    zenvizo_2 = true;
                } else if (val.equals(new String("ID\0\0\0" + (char) 127))) {
                    throw new IOException("Unsupported Apilink server type");
                } else {
                    throw new IOException("Bad server type");
                }
            }
        } catch (IOException e) {
            try {
                // server is still null if the Socket constructor itself failed, hence the
                // NullPointerException catch.
                server.close();
            } catch (IOException exc) {
            } catch (NullPointerException exc) {
            }

            logEvent("AcpSession", e);
            throw e;
        }
        // Client frames are decomposed only for zenvizo_2 servers; the server frame wraps the
        // socket streams opened above.
        cliFrame = new AcpFrame();
        if (zenvizo_2)
            cliFrame.setDecomposeCall(true);
        
        srvFrame = new AcpFrame(server, inpS, outS);
    }


    /**
     * Execute.
     *
     * @param inpC
     *            the inp c
     * @param request
     *            the request
     * @param response
     *            the response
     * @param ctx
     *            the servlet context
     * @return the string
     */
    public String execute(DataInputStream inpC, HttpServletRequest request, HttpServletResponse response,
            ServletContext ctx) {
        executing = true;
        this.ctx = ctx;
        
        // Only the remote address that created the session may continue it; any other caller
        // aborts the session and gets a SecurityException.
        if(! request.getRemoteAddr().equals(address)) {
            SecurityException sec = new SecurityException("not owner "+ request.getRemoteAddr());
            abortSession("AcpSession-security violation", sec);
            executing = false;

            throw sec;
        }
        
        response.setContentType("application/octet-stream");

        try {
            int len = 0, ret;
            DataOutputStream outC = new DataOutputStream(response.getOutputStream());
            
            cliFrame.setInOut(inpC, outC); 
                  

            ret = cliFrame.read();

            if (logLevel > 5)
                logEvent("read from client " + cliFrame.getFrameLen() + " <" + new String(cliFrame.toByteArray()) + ">",
                        null);
            else if (logLevel > 3)
                logEvent("read from client " + cliFrame.getFrameLen(), null);

            // A -1 read sends an empty response and refreshes actTime; returning null keeps
            // AcpConverter from adding or removing the session.
            if (ret == -1) {
                response.setContentLength(0);
                actTime = System.currentTimeMillis();
                executing = false;

                return null;
            }
            
            // A call whose service ends with ".ejbRemove()" marks the session finished, so it is
            // closed after this exchange.
            if (cliFrame.getService() != null) {
                if (cliFrame.getService().endsWith(".ejbRemove()"))
                    finished = true;
            }

            if (cliFrame.getFrameLen() > 0) {
                srvFrame.write(cliFrame.getFrame(), cliFrame.getFrameLen());

                srvFrame.flush();
            }

            while (true) {
                srvFrame.read();
                
                if (logLevel > 5)
                    logEvent("read from server " + srvFrame.getFrameLen() + " <" + new String(srvFrame.toByteArray())
                            + ">", null);
                else if (logLevel > 3)
                    logEvent("read from server " + srvFrame.getFrameLen(), null);
                
                // Each server frame adds its length plus one byte, so frames of 10 and 4 bytes
                // give a content length of 16.
                len += (srvFrame.getFrameLen() + 1);
                
                cliFrame.write(srvFrame.getFrame(), srvFrame.getFrameLen());
                
                
                if (!srvFrame.hasMoreFrames())
                    break;
                
                cliFrame.write(true);
            }

            cliFrame.write(false);
            response.setContentLength(len);

            // Non-zenvizo_2 servers finish the session on an end or error frame; zenvizo_2 servers
            // finish it only on an error.
            if (!zenvizo_2)
                finished = srvFrame.isEnd() || srvFrame.isError();
            else if (srvFrame.isError())
                finished = true;

        }
        catch (IOException e) {
            e.printStackTrace();

            try {
                // The client is sent error code -54 with the exception text; if even that write
                // fails, the session is still aborted.
                cliFrame.writeError(-54, e.toString());
            }
            catch (IOException ex) {
            }

            abortSession("AcpSession", e);
            executing = false;
            
            return null;
        }
        
        if (finished)
            endSession();
        else
            actTime = System.currentTimeMillis();
        
        executing = false;
        // sessionId keeps the first id the server reported, while the returned value is the
        // current one, used by AcpConverter as the table key.
        if (sessionId==null)
        	sessionId = srvFrame.getSid();

        return srvFrame.getSid();
    }

    /**
     * Gets the session id.
     *
     * @return the session id
     */
    String getSessionId() {
        return sessionId;
    }

    /**
     * end zenvizo session: free network ressouces
     */
    public void endSession() {

        // finished is set before the outS check, so the session counts as finished even when its
        // streams are already gone.
        finished = true;

        // A null outS means the session was already ended, which makes repeated calls harmless.
        if (outS == null)
            return;
        
        try {
            outS.write(endFrame, 0, endFrame.length);
            outS.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        
        try {
            server.close();
        } catch (IOException e) {
        }
        
        inpS = null;
        outS = null;
    }

    /**
     * Abort session.
     *
     * @param mess
     *            the mess
     * @param t
     *            the t
     */
    public void abortSession(String mess, Throwable t) {
        // Marks the session as executing during teardown so isExpired reports false meanwhile; the
        // flag is reset only when this method set it, leaving a running execute in charge.
        boolean manageExecute = ! executing;
        if (manageExecute)
            executing = true;
            
        endSession();

        if (logLevel > 5 && t != null)
            logEvent(mess + " " + getStackTrace(t), t);
        else
            logEvent(mess, t);

        if (manageExecute)
            executing = false;
    }

    /**
     * Builds one line of colon-separated fields: date, message, owner address, object hash and
     * current session id.
     */
    void logEvent(String mess, Throwable t) {
        StringBuffer sb = new StringBuffer(new Date().toString());

        sb.append(":").append(mess);
        sb.append(":");

        if (address != null)
            sb.append("owned by:").append(address);

        sb.append(":");

        sb.append(hashCode()).append(":");
        
        String sid = null;
        // srvFrame is still null when startSession fails before creating it, so the id is then
        // left out.
        try {
           sid = srvFrame.getSid();
           if(sid != null)
               sb.append(sid);
        }catch(NullPointerException e) {}
        
        if (t == null) {
            // With the system property ACP_LOG_STDERR set to "true" entries go to standard error,
            // otherwise to the servlet context log.
            if("true".equals(System.getProperty("ACP_LOG_STDERR")))
                System.err.println("==> ACP.log : [ "+ sb.toString()+" ]");
            else    
            	ctx.log(sb.toString());
        }
        else {
            if("true".equals(System.getProperty("ACP_LOG_STDERR"))) {
                System.err.println("==> ACP.log : [ "+ sb.toString()+" ]");
                t.printStackTrace();
            }
            else    
                ctx.log(sb.toString()+t.toString());
        }
    }

    /**
     * Checks if is finished.
     *
     * @return true, if is finished
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Checks if is expired.
     *
     * @return true, if is expired
     */
    public boolean isExpired() {
        // A session in the middle of an exchange never expires.
        if (executing)
            return false;

        // For example, a session last active 40000 ms ago, with persistence at 30000, is expired.
        long inactive = System.currentTimeMillis() - actTime;
        try {
            return inactive > AcpConverter.persistence;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     *  get stack trace as string
     * @param e the e
     * @return the stack trace
     */
    String getStackTrace(Throwable e) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(byteStream);
        e.printStackTrace(printStream);

        byte[] trace = byteStream.toByteArray();
        // Newlines, tabs and other bytes below 32 become ';', so the whole trace fits on one log
        // line.
        for (int i = 0; i < trace.length; i++)
            if (trace[i] < 32)
                trace[i] = ';';

        return new String(trace);

    }
}
