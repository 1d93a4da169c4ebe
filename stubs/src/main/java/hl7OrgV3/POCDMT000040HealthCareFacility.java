package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040HealthCareFacility of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040HealthCareFacility extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code" };

	protected String[] order() {
		return ORDER;
	}

	public CE addNewCode() {
		return addChild("code", CE.class);
	}
}
