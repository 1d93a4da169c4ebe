package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAIN101001UV01MFMIMT700701Subject2 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAIN101001UV01MFMIMT700701Subject2 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "identifiedPerson" };

	protected String[] order() {
		return ORDER;
	}

	public PRPAMT101001UV01IdentifiedPerson getIdentifiedPerson() {
		return child("identifiedPerson", PRPAMT101001UV01IdentifiedPerson.class);
	}

	public PRPAMT101001UV01IdentifiedPerson addNewIdentifiedPerson() {
		return addChild("identifiedPerson", PRPAMT101001UV01IdentifiedPerson.class);
	}

	public void setIdentifiedPerson(PRPAMT101001UV01IdentifiedPerson val) {
		setChild("identifiedPerson", val);
	}
}
