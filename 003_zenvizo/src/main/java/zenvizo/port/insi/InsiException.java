package zenvizo.port.insi;

/**
 * A SOAP fault answered by the INSi service (the national patient identity service), as read by
 * InsiPortHandler: the message is the error's text, with its code and severity from the fault
 * detail, and the fault's reason and sub-code.
 */
public class InsiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	String code;
	String severity;
	String reason;
	String subCode;

	public InsiException(String message) {
		super(message);
	}

	public void setCode(String val) { code = val; }
	public String getCode() { return code; }
	public void setSeverity(String val) { severity = val; }
	public String getSeverity() { return severity; }
	public void setReason(String val) { reason = val; }
	public String getReason() { return reason; }
	public void setSubCode(String val) { subCode = val; }
	public String getSubCode() { return subCode; }
}
