package zenvizo.tools;

import java.io.IOException;

/**
 * An error of the card reader service: its message, and when the reader tells them the cause,
 * its return code and the operation that failed.
 */
public class SmartCardException extends IOException {

	private final String reason;
	private final String codeRetour;
	private final String operation;

	public SmartCardException(String message) {
		this(message, null, null, null);
	}

	public SmartCardException(String message, String cause, String codeRetour, String operation) {
		super(message + (cause != null ? " (" + cause + ")" : "") + (codeRetour != null ? " [code " + codeRetour + "]" : "")
				+ (operation != null ? " - " + operation : ""));
		this.reason = cause;
		this.codeRetour = codeRetour;
		this.operation = operation;
	}

	public String getReason() { return reason; }
	public String getCodeRetour() { return codeRetour; }
	public String getOperation() { return operation; }
}
