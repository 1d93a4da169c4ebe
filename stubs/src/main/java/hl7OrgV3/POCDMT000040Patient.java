package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Patient of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Patient extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "name", "administrativeGenderCode", "birthTime", "maritalStatusCode" };

	protected String[] order() {
		return ORDER;
	}

	public PN getNameArray(int i) {
		return child("name", i, PN.class);
	}

	public int sizeOfNameArray() {
		return count("name");
	}

	public PN addNewName() {
		return addChild("name", PN.class);
	}

	public CE getAdministrativeGenderCode() {
		return child("administrativeGenderCode", CE.class);
	}

	public boolean isSetAdministrativeGenderCode() {
		return has("administrativeGenderCode");
	}

	public TS getBirthTime() {
		return child("birthTime", TS.class);
	}

	public boolean isSetBirthTime() {
		return has("birthTime");
	}

	public CE getMaritalStatusCode() {
		return child("maritalStatusCode", CE.class);
	}

	public void unsetMaritalStatusCode() {
		removeChildren("maritalStatusCode");
	}
}
