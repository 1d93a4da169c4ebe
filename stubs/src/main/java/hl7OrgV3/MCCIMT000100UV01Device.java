package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type MCCIMT000100UV01Device of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class MCCIMT000100UV01Device extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "name", "asAgent" };

	protected String[] order() {
		return ORDER;
	}

	public EN addNewName() {
		return addChild("name", EN.class);
	}

	public MCCIMT000100UV01Agent addNewAsAgent() {
		return addChild("asAgent", MCCIMT000100UV01Agent.class);
	}
}
