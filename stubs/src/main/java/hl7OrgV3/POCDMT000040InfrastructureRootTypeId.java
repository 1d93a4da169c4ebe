package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040InfrastructureRootTypeId of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040InfrastructureRootTypeId extends XmlNode {
	public void setRoot(String val) {
		setAttr("root", val);
	}

	public void setExtension(String val) {
		setAttr("extension", val);
	}
}
