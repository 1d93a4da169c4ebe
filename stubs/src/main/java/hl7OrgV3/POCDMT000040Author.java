package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Author of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Author extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "functionCode", "time", "assignedAuthor" };

	protected String[] order() {
		return ORDER;
	}

	public CE getFunctionCode() {
		return child("functionCode", CE.class);
	}

	public TS getTime() {
		return child("time", TS.class);
	}

	public TS addNewTime() {
		return addChild("time", TS.class);
	}

	public POCDMT000040AssignedAuthor getAssignedAuthor() {
		return child("assignedAuthor", POCDMT000040AssignedAuthor.class);
	}

	public POCDMT000040AssignedAuthor addNewAssignedAuthor() {
		return addChild("assignedAuthor", POCDMT000040AssignedAuthor.class);
	}
}
