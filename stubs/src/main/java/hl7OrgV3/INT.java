package hl7OrgV3;

import java.math.BigInteger;

/**
 * Stand-in for the XMLBeans type INT of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class INT extends XmlNode {
	public void setValue(BigInteger val) {
		setAttr("value", val == null ? null : val.toString());
	}
}
