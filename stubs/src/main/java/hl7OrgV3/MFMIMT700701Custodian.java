package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type MFMIMT700701Custodian of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class MFMIMT700701Custodian extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "assignedEntity" };

	protected String[] order() {
		return ORDER;
	}

	public COCTMT090003UV01AssignedEntity addNewAssignedEntity() {
		return addChild("assignedEntity", COCTMT090003UV01AssignedEntity.class);
	}
}
