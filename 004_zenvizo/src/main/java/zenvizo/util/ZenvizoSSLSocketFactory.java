package zenvizo.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * <p>
 * An extended <a
 * href="http://java.sun.com/j2se/1.4.2/docs/api/javax/net/ssl/SSLSocketFactory.html">SSLSocketFactory</a>
 * used to accept all certificate issued by the server. It uses a <a
 * href="http://java.sun.com/j2se/1.4.2/docs/api/javax/net/ssl/TrustManager.html">TrustManager</a>:
 * you can use your own or the default zenvizo's LazyTrustManager (the default
 * one).
 * </p>
 * <p>
 * ZenvizoSSLSocketFactory does not look for a keystore. If this factory is used
 * with a LazyTrustManager it does not look for a truststore (ie a keystore used
 * to save all the server certificates chain (client mode) or all the client
 * certificates chain (server mode).<br/>
 * The only way to use it with a KeyManager is to set a keystore during the
 * java envoronment setting.
 * </p>
 * 
 * @see zenvizo.util.LazyTrustManager
 */
@ClassVersion(date = { "10/09/2021", "07/10/2021" }, reason = { "sslType is now TLS + add enabledProtocols & enabledCipherSUites", "add -DJBSSL_SF_DEBUG / -DJBSSL_TLS_VERSION / -DJBSSL_TLS_CIPHER" })
public class ZenvizoSSLSocketFactory extends SSLSocketFactory {

  /** factory used to generate SSLSocket */
  protected SSLSocketFactory factory;

  /** debug mode */
  protected boolean debug;

  /** debug writer (used id debug mode is ON) */
  protected PrintWriter debugWriter = new PrintWriter(System.err, true);

  /** keyManager */
  protected KeyManager[] keyManager;

  /** trustManager */
  protected TrustManager[] trustManager;

  /** SSLParameters * */
  protected SSLParameters sslParameters;

  /** host (used to set the SNI extension) */
  protected String host;

  /** SSLType */
  protected String sslType = "TLS";
  
  
  /** enabled protocols */
  protected String jbEnabledProtocols;
  
  /** enabled cipher suites */
  protected String jbEnabledCipherSUites;

  /** trustall flag */
  protected boolean trustAll;

  protected FactoryInfo fi = new FactoryInfo();

  /**
   * Constructor
   * 
   */
  public ZenvizoSSLSocketFactory() {
    if ("true".equals(System.getProperty("JBSSL_SF_DEBUG"))) {
      this.debug = true;
    }
    if (System.getProperty("JBSSL_TLS_VERSION") != null) {
      this.jbEnabledProtocols = System.getProperty("JBSSL_TLS_VERSION");
    }
    if (System.getProperty("JBSSL_TLS_CIPHER") != null) {
      this.jbEnabledCipherSUites = System.getProperty("JBSSL_TLS_CIPHER");
    }
  }

  /**
   * Constructor
   * 
   * @param debug debug flag
   */
  public ZenvizoSSLSocketFactory(boolean debug) {
    this.debug = debug;
    if (System.getProperty("JBSSL_TLS_VERSION") != null) {
      this.jbEnabledProtocols = System.getProperty("JBSSL_TLS_VERSION");
    }
    if (System.getProperty("JBSSL_TLS_CIPHER") != null) {
      this.jbEnabledCipherSUites = System.getProperty("JBSSL_TLS_CIPHER");
    }
  }

  /**
   * Protected constructor
   * 
   * @param trustAllValue trust all flag in String format
   */
  protected ZenvizoSSLSocketFactory(String trustAllValue) {
    this.trustAll = "true".equals(trustAllValue);

    if ("true".equals(System.getProperty("JBSSL_SF_DEBUG"))) {
      this.debug = true;
    }

    if (System.getProperty("JBSSL_TLS_VERSION") != null) {
      this.jbEnabledProtocols = System.getProperty("JBSSL_TLS_VERSION");
      if (debug) {
        System.err.println("VERSION=" + this.jbEnabledProtocols);
      }
    }
    if (System.getProperty("JBSSL_TLS_CIPHER") != null) {
      this.jbEnabledCipherSUites = System.getProperty("JBSSL_TLS_CIPHER");
      if (debug) {
        System.err.println("CIPHER=" + this.jbEnabledCipherSUites);
      }
    }

    createFactory();
  }

  /**
   * Return debug flag.
   * 
   * @return debug flag
   */
  public boolean isDebug() {
    return debug;
  }

  /**
   * Set debug flag.
   * 
   * @param debug debug flag
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Return debug writer.
   * 
   * @return debug writer
   */
  public PrintWriter getDebugWriter() {
    return debugWriter;
  }

  /**
   * Set debug writer
   * 
   * @param debugWriter
   */
  public void setDebugWriter(PrintWriter debugWriter) {
    this.debugWriter = debugWriter;
  }

  /**
   * @return the sslType
   */
  public String getSslType() {
    return sslType;
  }

  /**
   * @param sslType the sslType to set
   */
  public void setSslType(String sslType) {
    this.sslType = sslType;
  }

  /**
   * @return the sslEnabledProtocols
   */
  public String getJbEnabledProtocols() {
    return jbEnabledProtocols;
  }

  /**
   * @param sslEnabledProtocols the sslEnabledProtocols to set
   */
  public void setJbEnabledProtocols(String sslEnabledProtocols) {
    this.jbEnabledProtocols = sslEnabledProtocols;
  }

  /**
   * @return the jbEnabledCipherSUites
   */
  public String getJbEnabledCipherSUites() {
    return jbEnabledCipherSUites;
  }

  /**
   * @param jbEnabledCipherSUites the jbEnabledCipherSUites to set
   */
  public void setJbEnabledCipherSUites(String jbEnabledCipherSUites) {
    this.jbEnabledCipherSUites = jbEnabledCipherSUites;
  }

  /**
   * Set host (used for SNI extension).
   * 
   * @param host host to set
   */
  public void setHost(String host) {
    this.host = host;

    if (!StringUtility.isEmpty(host)) {
      sslParameters = new SSLParameters();
      List sniHostNames = new ArrayList(1);
      sniHostNames.add(new SNIHostName(host));
      sslParameters.setServerNames(sniHostNames);
    }
  }

  /**
   * Return keyManager.
   * 
   * @return keyManager
   */
  public KeyManager[] getKeyManager() {
    return keyManager;
  }

  /**
   * Set keyManager.
   * 
   * @param keyManager keyManager to set
   */
  public void setKeyManager(KeyManager[] keyManager) {
    this.keyManager = keyManager;
  }

  /**
   * Return trustManager.
   * 
   * @return trustManager
   */
  public TrustManager[] getTrustManager() {
    return trustManager;
  }

  /**
   * Set trustManager.
   * 
   * @param trustManager trustManager to set
   */
  public void setTrustManager(TrustManager[] trustManager) {
    this.trustManager = trustManager;
  }

  /**
   * Return trustAll.
   * 
   * @return trustAll
   */
  public boolean isTrustAll() {
    return trustAll;
  }

  /**
   * Set trustAll.
   * 
   * @param trustAll trustAll to set
   */
  public void setTrustAll(boolean trustAll) {
    this.trustAll = trustAll;
  }

  /**
   * Returns the default SSL socket factory.
   * 
   * @see javax.net.ssl.SSLSocketFactory#getDefault()
   */
  public static SocketFactory getDefault() {
    return new ZenvizoSSLSocketFactory("true");
  }

  /*
   * @see javax.net.SocketFactory#createSocket()
   */
  public Socket createSocket() throws IOException {
    createFactory();

    SSLSocket socket = (SSLSocket) factory.createSocket();
    setSslOptions(socket);

    if (sslParameters != null) {
      socket.setSSLParameters(sslParameters);
    }

    return socket;
  }

  /*
   * @see javax.net.ssl.SSLSocketFactory#createSocket()
   */
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    createFactory();

    SSLSocket sslsocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
    setSslOptions(sslsocket);

    if (sslParameters != null) {
      sslsocket.setSSLParameters(sslParameters);
    }
    return sslsocket;
  }

  public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
    createFactory();
    SSLSocket socket = (SSLSocket) factory.createSocket(address, port, clientAddress, clientPort);

    setSslOptions(socket);

    if (sslParameters != null) {
      socket.setSSLParameters(sslParameters);
    }

    return socket;
  }

  /*
   * @see javax.net.ssl.SSLSocketFactory#createSocket()
   */
  public Socket createSocket(InetAddress address, int port) throws IOException {
    createFactory();

    SSLSocket socket = (SSLSocket) factory.createSocket(address, port);

    setSslOptions(socket);

    if (sslParameters != null) {
      socket.setSSLParameters(sslParameters);
    }

    return socket;
  }

  /*
   * @see javax.net.ssl.SSLSocketFactory#createSocket()
   */
  public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
    createFactory();
    SSLSocket socket = (SSLSocket) factory.createSocket(host, port, clientAddress, clientPort);
    setSslOptions(socket);

    if (sslParameters != null) {
      socket.setSSLParameters(sslParameters);
    }

    return socket;
  }

  /*
   * @see javax.net.ssl.SSLSocketFactory#createSocket()
   */
  public Socket createSocket(String host, int port) throws IOException {
    createFactory();

    SSLSocket socket = (SSLSocket) factory.createSocket(host, port);

    setSslOptions(socket);
    if (sslParameters != null) {
      socket.setSSLParameters(sslParameters);
    }

    return socket;
  }

  /**
   * Return the list of cipher suites which are enabled by default.
   * 
   * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
   */
  public String[] getDefaultCipherSuites() {
    createFactory();
    return factory.getSupportedCipherSuites();
  }

  /**
   * Returns the names of the SSL cipher suites which are currently supported by this
   * factory.
   * 
   * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
   */
  public String[] getSupportedCipherSuites() {
    createFactory();
    return factory.getSupportedCipherSuites();
  }

  /**
   * Set the SSL socket options.
   * 
   * @param securedSocket secured socket to set
   */
  protected void setSslOptions(SSLSocket securedSocket) {
    if (isDebug()) {
      this.debugWriter.println("ZenvizoSSLSocketFactory: setSslOptions : " + getJbEnabledProtocols());
    }
    if (!StringUtility.isEmpty(getJbEnabledProtocols())) {
      securedSocket.setEnabledProtocols(StringUtility.toArray(getJbEnabledProtocols(), ";", true));      
      if (isDebug()) {
        this.debugWriter.println("ZenvizoSSLSocketFactory: EnabledProtocols=" + getJbEnabledProtocols());
      }
    }
    if (!StringUtility.isEmpty(getJbEnabledCipherSUites())) {
      securedSocket.setEnabledCipherSuites(StringUtility.toArray(getJbEnabledCipherSUites(), ";", true));
      if (isDebug()) {
        this.debugWriter.println("ZenvizoSSLSocketFactory: EnabledCipherSuites=" + getJbEnabledCipherSUites());
      }
    }

    fi.setProtocol(StringUtility.ToString(securedSocket.getEnabledProtocols(), ";"));
    fi.setCipherSuites(StringUtility.ToString(securedSocket.getEnabledCipherSuites(), ";"));
  }

  /**
   * Create SSLSocketFactory.
   * 
   */
  protected void createFactory() {
    if (factory != null) {
      return;
    }

    try {
      if (this.trustManager == null && this.trustAll) {
        LazyTrustManager lazyTrustManager = new LazyTrustManager();
        lazyTrustManager.setDebug(this.debug);
        lazyTrustManager.setDebugWriter(this.debugWriter);
        this.trustManager = new TrustManager[] { lazyTrustManager };

        if (isDebug()) {
          this.debugWriter.println("ZenvizoSSLSocketFactory: will use LazyTrustManager");
        }
      }

      SSLContext sslcontext = SSLContext.getInstance(this.sslType);
      
      if (isDebug()) {
          this.debugWriter.println("ZenvizoSSLSocketFactory: sslcontext type=" + this.sslType);
      }
      
      sslcontext.init(this.keyManager, this.trustManager, new SecureRandom());
      this.factory = sslcontext.getSocketFactory();

    } catch (Exception ex) {
      if (this.debug) {
        ex.printStackTrace(debugWriter);
      }
      throw new IllegalStateException("Unable to create SSL context of type " + this.sslType, ex);
    }
  }

  /**
   * Return factory information.
   * 
   * @return factory information
   */
  public FactoryInfo getFactoryInfo() {
    return this.fi;
  }

  /**
   * <p>
   * Inner bean used to encapsulate information about the factory.
   * </p>
   */
  public class FactoryInfo {
    String protocol;
    String cipherSuites;

    /**
     * @return the protocol
     */
    public String getProtocol() {
      return this.protocol;
    }

    /**
     * @param protocol the protocol to set
     */
    public void setProtocol(String protocol) {
      this.protocol = protocol;
    }

    /**
     * @return the cipherSuites
     */
    public String getCipherSuites() {
      return this.cipherSuites;
    }

    /**
     * @param cipherSuites the cipherSuites to set
     */
    public void setCipherSuites(String cipherSuites) {
      this.cipherSuites = cipherSuites;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append("protocol=").append(this.protocol).append(" cipherSuites=").append(this.cipherSuites);

      return sb.toString();
    }
  }
}
