package zenvizo.im.pojo;

/**
 * The birth of a subject: its place, address, and for a multiple birth the birth order.
 */
public class Birth extends PojoBase {

	private static final long serialVersionUID = 1L;

	ExtendedIdentity extendedIdentity;
	String place;
	Address birthAddress;
	boolean multipleBirth;
	int birthOrder;

	public void setExtendedIdentity(ExtendedIdentity val) { extendedIdentity = val; }
	public ExtendedIdentity getExtendedIdentity() { return extendedIdentity; }
	public void setPlace(String val) { place = val; }
	public String getPlace() { return place; }
	public void setBirthAddress(Address val) { birthAddress = val; }
	public Address getBirthAddress() { return birthAddress; }
	public void setMultipleBirth(boolean val) { multipleBirth = val; }
	public boolean getMultipleBirth() { return multipleBirth; }
	public void setBirthOrder(int val) { birthOrder = val; }
	public int getBirthOrder() { return birthOrder; }
}
