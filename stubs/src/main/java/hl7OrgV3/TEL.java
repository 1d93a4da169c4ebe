package hl7OrgV3;

import java.util.List;

/**
 * Stand-in for the XMLBeans type TEL of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class TEL extends XmlNode {
	public String getValue() {
		return attr("value");
	}

	public void setValue(String val) {
		setAttr("value", val);
	}

	public void setUse(List val) {
		StringBuilder sb = new StringBuilder();
		for (Object o : val)
			sb.append(sb.length() > 0 ? " " : "").append(o);
		setAttr("use", sb.toString());
	}
}
