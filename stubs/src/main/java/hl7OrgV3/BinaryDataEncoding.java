package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type BinaryDataEncoding of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class BinaryDataEncoding {
	public static final class Enum extends XmlNode.Enum {
		Enum(String code) {
			super(code);
		}

		public static Enum forString(String code) {
			if (code == null)
				return null;
			if (code.equals("B64"))
				return B_64;
			if (code.equals("TXT"))
				return TXT;
			return new Enum(code);
		}
	}

	public static final Enum B_64 = new Enum("B64");
	public static final Enum TXT = new Enum("TXT");
}
