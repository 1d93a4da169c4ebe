package com.dmp.security.vihf;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Stand-in for the VIHF kit's Helper (com.dmp.security.vihf, not served by any public registry):
 * makes the SOAP fault that refuses a request whose VIHF token is missing or wrong.
 */
public class Helper {
	private Helper() {
	}

	/** A SOAP 1.1 fault with the message as fault string and the WS-Security code as fault code. */
	public static SOAPFaultException createSOAPFaultException(String message, QName code) {
		try {
			SOAPFault fault = SOAPFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createFault(message, code);
			return new SOAPFaultException(fault);
		} catch (SOAPException x) {
			throw new IllegalStateException(message, x);
		}
	}
}
