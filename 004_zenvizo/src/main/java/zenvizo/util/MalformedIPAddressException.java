package zenvizo.util;

/**
 * Thrown by IpAddress for a text that is not a dotted IPv4 address or mask.
 */
public class MalformedIPAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MalformedIPAddressException() {
		super("malformed IP address");
	}

	public MalformedIPAddressException(String message) {
		super(message);
	}
}
