package zenvizo.tools.sshd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.tools.SshUser;
import zenvizo.tools.Sshd;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DirUtility;
import zenvizo.util.StringFormatter;
import zenvizo.util.StringUtility;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@ClassVersion(
        date = {
                "07/10/2012",
                "14/12/2012",
                "25/07/2013",
                "31/10/2013",
                "04/12/2013",
                "13/12/2013",
                "19/06/2015",
                "16/06/2016",
                "23/12/2016",
                "23/05/2017",
                "09/04/2018",
                "11/09/2018",
                "17/10/2018",
                "14/12/2021"},

        reason = {
                "port forwarding",
                "PrivateFileSystem",
                "exec channel + enablePrivateKeyAuth",
                "TcpProxy as we can't bind forwarded port to anything but localhost (GatewayPorts yes)",
                "changed boolean functionnality names",
                "AdminCommand + enableJbSshTunneling + maxAuthRequest/authTimeout/idleTimeout",
                "userAdminClass",
                "bug fixed : PrivateNativeSshFile refuse acces to file outside homeDir (using ../..) + blacklistFilter + SshUser",
                "sftp+scp user only can connect even if not member of sys group",
                "shellEnabledForAdmin",
                "handle customerDomains",
                "sshAuthentication class",
                "black-listing can be now used with white-listing",
                "bug fixed : CSVParser.close was never called"})

