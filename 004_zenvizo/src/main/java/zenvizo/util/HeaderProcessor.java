package zenvizo.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface to process a header of a request
 *
 */
public interface HeaderProcessor {
	
	/**
	 * Receives the url, request and header as bytes along with the servlet request, and returns
	 * the header bytes to use.
	 */
	public byte[] processHeader(byte[] url, byte[] req, byte[] header, HttpServletRequest httpRequest);
	
}
