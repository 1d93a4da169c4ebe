package zenvizo.port.cxf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.EndpointReferenceUtils;
import org.apache.cxf.ws.addressing.JAXWSAConstants;
import org.w3c.dom.Element;

import zenvizo.util.MethodInvisible;

/**
 * Configuration of a CXF client ({@link ClientBase}): endpoint and WSDL, SOAP version, HTTP
 * authentication and headers, timeouts (in seconds), TLS key and trust stores, WS-Security
 * (WSS4J actions, username token, signature with the key store), WS-Addressing reply address,
 * SOAP headers and attachments. The properties are set by name from the port's configuration.
 * The configuration of the call running in the current thread is given by {@link #getConfig()} to
 * the interceptors, the SOAP handler and the password callback.
 */
public class ClientConfiguration extends ConfigurationHelper implements InterceptorConfigurator {

  private static final InheritableThreadLocal<ClientConfiguration> config = new InheritableThreadLocal<ClientConfiguration>();

  public String[] soapVersionVal = {"soap1.1", "soap1.2"};
  public String[] passwordTypeVal = {"PasswordText", "PasswordDigest"};

  protected boolean debug;
  protected String url;
  protected String wsdlLocation;
  protected String soapVersion = "soap1.1";
  protected String httpUsername;
  protected String httpPassword;
  protected String[] httpHeader;
  protected int connectionTimeout;
  protected int receiveTimeout;
  protected String keyStore;
  protected String keyStorePassword;
  protected String keyStoreType = "JKS";
  protected String keyAlias;
  protected String trustStore;
  protected String trustStorePassword;
  protected String securityAction;
  protected String outUsername;
  protected String passwordToken;
  protected String passwordType = "PasswordText";
  protected String wsAddressing;
  protected SoapHeader[] soapHeader;
  protected String attachmentDir;
  protected List<OutAttachment> outAttachment = new ArrayList<OutAttachment>();
  protected HTTPConduit httpConduit;

  /**
   * The configuration of the client call running in this thread.
   */
  @MethodInvisible("true")
  public static ClientConfiguration getConfig() {
    return config.get();
  }

  public void setDebug(boolean val) { debug = val; }
  public boolean getDebug() { return debug; }
  public void setUrl(String val) { url = val; }
  public String getUrl() { return url; }
  public void setWsdlLocation(String val) { wsdlLocation = val; }
  public String getWsdlLocation() { return wsdlLocation; }
  public void setSoapVersion(String val) { soapVersion = val; }
  public String getSoapVersion() { return soapVersion; }
  public void setHttpUsername(String val) { httpUsername = val; }
  public String getHttpUsername() { return httpUsername; }
  public void setHttpPassword(String val) { httpPassword = val; }
  public String getHttpPassword() { return plain(httpPassword); }
  /** HTTP headers, each "name:value". */
  public void setHttpHeader(String[] val) { httpHeader = val; }
  public String[] getHttpHeader() { return httpHeader; }
  public void setConnectionTimeout(int val) { connectionTimeout = val; }
  public int getConnectionTimeout() { return connectionTimeout; }
  public void setReceiveTimeout(int val) { receiveTimeout = val; }
  public int getReceiveTimeout() { return receiveTimeout; }
  public void setKeyStore(String val) { keyStore = val; }
  public void setKeyStorePassword(String val) { keyStorePassword = val; }
  public String getKeyStorePassword() { return keyStorePassword; }
  public void setKeyStoreType(String val) { keyStoreType = val; }
  /** Alias of the key signing the outgoing messages. */
  public void setKeyAlias(String val) { keyAlias = val; }
  public void setTrustStore(String val) { trustStore = val; }
  public void setTrustStorePassword(String val) { trustStorePassword = val; }
  /** WSS4J actions of the outgoing messages, e.g. "UsernameToken Timestamp Signature". */
  public void setSecurityAction(String val) { securityAction = val; }
  /** User of the username token of the outgoing messages. */
  public void setOutUsername(String val) { outUsername = val; }
  public void setOutPassword(String val) { passwordToken = val; }
  public String getPasswordToken() { return plain(passwordToken); }
  public void setPasswordType(String val) { passwordType = val; }
  /** WS-Addressing on; a URL sets the wsa:ReplyTo address (else anonymous). */
  public void setWsAddressing(String val) { wsAddressing = val; }
  public String getWsAddressing() { return wsAddressing; }
  public void setSoapHeader(SoapHeader[] val) { soapHeader = val; }
  public void addSoapHeader(SoapHeader val) {
    List<SoapHeader> all = new ArrayList<SoapHeader>();
    if (soapHeader != null)
      all.addAll(java.util.Arrays.asList(soapHeader));
    all.add(val);
    soapHeader = all.toArray(new SoapHeader[all.size()]);
  }
  /** Folder where the attachments given as data are written. */
  public void setAttachmentDir(String val) { attachmentDir = val; }
  public void addOutAttachment(OutAttachment val) { outAttachment.add(val); }

