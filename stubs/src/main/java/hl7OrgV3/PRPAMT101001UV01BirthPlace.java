package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAMT101001UV01BirthPlace of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAMT101001UV01BirthPlace extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "addr" };

	protected String[] order() {
		return ORDER;
	}

	public AD addNewAddr() {
		return addChild("addr", AD.class);
	}
}
