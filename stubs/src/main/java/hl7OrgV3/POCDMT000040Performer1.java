package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Performer1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Performer1 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "functionCode", "time", "assignedEntity" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040AssignedEntity getAssignedEntity() {
		return child("assignedEntity", POCDMT000040AssignedEntity.class);
	}

	public POCDMT000040AssignedEntity addNewAssignedEntity() {
		return addChild("assignedEntity", POCDMT000040AssignedEntity.class);
	}

	public void setTypeCode(XServiceEventPerformer.Enum val) {
		setAttr("typeCode", val == null ? null : val.toString());
	}
}
