/*
 * Runs an embedded OpenDS directory server on its own thread, with its root, configuration file
 * and logs placed under a configurable server root. Before starting, it reads the listen port and
 * userRoot base DN from config.ldif so it can report them and connect to itself. When logsTTL is a
 * positive duration, a daily timer task deletes old access, errors and replication logs. A console
 * main starts the thread, answers "status" and "search" commands, and shuts the server down on "q"
 * or end of input.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;

import zenvizo.port.ldap.LdapClient;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

import org.opends.server.core.DirectoryServer;
import org.opends.server.types.DirectoryEnvironmentConfig;
import org.opends.server.util.EmbeddedUtils;

public class LdapServer extends Thread {
    /**
     * Built anew by each startServer call and handed to EmbeddedUtils.startServer.
     */
    DirectoryEnvironmentConfig config;
    String serverRoot = "${zenvizo.home}${/}ldap";
    String serverName = "LdapServer";
    private int port;
    private String baseDN;
    private File configFile;
    /**
     * Duration text read through DateUtil.getDuration; the log cleanup is scheduled only when it
     * yields more than zero.
     */
    String logsTTL;

    public String getServerRoot() {
        return this.serverRoot;
    }
    
    public void setServerRoot(String serverRoot) {
        this.serverRoot = serverRoot;
    }
    
    public String getServerName() {
        return this.serverName;
    }
    
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    
    public String getLogsTTL() {
        return this.logsTTL;
    }
    
    public void setLogsTTL(String logsTTL) {
        this.logsTTL = logsTTL;
    }
    

    /**
     * The cleanup timer is set up after startServer returns, whether the start succeeded or not,
     * because startServer prints and swallows its own errors.
     */
    public void run () {
        if (!StringUtility.isEmpty(this.serverName)) {
            try {
                Thread.currentThread().setName(this.serverName);
            } catch(Exception e) {
            }
        }
        startServer();
        if (DateUtil.getDuration(logsTTL) > 0) {
            long ONE_DAY = 24 * 60 * 60 * 1000L;
            try {
                Timer timer = new Timer();
                Calendar cal = Calendar.getInstance();
                // The first run is set to 05:00 today. If that time has already passed, Timer's
                // fixed-rate scheduling runs the task at once and then every 24 hours from that
                // 05:00.
                cal.set(Calendar.HOUR_OF_DAY, 5);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                timer.scheduleAtFixedRate(new DeleteLogs(), cal.getTime(), ONE_DAY);
                System.err.println("DeleteLogs will be scheduled at " + cal.getTime());
            } catch(Exception e) {
                System.err.println("error launching DeleteLogs");
                e.printStackTrace();
            }
        }
    }
    
    public void startServer() {
        config = new DirectoryEnvironmentConfig();
        try {
            File sr = new File(StringUtility.parseSystemProperty(this.serverRoot));
            sr.mkdirs();
            config.setServerRoot(sr);
            // The configuration file must be set and scanned before the server starts, so that
            // port and baseDN are known for getMessage, getServerStatus and search.
            setConfigFile();
            searchLdapInfos();
            config.setConfigFile(configFile);
            System.err.println("Starting LDAP server using config file '"+this.configFile.getAbsolutePath()+"'");
            EmbeddedUtils.startServer(config);
            System.err.println(getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The shutDown(String, LocalizableMessage) variant is tried through reflection when the direct
     * call's signature is missing at run time.
     */
    public void stopServer() {
        try {
            DirectoryServer.shutDown(getClass().getName(), null);
        } catch(NoSuchMethodError e) {
            try {
                Class srv = DirectoryServer.class;
                Method method = srv.getMethod("shutDown", new Class[] {String.class, Class.forName("org.forgerock.i18n.LocalizableMessage")});
                method.invoke(null, new Object[] {this.getClass().getName(), null});
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    private void setConfigFile() {
        configFile = new File(StringUtility.parseSystemProperty(this.serverRoot + "${/}config${/}config.ldif"));
    }

    /**
     * A line scanner, not an LDIF parser: it takes the first listen-port line after the LDAP
     * connection handler entry and the first base-dn line after the userRoot backend entry. If the
     * file cannot be read, port stays 0 and baseDN stays null.
     */
    private void searchLdapInfos() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(this.configFile));
            String line;
            boolean inport = false;
            boolean inbasedn = false;
            while ((line = in.readLine()) != null) {
                if ("dn: cn=LDAP Connection Handler,cn=Connection Handlers,cn=config".equals(line)) {
                    inport = true;
                } else if (inport && line.startsWith("ds-cfg-listen-port:")) {
                    // The 19 skipped characters are exactly "ds-cfg-listen-port:", so
                    // "ds-cfg-listen-port: 1389" gives 1389.
                    port = Integer.parseInt(line.substring(19).trim());
                    inport = false;
                } else if ("dn: ds-cfg-backend-id=userRoot,cn=Backends,cn=config".equals(line)) {
                    inbasedn = true;
                    
                } else if (inbasedn && line.startsWith("ds-cfg-base-dn:")) {
                    // The 15 skipped characters are exactly "ds-cfg-base-dn:", and only the first
                    // such value is kept.
                    baseDN = line.substring(15).trim();
                    inbasedn = false;
                }
            }
        } catch (Exception e) {
            System.err.println("can't get port reading config-file : " + e.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch(Exception e) {
            }
        }    
    }

    
    /**
     * Port and base DN are appended only when searchLdapInfos found them.
     */
    public String getMessage() {
        StringBuilder sb = new StringBuilder("LDAP server started");
        if (port > 0)
            sb.append(" on port ").append(port);
        if (!StringUtility.isEmpty(baseDN))
            sb.append(" using baseDN : ").append(baseDN);
        return sb.toString();
    }
    /**
     * Reports liveness by opening a plain JNDI connection to localhost on the configured port with
     * a 5-second connect timeout. Success returns the start message and failure returns the
     * exception text; the context is closed either way.
     */
    public String getServerStatus() {
        InitialLdapContext ctx = null;
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldap://localhost:" + port);
            env.put("com.sun.jndi.ldap.connect.timeout", "5000");
            ctx = new InitialLdapContext(env, null);
            return getMessage();
        } catch (Exception e) {
            return e.toString();
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch(Exception e) {                
            }
        }
    }
    
    class DeleteLogs extends TimerTask {
        public void run() {
            try {
                // supprime les fichiers access.*, errors.* et replication.* du répertoire serverRoot/logs
                // dont la date de modif < now - TTL
                long maxTime = System.currentTimeMillis() - DateUtil.getDuration(logsTTL);
                // With a TTL of one day, maxTime is now minus 86400000 ms, so only matching files
                // last modified more than 24 hours ago are deleted.
                File root = new File(StringUtility.parseSystemProperty(LdapServer.this.serverRoot));
                File logs = new File(root, "logs");
                String[] list = logs.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (!(name.startsWith("access.") || name.startsWith("errors.") || name.startsWith("replication.")))
                            return false;
                        return true;
                    }
                });
                int nb = 0;
                for (int i=0; i<list.length; i++) {
                    File f = new File(logs, list[i]);
                    if (f.lastModified() < maxTime) {
                        f.delete();
                        nb++;
                    }
                }
                if (nb > 0)
                    System.err.println("LdapServer.DeleteLogs: " + nb +" files deleted");
            } catch(Exception e) {
                // Exceptions are caught here so that one failed cleanup does not end the Timer
                // thread and cancel later runs.
                e.printStackTrace();
            }
        }
    }

    /**
     * An optional first argument replaces the server root, and the server starts on its own thread
     * while this thread reads console commands.
     */
    public static void main(String[] args) throws Exception {
        LdapServer ldapd = new LdapServer();
        if (args.length > 0) {
            ldapd.setServerRoot(args[0]);
        }
        ldapd.start();
        
        String prompt = "LDAP>";
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.print(prompt);
        while((line = in.readLine()) != null && !"q".equalsIgnoreCase(line)) {
            if ("status".equalsIgnoreCase(line)) {
                System.out.println("server status : " + ldapd.getServerStatus());
            } else if (line.startsWith("search")) {
                // The first 6 characters are "search", so "search - (cn=*) mail" passes "- (cn=*)
                // mail" on to search.
                ldapd.search(line.substring(6).trim());
            } else if (line.length() > 0) {
                System.out.println(line + " : unknown command");
            }
            System.out.print(prompt);
        }
        System.out.println("stopping LDAP server...");
        ldapd.stopServer();
    }

    /**
     * Takes up to three space-separated tokens as name, filter and attribute; "-" stands for an
     * empty string, and a missing token stays null. A new LdapClient aimed at localhost, with the
     * port and base DN found at start, runs the query.
     */
    private void search(String line) {
        try {
            String name = null, filter = null, attribute = null;
            StringTokenizer st = new StringTokenizer(line);
            if (st.hasMoreTokens())
                name = st.nextToken();
            if (st.hasMoreTokens())
                filter = st.nextToken();
            if (st.hasMoreTokens())
                attribute = st.nextToken();
            if ("-".equals(name))
                name = "";
            if ("-".equals(filter))
                filter = "";
            if ("-".equals(attribute))
                attribute = "";
            LdapClient conn = new LdapClient();
            conn.setHost("localhost");
            conn.setPort(port);
            conn.setBaseDN(baseDN);
            DomMappedRecord rec = conn.search(name, filter, attribute);
            // A null result prints a fixed message in place of LDIF output.
            System.out.println(rec == null ? "<pas de résultat>" : rec.assemble());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
