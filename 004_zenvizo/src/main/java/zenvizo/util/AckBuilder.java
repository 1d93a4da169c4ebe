/*
 * Contract for turning content, detail and a debug flag into response bytes.
 */
package zenvizo.util;

public interface AckBuilder {
	public byte[] buildResponse(String content, String detail, boolean debug);
}
