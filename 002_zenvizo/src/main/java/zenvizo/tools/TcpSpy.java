package zenvizo.tools;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tcp SPY server.
 * The TcpSpy tool allows debugging of TCP traffic between two hosts.
 * It doesn't modify the traffic.
 * The way to use it is:
 *
 <DIR><PRE>
 * A -------- B
 * becomes
 * A -- Sniffer -- B
 * </PRE></DIR>
 * Do run TcpSpy like this:
 *  <DIR><BR>&nbsp;&nbsp;
 *  <I>java [-Doptions] -classpath zenvizo-tools.jar zenvizo.tools.TcpSpy [-a addrB] -p portB -P portA [-t tr][-l logfile][-r]</I><BR></DIR>
 *  where
 * <DIR>
 * <PRE>
     -a addrB  : address of server B, to bind to. Optional, defaults to "localhost".
     -p portB  : listening port number of server B. Mandatory
     -P portA  : port number to bind to. Mandatory
     -t tr     : trace option. Optional.
                 parameter: base name of trace file (-t tr#). If -t is specified, a
                 trace file will be created for each connection, the # being replaced by the connection count.
     -l logfile: log option. Optional.
                 parameter: name of log file
                 If -l is specified, one trace file will be created for all connections with the parameter.
     -r responder mode
</PRE>
</DIR>
 * Dependencies: TcpSpy.java Redirector.java
 *
 */
public class TcpSpy implements Runnable {

    String remoteHost;
    int localPort;
    int remotePort;

    Thread listener;
    Thread connection;

    ServerSocket server;
    public static final int CLIENT = 1;
    public static final int SERVER = 2;

    String traceFile;
    /**
     * Set by main from its own autoReply flag, which follows the "-r" option.
     */
    boolean autoReply = true;

    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd kk:mm:ss:SSS");

    static final String isoFormat = "yyyyMMdd'T'HHmmss.SSS";

    /**
     * Static so trace locks and the single-trace flag are shared by every instance in the JVM.
     */
    static Object traceMutex = new Object();
    /**
     * Set by "-l": one trace stream is opened for the first connection and reused for all later
     * ones.
     */
    static boolean uniqueTrace = false;

    /**
     * Sets the local Port
     */
    public void setLocalPort (int p) { localPort = p; }

    /**
     * Gets the local Port
     */
    public int getLocalPort () { return localPort; }

    /**
     * Sets the remote Port
     */
    public void setRemotePort (int p) { remotePort = p; }

    /**
     * Gets the remote Port
     */
    public int getRemotePort () { return remotePort; }

    /**
     * Sets the Remote Host
     */
    public void setRemoteHost (String s) { remoteHost = s; }

    /**
     * Gets the Remote Host
     */
    public String getRemoteHost () { return remoteHost; }

    /**
     * Sets the trace file
     */
    public void setTraceFile (String s) { traceFile = s; }

    /**
     * Gets the trace file
     */
    public String getTraceFile () { return traceFile; }

    /**
     * Main method
     * @param args arguments passed on the command line
     */
    public static void main (String[] args)
    {
        String remoteHost = "localhost";
        int localPort = 0;
        int remotePort = 0;
        String traceFile = null;
        boolean autoReply = false;

        for (int i = 0; i < args.length; i ++)
        {
            if ("-a".equals(args[i]))
            {
                // syntax() exits the JVM, so an option missing its value never reads past the
                // array.
                if (++ i == args.length) syntax();
                remoteHost = args[i];
            }
            else if ("-p".equals(args[i]))
            {
                if (++ i == args.length) syntax();
                remotePort = Integer.parseInt(args[i]);
            }
            else if ("-P".equals(args[i]))
            {
                if (++ i == args.length) syntax();
                localPort = Integer.parseInt(args[i]);
            }
            else if ("-t".equals(args[i]))
            {
                if (++ i == args.length) syntax();
                traceFile = args[i];
            }
            else if ("-l".equals(args[i]))
            {
                if (++ i == args.length) syntax();
                traceFile = args[i];
                uniqueTrace = true;
            }
            else if ("-r".equals(args[i]))
            {
                // Kept in a local; main copies it into the field that run() passes.
                autoReply = true;
            }
            else if ("-?".equals(args[i])) syntax();
        }

        // Both ports are mandatory; 0 means the option was not given.
        if (localPort == 0 || remotePort == 0) syntax();

        TcpSpy me = new TcpSpy ();

        me.setLocalPort (localPort);
        me.setRemotePort (remotePort);
        me.setRemoteHost (remoteHost);
        me.setTraceFile (traceFile);
        me.autoReply = autoReply;
        me.go ();
    } // main

    private void go () {
        log ("listening on port " + localPort);
        // We launch the listener
        listener = new Thread (this);
        // Starting the listener thread lets main return; the listener, not a daemon, keeps the JVM
        // alive.
        listener.setPriority (Thread.MIN_PRIORITY);
        listener.start ();
    }

    private static void syntax () {
        System.err.println ("java -classpath zenvizo-tools.jar zenvizo.tools.TcpSpy [-a destinationAddress : default localhost] -p destinationPort -P localPort [-t traceFile : ex. trace#.tr - the # will be substituded by the connection count] [-l logfile : unique trace file for all the excahnges] [-r : for auto reply]");
        System.exit(1);
    }

    /**
     * Thread execution
     */
    public void run () {
        int count = 1;
        FileOutputStream dbg;

        log ("destination is " + remoteHost + ":" + remotePort);
        dbg = null;

        try {
            server =  new ServerSocket (localPort);
        } catch (IOException e) {
            System.err.println ("Proxy: error: cannot create server socket (" + e + ")");
            return;
        }

        // Runs until the process is killed; accept failures are logged and retried.
        while (true) {
            Socket localSocket = null;
            try {
                localSocket = server.accept();
            } catch (Exception e) {
                System.err.println ("Proxy: error: accept connection failed");
                continue;
            }

            log ("accepted connection from " + localSocket.getInetAddress().getHostName());

            try {
                Socket destinationSocket = new Socket (remoteHost, remotePort);

                log ("connecting " + localSocket.getInetAddress().getHostName()
                                   + " <-> " + destinationSocket.getInetAddress().getHostName());
                // In per-connection mode a new trace is opened for each connection; with
                // uniqueTrace only while none is open.
                if (traceFile != null && (!uniqueTrace || dbg == null)) {
                    try {
                        String s = traceFile;
                        int pos;
                        if ((pos = s.indexOf ("#")) >= 0) {
                            // Only the first '#' is replaced by the connection count, e.g.
                            // "trace#.tr" becomes "trace3.tr" for the third.
                            s = traceFile.substring (0, pos) + count + traceFile.substring (pos + 1);
                        }
                        // If opening a new trace fails, dbg keeps the previous connection's
                        // stream.
                        dbg = new FileOutputStream (s);
                        log ( localSocket.getInetAddress().getHostName()
                                + " <-> " + destinationSocket.getInetAddress().getHostName()
                                + " traced in file " + s);
                    } catch (IOException e) {
                        System.err.println ("Proxy: can't create trace file "
                                                + traceFile + " (" + e.getMessage () + ")");
                    }
                }
                // One Redirector per direction; the SERVER one reads from the client, the CLIENT
                // one from the destination.
                Redirector r1 = new Redirector (localSocket, destinationSocket,
                                                SERVER, dbg, count, autoReply);
                Redirector r2 = new Redirector (destinationSocket, localSocket,
                                                CLIENT, dbg, count, autoReply);
                // Each Redirector is coupled to its partner, presumably so the two directions can
                // act on each other.
                r1.couple (r2);
                r2.couple (r1);
                // The count goes up only when the destination connects, so trace numbers skip
                // failed attempts.
                count ++;
            } catch (Exception e) {
                System.err.println ("Proxy: error: cannot create sockets");
                try {
                    DataOutputStream os = new DataOutputStream (localSocket.getOutputStream());
                    // writeChars sends two bytes per char (UTF-16), not ASCII.
                    os.writeChars ("Remote host refused connection.\n");
                    localSocket.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace ();
                }
            }
        }
    }

    private void log (String s) {
        System.out.println ("Proxy: ["
                                + formatter.format (new Date ())
                                + "] " + s);
    }

}
