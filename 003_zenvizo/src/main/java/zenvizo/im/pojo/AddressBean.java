package zenvizo.im.pojo;

import java.io.Serializable;

/**
 * The plain form of an Address; createPojo gives its address parts: H house number, S street,
 * A additional locator, Z zip code, T town, C country.
 */
public class AddressBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String houseNumber;
	String street;
	String additionalLocator;
	String zip;
	String town;
	String country;

	public void setHouseNumber(String val) { houseNumber = val; }
	public String getHouseNumber() { return houseNumber; }
	public void setStreet(String val) { street = val; }
	public String getStreet() { return street; }
	public void setAdditionalLocator(String val) { additionalLocator = val; }
	public String getAdditionalLocator() { return additionalLocator; }
	public void setZip(String val) { zip = val; }
	public String getZip() { return zip; }
	public void setTown(String val) { town = val; }
	public String getTown() { return town; }
	public void setCountry(String val) { country = val; }
	public String getCountry() { return country; }

	public Address createPojo() {
		Address a = new Address();
		addPart(a, "H", houseNumber);
		addPart(a, "S", street);
		addPart(a, "A", additionalLocator);
		addPart(a, "Z", zip);
		addPart(a, "T", town);
		addPart(a, "C", country);
		return a;
	}

	static void addPart(Address a, String type, String value) {
		if (value == null)
			return;
		AddressPart ap = new AddressPart();
		ap.setPartType(type);
		ap.setPartValue(value);
		a.getAddressPart().add(ap);
	}
}
