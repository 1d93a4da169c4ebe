package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type MFMIMT700701AuthorOrPerformer of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class MFMIMT700701AuthorOrPerformer extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "assignedPerson" };

	protected String[] order() {
		return ORDER;
	}

	public COCTMT090100UV01AssignedPerson getAssignedPerson() {
		return child("assignedPerson", COCTMT090100UV01AssignedPerson.class);
	}

	public void setTypeCode(XParticipationAuthorPerformer.Enum val) {
		setAttr("typeCode", val == null ? null : val.toString());
	}

	public void setAssignedPerson(COCTMT090100UV01AssignedPerson val) {
		setChild("assignedPerson", val);
	}
}
