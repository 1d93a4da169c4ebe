package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * An INS-C of a subject: an InstanceIdentifier of type INSC.
 */
public class InscBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String value;

	public void setValue(String val) { value = val; }
	public String getValue() { return value; }

	public InstanceIdentifier createPojo() {
		InstanceIdentifier ii = new InstanceIdentifier();
		ii.setType("INSC");
		ii.setValue(value);
		return ii;
	}
}
