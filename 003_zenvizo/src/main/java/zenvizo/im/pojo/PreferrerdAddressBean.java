package zenvizo.im.pojo;

/**
 * A preferred address of a subject (the extended identity's addresses).
 */
public class PreferrerdAddressBean extends AddressBean {

	private static final long serialVersionUID = 1L;
}
