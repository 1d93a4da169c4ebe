package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040ObservationMedia of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040ObservationMedia extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "value" };

	protected String[] order() {
		return ORDER;
	}

	public II[] getTemplateIdArray() {
		return children("templateId", II.class);
	}

	public II addNewTemplateId() {
		return addChild("templateId", II.class);
	}

	public ED getValue() {
		return child("value", ED.class);
	}

	public void setID(String val) {
		setAttr("ID", val);
	}

	public void setClassCode(String val) {
		setAttr("classCode", val);
	}

	public void setMoodCode(String val) {
		setAttr("moodCode", val);
	}
}
