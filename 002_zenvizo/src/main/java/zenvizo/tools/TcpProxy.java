/*
 * Relays TCP connections: a listener thread accepts clients on a local port, optionally bound to
 * one address, and opens a socket to the remote host and port for each client, either directly or
 * through a SOCKS, HTTP or direct Proxy. Each connection is then handed to two coupled
 * SocketRedirector daemon threads, one per direction, that copy bytes until a stream ends or
 * fails, then close both sockets and decouple their companion. stopServer clears the serve flag
 * and closes the listening socket, so the blocking accept fails and run returns. main either runs
 * one proxy from command-line options or, with -f or no arguments, starts an interactive console
 * that manages several proxies. A launcher, when set, receives "register" and "unregister"
 * ActionEvents for connections.
 */
package zenvizo.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * TCP/IP Proxy = allows a local port (localhost:localport) to be redirected to a (different) server
 * Commands:
 * <ul>
 * <li> list : lists all running TcpProxies
 * <li> stop localport : stops TcpProxy
 * <li> localport:remotehost:remoteport : starts a new TcpProxy
 * <li> ? : displays this help
 * <li> quit : stop all running TcpProxies
 * </ul>
 *
 * Command : java TcpProxy [-f config file]
 * Config file contains lines like :
 * localport of the proxy : remote host : remote port
 *
*/
@ClassVersion(date={"28/06/2013","19/08/2014","28/10/2015","24/11/2017"},
              reason={"creation","launcher + data","-f + -q","redirect()"}
)
public class TcpProxy extends Thread {
  // Destination host used when no -h option or setter call replaces it.
  String remoteHost = "localhost";
  int localPort;
  String bindAddress;
  int remotePort;
  String proxyHost;
  boolean quiet;
  int proxyPort;
  String proxyType; // direct, http or socks (default)
  Thread connection;
  ServerSocket serverSocket;
  // CLIENT and SERVER index typeString to label log lines: SERVER marks the redirector copying
  // client bytes to the destination, CLIENT the reverse direction.
  static final int CLIENT = 0;
  static final int SERVER = 1;
  static final String[] typeString = { "CLI", "SRV" };

  boolean autoReply = true;
  // Milliseconds each redirector sleeps before forwarding every chunk it reads; zero or a negative
  // value forwards without delay.
  int slow; // slow connection
  // Shared by every instance; it is used only by log, and only when the external flag is set.
  static SimpleDateFormat logDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
  // Read once at class load; when the system property is exactly "true", every log line gets a
  // timestamp.
  private static boolean external=("true".equals(System.getProperty("zenvizo.connector.standalone")));

  public TcpProxy() {
  }

  public String toString() {
    // Also serves as the key of the runMultiple map; for example, port 8080 with no bind address
    // to host web on port 80 gives "8080:*:web:80".
    return localPort+":"+(StringUtility.isEmpty(bindAddress)?"*":bindAddress)
    +":"+remoteHost+":"+remotePort;
  }

  // accessors
  public void setLocalPort(int p) { localPort=p; }
  public int  getLocalPort() { return localPort; }

  public String getBindAddress() { return bindAddress; }
  public void setBindAddress(String bindAddress) { this.bindAddress=bindAddress; }

  public void setRemotePort(int p) { remotePort=p; }
  public int  getRemotePort() { return remotePort; }

  public void setRemoteHost(String s) { remoteHost=s; }
  public String getRemoteHost() { return remoteHost; }

  public boolean isQuiet() { return quiet; }
  public void setQuiet(boolean quiet) { this.quiet = quiet; }

  public void setAutoReply(boolean b) { autoReply=b; }
  public boolean getAutoReply() { return autoReply; }

  public void setSlow(int p) { slow=p; }
  public int getSlow() { return slow; }

