package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040ParentDocument1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040ParentDocument1 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id" };

	protected String[] order() {
		return ORDER;
	}

	public II addNewId() {
		return addChild("id", II.class);
	}
}
