package zenvizo.tools.ftpd;

/**
 * A configuration value of the FTP daemon that is missing or wrong: its code (0 missing, 1 not
 * usable), the property and the value.
 */
public class ParseException extends Exception {

	private final int code;
	private final String property;
	private final String value;

	public ParseException(int code, String property, String value) {
		super((code == 0 ? "missing property " : "bad value for property ") + property + (value == null ? "" : " : " + value));
		this.code = code;
		this.property = property;
		this.value = value;
	}

	public int getCode() { return code; }
	public String getProperty() { return property; }
	public String getValue() { return value; }
}
