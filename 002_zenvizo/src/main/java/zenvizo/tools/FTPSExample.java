/*
 * A command-line FTPS client that connects, logs in, lists the root directory and can upload a
 * file and download it again. main parses options into local settings and into two static keystore
 * fields, which getKeyManagers and getTrustManagers later read. The call order is fixed: trust and
 * key managers are set before connect, the reply code is checked, then login, the data-connection
 * mode, PBSZ/PROT, listing and transfers. The finally block disconnects whatever happened before
 * it.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public final class FTPSExample {

  /**
   * Both fields are set only by the -ks and -kp options. Whenever a keystore file other than "-"
   * is given, the password must be given too, because both getters call toCharArray on it.
   */
  private static String KEYSTORE_PASS = null;
  private static String KEYSTORE_FILE_NAME = null;

  public static final void main(String[] args) throws Exception {
    boolean implicit = false;
    String host = "ftp.example";
    int port = 990;
    String username = "ftpuser";
    String password = "PASSWORD";
    String protocol = "TLS";
    String mode = "pasv";
    String filename = null;
    int timeout = 3000;

    // -i is the only flag without a value, so it needs no bounds check. A trailing flag that is
    // missing its value is ignored.
    for(int i = 0; i < args.length; i++){
      if ("-h".equals(args[i]) && i < args.length - 1){
        host = args[++i];
      }else
      if ("-P".equals(args[i]) && i < args.length - 1){
        port = Integer.parseInt(args[++i]);
      }else
      if ("-u".equals(args[i]) && i < args.length - 1){
        username = args[++i];            
      }else
      if ("-p".equals(args[i]) && i < args.length - 1){
        password = args[++i];
      }else
      if ("-proto".equals(args[i]) && i < args.length - 1){
        protocol = args[++i];            
      }else
      if ("-i".equals(args[i])){
        implicit = true;            
      }else
      if ("-t".equals(args[i]) && i < args.length - 1){
        timeout = Integer.parseInt(args[++i]);            
      }else
      if ("-mode".equals(args[i]) && i< args.length - 1){
        mode = args[++i];            
      }else
      if ("-f".equals(args[i]) && i< args.length - 1){
        filename = args[++i];
      }else
      if ("-ks".equals(args[i]) && i< args.length - 1){
        KEYSTORE_FILE_NAME = args[++i];
      }else
      if ("-kp".equals(args[i]) && i< args.length - 1){
        KEYSTORE_PASS = args[++i];
      }
            
    }

                
    FTPSClient client = null;
    try {

      client = new FTPSClient(protocol, implicit);
      client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.err)));
      client.setRemoteVerificationEnabled(false);
      client.setConnectTimeout(timeout);
      // "-" selects a LazyTrustManager. Any other file name loads the JKS keystore twice and
      // installs the first trust manager and first key manager from it. With no -ks, no manager is
      // set and the client's own defaults stay in place.
      if ("-".equals(KEYSTORE_FILE_NAME)){
        client.setTrustManager(new zenvizo.util.LazyTrustManager(true));
      }else
      if (KEYSTORE_FILE_NAME != null){
        TrustManager trustManager = getTrustManagers()[0];
        client.setTrustManager(trustManager);

        KeyManager keyManager = getKeyManagers()[0];
        client.setKeyManager(keyManager);
      }

      System.out.println("Connecting to " + host + ":" + port + "...");
      client.connect(host, port);
      System.out.println("Connected to " + host + ":" + port);

      // After connection attempt, you should check the reply code to verify success.
      int reply = client.getReplyCode();
      System.out.println("reply code="+reply);    
      // A non-2xx greeting disconnects the client and ends the process with status 1 before any
      // login attempt.
      if (!FTPReply.isPositiveCompletion(reply)) {
        client.disconnect();
        System.err.println("FTP server refused connection.");
        System.exit(1);
      }
            
      if (!client.login(username, password)) {
        client.logout();
      }

      // Any mode value other than "pasv" selects active mode.
      if ("pasv".equals(mode))
        client.enterLocalPassiveMode();
      else
        client.enterLocalActiveMode();
            
                        
      // Under the FTPS standard, PBSZ 0 must come before PROT, and PROT P makes later data
      // connections encrypted. Only replies are logged here; failures do not stop the program.
      client.execPBSZ(0);
      System.err.println("execPBSZ reply code="+client.getReplyCode() + " [" + client.getReplyString() + "]");
      client.execPROT("P");
      System.err.println("execPROT reply code="+client.getReplyCode()  + " [" + client.getReplyString() + "]");

      client.pwd();
      // The listing below is of the root directory.
      client.changeWorkingDirectory("/");

      FTPFile[] files = client.listFiles();
      for(FTPFile file : files){
        System.err.println(file.getRawListing());
      }

      // The upload uses only the file's base name, so "-f data/a.txt" stores "a.txt" on the server
      // and reads it back into "a.txt.ftp" in the local working directory.
      if (filename != null){
        File file = new File(filename);
        client.storeFile(file.getName(), new FileInputStream(file));
        System.err.println("storeFile reply code="+client.getReplyCode() + " [" + client.getReplyString() + "]");
        client.retrieveFile(file.getName(), new FileOutputStream(file.getName()+".ftp"));
        System.err.println("retrieveFile reply code="+client.getReplyCode() + " [" + client.getReplyString() + "]");
      }

    } finally {
      // Disconnect errors are swallowed so they cannot hide an exception thrown from the try
      // block.
      if (client != null && client.isConnected()) {
        try {
          client.disconnect();
        } catch (IOException f) {
          // do nothing
        }
      }
    }
  }

  /**
   * Builds a TLS context from the keystore's trust managers only, with no key managers and the
   * default random source.
   */
  private static SSLContext getSSLContext() throws  KeyManagementException, 
                                                    KeyStoreException, 
                                                    NoSuchAlgorithmException, 
                                                    CertificateException, 
                                                    FileNotFoundException, 
                                                    UnrecoverableKeyException, 
                                                    IOException {
    TrustManager [] tm = getTrustManagers();
    System.err.println("Init SSL Context - tm=" + tm);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, tm, null);
    System.err.println("return SSL Context "+sslContext);
    return sslContext;
  }

  /**
   * Opens KEYSTORE_FILE_NAME as a JKS store and unlocks both the store and its private keys with
   * the same password. A wrong password or missing file surfaces as one of the declared
   * exceptions.
   */
  private static KeyManager[] getKeyManagers() throws  KeyStoreException, 
                                                       NoSuchAlgorithmException, 
                                                       CertificateException, 
                                                       FileNotFoundException, 
                                                       IOException, 
                                                       UnrecoverableKeyException {
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(new FileInputStream(KEYSTORE_FILE_NAME), KEYSTORE_PASS.toCharArray());
    KeyManagerFactory tmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    tmf.init(ks, KEYSTORE_PASS.toCharArray());
    System.err.println("KeyStore loaded from file "+KEYSTORE_FILE_NAME);
    return tmf.getKeyManagers();
  }
 
  /**
   * Loads the same JKS file again and builds trust managers from its certificates; the password is
   * used only to check the store's integrity.
   */
  private static TrustManager[] getTrustManagers() throws   KeyStoreException, 
                                                            NoSuchAlgorithmException, 
                                                            CertificateException, 
                                                            FileNotFoundException, 
                                                            IOException, 
                                                            UnrecoverableKeyException {
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(new FileInputStream(KEYSTORE_FILE_NAME), KEYSTORE_PASS.toCharArray());
    
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    System.err.println("TrustManager loaded from file "+KEYSTORE_FILE_NAME);
    return tmf.getTrustManagers();
  }


    


}
