package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040AssociatedEntity of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040AssociatedEntity extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "addr", "telecom" };

	protected String[] order() {
		return ORDER;
	}

	public II addNewId() {
		return addChild("id", II.class);
	}

	public CE getCode() {
		return child("code", CE.class);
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

	public void setClassCode(String val) {
		setAttr("classCode", val);
	}
}
