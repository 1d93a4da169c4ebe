package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Component1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Component1 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "encompassingEncounter" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040EncompassingEncounter getEncompassingEncounter() {
		return child("encompassingEncounter", POCDMT000040EncompassingEncounter.class);
	}

	public POCDMT000040EncompassingEncounter addNewEncompassingEncounter() {
		return addChild("encompassingEncounter", POCDMT000040EncompassingEncounter.class);
	}
}
