package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Section of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Section extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "title", "text", "entry", "component" };

	protected String[] order() {
		return ORDER;
	}

	public II[] getTemplateIdArray() {
		return children("templateId", II.class);
	}

	public II addNewTemplateId() {
		return addChild("templateId", II.class);
	}

	public CE getCode() {
		return child("code", CE.class);
	}

	public POCDMT000040Entry[] getEntryArray() {
		return children("entry", POCDMT000040Entry.class);
	}

	public POCDMT000040Component5[] getComponentArray() {
		return children("component", POCDMT000040Component5.class);
	}
}
