package hl7OrgV3;

import java.util.List;

/**
 * Stand-in for the XMLBeans type EN of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class EN extends XmlNode {
	static final String[] ORDER = { "prefix", "given", "family" };

	protected String[] order() {
		return ORDER;
	}

	public EnPrefix[] getPrefixArray() {
		return children("prefix", EnPrefix.class);
	}

	public EnGiven[] getGivenArray() {
		return children("given", EnGiven.class);
	}

	public EnGiven getGivenArray(int i) {
		return child("given", i, EnGiven.class);
	}

	public EnGiven addNewGiven() {
		return addChild("given", EnGiven.class);
	}

	public EnFamily[] getFamilyArray() {
		return children("family", EnFamily.class);
	}

	public EnFamily getFamilyArray(int i) {
		return child("family", i, EnFamily.class);
	}

	public EnFamily addNewFamily() {
		return addChild("family", EnFamily.class);
	}

	public void setUse(List val) {
		StringBuilder sb = new StringBuilder();
		for (Object o : val)
			sb.append(sb.length() > 0 ? " " : "").append(o);
		setAttr("use", sb.toString());
	}

	public boolean isSetUse() {
		return hasAttr("use");
	}

	public void setGivenArray(EnGiven[] val) {
		setChildren("given", val);
	}

	public void setFamilyArray(EnFamily[] val) {
		setChildren("family", val);
	}
}
