package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040AssignedAuthor of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040AssignedAuthor extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "addr", "telecom", "assignedPerson", "representedOrganization" };

	protected String[] order() {
		return ORDER;
	}

	public II getIdArray(int i) {
		return child("id", i, II.class);
	}

	public int sizeOfIdArray() {
		return count("id");
	}

	public II addNewId() {
		return addChild("id", II.class);
	}

	public void removeId(int i) {
		removeChild("id", i);
	}

	public CE getCode() {
		return child("code", CE.class);
	}

	public CE addNewCode() {
		return addChild("code", CE.class);
	}

	public boolean isSetCode() {
		return has("code");
	}

	public void unsetCode() {
		removeChildren("code");
	}

	public AD getAddrArray(int i) {
		return child("addr", i, AD.class);
	}

	public int sizeOfAddrArray() {
		return count("addr");
	}

	public AD addNewAddr() {
		return addChild("addr", AD.class);
	}

	public void removeAddr(int i) {
		removeChild("addr", i);
	}

	public TEL getTelecomArray(int i) {
		return child("telecom", i, TEL.class);
	}

	public int sizeOfTelecomArray() {
		return count("telecom");
	}

	public TEL addNewTelecom() {
		return addChild("telecom", TEL.class);
	}

	public POCDMT000040Person getAssignedPerson() {
		return child("assignedPerson", POCDMT000040Person.class);
	}

	public POCDMT000040Person addNewAssignedPerson() {
		return addChild("assignedPerson", POCDMT000040Person.class);
	}

	public POCDMT000040Organization getRepresentedOrganization() {
		return child("representedOrganization", POCDMT000040Organization.class);
	}

	public POCDMT000040Organization addNewRepresentedOrganization() {
		return addChild("representedOrganization", POCDMT000040Organization.class);
	}
}
