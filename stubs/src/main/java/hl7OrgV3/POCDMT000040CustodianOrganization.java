package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040CustodianOrganization of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040CustodianOrganization extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "name", "telecom", "addr" };

	protected String[] order() {
		return ORDER;
	}

	public II addNewId() {
		return addChild("id", II.class);
	}

	public ON addNewName() {
		return addChild("name", ON.class);
	}

	public TEL addNewTelecom() {
		return addChild("telecom", TEL.class);
	}

	public AD addNewAddr() {
		return addChild("addr", AD.class);
	}
}