  public String getProxyHost() {
    return proxyHost;
  }
  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }
  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public String getProxyType() {
    return proxyType;
  }
  public void setProxyType(String proxyType) {
    this.proxyType = proxyType;
  }

  String propfile;
  public String getPropfile() {
    return propfile;
  }

  public void setPropfile(String propfile) {
    this.propfile = propfile;
  }

  // Binds the configured port and then closes the socket in finally, so a normal return only shows
  // the port could be bound at that moment, and a bind failure reaches the caller as the
  // exception; an empty or "*" address binds all interfaces.
  public void checkLocalPort() throws Exception {
    try {
      if(StringUtility.isEmpty(bindAddress) || "*".equals(bindAddress)) {
        serverSocket=new ServerSocket(localPort);
      } else {
        serverSocket=new ServerSocket();
        InetSocketAddress bind=new InetSocketAddress(bindAddress,localPort);
        serverSocket.bind(bind);
        log("serverSocket bound to "+bind);
      }
    } finally {
      try {
        serverSocket.close();
      } catch (Exception e) {
      }
    }
  }

  transient boolean serverSocketCreated;
  // Keeps the socket open and records the port actually bound, which differs from the requested
  // one when localPort is 0 and the system picks a free port; serverSocketCreated stops run from
  // binding a second time.
  public void createServerSocket() throws Exception {
    if(StringUtility.isEmpty(bindAddress) || "*".equals(bindAddress)) {
      serverSocket=new ServerSocket(localPort);
    } else {
      serverSocket=new ServerSocket();
      InetSocketAddress bind=new InetSocketAddress(bindAddress,localPort);
      serverSocket.bind(bind);
      log("serverSocket bound to "+bind);
    }
    localPort=serverSocket.getLocalPort();
    serverSocketCreated=true;
  }

  // accepts connections on the local port and relays them to the destination
  public void run() {
    // Without a prior createServerSocket call the port is bound here, and a bind failure ends this
    // thread after one error line.
    if(!serverSocketCreated) {
      try {
        if(StringUtility.isEmpty(bindAddress) || "*".equals(bindAddress)) {
          serverSocket=new ServerSocket(localPort);
        } else {
          serverSocket=new ServerSocket();
          InetSocketAddress bind=new InetSocketAddress(bindAddress,localPort);
          serverSocket.bind(bind);
          log("serverSocket bound to "+bind);
        }
        // A requested port of 0 is replaced by the system-assigned port, so later logs, toString
        // and unregisterConnection use the real one.
        if(localPort==0) localPort=serverSocket.getLocalPort();
      } catch (IOException e) {
        System.err.println("TcpProxy: error: cannot create server socket ("+e.getMessage()+")");
        return;
      }
    }
    String plus="";
    if(!StringUtility.isEmpty(proxyHost)) {
      plus=" thru proxy "+proxyHost+":"+proxyPort;
    }
    if(!quiet) {
      log("listening on port " + localPort + " for destination "+remoteHost+":"+remotePort+plus);
    }
    Socket localSocket=null;
    while(serve) {
      try {
        // wait for connection on local port
        localSocket = serverSocket.accept();
      } catch (Exception e) {
        // After stopServer the accept fails because the socket was closed, and serve is false, so
        // the thread ends; any other accept failure is logged and the loop waits again.
        if(serve) {
          if(!quiet) System.err.println("TcpProxy: error: accept connection failed");
          continue;
        } else {
          return;
        }
      }
      if(!quiet) log("accepted connection from " + localSocket.getInetAddress().getHostName());
      try {
        Socket destinationSocket=null;
        if(!StringUtility.isEmpty(proxyHost)) {
          SocketAddress address=new InetSocketAddress(proxyHost,proxyPort);
          Proxy.Type pt;
          // Case-insensitive match on proxyType: "direct" and "http" select those types, and
          // anything else, including null, falls through to SOCKS.
          if     ("direct".equalsIgnoreCase(proxyType)) { pt=Proxy.Type.DIRECT; }
          else if("http".equalsIgnoreCase(proxyType))   { pt=Proxy.Type.HTTP; }
          else                                          { pt=Proxy.Type.SOCKS; }
          Proxy proxy=new Proxy(pt, address);
          destinationSocket=new Socket(proxy);
          InetSocketAddress inet=new InetSocketAddress(remoteHost,remotePort);
          destinationSocket.connect(inet);
          if(!quiet) log("connecting "+localSocket.getInetAddress().getHostName()
             +" <-> "+destinationSocket.getInetAddress().getHostName()+":"+remotePort+" thru proxy "+proxyHost+":"+proxyPort);
        } else {
          destinationSocket = new Socket(remoteHost,remotePort);
          if(!quiet) log("connecting "+localSocket.getInetAddress().getHostName()
             +" <-> "+destinationSocket.getInetAddress().getHostName()+":"+remotePort);
        }

        // Each redirector reads from its first socket and writes to its second; each couple call
        // starts that redirector's thread, so both directions run once both calls return.
        SocketRedirector toDestination = new SocketRedirector(localSocket , destinationSocket, SERVER);
        SocketRedirector toLocal = new SocketRedirector(destinationSocket, localSocket, CLIENT);
        toDestination.couple(toLocal);
        toLocal.couple(toDestination);
        registerConnection(localSocket);
      } catch (Exception e) {
        // If the destination cannot be reached, the client gets a short text and is disconnected;
        // writeChars sends each character as two bytes, high byte first.
        if(!quiet) log("can't connect to "+remoteHost+":"+remotePort+" : "+e.getMessage());
        try {
          DataOutputStream os = new DataOutputStream(localSocket.getOutputStream());
          os.writeChars("Remote host refused connection.\n");
          localSocket.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  // Wires an already accepted socket to any host and port the same way run does; on failure the
  // client is written to and closed only when errorMessage is non-empty.
  public void redirect(Socket localSocket, String host, int port, String errorMessage) {
    try {
      Socket destinationSocket=null;
      destinationSocket = new Socket(host, port);
      System.err.println("TcpProxy.redirect : dest="+destinationSocket);

      SocketRedirector toDestination = new SocketRedirector(localSocket , destinationSocket, SERVER);
      SocketRedirector toLocal = new SocketRedirector(destinationSocket, localSocket, CLIENT);
      toDestination.couple(toLocal);
      toLocal.couple(toDestination);
      System.err.println("TcpProxy.redirect : both couple started...");
      registerConnection(localSocket);
    } catch (Exception e) {
      e.printStackTrace();
      if(!StringUtility.isEmpty(errorMessage)) {
        try {
          DataOutputStream os = new DataOutputStream(localSocket.getOutputStream());
          os.writeChars(errorMessage+"\r\n");
          localSocket.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  public void log(String msg) {
    System.err.print("TcpProxy: ");
    if(external) {
      System.err.print("["+logDate.format(new Date())+"] ");
    }
    System.err.println(msg);
  }

  // One-line summary that TcpProxyServer prints after starting each proxy; the bind and proxy
  // parts appear only when those fields are set.
  public String getMessage() {
    StringBuilder sb=new StringBuilder("TcpProxy started on local port ");
    sb.append(localPort);
    if(!StringUtility.isEmpty(bindAddress)) {
      sb.append(" (bound on address ").append(bindAddress).append(")");
    }
    sb.append(" for destination ").append(remoteHost).append(":").append(remotePort);
    if(!StringUtility.isEmpty(proxyHost)) {
      sb.append(" using proxy ").append(proxyHost).append(":").append(proxyPort);
    }
    return sb.toString();
  }

  // inner class SocketRedirector
  class SocketRedirector implements Runnable {
    private SocketRedirector companion=null;
    private Socket localSocket,remoteSocket;
    private InputStream from;
    private OutputStream to;
    /**
     * Each redirector owns its own buffer, so a single read forwards at most 4096 bytes before
     * they are written on.
     */
    private byte[] buffer = new byte[4096];
    private int type;
    SimpleDateFormat formatter=new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * from comes from the first socket and to from the second, so the argument order sets the copy
     * direction.
     */
    public SocketRedirector(Socket local, Socket remote, int type) {
      try {
        localSocket=local;
        remoteSocket=remote;
        this.type=type;
        from = localSocket.getInputStream();
        to = remoteSocket.getOutputStream();
      } catch (Exception e) {
        if(!quiet) {
          System.err.print(typeString[type]+" : ");
          System.err.println("SocketRedirector: cannot get streams");
          e.printStackTrace();
        }
      }
    }
    /**
     * The thread is a daemon so open connections do not keep the JVM alive once the non-daemon
     * threads finish.
     */
    public void couple(SocketRedirector c) {
      companion = c; // couple redirectors
      Thread listen = new Thread(this);
      listen.setDaemon(true);
      listen.start();
    }
    /**
     * Only clears the loop condition; a redirector blocked in read stops when that read fails
     * because its sockets were closed by the other side.
     */
    public void decouple() {
      companion = null; // decouple
    }
    public void run() {
      int count;
      try {
        // read returns -1 at end of stream, which ends the loop normally; a closed socket ends it
        // through the exception instead.
        while(companion != null && (count = from.read(buffer)) >= 0) {
          if(slow>0) {
            try {
              Thread.currentThread().sleep(slow);
            } catch (Exception e) {
              // ignore
            }
          }
          to.write(buffer, 0, count);
          to.flush();
        }
      } catch (Exception e) {
        if(!quiet) log(typeString[type]+" : connection lost: "+e.toString());
      }
      // Closing both sockets makes the companion's pending read fail, and decoupling it stops its
      // loop at the next check.
      try {
        from.close();
        to.close();
        localSocket.close();
        remoteSocket.close();
        if(companion != null) companion.decouple();
      } catch (Exception io) {
        if(!quiet) log(typeString[type]+" : error closing streams and sockets: "+io.getMessage());
      } finally {
        // Runs for both redirectors of a connection, whether the close steps succeeded or not;
        // unregisterConnection then reports only one of them.
        unregisterConnection(localSocket,remoteSocket);
      }
    }
  }

  // Ends the accept loop only; connections already relayed keep running on their redirector
  // threads.
  public void stopServer() {
    serve=false;
    try {
      serverSocket.close();
    } catch (Exception e) {
      // trap error
    }
  }
  transient boolean serve=true;

  // launcher must implement ActionListener when set, since it is cast here; the event source is
  // this proxy.
  protected void registerConnection(Socket socket) {
    if(!quiet) System.err.println("==> registerConnection "+socket.getLocalPort());
    if(launcher!=null) {
      ActionEvent e=new ActionEvent(this,0,"register");
      ((ActionListener)launcher).actionPerformed(e);
    }
  }

  protected void unregisterConnection(Socket localSocket, Socket remoteSocket) {
    // Only the redirector whose first socket is the accepted one sees the listening port here; for
    // example, listening on 8080, the client-side socket reports 8080 while the destination socket
    // has an ephemeral local port, so each relayed connection unregisters once.
    if(localSocket.getLocalPort()!=localPort) { return; }
    if(!quiet) System.err.println("<== unregisterConnection "+localSocket.getLocalPort()+" / "+remoteSocket.getLocalPort());
    if(launcher!=null) {
      ActionEvent e=new ActionEvent(this,0,"unregister");
      ((ActionListener)launcher).actionPerformed(e);
    }
  }

  // Set from outside this class; both fields are transient, so they are left out of serialization.
  transient Object launcher;
  transient Object data;

  public static void main(String[] args) throws Exception {
    TcpProxy proxy=new TcpProxy();
    String config=null;
    // With no arguments, goes straight to the console with no proxies preloaded.
    if(args.length==0) {
      proxy.runMultiple(config);
      return;
    }
    for(int i=0;i<args.length;i++) {
      // Options that take a value require a following argument; such an option given last falls
      // through to the unknown-option branch and prints usage.
      if("-f".equals(args[i]) && i<args.length-1) { i++; config=args[i]; }
      else if("-p".equals(args[i]) && i<args.length-1) { i++; proxy.setLocalPort(Integer.parseInt(args[i])); }
      else if("-bind".equals(args[i]) && i<args.length-1) { i++; proxy.setBindAddress(args[i]); }
      else if("-r".equals(args[i]) && i<args.length-1) { i++; proxy.setRemotePort(Integer.parseInt(args[i])); }
      else if("-h".equals(args[i]) && i<args.length-1) { i++; proxy.setRemoteHost(args[i]); }
      else if("-a".equals(args[i])) { proxy.setAutoReply(true); }
      else if("-s".equals(args[i]) && i<args.length-1) { i++; proxy.setSlow(Integer.parseInt(args[i])); }
      else if("-ph".equals(args[i]) && i<args.length-1) { i++; proxy.setProxyHost(args[i]); }
      else if("-pp".equals(args[i]) && i<args.length-1) { i++; proxy.setProxyPort(Integer.parseInt(args[i])); }
      else if("-pt".equals(args[i]) && i<args.length-1) { i++; proxy.setProxyType(args[i]); }
      else if("-prop".equals(args[i]) && i<args.length-1) { i++; proxy.setPropfile(args[i]); }
      else if("-q".equals(args[i])) { proxy.setQuiet(true); }
      else if("-?".equals(args[i])) { usage(); return; }
      else {
        System.err.println(args[i]+" : unknown option");
        usage();
        return;
      }
    }
    // A config file takes precedence, and the single-proxy options are then ignored.
    if(config!=null) {
      proxy.runMultiple(config);
    } else {
      // load properties file into this proxy's bean properties
      if(!StringUtility.isEmpty(proxy.getPropfile())) {
        try {
          // System-property references in the path are expanded first; any load failure is
          // ignored, so the proxy runs with the command-line values.
          BeanProperties.setProperties(
            StringUtility.parseSystemProperty(proxy.getPropfile())
           ,proxy
           ,false
          );
        } catch (Exception e) {
          // ignore
        }
      }
      // Called directly rather than through start, so main blocks in the accept loop on the
      // current thread.
      proxy.run();
    }
  }

  private static void usage() {
    System.err.println("usage: <-f file> or");
    System.err.println("       <-p port><-h remote_host><-r remote_port>[-ph proxy_host][-pp proxy_port][-s slow][-q (quiet)]");
  }

  // Starts one proxy per config line, then reads console commands from standard input until "q",
  // "quit" or end of input, and finally stops every proxy still in the map.
  private void runMultiple(String config) throws Exception {
    HashMap map=new HashMap();
    String line=null;
    if(config!=null) {
      BufferedReader br=new BufferedReader(new FileReader(config));
      while((line=br.readLine())!=null) {
        line=line.trim();
        if(line.length()==0 || line.startsWith("#")) continue;
        // Lines need at least three colon-separated fields, localPort:host:remotePort, such as
        // "8080:web:80"; fewer fields or a non-numeric port throw, and the line is reported and
        // skipped.
        String[] t=StringUtility.toArray(line,":",true);
        TcpProxy proxy=new TcpProxy();
        try {
          int localPort=Integer.parseInt(t[0]);
          String host=t[1];
          int remotePort=Integer.parseInt(t[2]);
          // Proxies from the file inherit this instance's quiet flag, while those typed at the
          // console are always quiet.
          proxy.setQuiet(quiet);
          proxy.setLocalPort(localPort);
          proxy.setRemoteHost(host);
          proxy.setRemotePort(remotePort);
          proxy.start();
          // Keyed by toString, so a second proxy with the same port and destination replaces the
          // first entry, although both threads were started.
          map.put(proxy.toString(),proxy);
        } catch (Exception e) {
          System.err.println("error processing line ["+line+"]: "+e.toString());
          map.remove(proxy.toString());
        }
      }
      br.close();
    }
    System.out.println("Welcome to TcpProxy 2.0 - press '?' for help");
    System.out.print("TcpProxy> ");
    BufferedReader stdin=new BufferedReader(new InputStreamReader(System.in));
    while((line=stdin.readLine())!=null) {
      line=line.trim();
      if("q".equalsIgnoreCase(line) || "quit".equalsIgnoreCase(line)) break;
      if("?".equals(line)) {
        help();
      } else if("list".equalsIgnoreCase(line)) {
        Iterator it=map.values().iterator();
        TcpProxy proxy=null;
        while(it.hasNext()) {
          proxy=(TcpProxy)it.next();
          System.out.println("  "+proxy.toString());
        }
      } else if(line.startsWith("stop ")) {
        // For example, "stop 8080" gives port 8080; the first proxy in the map listening on that
        // port is stopped.
        int port=Integer.parseInt(line.substring(5));
        Iterator it=map.values().iterator();
        TcpProxy proxy=null;
        while(it.hasNext()) {
          TcpProxy candidate=(TcpProxy)it.next();
          if(candidate.getLocalPort()==port) { proxy=candidate; break; }
        }
        // nothing to stop when no proxy listens on that port
        if(proxy!=null) {
          proxy.stopServer();
          map.remove(proxy.toString());
          System.out.println("TcpProxy "+proxy.toString()+" stopped");
        }
      } else { // add new proxy
        if(line.length()>0) {
          // Same localPort:host:remotePort format as the config file.
          String[] t=StringUtility.toArray(line,":",true);
          TcpProxy proxy=new TcpProxy();
          try {
            int localPort=Integer.parseInt(t[0]);
            String host=t[1];
            int remotePort=Integer.parseInt(t[2]);
            proxy.setQuiet(true);
            proxy.setLocalPort(localPort);
            proxy.setRemoteHost(host);
            proxy.setRemotePort(remotePort);
            proxy.start();
            map.put(proxy.toString(),proxy);
          } catch (Exception e) {
            System.err.println("error processing command : "+e.toString());
            map.remove(proxy.toString());
          }
         }
      }

      System.out.print("TcpProxy> ");
    }
    // On quit or end of input, closes the listening socket of every proxy still in the map.
    Iterator it=map.values().iterator();
    while(it.hasNext()) {
      TcpProxy proxy=(TcpProxy)it.next();
      proxy.stopServer();
    }
  }

  // Written to standard error, while the prompt and list output go to standard output.
  private void help() {
    System.err.println("Commands :");
    System.err.println("  list : lists all running TcpProxies");
    System.err.println("  stop <localPort> : stops a TcpProxy");
    System.err.println("  localPort:remoteHost:remotePort : starts a new TcpProxy");
    System.err.println("  q : quit");
  }

  class MyProxySelector extends ProxySelector {
    public MyProxySelector() {

    }
    public List<Proxy> select(URI uri) {
      return null;
    }
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

    }
  }
} // EOF
