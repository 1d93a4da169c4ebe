package zenvizo.convert;

/**
 * Exception than can occurs parsing a base64 binary flow
 */
public class Base64FormatException extends Exception {

	public Base64FormatException(String msg) {
		super(msg);
	}
}
