/*
 * Moves the attachments of an exchange's incoming message onto the outgoing response in CXF's
 * PRE_STREAM phase, before the message is written out. The inbound message is read through a SAAJ
 * SOAPMessage view, each AttachmentPart is turned into a CXF Attachment, and the inbound message's
 * attachments are then removed.
 */
package zenvizo.port.cxf;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

/**
 * CXF OUT interceptor moving the attachments of the incoming SOAP message to the outgoing message.
 */
public class ServerAttachmentOutInterceptor
extends
      AbstractPhaseInterceptor<Message>
{
  /**
   * Off by default; setDebug turns on printing of message classes and attachment contents.
   */
  public boolean debug = false;

  public void setDebug (boolean how) {
    debug = how;
  }

  public ServerAttachmentOutInterceptor() {
    super (org.apache.cxf.phase.Phase.PRE_STREAM);
  }

  @Override
  public void handleMessage(Message message) {
    SoapMessage sout = (SoapMessage)message;
    if (debug)
       System.err.println ("ServerAttachmentOut messageType " + message.getClass().getName());
    try {
      org.apache.cxf.message.Exchange exchange = message.getExchange();
      if (debug)
        System.err.println ("ServerAttachmentOut inMessage " + exchange.getInMessage().getClass().getName());
      org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl smci = 
        new org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl(exchange.getInMessage());
      SOAPMessage sin = smci.getMessage();
      Iterator wsAttach = sin.getAttachments();
      ArrayList<org.apache.cxf.message.Attachment> attachs = new ArrayList<>();
      while (wsAttach.hasNext()) {
        AttachmentPart ap = (AttachmentPart)wsAttach.next();
        // The data handler's name serves as attachment id and the same data handler is reused, so
        // the content is not copied.
        org.apache.cxf.attachment.AttachmentImpl ai = new org.apache.cxf.attachment.AttachmentImpl(ap.getDataHandler().getName(), ap.getDataHandler());
        attachs.add(ai);
        if (debug) {
          System.err.println ("\tServerAttachmentOut Added ap " + ap.getDataHandler().getContent());
        }
      }
      // The incoming attachments are cleared even when none were found; the outgoing list is set
      // only when at least one was moved, otherwise left as it was.
      sin.removeAllAttachments();
      if (attachs.size() > 0) {
        sout.setAttachments(attachs);
      }
      if (debug)
        System.err.println ("ServerAttachmentOut attachments " + sout.getAttachments());
    }
    catch (Exception x) {
      // Any failure is only printed and the response still goes out, without moved attachments if
      // the failure came before setAttachments.
      x.printStackTrace();
    }
  }

  public void handleFault(Message message) {
    if (debug)
      System.err.println ("\tServerAttachmentInInterceptor.handleFault " + message);
  }
}
