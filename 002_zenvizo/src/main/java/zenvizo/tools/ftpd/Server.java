package zenvizo.tools.ftpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import zenvizo.server.deploy.runtime.Principals;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * FTP daemon: run() listens on the configured port and serves each accepted connection with its
 * own ServerPI thread until stopServer() is called.
 */
public class Server extends Thread {
    /** JFTPD version number */
    public static final String VERSION = "V 1.0";

    /** standard FTP server port */
    public static final int SERVER_PORT = 21;

    /** server socket */
    ServerSocket serverSocket = null;

    private int port;
    String bindAddress;

    /** base directory of the server*/
    String baseDir;

    /** server is running? */
    boolean serve = true;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

    Principals principals;

    /** keep old logs? */
    boolean keepLog;

    /** append logs? */
    boolean appendLog;

    /** allow anonymous login? */
    boolean anonymous = true;

    /** max users */
    int maxUser;

    /** current users count */
    int nbUsers;

    /**
     * A string that will be mapped as principals. The occurrences of the form <code>${key}</code>, will be bound to the system
     * properties. E.g. <code>${user.dir}/../jftpd_conf/principals.xml</code>.
     */
    String principalsString;

    /**
     * A string that will be mapped as the base dir of all accessed files. The occurrences of the form <code>${key}</code>, will
     * be bound to the system properties. E.g. <code>${user.home}/ftp01</code>.
     */
    String baseDirName;

    String priorityName;

    /**
     * A string that will be mapped as the name of the log file. The occurrences of the form <code>${key}</code> , will be bound
     * to the system properties. E.g. <code>${user.home}/ftp01/log.txt</code>
     */
    String logFileName;

    long maxLogSize = 1;

    int maxLogFiles = 1;

    /** Are passive (PASV) transfers supported? */
    boolean pasv = true;

    private boolean disableMdtm;

    private boolean disableSize;

    private String dirFormat;

    private String dateFormat = "MMM dd HH:mm";

    private String dateLanguage = "en";

    private boolean sendTotal;

    /** The IP address to advertise when passive data connections are requested.*/
    String pasvForcedIp;

