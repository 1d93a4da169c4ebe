package zenvizo.port.cxf;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.codec.binary.Hex;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.wss4j.common.ext.WSPasswordCallback;

import zenvizo.util.MethodInvisible;

/**
 * Configuration of a CXF server ({@link ServerBase}): SOAP version, HTTP authentication
 * (httpAuth NONE, BASIC or DIGEST, with the role httpUserRole of the server's users), the TLS key
 * and trust stores of an https location, WS-Security (WSS4J actions; a username token is checked
 * against the server's users). The generated endpoint sets the properties by name from the port's
 * configuration. {@link #getConfig()} gives the configuration of the endpoint that received the
 * message handled in the current thread.
 */
public class ServerConfiguration extends ConfigurationHelper implements InterceptorConfigurator {

  private static final ThreadLocal<ServerConfiguration> config = new ThreadLocal<ServerConfiguration>();
  private static ScheduledExecutorService nonceTimer;

  /** the properties that are set only for an https location */
  public static final String[] sslProperties = {"keyStore", "keyStorePassword", "keyStoreType", "trustStore", "trustStorePassword", "clientAuth"};

  public String[] soapVersionVal = {"soap1.1", "soap1.2"};
  public String[] httpAuthVal = {"NONE", "BASIC", "DIGEST"};

  protected boolean debug;
  protected String url;
  protected String soapVersion = "soap1.1";
  protected String httpAuth;
  protected String httpUserRole;
  protected String keyStore;
  protected String keyStorePassword;
  protected String keyStoreType = "JKS";
  protected String trustStore;
  protected String trustStorePassword;
  protected boolean clientAuth;
  protected String securityAction;
  protected int nonceValidity = 300;
  private volatile String nonce;
  private ScheduledFuture<?> nonceFuture;

  /**
   * The configuration of the endpoint whose message is handled in this thread.
   */
  @MethodInvisible("true")
  public static ServerConfiguration getConfig() {
    return config.get();
  }

  public void setDebug(boolean val) { debug = val; }
  public boolean getDebug() { return debug; }
  public void setUrl(String val) { url = val; }
  public String getUrl() { return url; }
  public void setSoapVersion(String val) { soapVersion = val; }
  public String getSoapVersion() { return soapVersion; }
  public void setHttpAuth(String val) { httpAuth = val; }
  public String getHttpAuth() { return httpAuth; }
  public void setHttpUserRole(String val) { httpUserRole = val; }
  public String getHttpUserRole() { return httpUserRole; }
  public void setKeyStore(String val) { keyStore = val; }
  public void setKeyStorePassword(String val) { keyStorePassword = val; }
  public void setKeyStoreType(String val) { keyStoreType = val; }
  public void setTrustStore(String val) { trustStore = val; }
  public void setTrustStorePassword(String val) { trustStorePassword = val; }
  public void setClientAuth(boolean val) { clientAuth = val; }
  public void setSecurityAction(String val) { securityAction = val; }
  /** seconds a DIGEST nonce stays valid */
  public void setNonceValidity(int val) { nonceValidity = val; }

  /**
   * The nonce of the DIGEST challenges, renewed every nonceValidity seconds.
   */
  @MethodInvisible("true")
  public String getNonce() {
    if (nonce == null)
      renewNonce();
    return nonce;
  }

  @MethodInvisible("true")
  public ScheduledFuture<?> getNonceFuture() {
    return nonceFuture;
  }

  private void renewNonce() {
    byte[] b = new byte[16];
    new SecureRandom().nextBytes(b);
    nonce = Hex.encodeHexString(b);
  }

  private static String plain(String val) {
    if (val == null)
      return null;
    try {
      return toPlainText(val);
    }
    catch (RuntimeException x) {
      return val;
    }
  }

