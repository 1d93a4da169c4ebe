/*
 * Opens an SSH tunnel through the inherited SshTunnel logic, then runs a configured list of start
 * commands that set up local forwards, set up remote forwards, or are sent as remote commands
 * through execute. Forward changes go either to the inherited forwarding methods or, when a
 * control port is set, as one-line text requests to a control service on 127.0.0.1. Forward
 * changes, command results and keepalive responses are reported to the first Sshd among the
 * Manager's external system threads, except when the system property zenvizo.connector.standalone
 * is "true". Authentication uses a configured private key or, when none is set, a key pair bundled
 * as classpath resources and wrapped in JBIdentity. main adds an interactive console for managing
 * forwards, running commands and sftp.
 */
package zenvizo.tools;

import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.SocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.Enumeration;

import zenvizo.server.Manager;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * standard SSH tunnel but with execution of commands (mainly for reverse port forwarding determined at runtime)
 */
@ClassVersion(
        date = {"06/12/2013","22/06/2016","01/12/2020"},
        reason = {"new","interaction with sshd","DynamicConfigProperties to break the mecanism for tests purpose"}
)
public class JBSshTunnel extends SshTunnel {

    // Greeting that askForwarding must read as the control service's first line before it sends
    // any request; any other first line aborts the request.
    private static final String serverHeader = "220 JBSSH-RC";
    int controlPort;
    // Lines run in order by executeCommandsOnConnect after each successful connect(Logger); null
    // skips that step entirely.
    String[] startCommand;
    // Condition of run()'s wait loop; while it stays true the thread keeps waking every 60 seconds
    // and waiting again.
    boolean running = true;

    public Sshd getSshServer() {
        return sshServer;
    }

    public void setSshServer(Sshd sshServer) {
        this.sshServer = sshServer;
    }

    // targetUrl and targetUser identify this tunnel in toString and in every notifyOperation call
    // made by notifySshServer.
    public transient String targetUrl;
    public transient String targetUser;
    // Exposed through getSshServer/setSshServer; notifySshServer looks up its Sshd through Manager
    // rather than reading this field.
    public transient Sshd sshServer;

    // Counts retryConnect calls since the last resetRetryAttempts; the count selects a longer
    // reconnect delay after 10 and after 20 attempts.
    private int nbRetryAttempt = 0;
    // When true, getSocketFactory returns null even if the system property asks for the custom
    // socket factory.
    boolean disableSocketFactory;

