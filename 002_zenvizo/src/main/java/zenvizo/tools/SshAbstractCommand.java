package zenvizo.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import zenvizo.util.ClassVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SessionAware;
import org.apache.sshd.server.session.ServerSession;

@ClassVersion(date = "19/06/2015", reason = "new")
public abstract class SshAbstractCommand implements SessionAware, Command, Runnable {

    static Log log4j = LogFactory.getLog(Sshd.class);

    static final byte[] lf = "\r\n".getBytes();

    ServerSession serverSession;
    String clientIpAddress;
    protected String command;
    InputStream in;
    OutputStream out;
    OutputStream err;
    ExitCallback callback;
    int exitValue;
    protected Sshd sshServer;
    protected boolean debug;
    static int nbJbAdminSess;

    public SshAbstractCommand(String command, Sshd sshServer) {
        this.command = command;
        this.sshServer = sshServer;
        if (sshServer != null) {
            this.debug = sshServer.isDebug();
        }
    }

    public SshAbstractCommand(String command, boolean debug) {
        this.command = command;
        this.debug = debug;
    }

    public void setSession(ServerSession ss) {
        this.serverSession = ss;
        clientIpAddress = serverSession.getIoSession().getRemoteAddress().toString();
        if (clientIpAddress.startsWith("/")) {
            clientIpAddress = clientIpAddress.substring(1);
        }
        int sep = clientIpAddress.indexOf(':');
        if (sep > 0) {
            clientIpAddress = clientIpAddress.substring(0, sep);
        }
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public void setErrorStream(OutputStream err) {
        this.err = err;
    }

    public void setExitCallback(ExitCallback callback) {
        this.callback = callback;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void destroy() {
    }

    public void start(Environment env) throws IOException {
        new Thread(this, "SSH-JBAdmin:" + (++nbJbAdminSess)).start();
    }

    public void run() {
        try {
            log4j.info("SshAdmin : received cmd '" + command + "' from " + serverSession.getUsername() + "@" + clientIpAddress);
            write(executeCommand(command), false);
        } catch (Throwable e) {
            log4j.error("error while processing command '" + command + "'", e);
            try {
                write("ERR SshAdminCommand error: " + e.toString(), true);
            } catch (Exception ee) {
            }
        } finally {
            if (callback != null) {
                callback.onExit(exitValue);
            }
        }
    }

    protected void write(String msg, boolean trace) throws IOException {
        if (trace && debug) {
            log4j.debug("--> [ " + msg + " ]");
        }
        out.write(msg.getBytes());
        out.write(lf);
        out.flush();
    }

    public abstract String executeCommand(String cmd);

}
