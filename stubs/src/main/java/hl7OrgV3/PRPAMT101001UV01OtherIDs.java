package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAMT101001UV01OtherIDs of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAMT101001UV01OtherIDs extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040InfrastructureRootTypeId addNewTypeId() {
		return addChild("typeId", POCDMT000040InfrastructureRootTypeId.class);
	}

	public II addNewId() {
		return addChild("id", II.class);
	}
}
