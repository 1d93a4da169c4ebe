package hl7OrgV3;

/**
 * Stand-in for the XMLBeans type CS of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class CS extends CE {
}
