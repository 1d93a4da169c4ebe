package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040RelatedDocument1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040RelatedDocument1 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "parentDocument" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040ParentDocument1 addNewParentDocument() {
		return addChild("parentDocument", POCDMT000040ParentDocument1.class);
	}

	public void setTypeCode(XActRelationshipDocument1.Enum val) {
		setAttr("typeCode", val == null ? null : val.toString());
	}
}
