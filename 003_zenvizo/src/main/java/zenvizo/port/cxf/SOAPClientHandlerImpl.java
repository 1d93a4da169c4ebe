/*
 * JAX-WS SOAP handler that ClientBase attaches to each proxy it creates. When the shared
 * configuration's debug flag is set, it prints the message direction, the SOAP header elements
 * and, for responses, the attachment count. It does not change the message.
 */
package zenvizo.port.cxf;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.ProtocolException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import zenvizo.record.XmlUtility;

/**
 * SOAP handler of the CXF client printing the message headers when debug is on.
 */

public class SOAPClientHandlerImpl implements SOAPHandler<SOAPMessageContext> {

  /**
   * Returning null declares no header QNames as understood by this handler.
   */
  public Set<QName> getHeaders() {
    return null;
  }

  public void close(MessageContext mc) {
  }

  /**
   * Returning true lets fault processing continue through the rest of the chain.
   */
  public boolean handleFault(SOAPMessageContext mc) {
    return true;
  }
  
  public boolean handleMessage(SOAPMessageContext mc) {
    try {
      zenvizo.port.cxf.ClientConfiguration conf = zenvizo.port.cxf.ClientConfiguration.getConfig();
      boolean debug = conf.getDebug();
      // The standard JAX-WS outbound property tells requests apart from responses.
      Boolean outboundProperty = Boolean.valueOf((Boolean)mc.get ("javax.xml.ws.handler.message.outbound"));
      if (outboundProperty.booleanValue()) { // outgoing message is being sent
        if (debug)
          System.err.println ("SOAPClientHandler.handleMessage outgoing message" + mc);
        SOAPMessage sm = mc.getMessage();
        printHeaders (sm, debug);
      }
      else {  // incomming message
        if (debug)
          System.err.println ("SOAPClientHandler.handleMessage incomming messsage");
        SOAPMessage sm = mc.getMessage();
        printHeaders (sm, debug);
        if (debug)
          System.err.println ("SOAPClientHandler.handleMessage Attachments " + sm.countAttachments());
        if (sm.countAttachments() == 0) {
          if (debug)
            System.err.println ("\tNo Attachments");
        }
        if (debug)
          System.err.println ("\tAttachments got " + sm.countAttachments());
      }
    }
    catch (Exception x) {  // catch all exceptions
      // Any failure is rethrown as a JAX-WS ProtocolException so the runtime sees it rather than
      // the message passing on unnoticed.
      x.printStackTrace();
      ProtocolException pex = new ProtocolException (x);
      pex.initCause (x);
      throw pex;
    }

    return true;
  }
  
  /**
   * Strips one leading < and one trailing >, as in a Content-ID, then returns null if any listed
   * character remains: <report.pdf> gives report.pdf, <a/b.pdf> gives null.
   */
  private String checkFileName (String fn) {
    if (fn == null)
      return null;
    if (fn.startsWith("<")) fn = fn.substring(1);
    if (fn.endsWith(">")) fn = fn.substring(0, fn.length()-1);
    String[] ILLEGAL_CHARACTERS = { "/", "\n", "\r", "\t", "\0", "\f", "`", "?", "\"", "'", "<", ">", "*", "\\", "|", ":", "@", "," };
    for (int i=0; i<ILLEGAL_CHARACTERS.length; i++) { 
      if (fn.indexOf(ILLEGAL_CHARACTERS[i]) != -1)
        return null;
    }
    return fn;
  }

  private void printHeaders (SOAPMessage sm, boolean debug)
    throws javax.xml.soap.SOAPException {
    // Without debug the envelope is not even parsed.
    if (!debug)
      return;
    javax.xml.soap.SOAPPart sp = sm.getSOAPPart();
    javax.xml.soap.SOAPEnvelope se = sp.getEnvelope();
    javax.xml.soap.SOAPHeader header = se.getHeader();
    if (header == null)
      return;
    Iterator it = header.getChildElements();
    System.err.println ("Headers");
    int level = 0;
    int count = 0;
    while (it.hasNext()) {
      javax.xml.soap.SOAPHeaderElement he = (javax.xml.soap.SOAPHeaderElement) it.next();
      System.err.println ("\tSOAPHandler SOAPHeaderElement " + XmlUtility.toXml(he));
      Iterator it2 = he.getChildElements();
      // level counts header elements seen so far, so the first never gets a name/value line; from
      // the second on, one is printed when its first child is text, while a first child that is
      // not text skips the count, e.g. three headers where the second has a child element report
      // 2.
      level++;
      if (it2.hasNext() && level > 1) {
        javax.xml.soap.Node t = (javax.xml.soap.Node) it2.next();
        if (!(t instanceof javax.xml.soap.Text))
          continue;
        System.err.println ("\t" + he.getLocalName() + " val=" + t.getValue() + " uri=" 
          + he.getNamespaceURI() + " pref=" + he.getPrefix());
      }
      count++;
    }
    System.err.println ("Headers got " + count);
  }
  
}
