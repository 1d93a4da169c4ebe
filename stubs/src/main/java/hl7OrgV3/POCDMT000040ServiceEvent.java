package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040ServiceEvent of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040ServiceEvent extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "code", "effectiveTime", "performer" };

	protected String[] order() {
		return ORDER;
	}

	public II addNewId() {
		return addChild("id", II.class);
	}

	public CE getCode() {
		return child("code", CE.class);
	}

	public CE addNewCode() {
		return addChild("code", CE.class);
	}

	public boolean isSetCode() {
		return has("code");
	}

	public void unsetCode() {
		removeChildren("code");
	}

	public IVLTS getEffectiveTime() {
		return child("effectiveTime", IVLTS.class);
	}

	public IVLTS addNewEffectiveTime() {
		return addChild("effectiveTime", IVLTS.class);
	}

	public POCDMT000040Performer1 getPerformerArray(int i) {
		return child("performer", i, POCDMT000040Performer1.class);
	}

	public int sizeOfPerformerArray() {
		return count("performer");
	}

	public POCDMT000040Performer1 addNewPerformer() {
		return addChild("performer", POCDMT000040Performer1.class);
	}
}
