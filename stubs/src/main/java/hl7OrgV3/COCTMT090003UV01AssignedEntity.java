package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type COCTMT090003UV01AssignedEntity of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class COCTMT090003UV01AssignedEntity extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "assignedPerson" };

	protected String[] order() {
		return ORDER;
	}

	public void setIdArray(II[] val) {
		setChildren("id", val);
	}

	public II addNewId() {
		return addChild("id", II.class);
	}

	public COCTMT090003UV01Person addNewAssignedPerson() {
		return addChild("assignedPerson", COCTMT090003UV01Person.class);
	}
}