  /**
   * Makes this the configuration of the messages' threads, then checks the HTTP authentication.
   */
  public void addHttpAuthInterceptor(List<Interceptor<? extends Message>> interceptors) {
    validateProperties();
    final ServerConfiguration self = this;
    ServerHttpAuthInterceptor auth = new ServerHttpAuthInterceptor();
    AbstractPhaseInterceptor<Message> setter = new AbstractPhaseInterceptor<Message>(Phase.RECEIVE) {
      @Override
      public void handleMessage(Message message) throws Fault {
        config.set(self);
      }
    };
    setter.addBefore(auth.getId());
    interceptors.add(setter);
    interceptors.add(auth);
    if ("DIGEST".equals(httpAuth) && nonceFuture == null) {
      renewNonce();
      synchronized (ServerConfiguration.class) {
        if (nonceTimer == null)
          nonceTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
              Thread t = new Thread(r, "cxf-nonce");
              t.setDaemon(true);
              return t;
            }
          });
      }
      nonceFuture = nonceTimer.scheduleAtFixedRate(new Runnable() {
        public void run() { renewNonce(); }
      }, nonceValidity, nonceValidity, TimeUnit.SECONDS);
    }
  }

  /**
   * WS-Security of the requests: the actions of securityAction; a username token's password is
   * the one of the server's user (with the role httpUserRole when set).
   */
  public Map<String, Object> configureIn() {
    if (securityAction == null)
      return null;
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("action", securityAction);
    props.put("passwordCallbackRef", new CallbackHandler() {
      public void handle(Callback[] callbacks) throws java.io.IOException {
        for (Callback c : callbacks) {
          if (c instanceof WSPasswordCallback) {
            WSPasswordCallback pc = (WSPasswordCallback) c;
            pc.setPassword(ServerAuthorizationBase.checkUser(pc.getIdentifier(), null, httpUserRole));
          }
        }
      }
    });
    return props;
  }

  /**
   * The responses are not secured.
   */
  public Map<String, Object> configureOut() {
    return null;
  }

  /**
   * The SAAJ model is built before the WS-Security check.
   */
  public void addInterceptors(List<Interceptor<? extends Message>> interceptors) {
    interceptors.add(new SAAJInInterceptor());
  }

  /**
   * The TLS parameters of the https location's port: the key and trust stores, client
   * authentication when clientAuth is set.
   */
  public void configureSSL() throws Exception {
    if (url == null || !url.startsWith("https:"))
      return;
    TLSServerParameters tls = new TLSServerParameters();
    if (keyStore != null) {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      String pwd = plain(keyStorePassword);
      kmf.init(load(keyStore, pwd), pwd == null ? null : pwd.toCharArray());
      tls.setKeyManagers(kmf.getKeyManagers());
    }
    if (trustStore != null) {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(load(trustStore, plain(trustStorePassword)));
      tls.setTrustManagers(tmf.getTrustManagers());
    }
    ClientAuthentication ca = new ClientAuthentication();
    ca.setRequired(clientAuth);
    ca.setWant(clientAuth);
    tls.setClientAuthentication(ca);
    JettyHTTPServerEngineFactory factory = BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class);
    URL u = new URL(url);
    factory.setTLSServerParametersForPort(u.getPort() == -1 ? u.getDefaultPort() : u.getPort(), tls);
  }

  private KeyStore load(String file, String pwd) throws java.security.GeneralSecurityException, java.io.IOException {
    KeyStore ks = KeyStore.getInstance(keyStoreType);
    try (InputStream in = new FileInputStream(file)) {
      ks.load(in, pwd == null ? null : pwd.toCharArray());
    }
    return ks;
  }

  public void validateProperties() {
    if (!Arrays.asList(soapVersionVal).contains(soapVersion))
      throw new IllegalArgumentException("soapVersion " + soapVersion);
    if (httpAuth != null && !Arrays.asList(httpAuthVal).contains(httpAuth))
      throw new IllegalArgumentException("httpAuth " + httpAuth);
  }
}
