package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type II of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class II extends XmlNode {
	public String getRoot() {
		return attr("root");
	}

	public void setRoot(String val) {
		setAttr("root", val);
	}

	public boolean isSetRoot() {
		return hasAttr("root");
	}

	public void unsetRoot() {
		setAttr("root", null);
	}

	public String getExtension() {
		return attr("extension");
	}

	public void setExtension(String val) {
		setAttr("extension", val);
	}

	public boolean isSetExtension() {
		return hasAttr("extension");
	}

	public void unsetExtension() {
		setAttr("extension", null);
	}

	public String getAssigningAuthorityName() {
		return attr("assigningAuthorityName");
	}

	public void setAssigningAuthorityName(String val) {
		setAttr("assigningAuthorityName", val);
	}

	public void unsetAssigningAuthorityName() {
		setAttr("assigningAuthorityName", null);
	}
}
