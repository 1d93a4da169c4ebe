package zenvizo.util;

/**
 * An error that a servlet answers with the given HTTP status code and message.
 */
public class HttpException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int httpCode;

	public HttpException(int httpCode, String message) {
		super(message);
		this.httpCode = httpCode;
	}

	/** The HTTP status code to answer with. */
	public int getHttpCode() {
		return httpCode;
	}
}
