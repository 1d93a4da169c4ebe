package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type CD of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class CD extends XmlNode {
	public String getCode() {
		return attr("code");
	}

	public void setCode(String val) {
		setAttr("code", val);
	}

	public boolean isSetCode() {
		return hasAttr("code");
	}

	public String getCodeSystem() {
		return attr("codeSystem");
	}

	public void setCodeSystem(String val) {
		setAttr("codeSystem", val);
	}

	public boolean isSetCodeSystem() {
		return hasAttr("codeSystem");
	}

	public String getCodeSystemName() {
		return attr("codeSystemName");
	}

	public void setCodeSystemName(String val) {
		setAttr("codeSystemName", val);
	}

	public String getDisplayName() {
		return attr("displayName");
	}

	public void setDisplayName(String val) {
		setAttr("displayName", val);
	}
}
