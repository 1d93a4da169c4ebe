package zenvizo.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface to process a header of a request
 *
 */
public interface HeaderProcessor {
	
	/**
	 * Receives the raw data and the port's inbound header and footer as bytes along with the
	 * servlet request, and returns the header bytes to use.
	 */
	public byte[] processHeader(byte[] rawData, byte[] inboundHeader, byte[] inboundFooter, HttpServletRequest request);
	
}
