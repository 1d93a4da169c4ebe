package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Location of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Location extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "healthCareFacility" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040HealthCareFacility addNewHealthCareFacility() {
		return addChild("healthCareFacility", POCDMT000040HealthCareFacility.class);
	}
}
