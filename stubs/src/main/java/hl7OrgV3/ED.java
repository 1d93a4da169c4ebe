package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type ED of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class ED extends XmlNode {
	public String getMediaType() {
		return attr("mediaType");
	}

	public void setMediaType(String val) {
		setAttr("mediaType", val);
	}

	public BinaryDataEncoding.Enum getRepresentation() {
		return BinaryDataEncoding.Enum.forString(attr("representation"));
	}

	public void setRepresentation(BinaryDataEncoding.Enum val) {
		setAttr("representation", val == null ? null : val.toString());
	}
}
