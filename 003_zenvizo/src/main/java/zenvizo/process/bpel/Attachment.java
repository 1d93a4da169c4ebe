package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * A message attached to an operation's input or output.
 */
public class Attachment implements Serializable {
	String messageName;
	boolean readOnly;
	boolean mandatory;

	public void setMessageName(String val) { messageName=val; }
	public String getMessageName() { return messageName; }
	public void setReadOnly(boolean val) { readOnly=val; }
	public boolean getReadOnly() { return readOnly; }
	public void setMandatory(boolean val) { mandatory=val; }
	public boolean getMandatory() { return mandatory; }

	@Override
	public Object clone() {
		Attachment a=new Attachment();
		a.setMessageName(getMessageName());
		a.setReadOnly(getReadOnly());
		a.setMandatory(getMandatory());
		return a;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Attachment))
			return false;
		Attachment a=(Attachment) o;
		return (messageName==null ? a.messageName==null : messageName.equals(a.messageName))
			&& readOnly==a.readOnly && mandatory==a.mandatory;
	}

	@Override
	public int hashCode() {
		return messageName==null ? 0 : messageName.hashCode();
	}
}
