package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type POCDMT000040RecordTarget of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class POCDMT000040RecordTarget extends XmlNode {
	static final String[] ORDER = { "realmCode", "typeId", "templateId", "patientRole" };

	protected String[] order() {
		return ORDER;
	}

	public POCDMT000040PatientRole getPatientRole() {
		return child("patientRole", POCDMT000040PatientRole.class);
	}

	public POCDMT000040PatientRole addNewPatientRole() {
		return addChild("patientRole", POCDMT000040PatientRole.class);
	}
}
