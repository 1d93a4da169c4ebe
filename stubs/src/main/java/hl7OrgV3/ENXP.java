package hl7OrgV3;

import java.util.List;

/**
 * Stand-in for the XMLBeans type ENXP of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class ENXP extends XmlNode {
	public List getQualifier() {
		return attrList("qualifier");
	}

	public void setQualifier(List val) {
		StringBuilder sb = new StringBuilder();
		for (Object o : val)
			sb.append(sb.length() > 0 ? " " : "").append(o);
		setAttr("qualifier", sb.toString());
	}

	public boolean isSetQualifier() {
		return hasAttr("qualifier");
	}
}
