package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Act of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Act extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "participant", "entryRelationship" };

	protected String[] order() {
		return ORDER;
	}

	public CD getCode() {
		return child("code", CD.class);
	}

	public POCDMT000040Participant2[] getParticipantArray() {
		return children("participant", POCDMT000040Participant2.class);
	}

	public POCDMT000040EntryRelationship[] getEntryRelationshipArray() {
		return children("entryRelationship", POCDMT000040EntryRelationship.class);
	}

	public XActClassDocumentEntryAct.Enum getClassCode() {
		return XActClassDocumentEntryAct.Enum.forString(attr("classCode"));
	}

	public void setClassCode(XActClassDocumentEntryAct.Enum val) {
		setAttr("classCode", val == null ? null : val.toString());
	}

	public XDocumentActMood.Enum getMoodCode() {
		return XDocumentActMood.Enum.forString(attr("moodCode"));
	}

	public void setMoodCode(XDocumentActMood.Enum val) {
		setAttr("moodCode", val == null ? null : val.toString());
	}
}
