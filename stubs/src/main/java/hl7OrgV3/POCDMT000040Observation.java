package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Observation of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Observation extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "value" };

	protected String[] order() {
		return ORDER;
	}

	public CD getCode() {
		return child("code", CD.class);
	}

	public POCDMT000040InfrastructureRootValue[] getValueArray() {
		return children("value", POCDMT000040InfrastructureRootValue.class);
	}

	public String getClassCode() {
		return attr("classCode");
	}

	public void setClassCode(String val) {
		setAttr("classCode", val);
	}

	public XActMoodDocumentObservation.Enum getMoodCode() {
		return XActMoodDocumentObservation.Enum.forString(attr("moodCode"));
	}

	public void setMoodCode(XActMoodDocumentObservation.Enum val) {
		setAttr("moodCode", val == null ? null : val.toString());
	}
}
