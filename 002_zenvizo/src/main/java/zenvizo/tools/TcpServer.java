package zenvizo.tools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * The TcpServer tool provides a TCP Server for diagnostic purpose.
 * It can be used to test TCP clients.
 * A specific message can be retrieved from a file, from the execution of a program or built automatically.
 */
public class TcpServer extends Thread
{
    /**
     * Counts every run() call in this JVM; the count only feeds thread names, so the
     * unsynchronized increment can at worst duplicate a name.
     */
    static int nbThread;

    int port;
    String bindAddress;
    String file;
    boolean echo;
    boolean date;
    String exec;

    String parameters;
    boolean noread;
    boolean debug;
    boolean verbose;

    ServerSocket server;
    /**
     * Cleared only by stopServer(); run() checks it after a failed accept to tell a deliberate
     * close from a real error.
     */
    boolean serve=true;

    String header=null;
    String footer=null;

    /**
     * Milliseconds or seconds are not fixed here; both values are only stored and reported by
     * their accessors.
     */
    int timeout;
    int pause;

    boolean loop;
    
    /**
     * Usage method
     */
    private static void usage ()
    {
        System.err.println ("usage:       [-port port][-bind ip_addr][-nr (no read)][-loop][-header text][-footer text]");
        System.err.println ("             [-prop properties file][-t timeout (before response)][-pause timeout (after response)]");
        System.err.println ("behavoiours: [-e exec][-p par[,par]] (par '$1' is data received)");
        System.err.println ("             [-date]");
        System.err.println ("             [-echo]");
        System.err.println ("             [-f file] (file content)");
    }

    /**
     * Main method
     */
    public static void main(String[] args)
    {
        // With no arguments there is nothing to serve, so the usage text is shown instead of
        // listening on an ephemeral port.
        if (args.length == 0)
        {
            usage ();
            return;
        }

        TcpServer tcp = new TcpServer();

        // Options taking a value are matched only when a value follows; a trailing "-port" with
        // nothing after it is silently ignored.
        for (int i = 0; i < args.length; i++)
        {
               if ("-port".equals(args[i]) && i < (args.length - 1))
               {
                    i ++;
                    // A non-numeric port throws NumberFormatException and ends main before any
                    // socket is opened.
                    tcp.setPort (Integer.parseInt(args[i]));
               }
               else if ("-bind".equals(args[i]) && i < (args.length - 1))
               {
                    i ++;
                    tcp.setBindAddress (args[i]);
               }
               else if ("-f".equals(args[i]) && i < (args.length - 1))
               {
                   i ++;
                   tcp.setFile (args[i]);
               }
               else if ("-e".equals(args[i]) && i < (args.length - 1))
               {
                   i ++;
                   tcp.setExec (args[i]);
               }
               else if ("-p".equals(args[i]) && i < (args.length - 1))
               {
                   i ++;
                   tcp.setParameters (args[i]);
               }
               else if ("-echo".equals(args[i])) tcp.setEcho(true);
               else if ("-nr".equals(args[i])) tcp.setNoread(true);
               else if ("-date".equals(args[i])) tcp.setDate(true);
               else if ("-loop".equals(args[i])) tcp.setLoop(true);
               else if ("-t".equals(args[i]) && i < (args.length - 1))
               {
                   i ++;
                   tcp.setTimeout(Integer.parseInt(args[i]));
               }
               else if ("-pause".equals(args[i]) && i < (args.length - 1))
               {
                   i ++;
                   tcp.setPause(Integer.parseInt(args[i]));
               }
               else if ("-q".equals(args[i])) tcp.setDebug(false);
               else if ("-d".equals(args[i])) tcp.setDebug(true);
               else if ("-v".equals(args[i])){ tcp.setDebug(true); tcp.setVerbose(true); }
               else if ("-header".equals(args[i]) && i < (args.length - 1))
               {
                    i ++;
                    tcp.setHeader (args[i]);
               }
               else if ("-footer".equals(args[i]) && i < (args.length - 1))
               {
                    i ++;
                    tcp.setFooter (args[i]);
               }
               else if ("-prop".equals(args[i]) && i < (args.length - 1))
               {
                    i ++;
                    // Properties are applied in argument order, so options given after "-prop"
                    // override the file and those before it are overridden.
                    BeanProperties.setProperties (args[i], tcp, true);
               }
               else if ("-?".equals(args[i]))
               {
                       usage ();
                       return;
               }
        }
        // run() is called directly, so the accept loop runs on the main thread and main does not
        // return until the loop ends.
        tcp.run();
    }

    /**
     * getMessage method
     */
    public String getMessage ()
    {
        // Describes only the first matching behaviour, in the order file, exec, date, echo, which
        // suggests that order of precedence when several are set.
        String msg="TcpServer started on port " + port;
        
        if (!StringUtility.isEmpty(bindAddress)) msg += " using bind address " + bindAddress;

        if (!StringUtility.isEmpty(file)) msg+= " - sending file " + file + " content";
        else if (!StringUtility.isEmpty(exec))
        {
            msg+= " - sending exec result of " + exec;
            if (!StringUtility.isEmpty(parameters)) msg+= " using parameters '" + parameters + "'";
        }
        else if (date)
        {
            msg+= " - sending date";
            if (!StringUtility.isEmpty(parameters)) msg+= " using format '" + parameters + "'";
        }
        else if (echo) msg += " - echoing data sent by client";
        return msg;
    }

    /** Sets socket port. */
    public void setPort (int p) { port = p; }

