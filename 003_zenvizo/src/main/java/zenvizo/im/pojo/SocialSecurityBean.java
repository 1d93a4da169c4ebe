package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * A social security number (NIR) of a subject: an InstanceIdentifier of type SS.
 */
public class SocialSecurityBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String value;

	public void setValue(String val) { value = val; }
	public String getValue() { return value; }

	public InstanceIdentifier createPojo() {
		InstanceIdentifier ii = new InstanceIdentifier();
		ii.setType("SS");
		ii.setValue(value);
		return ii;
	}
}
