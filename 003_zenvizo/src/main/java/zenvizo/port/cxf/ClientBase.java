/*
 * Builds and caches a CXF JAX-WS client proxy from the settings inherited from
 * ClientConfiguration, and adds helpers for logging errors and reducing method signatures.
 * configureClient assembles a JaxWsProxyFactoryBean with WS-Addressing, WSS4J out and in
 * interceptors, an HTTP header interceptor, the SOAP version, debug logging and a SOAP handler. It
 * creates the proxy at getUrl(), then applies HTTP auth, SSL, addressing, SOAP headers and
 * timeouts to it. setClientInterface and setServiceName must be called before the first
 * configureClient, since later calls return the cached proxy unchanged.
 */
package zenvizo.port.cxf;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;

import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapBindingConfiguration;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;

/**
 * A generic wrapper intended to provide support for invoking SOAP Services through the CXF 
 * Implementation of Java API for XML Web Services specification. The web services being invoked can 
 * provide different security options. The wrapper holds the implementation agnostic artifacts such as
 * client proxy instance, and configuration:
 * 
 * @see zenvizo.port.cxf.ClientConfiguration
 */
@ClassVersion (date="17/06/2020", reason = "The wsdl url is set on the factory.")
public class ClientBase 
extends 
ClientConfiguration
  {
  String portName;
  String activityName;
  // Cached proxy; once set, configureClient returns it without rereading any configuration.
  protected Object client;
  protected Class clientInterface;
  QName serviceName;

  protected Object configureClient (Class cliIntf)
  throws java.security.KeyStoreException, 
    java.security.NoSuchAlgorithmException, 
    java.io.FileNotFoundException, 
    java.security.UnrecoverableKeyException, 
    java.security.cert.CertificateException, 
    java.security.GeneralSecurityException,
    java.io.IOException
    {
    // Once a proxy exists, neither cliIntf nor any later configuration change has effect; a null
    // cliIntf falls back to the interface given to setClientInterface.
    if (client != null)
      return client;

    if (cliIntf == null) {
      cliIntf = clientInterface;
    }

    JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
    factory.setServiceClass(cliIntf);
    // The service name is applied only together with a WSDL location; without one the factory
    // works from the service class and address alone.
    if (wsdlLocation != null) {
      factory.setWsdlLocation(wsdlLocation);
      factory.setServiceName(serviceName);
    }
    
    if (getWsAddressing() != null) {
         factory.getFeatures().add(new WSAddressingFeature());
      if (debug)
        System.err.println ("CxfClient add WSAddressingFeature");
    }

    // A null map from configureOut means no WS-Security on requests; otherwise WSS4JOutInterceptor
    // sits before the HTTP header interceptor in the out list.
    Map props = configureOut();
    if (debug) System.err.println ("CxfClient.configureOutInterceptor " + props);
    if (props != null) {
      WSS4JOutInterceptor wssOut = new WSS4JOutInterceptor (props);
      factory.getOutInterceptors().add(wssOut);
    }

    if (getHttpHeader() != null) {
         ClientHttpHeaderInterceptor ci = new ClientHttpHeaderInterceptor();
      factory.getOutInterceptors().add(ci);
      if (debug)
        System.err.println ("CxfClient add ClientHttpHeaderInterceptor");
    }

    props = configureIn();
    if (debug) System.err.println ("CxfClient.configureInInterceptor " + props);
    // Interceptors from addInterceptors go in ahead of WSS4JInInterceptor, and are added only when
    // inbound security properties exist.
    if (props != null) {
      addInterceptors(factory.getInInterceptors());
      WSS4JInInterceptor wssIn = new WSS4JInInterceptor (props);
      factory.getInInterceptors().add(wssIn);
    }
    // Only the exact string soap1.2 selects SOAP 1.2; any other value keeps the factory's default
    // binding.
    if ("soap1.2".equals(getSoapVersion())) {
         SoapBindingConfiguration sbc = new SoapBindingConfiguration();
      sbc.setVersion (Soap12.getInstance());
      factory.setBindingConfig(sbc);
    }

    if (debug) {
      LoggingInInterceptor logIn = new LoggingInInterceptor();
      logIn.setPrettyLogging (true);
      factory.getInInterceptors().add(logIn);
      LoggingOutInterceptor logOut = new LoggingOutInterceptor();
      logOut.setPrettyLogging(true);
      factory.getOutInterceptors().add(logOut);
    }
    ArrayList<javax.xml.ws.handler.Handler> handlers = new ArrayList<>();
    SOAPClientHandlerImpl handler = new SOAPClientHandlerImpl();
    handlers.add(handler);
    factory.setHandlers(handlers);

    factory.setAddress (getUrl());
    client = factory.create();

    // These steps work on the created proxy, so they must follow factory.create().
    configureHttpAuth(client);
    configureSSL(client);
    configureAddressing (client);
    addSoapHeaders(client);
    if (getUrl().startsWith("https:")) {
      // timeouts are not set here for https
    }
    else if ( getReceiveTimeout() > 0 || getConnectionTimeout() > 0) {
      // The conduit is looked up from the proxy only when not already held, and reused otherwise.
      if (httpConduit == null) {
        org.apache.cxf.endpoint.Client cxfClient = org.apache.cxf.frontend.ClientProxy.getClient(client);
        httpConduit = (org.apache.cxf.transport.http.HTTPConduit) cxfClient.getConduit();
      }
      org.apache.cxf.transports.http.configuration.HTTPClientPolicy policy = 
        new org.apache.cxf.transports.http.configuration.HTTPClientPolicy(); 
      // Timeouts are configured in seconds and CXF takes milliseconds, so 30 becomes 30000; zero
      // or less leaves that timeout at the policy default, and the new policy replaces any client
      // policy already on the conduit.
      if (getConnectionTimeout() > 0)
        policy.setConnectionTimeout(getConnectionTimeout()*1000);
      if (getReceiveTimeout() > 0)
        policy.setReceiveTimeout(getReceiveTimeout()*1000);
      httpConduit.setClient(policy);
    }
    return client;
  }

  protected void setClientInterface (Class val) {
    this.clientInterface = val;
  }

  protected void setServiceName (QName val) {
    this.serviceName = val;
  }

  /**
   * Logs the error to the server log, or to the standard error when running standalone.
   */
  @MethodInvisible("true")
  public void log (Throwable x) {
    // Either standalone property sends the plain exception text to standard error, without a
    // structured record.
    if (System.getProperty("zenvizo.standalone") != null || System.getProperty("zenvizo.connector.standalone") != null) {
      System.err.println(x);
    }
    else {
      java.io.PrintWriter logWriter = zenvizo.server.Manager.getInstance().getLogWriter();
      zenvizo.util.LogRecord logRecord = zenvizo.server.Manager.getInstance().getLogRecord();
      logRecord.fill("error", "cxf.wscall");
      String sid = zenvizo.transaction.TxContext.getSessId();
      if (sid != null)
        logRecord.addField ("sess-id", sid);
      logRecord.addField("proxy", getClass().getName());
      String pn = null;
      // A failed JNDI lookup is ignored; the record then simply has no process field.
      try {
        javax.naming.InitialContext ic = new javax.naming.InitialContext();
        pn = (String)ic.lookup("java:comp/env/zenvizo/application");
      }
      catch (Exception e) {}
      if (pn != null)
        logRecord.addField ("process", pn);
      logRecord.setError(x);
      logWriter.print(logRecord);
      logWriter.flush();
    }
  } 

  @MethodInvisible("true")
  public void setPortName (String val) {
    portName = val;
  }

  @MethodInvisible("true")
  public String getPortName() {
    return portName;
  }

  @MethodInvisible("true")
  public void setActivityName (String val) {
    activityName = val;
  }

  @MethodInvisible("true")
  public String getActivityName() {
    return activityName;
  }

  // Reduces a signature to method name plus parameter types without spaces:
  // String:com.x.Svc.call(int, String) loses the part up to the first colon, keeps call( after the
  // last dot before the bracket, and becomes call(int,String); no parameters gives call().
  protected static String simplifySignature (String sign) {
    if (sign.indexOf(":") != -1)
      sign = sign.substring(sign.indexOf(":")+1); // skip optional type
    int sep = sign.indexOf("(");
    int dot = sign.lastIndexOf(".", sep);
    String mn = sign.substring (dot + 1, sep+1);
    StringBuilder sb = new StringBuilder (mn);
    String [] pt = getParametersType (sign);
    if (pt != null) {
      for (int i=0; i<pt.length; i++) {
        if (i > 0)
          sb.append (',');
        sb.append (pt[i]);
      }
    }
    sb.append(")");
    return sb.toString();
  }

  // Expects the text to end with the closing bracket, whose last character is dropped unchecked;
  // parameters split on spaces, tabs and commas, so int, String gives [int, String], and an empty
  // list gives null rather than an empty array.
  protected static String[] getParametersType (String signature) {
    if (signature.indexOf(":") != -1)
      signature = signature.substring(signature.indexOf(":")+1); // skip optional type
    int br = signature.indexOf("(");
    String pars = signature.substring (br+1, signature.length()-1);
    pars = pars.trim();
    if (pars.length() == 0)
      return null;
    StringTokenizer st = new StringTokenizer (pars, " \t,");
    ArrayList lst = new ArrayList();
    int sz = st.countTokens();
    for (int i=0; i<sz; i++) {
      String tok = st.nextToken();
      lst.add(tok);
    }
    return (String[])lst.toArray(new String[0]);
  }
  
}