    /**
     * Parses command-line parameters and launches the FTP daemon. Unless a properties file is given, configuration file
     * <CODE>jftpd.properties</CODE> must be in the same directory as this class.
     */
    public static void main(String[] args) throws Exception {
        int port = SERVER_PORT;
        String confFile = null;
        String propFile = null;
        String baseDir = null;
        boolean pasvSupport = true;
        boolean userPrincipals = false;
        boolean anonymous = false;
        boolean disableSize = false;
        boolean disableMdtm = false;
        String dirFormat = null;
        String pasvForcedIp = null;
        // Options that take a value are skipped if they are the last argument. Unknown arguments
        // are ignored, and a non-numeric -p value throws NumberFormatException.
        for (int i = 0; i < args.length; i++) {
            if ("-p".equals(args[i])) {
                if (i < args.length - 1) port = Integer.parseInt(args[++i]);
            } else if ("-f".equals(args[i])) {
                if (i < args.length - 1) propFile = args[++i];
            } else if ("-prop".equals(args[i])) {
                if (i < args.length - 1) confFile = args[++i];
            } else if ("-d".equals(args[i])) {
                if (i < args.length - 1) baseDir = args[++i];
            } else if ("-nopasv".equals(args[i])) {
                pasvSupport = false;
            } else if ("-principals".equals(args[i])) {
                userPrincipals = true;
            } else if ("-anonymous".equals(args[i])) anonymous = true;
            else if ("-dsz".equals(args[i])) disableSize = true;
            else if ("-dmtm".equals(args[i])) disableMdtm = true;
            else if ("-df".equals(args[i])) {
                if (i < args.length - 1) dirFormat = args[++i];
            } else if ("-pip".equals(args[i])) {
                if (i < args.length - 1) pasvForcedIp = args[++i];
            } else if ("-?".equals(args[i])) {
                System.err.println("usage: zenvizo.tools.ftpd.Server [-p port][-principals][-anonymous][-nopasv][-f properties_file][-d baseDir]");
                return;
            }
        }
        InputStream propertiesIn = null;
        // Without -f, jftpd.properties is read from the classpath next to this class, and startup
        // fails if it is absent.
        if (propFile == null) {
            propertiesIn = Server.class.getResourceAsStream("jftpd.properties");
            if (propertiesIn == null) {
                throw new FileNotFoundException("${archive}/zenvizo/tools/ftpd/jftpd.properties");
            }
        } else {
            propertiesIn = new FileInputStream(propFile);
        }
        Properties properties = new Properties();
        properties.load(propertiesIn);
        // The constructor sets up logging from the properties file first. The -prop bean settings
        // come next, so they apply on top of it.
        Server server = new Server(properties, port);
        if (confFile != null) {
            BeanProperties.setProperties(confFile, server);
        }
        // The command-line values below are applied last, so they replace anything the -prop file
        // set. baseDir, anonymous, pasv, disableSize and disableMdtm are only replaced when their
        // option is given, or when no -prop file is used.
        server.pasvForcedIp = pasvForcedIp;
        if (disableSize || confFile == null) server.setDisableSize(disableSize);
        if (disableMdtm || confFile == null) server.setDisableMdtm(disableMdtm);
        if (dirFormat != null) server.setDirFormat(dirFormat);
        if (!pasvSupport || confFile == null) server.pasv = pasvSupport;
        if (baseDir != null) server.baseDir = baseDir;
        if (userPrincipals) {
            // The principals file is always ${zenvizo.base}/conf/principals.xml. If it fails to
            // load, principals stays null.
            server.setPrincipals(System.getProperty("zenvizo.base") + File.separator + "conf" +
            File.separator + "principals.xml");
        }
        if (anonymous || confFile == null) server.setAnonymous(anonymous);
        // run() is called directly, so the accept loop occupies the main thread instead of a new
        // one.
        server.run();
    }