    public int getControlPort() {
        return controlPort;
    }
    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }
    public String[] getStartCommand() {
        return startCommand;
    }
    public void setStartCommand(String[] startCommand) {
        this.startCommand = startCommand;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
    public String getTargetUser() {
        return targetUser;
    }
    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    public boolean isDisableSocketFactory() {
        return disableSocketFactory;
    }

    public void setDisableSocketFactory(boolean b) {
        this.disableSocketFactory = b;
    }


    // Uses the inherited logger field, so the start commands and keepalive thread naming in
    // connect(Logger) also run on this path.
    public void connect() throws Exception {
        connect(logger);
    }

    protected SocketFactory getSocketFactory() {
        // A custom socket factory is used only when the system property "zenvizo.nio.client.socket"
        // is "true" and disableSocketFactory is false; returning null leaves JSch with its own
        // default.
        if("true".equals(System.getProperty("zenvizo.nio.client.socket"))&&!disableSocketFactory) {
            // Each socket is built reflectively: the non-public no-arg constructor of
            // java.net.SocksSocketImpl creates the implementation, and Socket's non-public
            // SocketImpl constructor wraps it; any failure in these reflective steps lands in the
            // catch below.
            com.jcraft.jsch.SocketFactory sf = new com.jcraft.jsch.SocketFactory() {
                public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                    try {
                        Class implCl = Class.forName("java.net.SocksSocketImpl");
                        Constructor constructor = implCl.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        Object socketImpl = (SocketImpl) constructor.newInstance();
                        SocketImpl impl = (SocketImpl) socketImpl;

                        constructor = Socket.class.getDeclaredConstructor(SocketImpl.class);
                        constructor.setAccessible(true);
                        Socket socket = (Socket) constructor.newInstance(impl);

                        // Connect has no timeout argument, so the call blocks until the operating
                        // system's connect attempt finishes or fails.
                        socket.connect(new InetSocketAddress(host, port));

                        if(logger!=null) {
                            logger.log(Logger.DEBUG, "JBSshTunnel.SocketFactory : connected socket="+socket);
                        } else {
                            System.err.println("JBSshTunnel.SocketFactory : connected socket="+socket);
                        }
                        return socket;

                    } catch(Exception x) {
                        // UnknownHostException and IOException are rethrown unchanged to match
                        // createSocket's declared exceptions; every other failure, such as a
                        // reflection error, is wrapped in an IOException that keeps the cause.
                        if(x instanceof UnknownHostException) {
                            throw((UnknownHostException)x);
                        }
                        if(x instanceof IOException) {
                            throw((IOException)x);
                        }
                        throw new IOException(x.toString(), x);
                    }
                }

                // Both stream getters hand back the socket's own streams without wrapping.
                public InputStream getInputStream(Socket socket) throws IOException {
                    return socket.getInputStream();
                }

                public OutputStream getOutputStream(Socket socket) throws IOException {
                    return socket.getOutputStream();
                }
            };

            return(sf);

        } else {
            return(null);//default
        }
    }


    // The inherited connect must succeed first because execute and the forwarding methods need its
    // session; if it throws, no start command runs. The keepalive thread is renamed only when both
    // it and sshDomainProxy exist, e.g. "KEEPALIVE-proxy1-12345678" with the object's hash code at
    // the end.
    public void connect(Logger logger) throws Exception {
        super.connect(logger);

        if(startCommand!=null) {
            executeCommandsOnConnect();
        }

        if(keepaliveThread!=null&&sshDomainProxy!=null) {
            keepaliveThread.setName("KEEPALIVE-"+sshDomainProxy+"-"+hashCode());
        }
    }

    protected void reconnected() {
        super.reconnected();

        try {
            // on notifie que la connexion a été faite
            String cmd = "notify-ssh-local-ip:"+getNetworkAddresses();
            String ret = execute(cmd);
            
            if(logger!=null) {
                logger.log(Logger.DEBUG, "reconnect: exec ["+cmd+"]\n returns ["+ret+"]");
            } else {
                System.err.println("reconnect: exec ["+cmd+"]\n returns ["+ret+"]");
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // The time argument is ignored; only the response text is passed to the Sshd under the
    // operation "keep-alive".
    protected void notifyKeepalive(String response, long time) {
        notifySshServer("keep-alive", response);
    }

    // The logger is a JBSshLogger tagged with the customer domain and a module name such as
    // "[ssh-tun:proxy1]".
    protected Logger createLogger() {
        JBSshLogger log = new JBSshLogger(this);
        log.setCustomerDomain(customerDomain);
        log.setModuleName("[ssh-tun:"+sshDomainProxy+"]");
        return(log);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ssh://");
        if(!StringUtility.isEmpty(targetUrl)) {
            if(!StringUtility.isEmpty(targetUser)) {
                sb.append(targetUser).append("@");
            }
            sb.append(targetUrl);
        } else {
            if(!StringUtility.isEmpty(user)) {
                sb.append(user).append("@");
            }
            sb.append(host);
            sb.append(":").append(port);
        }

        return(sb.toString());
    }

    // Three cases: a non-empty privateKey other than "-" is expanded with parseSystemProperty and
    // added with passph; "-" adds no identity; an empty privateKey loads the bundled key pair. The
    // passphrase is only ever logged masked as "***" or null.
    public void setPrivateKeyIdentity(String passph) throws JSchException {
        if(logger!=null) {
            logger.log(Logger.DEBUG, "setPrivateKeyIdentity: passph="+(passph!=null?"***":null));
        } else {
            System.err.println("setPrivateKeyIdentity: passph="+(passph!=null?"***":null));
        }

        if(!StringUtility.isEmpty(privateKey)) {
            if(!"-".equals(privateKey)) {
                jsch.addIdentity(StringUtility.parseSystemProperty(privateKey), passph);
            }

        } else {
            // Each resource is read on its own; a missing resource or read error leaves its array
            // null, and then no identity is added and no exception reaches the caller.
            InputStream is = null;
            byte[] prvkey = null;
            byte[] pubkey = null;

            try {
                try {
                    is = getClass().getClassLoader().getResourceAsStream("zenvizo/tools/jb-sshtun-key");
                    if(is!=null) {
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // The array length comes from available() on the raw stream, and one read
                        // call fills it.
                        prvkey = new byte[is.available()];
                        bis.read(prvkey);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(is!=null) is.close();
                    } catch(Exception ign) {
                    }
                }

                try {
                    is = getClass().getClassLoader().getResourceAsStream("zenvizo/tools/jb-sshtun-key.pub");
                    if(is!=null) {
                        BufferedInputStream bis = new BufferedInputStream(is);
                        pubkey = new byte[is.available()];
                        bis.read(pubkey);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(is!=null) is.close();
                    } catch(Exception ign) {
                    }
                }

            } finally {
            }


            // Both halves are required; if only one resource was found, nothing is added.
            if(prvkey!=null&&pubkey!=null) {
                if(logger!=null) {
                    logger.log(Logger.DEBUG, "embedded private + public key read");
                } else {
                    System.err.println("embedded private + public key read");
                }

                // A JSchException from parsing the bundled bytes propagates out of
                // setPrivateKeyIdentity.
                KeyPair kp = KeyPair.load(jsch, prvkey, pubkey);

                Identity identity = new JBIdentity(kp);
                // The passphrase bytes given here are the same "zenvizo" string that setUserInfo
                // forces when privateKey is empty.
                jsch.addIdentity(identity, "zenvizo".getBytes());

                if(logger!=null) {
                    logger.log(Logger.DEBUG, "embedded identity 'zenvizo' added ;-)");
                } else {
                    System.err.println("embedded identity 'zenvizo' added ;-)");
                }
            }

        }
    }

    // When no private key is configured, the caller's passphrase is replaced with "zenvizo" before
    // the inherited setUserInfo stores it.
    protected void setUserInfo(String pass, String passph) {
        if(StringUtility.isEmpty(privateKey)) {
            passph = "zenvizo";
        }
        super.setUserInfo(pass, passph);
    }

    public void disconnect() {
        super.disconnect();
    }

    // Exceptions from execute propagate here, unlike in keepalive, which turns them into text.
    public String ping() throws Exception {
        String ret = execute("ping");
        return(ret);
    }

    // Outside standalone mode, sends "ping" with execute(..., false) and converts any failure into
    // a string starting with "ERR: ", so this branch never throws; in standalone mode the
    // inherited keepalive is used.
    public String keepalive() throws Exception {
        if(!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            try {
                String ret = execute("ping", false);
                return(ret);

            } catch(JSchException x) {
                return("ERR: " + x.getMessage());
            } catch(Exception e) {
                return("ERR: " + e.toString());
            }
        } else {
            return(super.keepalive());
        }
    }

    // Handles three line forms: "tcp-fwd:localPort:host:remotePort[:type]",
    // "tcp-fwd-remote:bind:remotePort:localPort", and any other text, which is sent as a remote
    // command. A failing line is logged and the loop moves on; "end-exec-on-cnx" is notified after
    // the loop even when the array is empty.
    private void executeCommandsOnConnect() {
        for(int i=0; i<startCommand.length; i++) {

            // The regex matches a literal backslash followed by n, so a configured "a\nb" written
            // as two characters becomes a real line break between a and b.
            String line = startCommand[i].replaceAll("\\\\n","\n");
            try {
                String ret = null;

                // "tcp-fwd:8080:db:5432" is cut after the 8-character prefix to "8080:db:5432",
                // giving localPort 8080, host db, remotePort 5432 and type "". Afterwards it falls
                // through to the generic log and the EXEC notification below; if it failed, ret is
                // still null there.
                if(line.startsWith("tcp-fwd:")) {
                    try {
                        String[] t = StringUtility.toArray(line.substring(8), ":", true);
                        int localPort = Integer.parseInt(t[0]);
                        String rhost = t[1];
                        int remotePort = Integer.parseInt(t[2]);
                        String type = "";
                        if(t.length>3) type = t[3];

                        ret = "" + addPortForwarding(localPort, rhost, remotePort, type);
                        if(logger!=null) {
                            logger.log(Logger.INFO, "tcp-fwd on-cnx [ "+localPort+" : "+rhost+" : "+remotePort+" : "+type+" ] returns ["+ret+"]");
                        } else {
                            System.err.println("on-cnx: tcp-fwd [ "+localPort+" : "+rhost+" : "+remotePort+" : "+type+" ] returns ["+ret+"]");
                        }
                        // The outcome is echoed to the remote side; a failed echo is ignored so it
                        // does not count as a forwarding failure.
                        try {
                            execute("echo:tcp-fwd on-cnx [ "+localPort+" : "+rhost+" : "+remotePort+" : "+type+" ] returns ["+ret+"]");
                        } catch(Exception e) {
                        }

                    } catch(Exception e) {
                        // Parse errors, such as too few fields or a non-numeric port, and
                        // forwarding errors are logged with the line index and a humanReadable
                        // form of the line, then reported remotely through an echo command.
                        if(logger!=null&&(logger instanceof JBSshLogger)) {
                            ((JBSshLogger)logger).log(Logger.ERROR, "error executing on-cnx tcp-fwd: cmd line "+i+" [ "+StringUtility.humanReadable(line, false, true)+" ]", e);
                        } else {
                            System.err.println("error executing on-cnx tcp-fwd: cmd line "+i+" [ "+StringUtility.humanReadable(line, false, true)+" ]");
                            e.printStackTrace();
                        }
                        try {
                            execute("echo:error executing on-cnx cmd [ "+StringUtility.humanReadable(line, false, true)+" ] : "+e.toString());
                        } catch(Exception ee) {
                        }
                    }

                } else if(line.startsWith("tcp-fwd-remote:")) {
                    try {
                        // "tcp-fwd-remote:*:9000:22" is cut after the 15-character prefix to
                        // "*:9000:22", giving bind "*", remotePort 9000 and localPort 22; the
                        // local target host is always "localhost".
                        String[] t = StringUtility.toArray(line.substring(15), ":", true);
                        String bindAddress = t[0];
                        int remotePort = Integer.parseInt(t[1]);
                        int localPort = Integer.parseInt(t[2]);

                        // When the dynamic property sshd.sdp.break-config is "true", the requested
                        // remote port is shifted by one, e.g. 9000 becomes 9001, before the
                        // forward is requested.
                        if("true".equals(DynamicConfigProperties.getProperty("sshd.sdp.break-config"))) {
                            remotePort++;
                            if(logger!=null) {
                                logger.log(Logger.INFO, "on-cnx :tcp-fwd-remote: et hop +1 !");
                            } else {
                                System.err.println("on-cnx :tcp-fwd-remote: et hop +1 !");
                            }
                        }

                        ret = "" + addPortForwardingRemote(bindAddress, remotePort, "localhost", localPort);
                        if(logger!=null) {
                            logger.log(Logger.INFO, "tcp-fwd-remote on-cnx [ "+bindAddress+" : "+remotePort+" : "+localPort+" ] returns ["+ret+"]");
                        } else {
                            System.err.println("on-cnx :tcp-fwd-remote [ "+bindAddress+" : "+remotePort+" : "+localPort+" ] returns ["+ret+"]");
                        }
                        try {
                            execute("echo:tcp-fwd-remote on-cnx [ "+bindAddress+" : "+remotePort+" : "+localPort+" ] returns ["+ret+"]");
                        } catch(Exception e) {
                        }

                    } catch(Exception e) {
                        if(logger!=null&&(logger instanceof JBSshLogger)) {
                            ((JBSshLogger)logger).log(Logger.ERROR, "error executing on-cnx tcp-fwd-remote: cmd line "+i+" [ "+StringUtility.humanReadable(line, false, true)+" ]", e);
                        } else {
                            System.err.println("error executing on-cnx tcp-fwd-remote: cmd line "+i+" [ "+StringUtility.humanReadable(line, false, true)+" ]");
                            e.printStackTrace();
                        }
                        try {
                            execute("echo:error executing on-cnx cmd [ "+StringUtility.humanReadable(line, false, true)+" ] : "+e.toString());
                        } catch(Exception ee) {
                        }
                    }
                    // Skips the generic log and EXEC notification below, so remote forwards are
                    // reported only through add-fwd-remote.
                    continue;

                } else {
                    // Any other line goes to execute exactly as it stands after the newline
                    // replacement.
                    ret = execute(line);
                }

                if(logger!=null) {
                    logger.log(Logger.INFO, "execute on-cnx ["+StringUtility.humanReadable(line, false, true)+"] returns ["+ret+"]");
                } else {
                    System.err.println("execute on-cnx ["+StringUtility.humanReadable(line, false, true)+"] returns ["+ret+"]");
                }
                // The notification carries the line after newline replacement, not the
                // humanReadable form used in the logs.
                notifySshServer("EXEC:"+line, ret);

            } catch(Exception e) {
                // If the logger is set but is not a JBSshLogger and debug is off, the failure is
                // not reported anywhere.
                if(logger!=null&&(logger instanceof JBSshLogger)) {
                    ((JBSshLogger)logger).log(Logger.ERROR, "error in executeCommandsOnConnect", e);
                } else if(debug) {
                    e.printStackTrace();
                }
            }

        }
        notifySshServer("end-exec-on-cnx", null);
    }

    /**
     * TCP forwarding through the control port
     * @param msg
     * @return addr0 : port allocated on localhost on server side
     * @throws Exception
     */
    private int askForwarding(String msg) throws Exception {
        int port;
        Socket socket = null;

        try {
            socket = new Socket("127.0.0.1", controlPort);
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String line = in.readLine();
            if(debug) System.err.println("<-- [ "+line+" ]");
            if(!JBSshTunnel.serverHeader.equals(line)) {
                throw new RuntimeException(line+" : bad header");
            }

            if(debug) System.err.println("--> [ "+msg+" ]");
            msg += "\r\n";
            // getBytes uses the platform default charset.
            out.write(msg.getBytes());
            line = in.readLine();
            if(debug) System.err.println("<-- [ "+line+" ]");
            if(line==null||!line.startsWith("OK")) {
                throw new RuntimeException(line+" : bad answer");
            }

            // The CRLF appended above does not affect this prefix test.
            if(msg.startsWith("addr0:")) {
                port = Integer.parseInt(line.substring(3));
            } else {
                port = 0;
            }
        } finally {
            try {
                socket.close();
            } catch(Exception ign) {
            }
        }

        return(port);
    }

    // With a control port, only "addr0:host:port" is sent, so localPort and type do not reach the
    // control service, and the returned port is the one it allocated; otherwise the inherited
    // method decides. Both paths notify "add-fwd" with text such as "40123-->db:5432 (pg)".
    public int addPortForwarding(int localPort, String rhost, int rport, String type) throws Exception {
        int port = 0;
        if(controlPort>0) {
            port = askForwarding("addr0:"+rhost+":"+rport);
            String msg = "local port "+rport+(StringUtility.isEmpty(type)?"":" ("+type+")")+" -> "+rhost+":"+rport+" thru remote ssh-tunnel using control port "+controlPort;
            if(logger!=null) {
                logger.log(Logger.INFO, msg);
            } else if(debug) {
                System.err.println("==> JBSshTunnel: "+msg);
            }

        } else {
            port = super.addPortForwarding(localPort, rhost, rport, type);
        }
        notifySshServer("add-fwd", port+"-->"+rhost+":"+rport+(StringUtility.isEmpty(type)?"":" ("+type+")"));
        return(port);
    }

    // Sends "delr:<port>" to the control service or uses the inherited removal; either way
    // "del-fwd" is notified with the port, unless the removal threw first.
    public void removePortForwarding(int lport) throws Exception {
        if(controlPort>0) {
            askForwarding("delr:"+lport);
        } else {
            super.removePortForwarding(lport);
        }
        notifySshServer("del-fwd", lport+"");
    }

    public int addPortForwardingRemote(String bindAddress, int rport, String lhost, int lport) throws Exception {
        int port = 0;
        if(controlPort>0) {
            port = askForwarding("addl:"+bindAddress+":"+rport+":"+lhost+":"+lport);
            String msg = "remote port "+rport+" bind="+bindAddress+" -> "+lhost+":"+lport+" thru remote ssh-tunnel using control port "+controlPort;
            if(logger!=null) {
                logger.log(Logger.INFO, msg);
            } else if(debug) {
                System.err.println("==> JBSshTunnel: "+msg);
            }

        } else {
            port = super.addPortForwardingRemote(bindAddress, rport, lhost, lport);
        }
        String bind = "";
        if(!("*".equals(bindAddress)||"0.0.0.0".equals(bindAddress))) {
            bind = " (bound on "+bindAddress+")";
        }
        notifySshServer("add-fwd-remote", port+bind+(port==rport?"":":"+rport)+"-->"+lhost+":"+lport);
        return(port);
    }

    // Sends "dell:<port>" to the control service or uses the inherited removal, then notifies
    // "del-fwd-remote".
    public void removePortForwardingRemote(int rport) throws Exception {
        if(controlPort>0) {
            askForwarding("dell:"+rport);
        } else {
            super.removePortForwardingRemote(rport);
        }
        notifySshServer("del-fwd-remote", rport+"");
    }

    // autoReconnect is set before connecting so later drops can be recovered by the inherited
    // logic; a failed first connect is only printed and the thread still enters the wait loop,
    // which wakes on notify or after 60 seconds and swallows interruptions.
    public void run() {
        autoReconnect = true;

        try {
            connect();
        } catch(Exception e) {
            e.printStackTrace();
        }

        while(running) {
            synchronized(this) {
                try {
                    this.wait(60000);
                } catch(InterruptedException ign) {
                } catch(Exception e) {
                }
            }
        }
    }



    public String getNetworkAddresses() {
        StringBuilder sb = new StringBuilder();

        try {
            for(Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ni = (NetworkInterface) en.nextElement();
                for(Enumeration iae = ni.getInetAddresses(); iae.hasMoreElements();) {
                    InetAddress ia = (InetAddress)iae.nextElement();
                    String ip = ia.getHostAddress();
                    if(ip.indexOf('%')==-1) {
                        if(!"127.0.0.1".equals(ip)) {
                            if(sb.length()>0) {
                                sb.append(",");
                            }
                            sb.append(ip);
                        }
                    }
                }
            }
        } catch(Exception e) {

        }

        return(sb.toString());
    }


    // Disconnect errors are ignored, then a new ReconnectThread is started that waits before its
    // first try and has smart reconnect off. Attempts 1 to 10 keep the thread's own delay,
    // attempts 11 to 20 set 300, and later ones set 60*60 = 3600, until resetRetryAttempts sets
    // the count back to zero.
    public void retryConnect() {
        try {
            disconnect();
        } catch(Exception ign) {
        }

        reconnectThread = new SshClient.ReconnectThread(this);
        reconnectThread.setSmartReconnect(false);
        reconnectThread.setWaitFirst(true);
        nbRetryAttempt++;
        if(nbRetryAttempt>20) {
            reconnectThread.setReconnectTo(60*60);
        } else if(nbRetryAttempt>10) {
            reconnectThread.setReconnectTo(300);
        }

        reconnectThread.start();

        if(logger!=null) {
            logger.log(Logger.INFO, "retryConnect: ReconnectThread launched");
        } else {
            System.err.println("retryConnect: ReconnectThread launched");
        }
    }

    public void resetRetryAttempts() {
        nbRetryAttempt = 0;
    }

    @SuppressWarnings("unchecked")
    private void notifySshServer(String operation, String parameters) {
        if("true".equals(System.getProperty("zenvizo.connector.standalone"))) return; // no operation in Standalone mode

        try {
            for(int i=0; i<Manager.getInstance().getExternalSystemThread().size(); i++) {
                if(Sshd.class.isAssignableFrom(Manager.getInstance().getExternalSystemThread().get(i).getClass())) {
                    Sshd sshServer = ((Sshd)Manager.getInstance().getExternalSystemThread().get(i));
                    sshServer.notifyOperation(targetUrl, targetUser, operation, parameters);
                    break;
                }
            }

        } catch(Exception ign) {
        }
    }


    // Adds this class's -rc and -cp options to the inherited usage text.
    protected void usage() {
        super.usage();
        System.err.println("        [-rc (remote controled)][-cp control port]");
    }

    // With no arguments only the usage is printed. The inherited getOpt parses the common options;
    // this loop only handles -cp and -?, then the tunnel connects and a console loop reads
    // commands until "q" or end of input.
    public static void main(String[] args) throws Exception {
        JBSshTunnel tunnel = new JBSshTunnel();
        if(args.length==0) {
            tunnel.usage();
            return;
        }

        tunnel.getOpt(args);
        for(int i=0; i<args.length; i++) {
            // "-cp" consumes the next argument; a trailing "-cp" is ignored and a non-numeric
            // value throws NumberFormatException out of main.
            if("-cp".equals(args[i])&&i<args.length-1) {
                tunnel.setControlPort(Integer.parseInt(args[++i]));
            } else if("-?".equals(args[i])) {
                tunnel.usage();
                return;
            }
        }

        tunnel.connect();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        System.out.println("Please type 'q+Enter' or CTRL-D to exit...");
        System.out.print("jbssh> ");
        while((line = stdin.readLine())!=null) {
            line = line.trim();
            if("q".equals(line)) break;

            if("?".equals(line)||"help".equalsIgnoreCase(line)) {
                System.out.println("commands :");
                System.out.println("add r port:host:port");
                System.out.println("r bind:port:host:port");
                System.out.println("del r port");
                System.out.println("addl l port:host:port");
                System.out.println("del l port");
                System.out.println("info");
                System.out.println("sftp (enters in sftp commands mode)");
                System.out.println("");


            } else if(line.startsWith("add r")) {
                try {
                    // "add r 9000:localhost:22" becomes "9000:localhost:22", giving remote port
                    // 9000, host localhost and local port 22 bound on "*"; a two-field form
                    // "9000:22" leaves the host null.
                    String[] t = StringUtility.toArray(line.substring(5).trim(), ":", true);
                    int rp = Integer.parseInt(t[0]);
                    String rh = null;
                    int lp;
                    if(t.length==2) {
                        lp = Integer.parseInt(t[1]);
                    } else {
                        rh = t[1];
                        lp = Integer.parseInt(t[2]);
                    }
                    int allocated = tunnel.addPortForwardingRemote("*", rp, rh, lp);
                    System.out.println("remote allocated="+allocated);
                } catch(Exception e) {
                    e.printStackTrace();
                }


            } else if(line.startsWith("del r")) {
                try {
                    int rp = Integer.parseInt(line.substring(5).trim());
                    tunnel.removePortForwardingRemote(rp);
                } catch(Exception e) {
                    e.printStackTrace();
                }


            } else if(line.startsWith("add l")) {
                try {
                    // "add l 8080:db:5432" gives local port 8080, host db and remote port 5432
                    // with a null type; the two-field form leaves the host null.
                    String[] t = StringUtility.toArray(line.substring(5).trim(), ":", true);
                    int lp = Integer.parseInt(t[0]);
                    String rh = null;
                    int rp;
                    if(t.length==2) {
                        rp = Integer.parseInt(t[1]);
                    } else {
                        rh = t[1];
                        rp = Integer.parseInt(t[2]);
                    }
                    int allocated = tunnel.addPortForwarding(lp, rh, rp, null);
                    System.out.println("local allocated="+allocated);
                } catch(Exception e) {
                    e.printStackTrace();
                }


            } else if(line.startsWith("del l")) {
                try {
                    int lp = Integer.parseInt(line.substring(5).trim());
                    tunnel.removePortForwarding(lp);
                } catch(Exception e) {
                    e.printStackTrace();
                }


            } else if("info".equals(line)) {
                // Shows the session state and the local and remote forwarding entries reported by
                // the JSch session.
                System.out.println("Session : connected="+tunnel.getSession().isConnected());

                String[] fwdL = tunnel.getSession().getPortForwardingL();
                if(fwdL!=null) {
                    System.out.println("fwdL : "+fwdL.length+" entries");
                    for(int i=0; i<fwdL.length; i++) {
                        System.out.println("-> "+i+" : "+fwdL[i]);
                    }
                } else {
                    System.out.println("fwdL is null");
                }

                String[] fwdR = tunnel.getSession().getPortForwardingR();
                if(fwdR!=null) {
                    System.out.println("fwdR : "+fwdR.length+" entries");
                    for(int i=0; i<fwdR.length; i++) {
                        System.out.println("-> "+i+" : "+fwdR[i]);
                    }
                } else {
                    System.out.println("fwdR is null");
                }


            } else if(line.startsWith("exec:")) {
                // "exec:" passes the rest of the line to FileContent.getContentAsString and sends
                // the result prefixed with "start-thread:", while "execute:" sends its rest
                // unchanged; exceptions from these calls end main.
                String str = FileContent.getContentAsString(line.substring(5));
                str = tunnel.execute("start-thread:"+str);
                System.out.println("execute returns ["+str+"]");

            } else if(line.startsWith("execute:")) {
                String str = tunnel.execute(line.substring(8));
                System.out.println("execute returns ["+str+"]");

            } else if("sftp".equals(line)) {
                // Stays in the sftp command mode until process returns, then closes only that
                // channel and keeps the tunnel.
                Sftp sftp = tunnel.getSftp();
                sftp.process(true);
                sftp.disconnectChannel();

            } else {//default
                if(line.length()>0) {
                    System.out.println(line+" : unrecognized command");
                }

            }
            System.out.print("jbssh> ");
        }

        // Reached on "q" or end of input.
        tunnel.disconnect();
    }


    // Adapts the bundled KeyPair to JSch's Identity: signing, the public key blob and the
    // encryption flag come from the key pair, while the name and the algorithm "ssh-rsa" are fixed
    // strings. After clear disposes it, the field is null.
    class JBIdentity implements Identity {

        KeyPair kpair;

        JBIdentity(KeyPair kp) {
            this.kpair = kp;
        }

        public void clear() {
            kpair.dispose();
            kpair = null;
        }

        public boolean decrypt() {
            throw(new RuntimeException("not implemented"));
        }

        public String getAlgName() {
            return("ssh-rsa");
        }

        public String getName() {
            return("jb-sshtun");
        }

        public byte[] getPublicKeyBlob() {
            return(kpair.getPublicKeyBlob());
        }

        /**
         * Signatures are produced directly by the wrapped key pair, so they work only once it is
         * decrypted or was never encrypted.
         */
        public byte[] getSignature(byte[] data) {
            return(kpair.getSignature(data));
        }

        public boolean isEncrypted() {
            return(kpair.isEncrypted());
        }

        /**
         * Returns the result of KeyPair.decrypt on the given bytes, i.e. whether that passphrase
         * unlocked the key.
         */
        public boolean setPassphrase(byte[] passphrase) throws JSchException {
            return(kpair.decrypt(passphrase));
        }

    }

}
