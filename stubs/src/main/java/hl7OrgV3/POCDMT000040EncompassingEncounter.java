package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040EncompassingEncounter of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040EncompassingEncounter extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "effectiveTime", "responsibleParty", "location" };

	protected String[] order() {
		return ORDER;
	}

	public II[] getIdArray() {
		return children("id", II.class);
	}

	public IVLTS addNewEffectiveTime() {
		return addChild("effectiveTime", IVLTS.class);
	}

	public POCDMT000040ResponsibleParty getResponsibleParty() {
		return child("responsibleParty", POCDMT000040ResponsibleParty.class);
	}

	public POCDMT000040Location addNewLocation() {
		return addChild("location", POCDMT000040Location.class);
	}
}
