package hl7OrgV3;

import java.util.List;

/**
 * Stand-in for the XMLBeans type AD of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class AD extends XmlNode {
	static final String[] ORDER = { "country", "state", "county", "city", "postalCode", "streetAddressLine", "houseNumber", "houseNumberNumeric", "streetName" };

	protected String[] order() {
		return ORDER;
	}

	public ADXP getCountryArray(int i) {
		return child("country", i, ADXP.class);
	}

	public int sizeOfCountryArray() {
		return count("country");
	}

	public ADXP addNewCountry() {
		return addChild("country", ADXP.class);
	}

	public ADXP getStateArray(int i) {
		return child("state", i, ADXP.class);
	}

	public int sizeOfStateArray() {
		return count("state");
	}

	public ADXP getCountyArray(int i) {
		return child("county", i, ADXP.class);
	}

	public int sizeOfCountyArray() {
		return count("county");
	}

	public ADXP getCityArray(int i) {
		return child("city", i, ADXP.class);
	}

	public int sizeOfCityArray() {
		return count("city");
	}

	public ADXP addNewCity() {
		return addChild("city", ADXP.class);
	}

	public ADXP getPostalCodeArray(int i) {
		return child("postalCode", i, ADXP.class);
	}

	public int sizeOfPostalCodeArray() {
		return count("postalCode");
	}

	public ADXP addNewPostalCode() {
		return addChild("postalCode", ADXP.class);
	}

	public ADXP getStreetAddressLineArray(int i) {
		return child("streetAddressLine", i, ADXP.class);
	}

	public int sizeOfStreetAddressLineArray() {
		return count("streetAddressLine");
	}

	public ADXP addNewStreetAddressLine() {
		return addChild("streetAddressLine", ADXP.class);
	}

	public ADXP getHouseNumberArray(int i) {
		return child("houseNumber", i, ADXP.class);
	}

	public int sizeOfHouseNumberArray() {
		return count("houseNumber");
	}

	public ADXP addNewHouseNumber() {
		return addChild("houseNumber", ADXP.class);
	}

	public ADXP getHouseNumberNumericArray(int i) {
		return child("houseNumberNumeric", i, ADXP.class);
	}

	public int sizeOfHouseNumberNumericArray() {
		return count("houseNumberNumeric");
	}

	public ADXP getStreetNameArray(int i) {
		return child("streetName", i, ADXP.class);
	}

	public int sizeOfStreetNameArray() {
		return count("streetName");
	}

	public ADXP addNewStreetName() {
		return addChild("streetName", ADXP.class);
	}

	public void setUse(List val) {
		StringBuilder sb = new StringBuilder();
		for (Object o : val)
			sb.append(sb.length() > 0 ? " " : "").append(o);
		setAttr("use", sb.toString());
	}

	public boolean isSetUse() {
		return hasAttr("use");
	}

	public ADXP[] getStreetAddressLineArray() {
		return children("streetAddressLine", ADXP.class);
	}

	public void setStreetAddressLineArray(ADXP[] val) {
		setChildren("streetAddressLine", val);
	}

	public ADXP[] getCityArray() {
		return children("city", ADXP.class);
	}

	public void setCityArray(ADXP[] val) {
		setChildren("city", val);
	}

	public ADXP[] getPostalCodeArray() {
		return children("postalCode", ADXP.class);
	}

	public void setPostalCodeArray(ADXP[] val) {
		setChildren("postalCode", val);
	}

	public ADXP[] getCountryArray() {
		return children("country", ADXP.class);
	}

	public void setCountryArray(ADXP[] val) {
		setChildren("country", val);
	}
}
