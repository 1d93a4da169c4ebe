package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Custodian of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Custodian extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "assignedCustodian" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040AssignedCustodian addNewAssignedCustodian() {
		return addChild("assignedCustodian", POCDMT000040AssignedCustodian.class);
	}
}