public class SshServer extends Thread
        implements Sshd {
    protected Logger log4j = Logger.getLogger("sshd");
    String loggerName;
    String loggerDir;

    int port;
    String bindAddress;

    boolean shellEnabled;
    boolean sftpEnabled;
    boolean scpEnabled;
    boolean execEnabled;
    boolean forwardingEnabled;
    boolean zenvizoAdminEnabled;
    boolean shellEnabledForAdmin;

    // Defaults: three authentication attempts, authTimeout 10 and idleTimeout 600, used when
    // nothing else is set.
    int maxAuthRequest = 3;
    int authTimeout = 10;
    int idleTimeout = 600;

    boolean jeeboxClient;
    String jeeboxHost;
    int jeeboxPort;
    String jeeboxDisplayName;
    String jeeboxIdentifier;
    String jeeboxUser;
    String jeeboxPassword;
    String jeeboxPrivateKey;
    String jeeboxPassphrase;
    int jeeboxDebugLevel = 1;

    String jeeboxHubUser;

    String options;
    String configFile;

    File homeDirectory;

    // Read once at class load, so changing the system property later has no effect.
    protected static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));

    HashMap<String, SshUser> connectedUsers = new HashMap<String, SshUser>();
    public transient HashMap<String, Thread> threads = new HashMap<String, Thread>();
    Properties serverOption = new Properties();
    private SshServer.SshBlacklistFilter blacklistFilter;
    private SshServer.SshWhitelistFilter whitelistFilter;
    boolean useBlackList;
    boolean useWhiteList;

    String authClass;

    public boolean isForwardingEnabled() {
        return forwardingEnabled;
    }

    /**
     * used to disable/enable port forwarding
     *
     * @param enabled
     */
    public void setForwardingEnabled(boolean enabled) {
        forwardingEnabled = enabled;
    }

    public boolean isZenvizoAdminEnabled() {
        return zenvizoAdminEnabled;
    }

    public void setZenvizoAdminEnabled(boolean enabled) {
        zenvizoAdminEnabled = enabled;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String v) {
        loggerName = v;
    }

    public String getLoggerDir() {
        return loggerDir;
    }

    public void setLoggerDir(String v) {
        loggerDir = v;
    }

    public String getJeeboxHost() {
        return jeeboxHost;
    }

    public void setJeeboxHost(String s) {
        jeeboxHost = s;
    }

    public int getJeeboxPort() {
        return jeeboxPort;
    }

    public void setJeeboxPort(int i) {
        jeeboxPort = i;
    }

    public String getJeeboxIdentifier() {
        return jeeboxIdentifier;
    }

    public void setJeeboxIdentifier(String s) {
        jeeboxIdentifier = s;
    }

    public String getJeeboxDisplayName() {
        return jeeboxDisplayName;
    }

    public void setJeeboxDisplayName(String s) {
        jeeboxDisplayName = s;
    }

    public boolean isJeeboxClient() {
        return jeeboxClient;
    }

    public void setJeeboxClient(boolean b) {
        jeeboxClient = b;
    }

    public String getJeeboxPrivateKey() {
        return jeeboxPrivateKey;
    }

    public void setJeeboxPrivateKey(String s) {
        jeeboxPrivateKey = s;
    }

    public String getJeeboxPassphrase() {
        return jeeboxPassphrase;
    }

    public void setJeeboxPassphrase(String s) {
        jeeboxPassphrase = s;
    }

    public String getJeeboxUser() {
        return jeeboxUser;
    }

    public void setJeeboxUser(String s) {
        jeeboxUser = s;
    }

    public String getJeeboxHubUser() {
        return jeeboxHubUser;
    }

    public void setJeeboxHubUser(String s) {
        jeeboxHubUser = s;
    }

    public String getJeeboxPassword() {
        return jeeboxPassword;
    }

    public void setJeeboxPassword(String s) {
        jeeboxPassword = s;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String s) {
        configFile = s;
    }

    public HashMap<String, Thread> getThreads() {
        return threads;
    }

    public void setThreads(HashMap<String, Thread> h) {
        threads = h;
    }

    public int getJeeboxDebugLevel() {
        return jeeboxDebugLevel;
    }

    public void setJeeboxDebugLevel(int i) {
        jeeboxDebugLevel = i;
    }

    /**
     * Authentication request limit
     */
    public int getMaxAuthRequest() {
        return maxAuthRequest;
    }

    public void setMaxAuthRequest(int i) {
        maxAuthRequest = i;
    }

    public int getAuthTimeout() {
        return authTimeout;
    }

    public void setAuthTimeout(int i) {
        authTimeout = i;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int i) {
        idleTimeout = i;
    }

    public String getAuthClass() {
        return authClass;
    }

    public void setAuthClass(String s) {
        authClass = s;
    }

    public String getOptions() {
        return options;
    }

    // The raw string is stored before parsing, so getOptions returns exactly what was set even if
    // part of it was not parsed.
    public void setOptions(String options) {
        this.options = options;

        // Options are a ";"-separated list of key=value pairs, e.g. "a=1;b=x=y" gives a -> "1" and
        // b -> "x=y" since only the first "=" splits.
        if(options != null) {
            try {
                String opt[] = StringUtility.toArray(options,";",true);

                for(int i = 0; i<opt.length; i++) {
                    int eq = opt[i].indexOf('=');

                    // Entries without "=" or starting with "=" (empty key) are ignored; earlier
                    // keys are never removed, so repeated calls merge into serverOption and later
                    // values overwrite earlier ones.
                    if(eq > 0) {
                        serverOption.put(opt[i].substring(0,eq),opt[i].substring(eq+1));
                    }
                }
            }
            catch(Exception e) {}
        }
    }

    public Properties getServerOptions() {
        return serverOption;
    }

    public String getServerStatus() {
        StringBuilder sb = new StringBuilder();
        Socket socket = null;

        try {
            // Status is probed by opening a plain TCP connection to this server's own port on
            // localhost and reading one line, which for an SSH server is its identification
            // banner; a bindAddress that excludes localhost makes this probe fail.
            socket = new Socket("localhost", port);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String s = in.readLine();

            if(s != null) {
                s = s.trim();
            }

            in.close();

            sb.append("SSH server (port ").append(port);

            // The bind address is shown only when it narrows the listener; empty or "*" means
            // every interface and is left out of the text.
            if(!StringUtility.isEmpty(bindAddress) && !"*".equals(bindAddress)) {
                sb.append(" (bound on ").append(bindAddress);
            }

            sb.append(") response : [" + s + "]\n");
        }
        catch(Exception e) {
            sb.append("Error connecting to SSH server (port ").append(port).append(") : [" + e.toString() + "]\n");
            // On failure the partial text in sb is discarded and only the exception text is
            // returned, so the caller gets no service or client listing at all.
            return(e.toString());
        }
        finally {
            try {
                if(socket != null) {
                    socket.close();
                }
            }
            catch(Exception innerEx) {}
        }

        sb.append("Enabled services :");

        if(shellEnabled) {
            sb.append(" shell");
        }

        if(sftpEnabled) {
            sb.append(" sftp");
        }

        if(scpEnabled) {
            sb.append(" scp");
        }

        if(execEnabled) {
            sb.append(" exec");
        }

        if(forwardingEnabled) {
            sb.append(" tcp-fwd");
        }

        if(zenvizoAdminEnabled) {
            sb.append(" jbadm");
        }

        if(shellEnabledForAdmin) {
            sb.append(" adm-shell");
        }

        sb.append("\n");

        // whitelistFilter and blacklistFilter are dereferenced only under their use flags, so a
        // flag must never be set without its filter.
        if(useWhiteList) {
            sb.append("\nAccepted IP addresses : ").append(whitelistFilter.getAcceptedIpAddress(80,24)).append("\n");
        }

        if(useBlackList) {
            String s = getBannedIpAddress(80,22);

            if(!StringUtility.isEmpty(s)) {
                sb.append("\nBanned IP addresses : (").append(blacklistFilter.getBannedIpAddresses().size()).append(")\n")
                        .append(s).append("\n");
            }
        }

        sb.append("\nJeebox Clients :");

        // In standalone connector mode there is no Manager and no domain data, so only the
        // connected users text is shown.
        if(external) {
            sb.append(getConnectedUsers()).append("\n");
        }
        else {
            sb.append("\n");

            // Only the "default" customer domain is listed under defined clients; proxies of other
            // customer domains do not appear here.
            CustomerDomain domain = Manager.getInstance().getDomainManager().getCustomerDomain("default");

            if(domain != null && domain.getSshDomainProxy() != null) {
                sb.append("  Clients définis :\n");

                int maxlength = 0;

                // Proxies are re-sorted by lower-cased "group:name" (or name alone when no group),
                // so listing order follows group first and ignores case; two proxies with the same
                // key keep only the last one in the map.
                TreeMap<String, SshDomainProxy> map = new TreeMap<String, SshDomainProxy>();

                for(int i = 0; i<domain.getSshDomainProxy().length; i++) {
                    // Numbers below 10 get a leading space so one- and two-digit indexes align,
                    // e.g. " 7" and "12"; from 100 up the columns shift.
                    String num = "" + (i+1);

                    if(num.length() < 2) {
                        num = " " + num;
                    }

                    // The first pass only measures the widest "  NN. name" label so the second
                    // pass can pad every label to the same column width.
                    String s = "  " + num + ". " + domain.getSshDomainProxy()[i].getName();

                    if(s.length() > maxlength) {
                        maxlength = s.length();
                    }

                    String n = domain.getSshDomainProxy()[i].getName();

                    if(!StringUtility.isEmpty(domain.getSshDomainProxy()[i].getGroup())) {
                        n = domain.getSshDomainProxy()[i].getGroup() + ":" + n;
                    }

                    map.put(n.toLowerCase(),domain.getSshDomainProxy()[i]);
                }

                // A width of 0 (no proxies) would give "%-0s"; this branch only runs when the
                // proxy array exists, and with an empty array the second loop never uses the
                // format.
                String format = "%-" + maxlength + "s";
                SshUser u;
                // A jeebox client not reported connected by its proxy still counts as connected
                // when a user from its host logged in within the last ten minutes (10 * 60 * 1000
                // = 600000 ms).
                long tenMinutesAgo = System.currentTimeMillis() - (10 * 60 * 1000);

                int idx = 1;

                for(String name : map.keySet()) {
                    SshDomainProxy sdp = map.get(name);
                    String num = "" + idx;

                    if(num.length() < 2) {
                        num = " " + num;
                    }

                    String s = "  " + num + ". " + sdp.getName();

                    String x = StringFormatter.printf(s,format);
                    sb.append(x);

                    boolean connected = sdp.isConnected();

                    if(!connected) {
                        try {
                            u = connectedUsers.get(sdp.getHost());

                            // A last-connected time of zero or less means the user never recorded
                            // a connection and never makes the client count as connected.
                            if(u != null && u.getLastConnectedTime() > 0 && u.getLastConnectedTime() > tenMinutesAgo) {
                                connected = true;
                            }
                        }
                        catch(Exception e) {}
                    }

                    String grp = "";

                    if(!StringUtility.isEmpty(sdp.getGroup())) {
                        grp = " (" + sdp.getGroup() + ")";
                    }

                    sb.append(" ").append(sdp.isEnabled() ? "on " : "off").append(" ").append(" ").append(connected ? "cnx" : "dis").append(" ").append(sdp.getHost()).append(grp).append(
                            "\n");

                    idx++;
                }
            }

            int idx = 1;
            String ip;

            sb.append("\n  Clients connectés :\n");

            // Null entries in connectedUsers are skipped and do not consume a number, so numbering
            // stays contiguous.
            for(Iterator<String> it = connectedUsers.keySet().iterator(); it.hasNext(); ) {
                ip = it.next();

                SshUser u = connectedUsers.get(ip);

                if(u == null) {
                    continue;
                }

                sb.append("  ").append(idx++).append(". ").append(ip).append(" : ").append(
                        u.toString()).append("\n");

                for(int i = 0; i<u.getFwd().size(); i++) {
                    sb.append("     L-fwd: ").append((String) u.getFwd().get(i)).append("\n");
                }

                for(int i = 0; i<u.getFwdRemote().size(); i++) {
                    sb.append("     R-fwd: ").append((String) u.getFwdRemote().get(i)).append("\n");
                }

                SshDomainProxy dp, sdp;

                // The proxy is looked up twice: by user name without a customer domain for tunnel
                // and forwarding details, and by client ip plus name for its group.
                dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(null,u.getName());
                sdp = Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(ip,u.getName());

                if(dp != null) {
                    if(dp.getSshTunnel() != null) {
                        sb.append("    ssh-tun: ").append(
                                dp.getSshTunnel().toString()).append("\n");
                    }

                    for(int i = 0; i<dp.getDomainTcpForwarding().length; i++) {
                        sb.append("    ").append(dp.getDomainTcpForwarding()[i].toString()).append("\n");
                    }

                    if(sdp != null && !StringUtility.isEmpty(sdp.getGroup())) {
                        sb.append("     groupe ").append(sdp.getGroup()).append("\n");
                    }
                }
                else if(sdp != null) {
                    if(!StringUtility.isEmpty(sdp.getGroup())) {
                        sb.append("     groupe ").append(sdp.getGroup()).append("\n");
                    }
                }
                else {
                    // A user matching no proxy still gets a blank line so each entry stays
                    // visually separated.
                    sb.append("\n");
                }
            }
        }

        return(sb.toString());
    }

    // The command list is built to match current state: toggle commands name the action that would
    // flip the present setting, and blacklist or whitelist commands appear only when that filter
    // is in use.
    public String getServerSupportedCommand() {
        StringBuilder sb = new StringBuilder("getServerLogList,getServerParameters");
        sb.append(",getConnectedUsers,notifyDisconnectedUsers,reloadUsers");

        if(useBlackList) {
            sb.append(",getBannedIpAddress");
        }

        if(useWhiteList) {
            sb.append(",reloadWhiteList");
        }

        // Only an explicit DEBUG level offers the disable command; a null level inherited from a
        // parent logger offers enableLog4jDebug.
        sb.append(",").append((log4j.getLevel() == Level.DEBUG ? "disableLog4jDebug" : "enableLog4jDebug"));
        sb.append(",").append((isSftpEnabled() ? "disableSftp" : "enableSftp"));
        sb.append(",").append((isForwardingEnabled() ? "disableForwarding" : "enableForwarding"));

        return(sb.toString());
    }

    public String getServerLogList() {
        return(DirUtility.getLog4jFileList(log4j,4));
    }

    public String getServerParameters() {
        StringBuilder sb = new StringBuilder("Server parameters :\n\n");
        Map<String, String> tm;
        String k;

        try {
            // Every bean property of this server is listed, including the getters for jeebox
            // password, passphrase and private key.
            tm = BeanProperties.getBeanProperties(this);

            for(Iterator it = tm.keySet().iterator(); it.hasNext(); ) {
                k = (String) it.next();
                sb.append(k).append(" = ").append(tm.get(k)).append("\n");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return(sb.toString());
    }

    public void reloadWhiteList() {
        whitelistFilter.load();
    }

    // Reloading users refreshes the Manager principals and then the whitelist; in standalone mode
    // neither is done.
    public void reloadUsers() {
        if(!SshServer.external) {
            Manager.getInstance().reloadPrincipals();
            reloadWhiteList();
        }
    }

    public Level getLog4jLevel() {
        return(log4j.getLevel());
    }

    public void disableLog4jDebug() {
        try {
            log4j.setLevel(Level.INFO);
            log4j.info("SshServer: log4j level set to INFO");
            System.err.println("SshServer: log4j level set to INFO");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void enableLog4jDebug() {
        try {
            log4j.setLevel(Level.DEBUG);
            log4j.info("SshServer: log4j level set to DEBUG");
            System.err.println("SshServer: log4j level set to DEBUG");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    // The sftp subsystem is switched before the flag changes, and nothing happens when the state
    // already matches, so repeated calls are harmless.
    public void disableSftp() {
        if(isSftpEnabled()) {
            sftpSubsystem(false);
            setSftpEnabled(false);
            log4j.info("sftp subsystem is now disabled");
        }
        else {
            log4j.info("sftp subsystem is already disabled");
        }
    }

    public void enableSftp() {
        if(!isSftpEnabled()) {
            sftpSubsystem(true);
            setSftpEnabled(true);
            log4j.info("sftp subsystem is now enabled");
        }
        else {
            log4j.info("sftp subsystem is already enabled");
        }
    }

    public void disableForwarding() {
        if(isForwardingEnabled()) {
            setForwardingEnabled(false);
            log4j.info("forwarding subsystem is now disabled");
        }
        else {
            log4j.info("forwarding subsystem is already disabled");
        }
    }

    public void enableForwarding() {
        if(!isForwardingEnabled()) {
            setForwardingEnabled(true);
            log4j.info("forwarding subsystem is now enabled");
        }
        else {
            log4j.info("forwarding subsystem is already enabled");
        }
    }

    // The notification runs synchronously on the calling thread, not as a new thread.
    public void notifyDisconnectedUsers() {
        new DisconnectNotification().run();
    }

    public File getHomeDirectory() {
        return homeDirectory;
    }


    public String restartJeeboxClient(String jeeboxName) {
        // These jeebox client operations need the in-process Manager; in standalone mode they
        // return "ERR" or null without a lookup.
        if(external) {
            return("ERR");
        }

        String customerDomain = null;
        // jeeboxName may carry a customer domain as "domain<TAB>name"; a tab at index 0 is not
        // treated as a separator, so the whole string, tab included, is used as the name and the
        // domain stays null.
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp == null) {
            return("ERR : jeebox client " + jeeboxName + " not found");
        }

        return(Manager.getInstance().getDomainManager().restartJeeboxClient(dp));
    }


    public String shutdownJeeboxClient(String jeeboxName) {
        if(external) {
            return("ERR");
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp == null) {
            return("ERR : jeebox client " + jeeboxName + " not found");
        }

        return(Manager.getInstance().getDomainManager().shutdownJeeboxClient(dp));
    }

    public String updateJeeboxClientLibraries(String jeeboxName) {
        if(external) {
            return("ERR");
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp == null) {
            return("ERR : jeebox client " + jeeboxName + " not found");
        }

        // Clients flagged to refuse updates are rejected here before the domain manager is asked
        // to push libraries.
        if(dp.isDisableUpdate()) {
             return("ERR : jeebox client " + jeeboxName + " disabled update");
        }

        return(Manager.getInstance().getDomainManager().updateJeeboxClientLibraries(dp));
    }


    public String getJeeboxClientLog(String jeeboxName, String filename) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return(Manager.getInstance().getDomainManager().getJeeboxClientLog(dp,filename));
        }

        return null;
    }


    public String getJeeboxClientFile(String jeeboxName, String path) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return(Manager.getInstance().getDomainManager().getJeeboxClientFile(dp,path));
        }

        return null;
    }


    public String putJeeboxClientFile(String jeeboxName, String path, String remotePath) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return(Manager.getInstance().getDomainManager().putJeeboxClientFile(dp,path,remotePath));
        }

        return null;
    }


    public String getJeeboxClientLogList(String jeeboxName) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return Manager.getInstance().getDomainManager().getJeeboxClientLogList(dp);
        }

        return null;
    }


    public String getJeeboxClientInfo(String jeeboxName) {
        if(external) {
            return(null);
        }

        String customerDomain = null;
        int dot = jeeboxName.indexOf('\t');

        if(dot > 0) {
            customerDomain = jeeboxName.substring(0,dot);
            jeeboxName = jeeboxName.substring(dot+1);
        }

        SshDomainProxy dp = Manager.getInstance().getDomainManager().getSshDomainProxyByName(customerDomain,jeeboxName);

        if(dp != null) {
            return Manager.getInstance().getDomainManager().getJeeboxClientInfo(dp);
        }

        return null;
    }

}