    /** default constructor */
    public Server() {

    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /** @return the bind address */
    public String getBindAddress() {
        return bindAddress;
    }

    /**
     * @param bindAddress
     * The bind address to set
     */
    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void setMaxUser(int maxUser) {
        this.maxUser = maxUser;

    }

    public int getMaxUser() {
        return maxUser;
    }

    public void setPasv(boolean pasv) {
        this.pasv = pasv;

    }

    public boolean getPasv() {
        return pasv;
    }

    /**
     * The raw name is kept for the getter, while the ${key}-expanded value is what run() uses. For
     * example, ${user.home}/ftp01 becomes the actual home path plus /ftp01.
     */
    public void setBaseDir(String baseDirName) {
        this.baseDirName = baseDirName;
        this.baseDir = StringUtility.parseSystemProperty(baseDirName);
    }

    public String getBaseDir() {
        return baseDirName;
    }

    public void setPrincipals(String principalsName) {
        this.principalsString = principalsName;
        principalsName = StringUtility.parseSystemProperty(principalsName);
        this.principals = new Principals();
        try {
            // On an IOException principals becomes null, but getPrincipals() still returns the
            // name that was given.
            principals.load(principalsName);
        } catch (IOException e) {
            principals = null;
        }
    }

    public String getPrincipals() {
        return principalsString;
    }

    public void setAppendLog(boolean appendLog) {
        this.appendLog = appendLog;
    }

    public boolean getAppendLog() {
        return appendLog;
    }

    public void setKeepLog(boolean keepLog) {
        this.keepLog = keepLog;
    }

    public boolean getKeepLog() {
        return keepLog;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean getAnonymous() {
        return anonymous;
    }

    public boolean isDisableMdtm() {
        return disableMdtm;
    }

    public void setDisableMdtm(boolean disableMdtm) {
        this.disableMdtm = disableMdtm;
    }

    public boolean isDisableSize() {
        return disableSize;
    }

    public void setDisableSize(boolean disableSize) {
        this.disableSize = disableSize;
    }

    public String getDirFormat() {
        return dirFormat;
    }

    public void setDirFormat(String dirFormat) {
        this.dirFormat = dirFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateLanguage() {
        return dateLanguage;
    }

    public void setDateLanguage(String dateLanguage) {
        this.dateLanguage = dateLanguage;
    }

    public boolean isSendTotal() {
        return sendTotal;
    }

    public void setSendTotal(boolean sendTotal) {
        this.sendTotal = sendTotal;
    }

    public long getMaxLogSize() {
        return maxLogSize;
    }

    public void setMaxLogSize(long maxLogSize) {
        this.maxLogSize = maxLogSize;
        Logger.setMaxLogSize(maxLogSize);
    }

    public int getMaxLogFiles() {
        return maxLogFiles;
    }

    public void setMaxLogFiles(int maxlogFiles) {
        this.maxLogFiles = maxlogFiles;
        Logger.setMaxLogFiles(maxLogFiles);
    }

    public void setLogLevel(String level) {
        this.priorityName = level;
        String names[] = Logger.priorityNames;
        // An unknown level name leaves the index at -1, and that value is passed to Logger
        // unchanged.
        int priority = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(level)) {
                priority = i;
                break;
            }
        }
        Logger.setPriority(priority);
    }

    public String getLogLevel() {
        return priorityName;
    }

    /**
     * appendLog and keepLog must be set before this call, because they decide here whether the old
     * file is rotated and how the new one is opened.
     */
    public void setLogFile(String output) {
        logFileName = output;
        output = StringUtility.parseSystemProperty(output);
        OutputStream outputStream = null;
        if ((output != null) && (!output.equals("stderr"))) {
            if (!appendLog) {
                // '/' is converted only for the File used in the rename. The stream below opens
                // the expanded path unchanged.
                File logFile = new File(output.replace('/', File.separatorChar));
                String n = logFile.getName();
                int pos = n.lastIndexOf('.');
                // Only the last extension of the file name is dropped. For example, log.txt gives
                // "log", which becomes log.bak, or "log" followed by a yyyyMMddHHmmssSSS stamp
                // when keepLog is set.
                if (pos != -1) n = n.substring(0, pos);

                if (!keepLog) n += ".bak";
                else {// keep old logs, named with a timestamp
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    n += sdf.format(new Date());
                }
                Logger.setLogFile(logFile);
                File bak = new File(logFile.getParentFile(), n);
                // If no old log exists, nothing is renamed and the new file is created fresh. A
                // log that could not be renamed is appended to below rather than truncated.
                bak.delete();
                logFile.renameTo(bak);
            }

            try {
                outputStream = new FileOutputStream(output, appendLog || new File(output).exists());
            } catch (IOException e) {
                // If the log file cannot be opened, logging falls back to stderr and Logger
                // forgets the file.
                Logger.setLogFile(null);
                outputStream = System.err;
            }
        } else outputStream = System.err;
        // Autoflush is on, so each println reaches the log at once.
        Logger.setWriter(new PrintWriter(new OutputStreamWriter(outputStream), true));
    }

    public String getLogFile() {
        return logFileName;
    }

    /** @return a welcome message */
    public String getMessage() {
        // If the local host name cannot be resolved, the message shows "localhost".
        String host = "localhost";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {}
        return "JFTPD ftp://" + host + ":" + port;
    }

    /**
     * Creates an FTP server with port {@link #SERVER_PORT} and configures it using properties.
     * 
     * @param properties
     *  the configuration parameters
     * @throws ParseException
     */
    public Server(Properties properties) throws ParseException {
        this(properties, SERVER_PORT);
    }

    /**
     * Creates FTP server and configures it using properties.
     * 
     * @param properties
     * the configuration parameters
     * @param port
     *  the port listening for connections
     * @throws ParseException
     */
    public Server(Properties properties, int port) throws ParseException {
        // configure() changes the static Logger state, so building a second Server reconfigures
        // logging for every instance.
        configure(properties);
        this.port = port;
    }

    /**
     * Creates FTP server and configures it using properties.
     * 
     * @param properties
     * the configuration parameters
     * @param port
     * the port listening for connections
     * @param baseDir
     * directory of the all files accessed
     * @throws ParseException
     */
    public Server(Properties properties, int port, String baseDir) throws ParseException {
        configure(properties);
        this.port = port;
        this.baseDir = baseDir;
    }

    /** Launches FTP server. */
    public void run() {
        // create baseDir
        if (baseDir != null) {
            File rootDir = new File(baseDir);
            if (!rootDir.exists()) rootDir.mkdirs();
        }
        try {
            // A non-empty bindAddress restricts listening to that interface. Otherwise the socket
            // listens on all interfaces.
            if (!StringUtility.isEmpty(bindAddress)) {
                serverSocket = new ServerSocket();
                InetSocketAddress bind = new InetSocketAddress(bindAddress, port);
                serverSocket.bind(bind);
            } else serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            // If the port cannot be bound, the error is printed and run() returns without
            // throwing.
            System.err.println("JFtpd error: cannot create server socket on port " + port + " (" + e.getMessage() + ")");
            return;
        }
        
        if (!StringUtility.isEmpty(bindAddress)) {
            System.err.println("JFtpd launched on bind address " + bindAddress + ":" + port );
        } else {
            System.err.println("JFtpd server launched on port " + port);
        }
        while (serve) {
            Socket clientSocket;
            try {
                // The one-second timeout makes accept() return regularly, so a stopServer() call
                // is noticed within about a second. A timeout lands in the catch and simply
                // retries.
                serverSocket.setSoTimeout(1000);
                clientSocket = serverSocket.accept();
            } catch (Exception e) {
                continue;
            }
            try {
                // Each session gets its own thread. Any failure while starting it is discarded so
                // the accept loop keeps running.
                ServerPI pi = new ServerPI(clientSocket, this);
                new Thread(pi).start();
            } catch (Throwable t) {

            }
        }
        try {
            serverSocket.close();
        } catch (IOException e) {}
        System.err.println(getMessage() + " stopped");
    }

    /** stop the server */
    public void stopServer() {
        serve = false;
    }

    /**
     * Executes FTP session with the client on the given socket.
     * 
     * @param socket
     *  the client connection
     * @throws Exception
     */
    public void service(Socket socket) throws Exception {
        // Runs the session on the caller's thread and blocks until it ends.
        ServerPI pi = new ServerPI(socket);
        pi.run();
    }

    /**
     * @param properties
     * the configuration parameters
     * @throws ParseException
     */
    private void configure(Properties properties) throws ParseException {
        String priorityStr = properties.getProperty("log.priority");
        // log.priority is required, and its absence is reported as ParseException code 0.
        if (priorityStr == null) throw new ParseException(0, "log.priority", null);
        String names[] = Logger.priorityNames;
        int priority = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(priorityStr)) {
                priority = i;
                break;
            }
        }
        Logger.setPriority(priority);
        String output = properties.getProperty("log.output");
        OutputStream outputStream = null;
        // A missing log.output or the value "stderr" logs to stderr. Any other value is appended
        // to as a file name, without ${key} expansion or rotation.
        if ((output != null) && (!output.equals("stderr"))) {
            try {
                outputStream = new FileOutputStream(output, true);
            } catch (IOException e) {
                // An unopenable log file is reported as ParseException code 1.
                throw new ParseException(1, "log.output", output);
            }
        } else outputStream = System.err;
        Logger.setWriter(new PrintWriter(new OutputStreamWriter(outputStream), true));
    }
}
