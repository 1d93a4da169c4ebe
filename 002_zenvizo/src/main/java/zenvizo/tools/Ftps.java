/*
 * Moves files between this machine and an FTP or FTPS server through an FTPSWrapper, either from
 * code through the setters or from the command line through main. Settings are held in fields
 * until connect builds a fresh wrapper from them, logs in and enters the remote directory. put,
 * get, size and list connect on first use when the connected flag is false; put, get and size then
 * re-enter remoteDir from the root if the server's current directory differs. main parses flags
 * with getOpts, connects, runs one command (put, get, or a root listing by default) and
 * disconnects. Each method shown rethrows FTPException as IOException, so callers handle a single
 * exception type.
 */
package zenvizo.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import zenvizo.jms.gw.ftp.FTPConnectMode;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.jms.gw.ftp.FTPSWrapper;
import zenvizo.jms.gw.ftp.FTPTransferType;
import zenvizo.util.BeanProperties;

/**
 * 
 * FTP/FTPS client.
 *
 */
public class Ftps {
    
    /**
     * Replaced by a new instance on every connect call; it is null until the first connect, so the
     * other methods check the connected flag before using it.
     */
    private FTPSWrapper ftpClient;
    /**
     * Handed to the wrapper's init as its log target; autoflush is on, so each line reaches stderr
     * at once.
     */
    private PrintWriter debugWriter = new PrintWriter(System.err, true);
    
    String host;
    /**
     * Defaults to 990, the usual port for implicit FTPS; the -fz flag sets the same value.
     */
    int port = 990;
    /**
     * Passed to the wrapper's init unchanged and exposed through getTimeout and setTimeout.
     */
    int timeout = 20;
    boolean implicit = true;
    String securityProtocol = "TLS";
    boolean forceProtP;
    boolean reuseTlsSession;
    int sslSessionCacheSize;
    String trustManager;
    String truststoreFile;
    String truststorePass;
    String user;
    String pass;
    String remoteDir;
    String localDir = ".";
    /**
     * connect selects ACTIVE only for "active" in any letter case; every other value, including
     * null, selects PASV.
     */
    String mode = "active";
    /**
     * connect selects ASCII only for "ascii" in any letter case; every other value selects BINARY.
     */
    String type = "bin";
    String keystoreFile;
    String keystorePass;
    String alias;
    /**
     * cmd and file are set by getOpts and read by main.
     */
    String cmd;
    String file;
    boolean debug = false;
    String charset;
    boolean verbose = false;
    boolean exit = false;
    int nb = 0;
    /**
     * Set true only at the end of connect, after login and the first chdir succeed, and set false
     * by disconnect.
     */
    boolean connected;
    boolean commandLine;
    String postCommand;
    String options;
    

    /**
     * These three gateway fields are only cleared here, by disconnect.
     */
    String gwRemoteDir;
    String gwLocalDir;
    boolean gwDiscard;
    /**
     * When true, get resumes a partial local file instead of downloading it again.
     */
    boolean useRestart;
    /**
     * When true, get skips the download if the local and remote sizes match.
     */
    boolean changeOnly;
        
       
    public void setHost(String host) {
        this.host = host;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }
    
    public void setForceProtP( boolean forceProtP ) {
        this.forceProtP = forceProtP;
    }

    public void setReuseTlsSession( boolean reuseTlsSession ) {
        this.reuseTlsSession = reuseTlsSession;
    }

    public void setSslSessionCacheSize( int sslSessionCacheSize ) {
        this.sslSessionCacheSize = sslSessionCacheSize;
    }

    public void setUser(String user) {
        this.user = user;
    }
    
    public void setPassword(String password) {
        this.pass = password;
    }
    
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public void setTrustManager( String trustManager ) {
        this.trustManager = trustManager;
    }
    
    public void setTruststoreFile(String truststoreFile) {
        this.truststoreFile = truststoreFile;
    }
    
