package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040StructuredBody of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040StructuredBody extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "component" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040Component3[] getComponentArray() {
		return children("component", POCDMT000040Component3.class);
	}
}
