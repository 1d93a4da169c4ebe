package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type MCCIMT000100UV01Organization of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class MCCIMT000100UV01Organization extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "name" };

	protected String[] order() {
		return ORDER;
	}

	public EN addNewName() {
		return addChild("name", EN.class);
	}
}
