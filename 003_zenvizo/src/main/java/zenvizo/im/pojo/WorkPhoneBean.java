package zenvizo.im.pojo;

/**
 * A work phone (equipment P, use W).
 */
public class WorkPhoneBean extends TelecomBean {

	private static final long serialVersionUID = 1L;

	public WorkPhoneBean() {
		equipment = "P";
		use = "W";
	}
}
