package zenvizo.im.pojo;

/**
 * An emergency phone (equipment P, use E).
 */
public class EmergencyPhoneBean extends TelecomBean {

	private static final long serialVersionUID = 1L;

	public EmergencyPhoneBean() {
		equipment = "P";
		use = "E";
	}
}
