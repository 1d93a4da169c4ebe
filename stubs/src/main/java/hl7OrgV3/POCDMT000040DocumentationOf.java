package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040DocumentationOf of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040DocumentationOf extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "serviceEvent" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040ServiceEvent getServiceEvent() {
		return child("serviceEvent", POCDMT000040ServiceEvent.class);
	}

	public POCDMT000040ServiceEvent addNewServiceEvent() {
		return addChild("serviceEvent", POCDMT000040ServiceEvent.class);
	}
}
