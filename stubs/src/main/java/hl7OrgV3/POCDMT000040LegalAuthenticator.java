package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040LegalAuthenticator of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040LegalAuthenticator extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "time", "signatureCode", "assignedEntity" };

	protected String[] order() {
		return ORDER;
	}

	public TS getTime() {
		return child("time", TS.class);
	}

	public TS addNewTime() {
		return addChild("time", TS.class);
	}

	public CS getSignatureCode() {
		return child("signatureCode", CS.class);
	}

	public CS addNewSignatureCode() {
		return addChild("signatureCode", CS.class);
	}

	public POCDMT000040AssignedEntity getAssignedEntity() {
		return child("assignedEntity", POCDMT000040AssignedEntity.class);
	}

	public POCDMT000040AssignedEntity addNewAssignedEntity() {
		return addChild("assignedEntity", POCDMT000040AssignedEntity.class);
	}
}
