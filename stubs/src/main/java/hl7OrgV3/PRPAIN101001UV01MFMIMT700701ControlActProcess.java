package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type PRPAIN101001UV01MFMIMT700701ControlActProcess of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class PRPAIN101001UV01MFMIMT700701ControlActProcess extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "effectiveTime", "authorOrPerformer", "subject" };

	protected String[] order() {
		return ORDER;
	}

	public CD addNewCode() {
		return addChild("code", CD.class);
	}

	public IVLTS getEffectiveTime() {
		return child("effectiveTime", IVLTS.class);
	}

	public IVLTS addNewEffectiveTime() {
		return addChild("effectiveTime", IVLTS.class);
	}

	public MFMIMT700701AuthorOrPerformer getAuthorOrPerformerArray(int i) {
		return child("authorOrPerformer", i, MFMIMT700701AuthorOrPerformer.class);
	}

	public int sizeOfAuthorOrPerformerArray() {
		return count("authorOrPerformer");
	}

	public MFMIMT700701AuthorOrPerformer addNewAuthorOrPerformer() {
		return addChild("authorOrPerformer", MFMIMT700701AuthorOrPerformer.class);
	}

	public PRPAIN101001UV01MFMIMT700701Subject1 getSubjectArray(int i) {
		return child("subject", i, PRPAIN101001UV01MFMIMT700701Subject1.class);
	}

	public int sizeOfSubjectArray() {
		return count("subject");
	}

	public PRPAIN101001UV01MFMIMT700701Subject1 addNewSubject() {
		return addChild("subject", PRPAIN101001UV01MFMIMT700701Subject1.class);
	}

	public String getMoodCode() {
		return attr("moodCode");
	}

	public void setMoodCode(String val) {
		setAttr("moodCode", val);
	}

	public MFMIMT700701AuthorOrPerformer[] getAuthorOrPerformerArray() {
		return children("authorOrPerformer", MFMIMT700701AuthorOrPerformer.class);
	}

	public void setAuthorOrPerformerArray(MFMIMT700701AuthorOrPerformer[] val) {
		setChildren("authorOrPerformer", val);
	}

	public PRPAIN101001UV01MFMIMT700701Subject1[] getSubjectArray() {
		return children("subject", PRPAIN101001UV01MFMIMT700701Subject1.class);
	}

	public void setSubjectArray(PRPAIN101001UV01MFMIMT700701Subject1[] val) {
		setChildren("subject", val);
	}
}
