package zenvizo.im.pojo;

/**
 * An e-mail address (equipment E, use N).
 */
public class EMailBean extends TelecomBean {

	private static final long serialVersionUID = 1L;

	public EMailBean() {
		equipment = "E";
		use = "N";
	}
}
