package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type XActClassDocumentEntryAct of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class XActClassDocumentEntryAct {
	public static final class Enum extends XmlNode.Enum {
		Enum(String code) {
			super(code);
		}

		public static Enum forString(String code) {
			if (code == null)
				return null;
			if (code.equals("ACT"))
				return ACT;
			if (code.equals("ACCM"))
				return ACCM;
			return new Enum(code);
		}
	}

	public static final Enum ACT = new Enum("ACT");
	public static final Enum ACCM = new Enum("ACCM");
}
