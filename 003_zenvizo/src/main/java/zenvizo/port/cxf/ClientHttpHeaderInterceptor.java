/*
 * Copies the HTTP headers listed in the shared ClientConfiguration into each outgoing message's
 * protocol header map, running in CXF's POST_PROTOCOL phase.
 */
package zenvizo.port.cxf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import zenvizo.util.ClassVersion;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * CXF interceptor adding HTTP headers in request.<br>
 * Also allows the digest authentication.
 */
@ClassVersion (date="04/06/2020", reason = "Digest Authorization")
public class ClientHttpHeaderInterceptor
extends
      AbstractPhaseInterceptor<Message>
{
  // Defaults to true, so the message class is printed for every message unless a caller clears it.
  public boolean debug = true;

  public ClientHttpHeaderInterceptor() {
    super(Phase.POST_PROTOCOL);
  }

  @Override
  public void handleMessage(Message message) {
    // check if HTTP Headers were added by the application before sending to service
    zenvizo.port.cxf.ClientConfiguration conf = zenvizo.port.cxf.ClientConfiguration.getConfig();
    if (conf.getHttpHeader() == null)
      return;
    Map<String, List> headers = (Map<String, List>) message.get(Message.PROTOCOL_HEADERS);
    if (debug)
       System.err.println ("ClientHttpHeaderInterceptor messageType " + message.getClass().getName());
    try {
      for (String h : conf.getHttpHeader()) {
        // Each entry is split at its first colon, name kept as is and value trimmed: X-Id: 42 sets
        // X-Id to a one-element list holding 42, replacing values already there; entries without a
        // colon are skipped.
        int sep = h.indexOf(':');
        if (sep != -1) {
          String name = h.substring(0, sep);
          String val = h.substring(sep+1).trim();
          headers.put (name, Collections.singletonList(val));
        }
      }
    }
    catch (Exception x) {
      // Any failure, including a missing header map, is only printed and the message still goes
      // on.
      x.printStackTrace();
    }
  }

  public void handleFault(Message message) {
    if (debug)
      System.err.println ("\tClientHttpHeaderInterceptor.handleFault " + message);
  }
}
