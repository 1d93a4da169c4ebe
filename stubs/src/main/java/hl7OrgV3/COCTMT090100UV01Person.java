package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type COCTMT090100UV01Person of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class COCTMT090100UV01Person extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "name" };

	protected String[] order() {
		return ORDER;
	}

	public PN[] getNameArray() {
		return children("name", PN.class);
	}

	public PN getNameArray(int i) {
		return child("name", i, PN.class);
	}

	public int sizeOfNameArray() {
		return count("name");
	}

	public void setNameArray(PN[] val) {
		setChildren("name", val);
	}
}