  /**
   * Writes the document to a file of the attachment folder and attaches it to the method's calls.
   */
  public void addOutAttachmentData(String doc, String method) throws java.io.IOException {
    File dir = new File(attachmentDir != null ? attachmentDir : System.getProperty("java.io.tmpdir"));
    dir.mkdirs();
    File f = File.createTempFile("att", ".xml", dir);
    java.nio.file.Files.write(f.toPath(), doc.getBytes("UTF-8"));
    addOutAttachment(new OutAttachment(f.getAbsolutePath(), method));
  }

  private static String plain(String val) {
    try {
      return toPlainText(val);
    }
    catch (IllegalArgumentException | UnsupportedOperationException x) {
      return val;
    }
  }

  private static String methodName(String sign) {
    int br = sign.indexOf('(');
    String s = br == -1 ? sign : sign.substring(0, br);
    return s.substring(Math.max(s.lastIndexOf('.'), s.lastIndexOf(' ')) + 1);
  }

  /**
   * Makes this the thread's configuration and forgets the attachments of the previous response.
   */
  protected void resetInAttachments(Object client) {
    config.set(this);
    ((BindingProvider) client).getResponseContext().remove(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
  }

  /**
   * Attaches the files given for the called method to the request.
   */
  protected void addAttachments(Object client, String signature) {
    Map<String, DataHandler> atts = new HashMap<String, DataHandler>();
    for (OutAttachment oa : outAttachment) {
      if (oa.getMethod() == null || methodName(oa.getMethod()).equals(methodName(signature))) {
        File f = new File(oa.getFileName());
        atts.put(f.getName(), new DataHandler(new FileDataSource(f)));
      }
    }
    if (!atts.isEmpty())
      ((BindingProvider) client).getRequestContext().put(MessageContext.OUTBOUND_MESSAGE_ATTACHMENTS, atts);
  }

  /**
   * The attachments (DataHandler) of the last response.
   */
  public Object[] getInAttachment(Object client) {
    Map<?, ?> atts = (Map<?, ?>) ((BindingProvider) client).getResponseContext().get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
    return atts == null ? new Object[0] : atts.values().toArray();
  }

  private HTTPConduit conduit(Object client) {
    if (httpConduit == null)
      httpConduit = (HTTPConduit) ClientProxy.getClient(client).getConduit();
    return httpConduit;
  }

  protected void configureHttpAuth(Object client) {
    if (httpUsername == null)
      return;
    AuthorizationPolicy ap = new AuthorizationPolicy();
    ap.setUserName(httpUsername);
    ap.setPassword(getHttpPassword());
    conduit(client).setAuthorization(ap);
  }

  /**
   * For https: the key and trust managers of the key and trust stores, and the timeouts.
   */
  protected void configureSSL(Object client) throws java.security.GeneralSecurityException, java.io.IOException {
    if (url == null || !url.startsWith("https:"))
      return;
    TLSClientParameters tls = new TLSClientParameters();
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
    HTTPConduit c = conduit(client);
    c.setTlsClientParameters(tls);
    HTTPClientPolicy policy = new HTTPClientPolicy();
    if (connectionTimeout > 0)
      policy.setConnectionTimeout(connectionTimeout * 1000L);
    if (receiveTimeout > 0)
      policy.setReceiveTimeout(receiveTimeout * 1000L);
    c.setClient(policy);
  }

  private KeyStore load(String file, String pwd) throws java.security.GeneralSecurityException, java.io.IOException {
    KeyStore ks = KeyStore.getInstance(keyStoreType);
    try (InputStream in = new FileInputStream(file)) {
      ks.load(in, pwd == null ? null : pwd.toCharArray());
    }
    return ks;
  }

  protected void configureAddressing(Object client) {
    if (wsAddressing == null || !wsAddressing.contains("://"))
      return;
    AddressingProperties maps = new AddressingProperties();
    maps.setReplyTo(EndpointReferenceUtils.getEndpointReference(wsAddressing));
    ((BindingProvider) client).getRequestContext().put(JAXWSAConstants.CLIENT_ADDRESSING_PROPERTIES, maps);
  }

  protected void addSoapHeaders(Object client) throws java.io.IOException {
    if (soapHeader == null || soapHeader.length == 0)
      return;
    org.w3c.dom.Document doc;
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
    catch (javax.xml.parsers.ParserConfigurationException x) {
      throw new java.io.IOException(x);
    }
    List<Header> headers = new ArrayList<Header>();
    for (SoapHeader sh : soapHeader) {
      String qn = sh.getPrefix() == null ? sh.getLocalPart() : sh.getPrefix() + ":" + sh.getLocalPart();
      Element e = doc.createElementNS(sh.getNamespaceURI(), qn);
      if (sh.getValue() != null)
        e.setTextContent(sh.getValue());
      headers.add(new Header(new QName(sh.getNamespaceURI(), sh.getLocalPart()), e));
    }
    ((BindingProvider) client).getRequestContext().put(Header.HEADER_LIST, headers);
  }

  private String outAction() {
    if (securityAction != null)
      return securityAction;
    return outUsername != null ? "UsernameToken" : null;
  }

  private void putCrypto(Map<String, Object> props, String key, String store, String pwd, String alias) {
    Properties p = new Properties();
    p.put("org.apache.wss4j.crypto.provider", "org.apache.wss4j.common.crypto.Merlin");
    p.put("org.apache.wss4j.crypto.merlin.keystore.file", store);
    p.put("org.apache.wss4j.crypto.merlin.keystore.type", keyStoreType);
    if (pwd != null)
      p.put("org.apache.wss4j.crypto.merlin.keystore.password", pwd);
    if (alias != null)
      p.put("org.apache.wss4j.crypto.merlin.keystore.alias", alias);
    props.put(key + "PropRefId", key + "Crypto");
    props.put(key + "Crypto", p);
  }

  public Map<String, Object> configureOut() {
    config.set(this);
    validateProperties();
    String action = outAction();
    if (action == null)
      return null;
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("action", action);
    props.put("passwordCallbackRef", new ClientPasswordCallback());
    if (outUsername != null)
      props.put("user", outUsername);
    props.put("passwordType", passwordType);
    if (action.contains("Signature")) {
      props.put("signatureUser", keyAlias);
      putCrypto(props, "signature", keyStore, plain(keyStorePassword), keyAlias);
    }
    if (action.contains("Encrypt") && trustStore != null)
      putCrypto(props, "encryption", trustStore, plain(trustStorePassword), null);
    return props;
  }

  /**
   * The response is checked for the actions of the request but the username token.
   */
  public Map<String, Object> configureIn() {
    String action = outAction();
    if (action == null)
      return null;
    action = action.replace("UsernameToken", "").trim().replaceAll("\\s+", " ");
    if (action.length() == 0)
      return null;
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("action", action);
    props.put("passwordCallbackRef", new ClientPasswordCallback());
    String store = trustStore != null ? trustStore : keyStore;
    String pwd = trustStore != null ? trustStorePassword : keyStorePassword;
    if (store != null)
      putCrypto(props, "signatureVerification", store, plain(pwd), null);
    if (action.contains("Encrypt") && keyStore != null)
      putCrypto(props, "decryption", keyStore, plain(keyStorePassword), keyAlias);
    return props;
  }

  /**
   * The SAAJ model is built before the WS-Security check, for the SOAP handlers.
   */
  public void addInterceptors(List<Interceptor<? extends Message>> interceptors) {
    interceptors.add(new SAAJInInterceptor());
  }

  public void validateProperties() {
    if (!java.util.Arrays.asList(soapVersionVal).contains(soapVersion))
      throw new IllegalArgumentException("soapVersion " + soapVersion);
    if (!java.util.Arrays.asList(passwordTypeVal).contains(passwordType))
      throw new IllegalArgumentException("passwordType " + passwordType);
    String action = outAction();
    if (action != null && action.contains("Signature") && keyStore == null)
      throw new IllegalArgumentException("keyStore is required to sign");
  }
}
