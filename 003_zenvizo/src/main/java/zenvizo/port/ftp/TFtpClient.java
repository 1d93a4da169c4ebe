/*
 * Copies single files to and from a TFTP server through the Apache Commons Net TFTPClient, with
 * each call blocking until it finishes. Parameters are resolved once by init through readParams:
 * they come from the UrlResource registered under "ftp" with the name in urlResource if one
 * exists, and otherwise from the bean fields set by the setters or main. put and get each call
 * init, open the UDP socket through the private connect (which does nothing while the connected
 * flag is set) and retry a failed transfer up to nbRetryOnFailure extra times. Between attempts
 * they wait roughly retryTimeout. disconnect closes the socket and clears the flag, so the next
 * transfer opens a new one.
 */
package zenvizo.port.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;

import zenvizo.port.AbstractPort;
import zenvizo.server.DeployedResources;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

import org.apache.commons.net.tftp.TFTPClient;

/**
 * Synchronous tftp-client
 * (File transfer only).
 * 
 */
@ClassVersion(date="08/03/2013", reason="new")
public class TFtpClient extends AbstractPort implements Serializable {

    private static final long serialVersionUID = -692664511122281022L;

    /**
     * Value returned by getPortSignature.
     */
    private static final String PORT_SIGNATURE = "TFTP";

    /**
     * Reference to the url-resource
     */
    String urlResource;

    /**
     * server-address (hostname or ip-address)
     */
    String host;

    /**
     * transfert-mode ("binary" / "ascii")
     */
    String transfertMode = "binary";

    /**
     * timeout in millisec
     */
    int timeout = 10 * 1000;

    /**
     * nb of retry on failure
     */
    int nbRetryOnFailure = 0;

    /**
     * ftp parameters
     */
    FtpParam params;

    /**
     * debug-mode
     */
    boolean verbose = false;

    /**
     * internal flag
     */
    boolean connected;

    /**
     * Created by the private connect and set back to null by disconnect, so it is non-null only
     * between those two calls.
     */
    private TFTPClient tftpClient;

    /**
     * Delay in milliseconds between retries; 0 disables retrying even when nbRetryOnFailure is
     * positive. The wait loop runs in 5000 ms slices, so 12000 leads to up to three slices, about
     * 15000 ms, and any negative value still waits one slice.
     */
    long retryTimeout;
    
    @Override
    protected void init() {
        // Parent initialisation runs first; params is then built only once, because readParams
        // leaves it non-null.
        super.init();
        if (params==null) {
            readParams();
        }
    }
    
    /**
     * read parameters
     */
    private void readParams() {
        // A fresh FtpParam with its own defaults is created; whatever the resource lookup fails to
        // supply keeps those defaults.
        params = new FtpParam();
        UrlResource resource = (UrlResource) DeployedResources.getResource("ftp", urlResource);
        if (resource!=null) {
            try {
                // A MalformedURLException here skips the host, mode and timeout settings, leaving
                // params with FtpParam defaults and only a debug message.
                URLParser u = new URLParser(resource.getUrl());
                
                params.setHost(u.getHost());
                try {
                    // A missing property or a value of the wrong type throws inside ConfigProperty
                    // or the cast and is silently ignored, keeping the default.
                    params.setTransfertMode((String) ConfigProperty.getValue("transfertMode", resource.getConfigProperty()));
                } catch (Exception e) {
                }
                try {
                    // The cast needs an Integer; for example, a String "5000" raises
                    // ClassCastException, which is swallowed.
                    params.setTimeout((Integer) ConfigProperty.getValue("timeout", resource.getConfigProperty()));
                } catch (Exception e) {
                }
                printDebug("parameters read from UrlResource "+resource.getJndiName());
            } catch (MalformedURLException e) {
                printDebug("ERROR in UrlResource ["+resource.getUrl()+"]", e);
            }
        } else {
            // This fallback copies the fields only at this moment, so setHost, setTimeout or
            // setTransfertMode called after init no longer change params.
            params.setHost(host);
            params.setTimeout(timeout);
            params.setTransfertMode(transfertMode);
        }
    }
    
