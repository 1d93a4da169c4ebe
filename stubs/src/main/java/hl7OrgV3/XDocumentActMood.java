package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type XDocumentActMood of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class XDocumentActMood {
	public static final class Enum extends XmlNode.Enum {
		Enum(String code) {
			super(code);
		}

		public static Enum forString(String code) {
			if (code == null)
				return null;
			if (code.equals("EVN"))
				return EVN;
			if (code.equals("INT"))
				return INT;
			return new Enum(code);
		}
	}

	public static final Enum EVN = new Enum("EVN");
	public static final Enum INT = new Enum("INT");
}
