/*
 * CXF phase interceptor in the post-protocol-ending phase that rewrites the wsse:Security header
 * block of the exchange's outbound SOAP message so its soap:mustUnderstand attribute reads false.
 * Failures are printed and not rethrown.
 */
package zenvizo.port.mss;

import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Convert the field WsSecurity in SOAP header to be non mustUndertand.
 */
public class WsEditPolicyInterceptor extends AbstractPhaseInterceptor<Message> {
	public boolean debug;

	public WsEditPolicyInterceptor() {
		super("post-protocol-ending");
	}

	public void handleMessage(Message message) {
		SoapMessage sout = (SoapMessage) message;
		if (debug) {
			System.err.println("WsPolicyDisableInterceptor messageType "
					+ message.getClass().getName());
		}
		try {

			Exchange exchange = message.getExchange();
			// Works on the exchange's out message rather than the message passed in, wrapping it
			// in a SOAP message context to reach its SAAJ SOAPMessage.
			SOAPMessageContextImpl smci = new SOAPMessageContextImpl(
					exchange.getOutMessage());
			SOAPMessage xsout = smci.getMessage();
			SOAPHeader sh = xsout.getSOAPHeader();

			NodeList nl = sh.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				// Printed for every header node whether or not debug is set.
				System.err.println("\tHeader node: " + nl.item(i).getNodeName());
				// Matches on the qualified name, so only a block using the wsse prefix is found;
				// processing stops at the first one.
				if (nl.item(i).getNodeName().equals("wsse:Security")) {
					Element el = (Element) nl.item(i);
					el.removeAttribute("soap:mustUnderstand");
					el.setAttribute("soap:mustUnderstand", "false");
					return;
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void handleFault(Message messageParam) {
		System.err.println("\tAttachmentInInterceptor.handleFault "
				+ messageParam);
	}
}
