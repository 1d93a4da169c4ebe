package zenvizo.im.pojo;

/**
 * A mobile phone (equipment C).
 */
public class MobilePhoneBean extends TelecomBean {

	private static final long serialVersionUID = 1L;

	public MobilePhoneBean() {
		equipment = "C";
	}
}
