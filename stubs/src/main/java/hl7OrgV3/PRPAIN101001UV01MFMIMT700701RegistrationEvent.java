package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAIN101001UV01MFMIMT700701RegistrationEvent of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAIN101001UV01MFMIMT700701RegistrationEvent extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "statusCode", "effectiveTime", "subject1", "author", "custodian" };

	protected String[] order() {
		return ORDER;
	}

	public int sizeOfIdArray() {
		return count("id");
	}

	public II addNewId() {
		return addChild("id", II.class);
	}

	public CS addNewStatusCode() {
		return addChild("statusCode", CS.class);
	}

	public IVLTS addNewEffectiveTime() {
		return addChild("effectiveTime", IVLTS.class);
	}

	public PRPAIN101001UV01MFMIMT700701Subject2 getSubject1() {
		return child("subject1", PRPAIN101001UV01MFMIMT700701Subject2.class);
	}

	public PRPAIN101001UV01MFMIMT700701Subject2 addNewSubject1() {
		return addChild("subject1", PRPAIN101001UV01MFMIMT700701Subject2.class);
	}

	public MFMIMT700701Author2 getAuthor() {
		return child("author", MFMIMT700701Author2.class);
	}

	public MFMIMT700701Author2 addNewAuthor() {
		return addChild("author", MFMIMT700701Author2.class);
	}

	public MFMIMT700701Custodian addNewCustodian() {
		return addChild("custodian", MFMIMT700701Custodian.class);
	}

	public void setMoodCode(String val) {
		setAttr("moodCode", val);
	}

	public void setSubject1(PRPAIN101001UV01MFMIMT700701Subject2 val) {
		setChild("subject1", val);
	}
}
