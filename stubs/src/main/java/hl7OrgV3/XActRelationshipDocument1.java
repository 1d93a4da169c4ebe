package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type XActRelationshipDocument1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class XActRelationshipDocument1 {
	public static final class Enum extends XmlNode.Enum {
		Enum(String code) {
			super(code);
		}

		public static Enum forString(String code) {
			if (code == null)
				return null;
			if (code.equals("RPLC"))
				return RPLC;
			if (code.equals("APND"))
				return APND;
			if (code.equals("XFRM"))
				return XFRM;
			return new Enum(code);
		}
	}

	public static final Enum RPLC = new Enum("RPLC");
	public static final Enum APND = new Enum("APND");
	public static final Enum XFRM = new Enum("XFRM");
}
