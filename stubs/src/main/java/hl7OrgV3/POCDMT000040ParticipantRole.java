package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040ParticipantRole of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040ParticipantRole extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code" };

	protected String[] order() {
		return ORDER;
	}

	public II[] getTemplateIdArray() {
		return children("templateId", II.class);
	}

	public II addNewTemplateId() {
		return addChild("templateId", II.class);
	}
}