    /** Returns port. */
    public int getPort () {return port; }

    /** Reads no data. */
    public boolean isNoread () { return noread; }

    /** Reads no data. */
    public void setNoread (boolean noread) { this.noread = noread; }

    /** Loop after read/write. */
    public boolean isLoop () { return loop; }

    /** Loop after read/write. */
    public void setLoop (boolean loop) { this.loop = loop; }

    /** Gets the address to bind to (or null to bind to all) */
    public String getBindAddress() { return bindAddress; }

    /** Sets the address to bind to (null to bind to all) */
    public void setBindAddress(String bindAddress) { this.bindAddress = bindAddress; }

    /** Sets the debug mode */
    public void setDebug(boolean b) { debug = b; }

    /** Gets the debug mode */
    public boolean getDebug() { return debug; }

    /** Gets the verbose mode */
    public boolean isVerbose() {return verbose; }

    /** Sets the verbose mode */
    public void setVerbose(boolean verbose) {this.verbose = verbose; }

    /**
     * Sets file name whose content will be sent.
     */
    public void setFile (String s) { file = s; }

    /**
     * Returns the file name.
     */
    public String getFile () { return file; }

    /** Returns echo mode. */
    public boolean isEcho () {return echo; }

    /** Sets echo mode. */
    public void setEcho(boolean echo) { this.echo = echo; }

    /**
     * Returns the execute statement.
     * It is a test execute statement to be run on the server.
     */
    public String getExec () { return exec; }

    /**
     * Sets the execute statement.
     * It is a test execute statement to be run on the server.
     */
    public void setExec (String exec) { this.exec = exec; }

    /**
     * Returns exec parameter(s) (where to replace '$1' a data received)
     */
    public String getParameters () { return parameters; }

    /**
     * Sets exec parameter(s) (where to replace '$1' a data received)
     */
    public void setParameters (String parameters) { this.parameters = parameters; }

    /** Returns date mode. */
    public boolean isDate () { return date; }
    
    /** Sets date mode. */
    public void setDate (boolean date) { this.date = date; }

    /** Gets the timeout before sending message. */
    public int getTimeout () { return timeout; }

    /** Sets the timeout before sending message. */
    public void setTimeout(int timeout) { this.timeout = timeout; }

    /** Gets the timeout after sending message. */
    public int getPause () { return pause; }

    /** Sets the timeout after sending message. */
    public void setPause(int pause) { this.pause = pause; }
    
    /**
     * Gets message header.
     */
    public String getHeader () { return header; }

    /**
     * Sets message header (XML escapes are resolved).
     */
    public void setHeader (String header)
    {
        // A null header is kept as null rather than unescaped, so "no header" stays distinct from
        // an empty one.
        if (header == null) this.header = null;
        else this.header = StringUtility.unescapeXml(header);
    }

    /**
     * Gets message footer.
     */
    public String getFooter () { return footer; }

    /**
     * Sets message footer (XML escapes are resolved).
     */
    public void setFooter (String footer)
    {
        if (footer == null) this.footer = null;
        else this.footer = StringUtility.unescapeXml(footer);
    }

    /**
     * TcpServer Thread's run function
     */
    public void run()
    {
        // The thread name gets the next count, e.g. "main:TcpServer:1" when run from main.
        nbThread ++;
        String s = this.getName () + ":TcpServer:" + nbThread;
        try {
            Thread.currentThread ().setName(s);
        } catch (Exception e) {
            // enough ...
        }

        try
        {
            // An explicit bind address needs an unbound socket first; without one, the constructor
            // binds to all interfaces.
            if (bindAddress != null)
            {
                server = new ServerSocket ();
                InetSocketAddress bind = new InetSocketAddress (bindAddress, port);
                server.bind (bind);
                log ("serverSocket bound to " + bind);
            }
            else server = new ServerSocket (port);
            // Port 0 asks the system for a free port; the real one is stored so getMessage() and
            // getPort() report it.
            if (port == 0) port = server.getLocalPort ();
        }
        catch (IOException e)
        {
            // Without a listening socket there is nothing to do, so the thread ends after logging.
            log ("TcpServer: error: cannot create server socket (" + e.getMessage () + ")");
            return;
        }

        // Printed only after a successful bind, so a client started on seeing this line can
        // connect at once.
        System.err.println ("/!\\ " + getMessage() + " /!\\");
        int i = 1;
        while (serve)
        {
            try {
                Socket socket = server.accept ();

                log ("accepted connection from " + socket.getInetAddress ().getHostAddress ());

                // Each connection gets its own thread, named after the server plus a running
                // index, e.g. "main:TcpServer:1-3".
                SrvConnection srv = new SrvConnection (this, socket, s + "-" + i ++);
                srv.start ();
            }
            catch (Exception e)
            {
                // accept() also fails when stopServer() closes the socket; the flag lets that case
                // end the loop quietly.
                if (serve)
                {
                    log ("TcpServer error: accept connection failed : ");
                    e.printStackTrace();
                    continue;
                }
                else break;
            }
        }
    }

    /**
     * Stops the server socket.
     */
    public void stopServer ()
    {
        // The flag is set before close so the exception raised in the blocked accept() is read as
        // a shutdown.
        serve = false;
        // Close failures are ignored; stopping must not throw, even if run() never created the
        // socket.
        try { server.close (); } catch (Exception ex) { }
    }

    /** displays a message. */
    public void log (String s) { System.err.println ("[" + Thread.currentThread ().getName () + "] : " + s); }
}
