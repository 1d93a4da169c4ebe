package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Component2 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Component2 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "nonXMLBody", "structuredBody" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040NonXMLBody getNonXMLBody() {
		return child("nonXMLBody", POCDMT000040NonXMLBody.class);
	}

	public POCDMT000040StructuredBody getStructuredBody() {
		return child("structuredBody", POCDMT000040StructuredBody.class);
	}
}
