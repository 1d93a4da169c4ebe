package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type MCCIMT000100UV01Receiver of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class MCCIMT000100UV01Receiver extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "device" };

	protected String[] order() {
		return ORDER;
	}

	public MCCIMT000100UV01Device addNewDevice() {
		return addChild("device", MCCIMT000100UV01Device.class);
	}
}
