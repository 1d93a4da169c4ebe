package zenvizo.acp.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Raises the AplkException of an error code, with its text from the session's bundle.
 */
final class AplkError {

	private AplkError() {
	}

	/**
	 * @param code the error code, as text ("-351")
	 * @param detail an additional text (the server's message), or null
	 * @param severity 1 data, 2 message, 3 service, 5 server notice
	 * @param texts the texts of the codes, or null
	 */
	static void throwErr(final String code, final String detail, final int severity, final ResourceBundle texts)
			throws AplkException {
		String text = null;
		if (texts != null) {
			try {
				text = texts.getString(code);
			} catch (final MissingResourceException e) { }
		}
		if (text == null) {
			text = "ALPAGE error " + code;
		}
		if (detail != null) {
			text = text + ": " + detail;
		}
		int c;
		try {
			c = Integer.parseInt(code.trim());
		} catch (final NumberFormatException e) {
			c = 0;
		}
		throw new AplkException(c, text, severity);
	}
}
