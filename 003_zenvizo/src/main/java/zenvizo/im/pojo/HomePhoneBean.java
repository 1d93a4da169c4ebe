package zenvizo.im.pojo;

/**
 * A home phone (equipment P, use H).
 */
public class HomePhoneBean extends TelecomBean {

	private static final long serialVersionUID = 1L;

	public HomePhoneBean() {
		equipment = "P";
		use = "H";
	}
}
