package hl7OrgV3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlbeans.XmlException;

/**
 * Stand-in for the XMLBeans type ClinicalDocumentDocument1 of the HL7 v3 / CDA schemas (namespace urn:hl7-org:v3):
 * a view on its element, see XmlNode. Only the members that the project's code calls.
 */
public class ClinicalDocumentDocument1 extends XmlNode {
	public POCDMT000040ClinicalDocument1 getClinicalDocument() {
		return child("ClinicalDocument", POCDMT000040ClinicalDocument1.class);
	}

	public POCDMT000040ClinicalDocument1 addNewClinicalDocument() {
		return addChild("ClinicalDocument", POCDMT000040ClinicalDocument1.class);
	}

	public void setClinicalDocument(POCDMT000040ClinicalDocument1 val) {
		setChild("ClinicalDocument", val);
	}

	/** Parses a document, or makes an empty one, held in an XMLBeans store. */
	public static final class Factory {
		private Factory() {
		}

		public static ClinicalDocumentDocument1 newInstance() {
			return wrap(newDocument(), ClinicalDocumentDocument1.class);
		}

		public static ClinicalDocumentDocument1 parse(File in) throws XmlException, IOException {
			return wrap(parseFile(in), ClinicalDocumentDocument1.class);
		}

		public static ClinicalDocumentDocument1 parse(String in) throws XmlException {
			return wrap(parseString(in), ClinicalDocumentDocument1.class);
		}

		public static ClinicalDocumentDocument1 parse(InputStream in) throws XmlException, IOException {
			return wrap(parseStream(in), ClinicalDocumentDocument1.class);
		}
	}
}
