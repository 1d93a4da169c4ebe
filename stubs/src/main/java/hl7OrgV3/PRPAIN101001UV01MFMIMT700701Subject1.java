package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAIN101001UV01MFMIMT700701Subject1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAIN101001UV01MFMIMT700701Subject1 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "registrationEvent" };

	protected String[] order() {
		return ORDER;
	}

	public PRPAIN101001UV01MFMIMT700701RegistrationEvent getRegistrationEvent() {
		return child("registrationEvent", PRPAIN101001UV01MFMIMT700701RegistrationEvent.class);
	}

	public PRPAIN101001UV01MFMIMT700701RegistrationEvent addNewRegistrationEvent() {
		return addChild("registrationEvent", PRPAIN101001UV01MFMIMT700701RegistrationEvent.class);
	}

	public void setRegistrationEvent(PRPAIN101001UV01MFMIMT700701RegistrationEvent val) {
		setChild("registrationEvent", val);
	}
}
