package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type XServiceEventPerformer of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class XServiceEventPerformer {
	public static final class Enum extends XmlNode.Enum {
		Enum(String code) {
			super(code);
		}

		public static Enum forString(String code) {
			if (code == null)
				return null;
			if (code.equals("PRF"))
				return PRF;
			if (code.equals("PPRF"))
				return PPRF;
			if (code.equals("SPRF"))
				return SPRF;
			return new Enum(code);
		}
	}

	public static final Enum PRF = new Enum("PRF");
	public static final Enum PPRF = new Enum("PPRF");
	public static final Enum SPRF = new Enum("SPRF");
}
