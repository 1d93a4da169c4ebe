package zenvizo.acp.client;

/**
 * An error of the dialog with an ALPAGE server, local or returned by the server.
 */
public class AplkException extends Exception {

	static final long serialVersionUID = 1L;

	/** the error code, negative */
	int code;

	/** 1 data, 2 message, 3 service, 5 server notice */
	int severity;

	public AplkException(final int code, final String message, final int severity) {
		super(message);
		this.code = code;
		this.severity = severity;
	}

	public int getCode() {
		return code;
	}

	public int getSeverity() {
		return severity;
	}
}
