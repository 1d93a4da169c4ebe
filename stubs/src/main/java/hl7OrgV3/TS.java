package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type TS of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class TS extends XmlNode {
	public String getValue() {
		return attr("value");
	}

	public void setValue(String val) {
		setAttr("value", val);
	}
}
