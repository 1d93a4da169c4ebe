package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAMT101001UV01Person of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAMT101001UV01Person extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "name", "telecom", "administrativeGenderCode", "birthTime", "addr", "maritalStatusCode", "asOtherIDs", "birthPlace" };

	protected String[] order() {
		return ORDER;
	}

	public PN getNameArray(int i) {
		return child("name", i, PN.class);
	}

	public int sizeOfNameArray() {
		return count("name");
	}

	public CE getAdministrativeGenderCode() {
		return child("administrativeGenderCode", CE.class);
	}

	public CE getMaritalStatusCode() {
		return child("maritalStatusCode", CE.class);
	}

	public PRPAMT101001UV01OtherIDs addNewAsOtherIDs() {
		return addChild("asOtherIDs", PRPAMT101001UV01OtherIDs.class);
	}

	public PRPAMT101001UV01BirthPlace addNewBirthPlace() {
		return addChild("birthPlace", PRPAMT101001UV01BirthPlace.class);
	}

	public PN[] getNameArray() {
		return children("name", PN.class);
	}

	public void setNameArray(PN[] val) {
		setChildren("name", val);
	}

	public void setAdministrativeGenderCode(CE val) {
		setChild("administrativeGenderCode", val);
	}
}
