package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040EntryRelationship of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040EntryRelationship extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "act", "observation", "observationMedia" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040Observation getObservation() {
		return child("observation", POCDMT000040Observation.class);
	}

	public POCDMT000040ObservationMedia getObservationMedia() {
		return child("observationMedia", POCDMT000040ObservationMedia.class);
	}
}
