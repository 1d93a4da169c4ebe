package zenvizo.im.pojo;

/**
 * A part of an address: its type (A additional locator, S street, P post box, Z zip code, T town, L line …), value and the delimiter that follows it.
 */
public class AddressPart extends PojoBase {

	private static final long serialVersionUID = 1L;

	Address address;
	String partType;
	String partValue;
	String delimiter;

	public void setAddress(Address val) { address = val; }
	public Address getAddress() { return address; }
	public void setPartType(String val) { partType = val; }
	public String getPartType() { return partType; }
	public void setPartValue(String val) { partValue = val; }
	public String getPartValue() { return partValue; }
	public void setDelimiter(String val) { delimiter = val; }
	public String getDelimiter() { return delimiter; }
}
