/*
 * Describes one operand of an activity: a reference to a message, a variable or a constant, with a
 * message type, an optional port and a part path. Transform reads getMessage, getVariable and
 * getMessageType to decide what its emitted code fetches. The message type chooses between content
 * and properties. clone gives each copied activity its own operands.
 */
package zenvizo.process.bpel;

import zenvizo.util.ClassVersion;

@ClassVersion(date = "03/03/2010", reason = "Added text, if false the xpath assign will get the DomElements, otherwise, as before the values for the DomData nodes")
public class Value extends NamedDescription {
	/**
	 * Target codes for the four-argument constructor; a value matching none of them leaves all
	 * three references null.
	 */
	public static int MESSAGE = 0;
	public static int VARIABLE = 1;
	public static int CONSTANT = 2;

	String message;
	String variable;
	String constant;
	/**
	 * Default content makes Transform read getContent; any other value makes it read
	 * getProperties.
	 */
	String messageType = "content"; // default
	String port;
	String part;
	boolean text = true;

	public Value() {
	}

	/**
	 * Stores val in the field chosen by target and keeps the defaults when type or xpath is null,
	 * e.g. Value(VARIABLE, "v", null, "/a") yields variable v, type content, part /a.
	 */
	public Value(int target, String val, String type, String xpath) {
		if (target == MESSAGE)
			message = val;
		else if (target == VARIABLE)
			variable = val;
		else if (target == CONSTANT)
			constant = val;

		if (type != null)
			messageType = type;

		if (xpath != null)
			part = xpath;
	}

	public void setVariable(String v) {
		variable = v;
	}

	public String getVariable() {
		return variable;
	}

	public void setMessage(String v) {
		message = v;
	}

	public String getMessage() {
		return message;
	}

	public void setConstant(String v) {
		constant = v;
	}

	public String getConstant() {
		return constant;
	}

	public void setMessageType(String v) {
		messageType = v;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setPort(String v) {
		port = v;
	}

	public String getPort() {
		return port;
	}

	public void setPart(String v) {
		part = v;
	}

	public String getPart() {
		return part;
	}

	public void setText(boolean v) {
		text = v;
	}

	public boolean getText() {
		return text;
	}

	/**
	 * Only the first non-null of message, variable and constant is shown, e.g. message m of type
	 * content with part /a prints message-content:m[/a]; with none set only the part, if any,
	 * appears.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (message != null) {
			sb.append("message-").append(messageType).append(":")
					.append(message);
		} else if (variable != null)
			sb.append("variable-").append(messageType).append(":")
					.append(variable);
		else if (constant != null)
			sb.append("constant:").append(constant);

		if (part != null)
			sb.append("[").append(part).append("]");

		return sb.toString();
	}

	@Override
	public Object clone() {
		Value val = new Value();
		val.setName(getName());
		val.setDescriptionFrom(this);
		val.setVariable(getVariable());
		val.setMessage(getMessage());
		val.setConstant(getConstant());
		val.setMessageType(getMessageType());
		val.setPort(getPort());
		val.setPart(getPart());
		val.setText(getText());
		return val;
	}
}
