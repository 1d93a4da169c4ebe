package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type IVLTS of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class IVLTS extends TS {
	static final String[] ORDER = { "low", "high" };

	protected String[] order() {
		return ORDER;
	}

	public TS getLow() {
		return child("low", TS.class);
	}

	public TS addNewLow() {
		return addChild("low", TS.class);
	}

	public TS getHigh() {
		return child("high", TS.class);
	}
}
