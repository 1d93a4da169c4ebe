package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040Participant1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040Participant1 extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "functionCode", "time", "associatedEntity" };

	protected String[] order() {
		return ORDER;
	}

	public CE addNewFunctionCode() {
		return addChild("functionCode", CE.class);
	}

	public IVLTS getTime() {
		return child("time", IVLTS.class);
	}

	public IVLTS addNewTime() {
		return addChild("time", IVLTS.class);
	}

	public POCDMT000040AssociatedEntity getAssociatedEntity() {
		return child("associatedEntity", POCDMT000040AssociatedEntity.class);
	}

	public String getTypeCode() {
		return attr("typeCode");
	}
}