    public void setTruststorePass(String truststorePass) {
        this.truststorePass = truststorePass;
    }
    
    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }
    
    public void setKeystorePass(String keystorePass) {
        this.keystorePass = keystorePass;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    public void setDirectory(String directory) {
        this.remoteDir = directory;
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setPostCommand(String postCommand) {
        this.postCommand = postCommand;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setUseRestart(boolean useRestart) {
        this.useRestart = useRestart;
    }

    public void setChangeOnly(boolean changeOnly) {
        this.changeOnly = changeOnly;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    /**
     * Uploads a local file into remoteDir, or into the login directory when remoteDir is null.
     */
    public void put(File f) throws IOException {
        try {
            if (!connected) connect();
            String here = ftpClient.pwd();
            if (verbose) System.out.println(new StringBuffer("dir is <").append(here).append(">"));
            // This is an exact string match against the pwd reply, so a relative remoteDir such as
            // "out" never equals "/out" and the chdir runs on every call. Changing to "/" first
            // makes a relative remoteDir resolve from the root rather than from wherever the
            // session is now.
            if (remoteDir != null && !here.equals(remoteDir)) {
                ftpClient.chdir("/");
                ftpClient.chdir(remoteDir);
                if (verbose) System.out.println(new StringBuffer("now dir is <").append(ftpClient.pwd()).append(">"));
            }
            // The remote name is only the file's last path element, so a local
            // "/data/x/report.csv" is stored as "report.csv".
            ftpClient.put(f.getAbsolutePath(), f.getName());
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Downloads a remote file, named relative to remoteDir, to dest, using the useRestart and
     * changeOnly options set beforehand.
     */
    public void get(String file, File dest) throws IOException {
        try {
            if (!connected) connect();
            String here = ftpClient.pwd();
            if (remoteDir != null && !here.equals(remoteDir)) {
                ftpClient.chdir("/");
                ftpClient.chdir(remoteDir);
            }
            File f;
            // A directory dest gets the remote name appended: a dest of "/tmp" with file "a.txt"
            // writes "/tmp/a.txt". Any other dest is used as the target path.
            if (dest.isDirectory()) f = new File(dest, file);
            else f = dest;
            boolean append = false;
            long localSize = 0;
            long remoteSize = 0;
            // Both sizes are fetched only when one of the options needs them; f.length() returns 0
            // for a missing local file.
            if (useRestart || changeOnly) {
                localSize = f.length();
                remoteSize = ftpClient.size(file);
                if (debug) System.err.println(new StringBuffer("localSize=").append(localSize).append(" - remoteSize=").append(remoteSize));
            }
            // Only sizes are compared. With 100 local and 100 remote bytes the method returns
            // without a transfer, even if the contents differ.
            if (changeOnly && (localSize == remoteSize)) {
                if (debug) System.err.println("changeOnly and no change - nothing to do");
                return;
            }
            if (useRestart) {
                // Resumes only a strictly smaller, non-empty local file: 400 local against 1000
                // remote sends restart(400) and appends. A local size of 0, or one equal to or
                // larger than the remote size, gives a full download that truncates the file.
                if (f.exists() && (localSize > 0) && (localSize < remoteSize)) {
                    try {
                        // If the restart command fails, its stack trace is printed and append
                        // stays false, so the transfer starts from byte zero and overwrites the
                        // file.
                        ftpClient.restart(f.length());
                        append = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (debug) System.err.println("GET " + file + " append mode=" + append);
            // initGet starts the RETR transfer, and it must come before getDataInputStream returns
            // the data connection's stream.
            ftpClient.initGet(file);
            // get data connection
            InputStream in = ftpClient.getDataInputStream();
            // The append flag decides whether the existing local bytes are kept after a restart or
            // the file is truncated.
            BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(f, append));
            int count;
            int chunksize = 4096;
            byte[] chunk = new byte[chunksize];
            int total = 0;
            try {
                // The loop stops when read returns -1 at the end of the data stream; a zero-byte
                // read writes nothing and the loop continues.
                while ((count = in.read(chunk, 0, chunksize)) >= 0) {
                   out.write(chunk, 0, count);
                   total += count;
                }
                if (debug) System.err.println(new StringBuffer("<-- ").append(total).append(" bytes read from data connection"));
            }
            catch (IOException ex) {
                // On a fresh download the partial file is deleted. A resumed file is kept, so a
                // later run with useRestart can continue from its new length.
                if (!append) f.delete();
                throw ex;
            }
            finally {
                in.close();
                out.close();
            }
          } catch (FTPException e) {
              throw new IOException(e.getMessage());              
          } 
    }
    
    
    /**
     * Returns the server's size for the file after the same lazy connect and change to remoteDir
     * as put and get.
     */
    public long size(String file) throws IOException {
        try {
            if (!connected) connect();
            String here = ftpClient.pwd();
            if (remoteDir != null && !here.equals(remoteDir)) {
                ftpClient.chdir("/");
                ftpClient.chdir(remoteDir);
            }
            return ftpClient.size(file);
        } catch (FTPException e) {
            throw new IOException(e.getMessage());
        }        
    }
    
    
    
    /**
     * Does not change directory: dir is passed as given, and the verbose parameter, not the field,
     * is forwarded to the wrapper's dir call.
     */
    public String[] list(String dir, boolean verbose) throws IOException {
        try {
            if (!connected) connect();
            return ftpClient.dir(dir, verbose);
        } catch (FTPException e) {
            throw new IOException(e.getMessage(), e);
        }        
    }
        
    /**
     * A flag that takes a value consumes the next argument only if one exists, so a trailing flag
     * without a value is ignored. Unknown arguments are skipped silently. A later flag overrides
     * an earlier one: "-fz -P 21" ends with port 21, while "-P 21 -fz" ends with 990. A
     * non-numeric -P or -T value throws NumberFormatException.
     */
    private void getOpts(String[] args) {
        for (int i=0; i< args.length; i++) {
            if ("-h".equals(args[i]) || "-host".equals(args[i])) {
                if (i < args.length-1) host = args[++i];
            } else if ("-u".equals(args[i]) || "-user".equals(args[i])) {
                if (i < args.length-1) user = args[++i];
            } else if ("-p".equals(args[i]) || "-pass".equals(args[i])) {
                if (i < args.length-1) pass = args[++i];
            } else if ("-P".equals(args[i]) || "-port".equals(args[i])) {
                if (i < args.length-1) port = Integer.parseInt(args[++i]);
            } else if ("-T".equals(args[i]) || "-timeout".equals(args[i])) {
                if (i < args.length-1) timeout = Integer.parseInt(args[++i]);
            } else if ("-proto".equals(args[i])) {
                if (i < args.length-1) securityProtocol = args[++i];
            } else if ("-i".equals(args[i]) || "-implicit".equals(args[i])) {
                if (i < args.length-1) implicit = Boolean.parseBoolean(args[++i]);
            } else if ("-fpp".equals(args[i]) || "-forceProtP".equalsIgnoreCase(args[i])) {
                if (i < args.length-1) forceProtP = Boolean.parseBoolean(args[++i]);
            } else if ("-rts".equals(args[i]) || "-reuseTlsSession".equalsIgnoreCase(args[i])) {
                if (i < args.length-1) reuseTlsSession = Boolean.parseBoolean(args[++i]);
            } else if ("-tm".equals(args[i])) {
                if (i < args.length-1) trustManager = args[++i];
            } else if ("-fz".equals(args[i]) || "-filezilla".equals(args[i])) { // no more params
                securityProtocol = "TLS";
                port = 990;
                implicit = true;
                forceProtP = true;
                reuseTlsSession = true;
            } else if ("-d".equals(args[i]) || "-rdir".equals(args[i])) {
                if (i < args.length-1) remoteDir = args[++i];
            } else if ("-l".equals(args[i]) || "-ldir".equals(args[i])) {
                if (i < args.length-1) localDir = args[++i];
            } else if ("-c".equals(args[i]) || "-cmd".equals(args[i])) {
                if (i < args.length-1) cmd = args[++i];
            } else if ("-m".equals(args[i]) || "-mode".equals(args[i])) {
                if (i < args.length-1) mode = args[++i];
            } else if ("-t".equals(args[i]) || "-type".equals(args[i])) {
                if (i < args.length-1) type = args[++i];
            } else if ("-f".equals(args[i]) || "-file".equals(args[i])) {
                if (i < args.length-1) file = args[++i];
            } else if ("-pc".equals(args[i]) || "-postcommand".equals(args[i])) {
                if (i < args.length-1) postCommand = args[++i];
            } else if ("-cs".equals(args[i]) || "-charset".equals(args[i])) {
                if (i < args.length-1) charset = args[++i];
            } else if ("-ks".equals(args[i]) || "-keystore".equals(args[i])) {
                if (i < args.length-1) keystoreFile = args[++i];
            } else if ("-kp".equals(args[i]) || "-keystorepass".equals(args[i])) {
                if (i < args.length-1) keystorePass = args[++i];
            } else if ("-ts".equals(args[i]) || "-truststore".equals(args[i])) {
                if (i < args.length-1) truststoreFile = args[++i];
            } else if ("-tp".equals(args[i]) || "-truststorepass".equals(args[i])) {
                if (i < args.length-1) truststorePass = args[++i];
            } else if ("-alias".equals(args[i])) {
                if (i < args.length-1) alias = args[++i];
            } else if ("-v".equals(args[i])) { // no more params
                verbose = true;
            } else if ("-r".equals(args[i])) { // no more params
                useRestart = true;
            } else if ("-co".equals(args[i])) { // no more params
                changeOnly = true;
            } else if ("-debug".equals(args[i])) { // no more params
                verbose = true;
                debug = true;
            } else if ("-prop".equals(args[i])) {
                if (i < args.length-1) {
                   BeanProperties.setProperties(args[++i], this, true);
                }
            }
        }
    }
    
    /**
     * Connects explicitly before running the command, so the lazy connect inside put, get and list
     * is skipped.
     */
    public static void main(String[] args) throws Exception {

       Ftps ftps = new Ftps();
       ftps.getOpts(args);
       ftps.connect();

       if ("put".equals(ftps.cmd)) {
          // The put path is resolved against the working directory, not localDir.
          ftps.put(new File(ftps.file));
       } else if ("get".equals(ftps.cmd)) {
          // get stores the file under localDir with the same name it has on the server.
          File f = new File(ftps.localDir, ftps.file);
          ftps.get(ftps.file, f);
       } else { // list the root directory by default
           String[] lines = ftps.list("/", true);
           for (int i=0; i<lines.length; i++) System.err.println(lines[i]);
       }
       ftps.disconnect();
    }

    /**
     * Builds and configures a new wrapper, logs in and enters remoteDir. Calling it again replaces
     * the current ftpClient.
     */
    public void connect() throws IOException {
       try {
          ftpClient = new FTPSWrapper();
          ftpClient.setKeystoreFile(keystoreFile);
          ftpClient.setKeystorePass(keystorePass);
          ftpClient.setImplicitSecurityMode(implicit);
          // The truststore settings are applied only when non-null, while the keystore file and
          // password are always passed on, even when null.
          if(truststoreFile != null)
             ftpClient.setTruststoreFile(truststoreFile);
          if(truststorePass != null)
              ftpClient.setTruststorePass( truststorePass );
          ftpClient.setParameter("trustManager", trustManager);
          // Boolean and int settings travel as strings: a cache size of 0 becomes "0".
          ftpClient.setParameter("forceProtP", forceProtP+"");
          ftpClient.setParameter("reuseTlsSession", reuseTlsSession+"");
          ftpClient.setParameter("sslSessionCacheSize", sslSessionCacheSize+"");
          ftpClient.setParameter("options", options);
          // debug is set true here, so init always receives true, and get prints its debug lines
          // after any connect.
          debug = true;
          ftpClient.setProtocol(securityProtocol);
          if ("active".equalsIgnoreCase(mode)) ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
          else ftpClient.setConnectMode(FTPConnectMode.PASV);
          if ("ascii".equalsIgnoreCase(type)) ftpClient.setType(FTPTransferType.ASCII);
          else ftpClient.setType(FTPTransferType.BINARY);
          ftpClient.init(host, port, debugWriter, timeout, debug);
          System.err.println("Ftps: init done on "+host+":"+port+" with params : implicit="+implicit+" to="+timeout);
          ftpClient.login(user,pass);
          System.err.println("login done...");
          // The mode and transfer type are applied a second time after login, using the same rules
          // as before init.
          if ("active".equalsIgnoreCase(mode)) ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
          else ftpClient.setConnectMode(FTPConnectMode.PASV);
          if ("ascii".equalsIgnoreCase(type)) ftpClient.setType(FTPTransferType.ASCII);
          else ftpClient.setType(FTPTransferType.BINARY);
          // The first chdir runs only for a non-empty remoteDir; put, get and size later compare
          // pwd against this same value.
          if ((remoteDir != null) && (remoteDir.length() >0))
             ftpClient.chdir(remoteDir);
          // Set last, so a failure at any earlier step leaves the flag false and the next
          // operation connects again.
          connected = true;
          System.err.println("Ftps : connected...");
       } catch (FTPException e) {
          throw new IOException(e.getMessage());
       }
    }
    
    
    /**
     * Sends quit only while connected, so a repeated call is harmless. The gateway fields are
     * cleared on every call either way.
     */
    public void disconnect() throws Exception {
        if (connected) {
           ftpClient.quit();
           connected = false;
        }
        gwDiscard = false;
        gwRemoteDir = null;
        gwLocalDir = null;
    }
    
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }    

}
