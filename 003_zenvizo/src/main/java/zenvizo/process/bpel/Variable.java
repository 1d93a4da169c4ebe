/*
 * Declares a process variable with a message type, a type name and a keep flag that starts as
 * true. Transform reads the type, where text such as Order#header names one part of a message, to
 * create and set only that part of the variable's content.
 */
package zenvizo.process.bpel;

import zenvizo.util.ClassVersion;

@ClassVersion(date = "15/10/2010", reason = "Added keep flag to control if the var is saved (serialized) in the context")
public class Variable extends NamedDescription {
	String messageType;
	String type;
	boolean keep = true;

	public void setMessageType(String val) {
		messageType = val;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setType(String val) {
		type = val;
	}

	public String getType() {
		return type;
	}

	public boolean getKeep() {
		return keep;
	}

	public void setKeep(boolean val) {
		keep = val;
	}

	@Override
	public Object clone() {
		Variable var = new Variable();
		var.setName(getName());
		var.setDescriptionFrom(this);
		var.setMessageType(getMessageType());
		var.setType(getType());
		var.setKeep(getKeep());
		return var;
	}
}