    /**
     * connect to tftp-server
     * 
     * @param url
     * @param transfertMode
     * @param timeout in millisec
     * @throws Exception
     */
    @MethodParameterNames("url transfertMode timeout")
    public void connect(String url, String transfertMode, int timeout) throws Exception {
        // init must run first so that params exists before its host, mode and timeout are
        // overwritten from the arguments.
        init();
        URLParser u = new URLParser(url);
        // The host from the URL overrides any host that readParams took from the resource or the
        // host field.
        params.host = u.getHost();
        params.setTransfertMode(transfertMode);
        params.setTimeout(timeout);
        // If a socket is already open, it is reused and only the new params apply to later
        // transfers.
        connect();
    }

    /**
     * send local-file to server
     * 
     * @param filepath
     * @param remoteName
     * @throws Exception
     */
    @MethodParameterNames("filepath remoteName")
    public void putFile(String filepath, String remoteName) throws Exception {
        // The path is resolved by the inherited getInternalFile, and the File is passed to put,
        // which turns it into a stream.
        File f = getInternalFile(filepath);
        put(f, remoteName);
    }
    
    /**
     * send message to server
     * 
     * @param message
     * @param remoteName
     * @throws Exception
     */
    @MethodParameterNames("message remoteName")
    public void put(Object message, String remoteName) throws Exception {
        init();
        printDebug("SyncFtpClient.put("+(message==null ? "null" : message.getClass().getName())+","+remoteName+")");
        
        // retry counts total attempts, so nbRetryOnFailure 2 gives 3 attempts; a negative value
        // such as -1 gives 0 attempts, and put then returns without sending anything.
        int retry = nbRetryOnFailure + 1;
        while(retry>0) {
            InputStream in = null;
            try {
                // After the first success, later attempts reuse the open socket because connected
                // stays true even when a transfer fails.
                connect();
                // tftp transfer mode: 1 = binary (octet), 0 = ascii (netascii)
                int mode = 1;
                if ("ascii".equalsIgnoreCase(params.getTransfertMode())) {
                    mode = 0;
                }

                in = getInputStream(message);
                tftpClient.sendFile(remoteName, mode, in, params.getHost());
                printDebug("file '"+remoteName+"' sent");
                // Success leaves the loop; the finally block still closes the stream.
                break;
                
            } catch (Exception e) {
                retry--;
                // The original transfer exception is rethrown unchanged when retries are disabled,
                // no delay is set or the last attempt has failed.
                if (nbRetryOnFailure==0 || retryTimeout==0 || retry==0 ) {
                    printDebug("ERROR: put '"+remoteName+"' failed : "+e.toString());
                    throw e;
                }
                String msg = e.getMessage();
                printDebug("put failed - reason : "+msg);
                printDebug("will retry "+retry+" time with a delay of "+retryTimeout+" ms.");

                // Object.wait must be called while holding this object's monitor; without the
                // synchronized block it throws IllegalMonitorStateException.
                synchronized (this) {

                    try {
                        // wait for retryTimeout millisec (retry shall stop if
                        // zenvizo is shutting down)
                        long to = retryTimeout;
                        do {
                            // lintTc4Zenvizo:synchronizeTc4Zenvizo
                            this.wait(5000);
                            to -= 5000;
                            // Shutdown is checked after each 5000 ms slice, so a shutdown ends the
                            // retry within about one slice and rethrows the transfer error.
                            if (Manager.getInstance().isShuttingDown()) {
                                printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
                                throw e;
                            }
                        } while (to>0);
                        
                    } catch (InterruptedException ex) {
                        printDebug("ERROR in retry-timeout", ex);
                        // An interrupt ends the retry and rethrows the original transfer
                        // exception, not the InterruptedException.
                        throw e;
                    }
                }
            } finally {
                try {
                    // Each attempt's stream is closed here, so a retry reads a new stream from
                    // getInputStream; errors on close are ignored.
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * get file from server
     * 
     * @param remoteName
     * @throws Exception 
     */
    @MethodParameterNames("remoteName")
    @MethodReturnName("fileName")
    public File get(String remoteName) throws Exception {
        return get(remoteName, null);
    }
    
    /**
     * get file, and store it to a temporary local-file whose name ends with the remote-filename
     * 
     * @param remoteName
     * @param localDirectory (optionnal)
     * @return local-file 
     * @throws Exception
     */
    @MethodParameterNames("remoteName localDirectory")
    @MethodReturnName("fileName")
    public File get(String remoteName, String localDirectory) throws Exception {
        init();
        printDebug("SyncFtpClient.get("+remoteName+","+localDirectory+")");
        
        File ldir = null;
        if (localDirectory!=null) {
            // System-property references in the path are expanded by parseSystemProperty before
            // use.
            ldir = new File(StringUtility.parseSystemProperty(localDirectory));
            if (!ldir.exists()) {
                // If the directory cannot be created, or the path exists but is not a directory,
                // ldir becomes null and the system temp directory is used instead.
                if (!ldir.mkdirs()) {
                    ldir = null;
                }
            } else if (!ldir.isDirectory()) {
                ldir = null;
            }
        }
        
        int retry = nbRetryOnFailure + 1;
        while(retry>0) {
            FileOutputStream fos = null;
            try {
                connect();
                File tmp;
                // Only the last path element of the remote name is kept; for example,
                // "cfg/boot.txt" gives "boot.txt" as the temp-file suffix.
                String localName = new File(remoteName).getName();
                if (ldir!=null) {
                    // Each attempt creates a new temp file named TX_<random>_<last part of remoteName>;
                    // files from failed attempts are not removed here.
                    tmp = File.createTempFile("TX_", "_"+localName, ldir);
                } else {
                    tmp = File.createTempFile("TX_", "_"+localName);
                }
                fos = new FileOutputStream(tmp);
                // tftp transfer mode: 1 = binary (octet), 0 = ascii (netascii)
                int mode = 1;
                if ("ascii".equalsIgnoreCase(params.getTransfertMode())) {
                    mode = 0;
                }
                
                // The host always comes from params; the socket itself was opened without a
                // destination.
                tftpClient.receiveFile(remoteName, mode, fos, params.getHost());
                printDebug("file '"+remoteName+"' stored in file '"+tmp.getAbsolutePath()+"'");
                // The finally block closes the output stream before the caller receives the file.
                return tmp;
                
            } catch (Exception e) {
                retry--;
                // Same rule as put: retry only with retries enabled, a delay set and attempts
                // left.
                if (nbRetryOnFailure==0 || retryTimeout==0 || retry==0) {
                    printDebug("ERROR: get '"+remoteName+"' failed : "+e.toString());
                    throw e;
                }
                printDebug("get failed - reason : "+e.toString());
                printDebug("will retry "+retry+" time with a delay of "+retryTimeout+" ms.");
                
                synchronized (this) {
                    
                    try {
                        // wait for retryTimeout millisec (retry shall stop if
                        // zenvizo is shutting down)
                        long to = retryTimeout;
                        do {
                            // lintTc4Zenvizo:synchronizeTc4Zenvizo
                            this.wait(5000);
                            to -= 5000;
                            if (Manager.getInstance().isShuttingDown()) {
                                printDebug("ERROR in retry-timeout (Zenvizo is shutting down)");
                                throw e;
                            }
                        } while (to>0);
                        
                    } catch (InterruptedException ex) {
                        printDebug("ERROR in retry-timeout", ex);
                        throw e;
                    }
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Reached only when no attempt runs, as with nbRetryOnFailure -1; every attempt that runs
        // either returns or throws.
        return null;
    }
    
    /**
     * delete local-file
     * 
     * @param file as File or as String
     * @return true if ok
     */
    @MethodParameterNames("file")
    @MethodReturnName("deleted")
    public boolean deleteLocalFile(Object file) {
        // Accepts a File, or a String path with system properties expanded; null or any other type
        // returns false.
        if (file instanceof File) {
            File f = (File) file;
            // Missing files and directories are not deleted and give false.
            if (f!=null && f.exists() && f.isFile()) {
                return f.delete();
            }
        } else if (file instanceof String) {
            File f = new File(StringUtility.parseSystemProperty((String) file));
            if (f!=null && f.exists() && f.isFile()) {
                return f.delete();
            }
        }
        return false;
    }

    private void connect() throws Exception {
        if (connected) {
            return; // already connected
        }
        // init runs before the socket opens, so params exists for the transfer that follows.
        init();
        
        this.tftpClient = new TFTPClient();
        // The timeout field is used here, not the value held in params.
        this.tftpClient.setDefaultTimeout(timeout);
        // This binds a local UDP socket only; no server is contacted until sendFile or receiveFile
        // names the host.
        tftpClient.open();
        this.connected = true;
        printDebug("connected.");
    }
    
    /**
     * disconnect (close the tftp-client)
     */
    public void disconnect() {
        // The connected flag is cleared even when no client exists, and close failures are
        // ignored.
        init();
        printDebug("disconnect");
        if (tftpClient!=null) {
            printDebug("Disconnecting");
            try {
                tftpClient.close();
            } catch (Exception e) {
            }
            this.tftpClient = null;
        }
        this.connected = false;
    }
    
    @MethodInvisible(value="true")
    @Override
    public void finalize() {
        // Lets garbage collection release the socket if disconnect was never called.
        disconnect();
    }
    
    @MethodInvisible(value="true")
    @Override
    public String toString() {
        if (params!=null) {
            return params.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("tftp://");
        sb.append(this.host);
        sb.append(" timeout=").append(this.timeout);
        sb.append(" tx-mode=").append(this.transfertMode);
        return sb.toString();
    }
    
    @MethodInvisible(value="true")
    public String getHost() {
        return host;
    }

    @MethodInvisible(value="true")
    public void setHost(String host) {
        this.host = host;
    }

    @MethodInvisible(value="true")
    public int getTimeout() {
        return timeout;
    }

    /**
     * 
     * @param timeout in millisec
     */
    @MethodInvisible(value="true")
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @MethodInvisible(value="true")
    public String getTransfertMode() {
        return transfertMode;
    }

    /**
     * transfert-mode ("binary" / "ascii")
     */
    @MethodInvisible(value="true")
    public void setTransfertMode(String transfertMode) {
        this.transfertMode = transfertMode;
    }

    @MethodInvisible(value="true")
    public int getNbRetryOnFailure() {
        // Read at the start of each put or get call, so changes here take effect for the next
        // transfer.
        return nbRetryOnFailure;
    }

    @MethodInvisible(value="true")
    public void setNbRetryOnFailure(int nbRetryOnFailure) {
        this.nbRetryOnFailure = nbRetryOnFailure;
    }
    
    /**
     * @return "TFTP"
     */
    @Override
    protected String getPortSignature() {
        return PORT_SIGNATURE;
    }
    
    @Override
    protected void setProperties(String filename) {
        // Ensures params exists, then loads bean properties from the named file onto it; any
        // failure leaves params as it was.
        try {
            if (params==null) {
                readParams();
            }
            BeanProperties.setProperties(filename, params);
        } catch (Exception e) {
        }
        
    }

    @MethodInvisible(value="true")
    public boolean isVerbose() {
        return verbose;
    }

    @MethodInvisible(value="true")
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    @MethodInvisible(value="true")
    public static void main(String[] args) throws Exception {
        
        // Each flag takes the argument that follows it; a flag given as the last argument is
        // ignored, as is any unknown argument.
        TFtpClient client = new TFtpClient();
        String remote = null;
        String local = null;
        String cmd = null;
        
        for (int i=0; i<args.length; i++) {
            if ("-h".equals(args[i])) {
                if (i<(args.length-1)) {
                    i++;
                    client.setHost(args[i]);
                }
            } else if ("-t".equals(args[i])) {
                if (i<(args.length-1)) {
                    i++;
                    client.setTransfertMode(args[i]);
                }
            } else if ("-to".equals(args[i])) {
                if (i<(args.length-1)) {
                    i++;
                    // A non-numeric value throws NumberFormatException before any connection is
                    // made.
                    client.setTimeout(Integer.parseInt(args[i]));
                }
            } else if ("-f".equals(args[i])) {
                if (i<(args.length-1)) {
                    i++;
                    local = args[i];
                }
            } else if ("-r".equals(args[i])) {
                if (i<(args.length-1)) {
                    i++;
                    remote = args[i];
                }
            } else if ("-c".equals(args[i])) {
                if (i<(args.length-1)) {
                    i++;
                    cmd = args[i];
                }
            }
        }
        
        client.setVerbose(true);
        System.err.println("connecting...");
        // Opens the socket directly; a cmd other than "get" or "put" only connects and
        // disconnects.
        client.connect();
        if ("get".equals(cmd)) {
            // For get, -f names the local directory for the temp file; for put at 523, it names
            // the file to send.
            client.get(remote, local);
        } else if ("put".equals(cmd)) {
            client.putFile(local, remote);
        }
        client.disconnect();
    }
    
}
