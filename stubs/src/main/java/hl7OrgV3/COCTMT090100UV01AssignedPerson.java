package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type COCTMT090100UV01AssignedPerson of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class COCTMT090100UV01AssignedPerson extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "assignedPerson", "representedOrganization" };

	protected String[] order() {
		return ORDER;
	}

	public II[] getIdArray() {
		return children("id", II.class);
	}

	public COCTMT090100UV01Person getAssignedPerson() {
		return child("assignedPerson", COCTMT090100UV01Person.class);
	}

	public COCTMT150000UV02Organization getRepresentedOrganization() {
		return child("representedOrganization", COCTMT150000UV02Organization.class);
	}

	public void setAssignedPerson(COCTMT090100UV01Person val) {
		setChild("assignedPerson", val);
	}

	public void setRepresentedOrganization(COCTMT150000UV02Organization val) {
		setChild("representedOrganization", val);
	}
}
