package zenvizo.port.cxf;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;

import zenvizo.server.CxfExecution;
import zenvizo.server.ServiceEndpointProxy;
import zenvizo.util.ClassVersion;

import org.apache.cxf.binding.soap.Soap12;
import org.apache.cxf.binding.soap.SoapBindingConfiguration;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;

/**
 * Superclass for {@link Server cxf server}
 *
 */
@ClassVersion(date = "04/06/2020", reason = "Digest Authorization")
public class ServerBase extends ServerConfiguration implements Runnable, ServiceEndpointProxy {
  /**
   * service implementor jndi name
   */
  protected String jndiName;
  /**
   * set the WebServiceContext
   */
  @Resource
  protected WebServiceContext context;
  /**
   * a factory for a Server object
   */
  protected JaxWsServerFactoryBean srvFactory;
  /**
   * Set by halt() and polled by the run() loop; the loop ends once this is true.
   */
  boolean halt;
  /**
   * Set only when run() leaves its loop; destroy() waits on it before stopping the server.
   */
  boolean stopped;
  /**
   * address (endpoint) where service is published
   */
  protected String location;
  Server server;
  Thread thisThread;

  /**
   * set the service implementor jndi name
   *
   * @param val <code>jndiName</code>
   */
  public void setJndiName(String val) {
    jndiName = val;
  }

  /**
   * set the endpoint address where service is published
   *
   * @param val the endpoint address
   */
  @Override
  public void setLocation(String val) {
    location = val;
  }

  /**
   * return the endpoint address where service is published
   */
  @Override
  public String getLocation() {
    return location;
  }

  /**
   * Return the WebServiceContext
   *
   * @return WebServiceContext
   */
  public WebServiceContext getWebServiceContext() {
    return context;
  }

  /**
   * initialize CXF server
   *
   * @throws Exception
   */
  public void initialize() throws Exception {
    srvFactory = new JaxWsServerFactoryBean();
    // SOAP 1.2
    if ("soap1.2".equals(getSoapVersion())) {
      SoapBindingConfiguration sbc = new SoapBindingConfiguration();
      sbc.setVersion(Soap12.getInstance());
      srvFactory.setBindingConfig(sbc);
    }
  }

  /**
   * execute the implementor method with parameters
   *
   * @param met method name
   * @param params method parameters
   * @throws Exception on method execution failure
   */
  protected Object execute(String met, Object[] params) throws Exception {
    // A new execution is created for each call, bound to the implementor's JNDI name.
    CxfExecution target = new CxfExecution(jndiName);

    //get the Message object out of WrappedMessageContext.
    WrappedMessageContext wmc = (WrappedMessageContext) context.getMessageContext();
    Message msg = wmc.getWrappedMessage();
    //create an instance of SOAPMessageContextImpl and set the context
    SOAPMessageContextImpl smci = new SOAPMessageContextImpl(msg);
    target.setMessageContext(smci);
    return target.execute(met, params);
  }

  /**
   * run until halt is requested
   */
  @Override
  public void run() {
    if (debug) {
      System.err.println("CXF server starting for " + getClass().getName() + " at " + getLocation());
    }
    // Recorded so that halt() can interrupt this thread's sleep; halt() relies on run() having
    // reached this point.
    thisThread = Thread.currentThread();
    server = srvFactory.create();
    if (debug) {
      System.err.println("CXF server started for " + getClass().getName() + " at "
        + server.getEndpoint().getEndpointInfo().getAddress());
    }
    // Keeps the thread alive while the server is published. It checks once per second, and an
    // interrupt from halt() wakes it early.
    while (!halt) {
      try {
        Thread.sleep(1000);
      } catch (Exception x) {
      }
    }
    // Tells destroy() that the run loop has exited.
    stopped = true;
  }

  /**
   * request halt and send interrupt signal
   */
  public void halt() {
    // The flag is set before the interrupt, so the woken loop sees it on its next check.
    halt = true;
    thisThread.interrupt();
  }

  /**
   * close the server
   */
  public void destroy() {
    // Nothing to close if run() never created the server.
    if (server == null) {
      return;
    }
    // The engine is taken before stopping the server; the casts require the Jetty HTTP transport.
    JettyHTTPDestination jettyDest = (JettyHTTPDestination) server.getDestination();
    JettyHTTPServerEngine jettyEngine = (JettyHTTPServerEngine) jettyDest.getEngine();
    // destroy() only goes past here after halt() has ended the run loop.
    while (!stopped) {
      try {
        Thread.sleep(200);
      } catch (Exception x) {
      }
    }
    server.stop();
    // wait until the server is stopped
    while (server.isStarted()) {
      try {
        Thread.sleep(100);
      } catch (Exception x) {
      }
    }
    // The Jetty engine is shut down only after the endpoint reports it is no longer started.
    jettyEngine.shutdown();
    // Cancels the configured nonce task, interrupting it if it is running.
    if (getNonceFuture() != null) {
      getNonceFuture().cancel(true);
    }
    if (debug) {
      System.err.println("Stopped CXF server at " + server.getEndpoint().getEndpointInfo().getAddress());
    }
  }
}
