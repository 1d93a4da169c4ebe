package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type XParticipationAuthorPerformer of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class XParticipationAuthorPerformer {
	public static final class Enum extends XmlNode.Enum {
		Enum(String code) {
			super(code);
		}

		public static Enum forString(String code) {
			if (code == null)
				return null;
			if (code.equals("AUT"))
				return AUT;
			if (code.equals("PRF"))
				return PRF;
			return new Enum(code);
		}
	}

	public static final Enum AUT = new Enum("AUT");
	public static final Enum PRF = new Enum("PRF");
}
