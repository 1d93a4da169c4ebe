package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAMT101001UV01IdentifiedPerson of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAMT101001UV01IdentifiedPerson extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "statusCode", "telecom", "addr", "identifiedPerson", "assigningOrganization" };

	protected String[] order() {
		return ORDER;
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

	public AD getAddrArray(int i) {
		return child("addr", i, AD.class);
	}

	public AD addNewAddr() {
		return addChild("addr", AD.class);
	}

	public int sizeOfAddrArray() {
		return count("addr");
	}

	public PRPAMT101001UV01Person getIdentifiedPerson() {
		return child("identifiedPerson", PRPAMT101001UV01Person.class);
	}

	public PRPAMT101001UV01Person addNewIdentifiedPerson() {
		return addChild("identifiedPerson", PRPAMT101001UV01Person.class);
	}

	public COCTMT150003UV03Organization addNewAssigningOrganization() {
		return addChild("assigningOrganization", COCTMT150003UV03Organization.class);
	}

	public II[] getIdArray() {
		return children("id", II.class);
	}

	public void setIdArray(II[] val) {
		setChildren("id", val);
	}

	public AD[] getAddrArray() {
		return children("addr", AD.class);
	}

	public void setAddrArray(AD[] val) {
		setChildren("addr", val);
	}

	public void setIdentifiedPerson(PRPAMT101001UV01Person val) {
		setChild("identifiedPerson", val);
	}
}
