package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type COCTMT150000UV02Organization of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class COCTMT150000UV02Organization extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "id", "name" };

	protected String[] order() {
		return ORDER;
	}

	public II[] getIdArray() {
		return children("id", II.class);
	}

	public void setIdArray(II[] val) {
		setChildren("id", val);
	}
}
