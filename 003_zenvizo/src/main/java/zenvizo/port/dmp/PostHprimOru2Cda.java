/*
 * Completes a CDA document that has already been filled from a mapped HPRIM result record. It adds
 * patient identifiers, name qualifiers and the maiden name, then walks down the body to the first
 * nested section. There it fills observation media from files and sets default class and mood
 * codes, LOINC code systems and template ids on the first entry's act, its participants and its
 * observations. Each missing structural level ends the walk early, and the patient changes made
 * before that point are kept. Template ids and codes are only added where none are already set.
 */
package zenvizo.port.dmp;

import hl7OrgV3.BinaryDataEncoding;
import hl7OrgV3.CD;
import hl7OrgV3.CE;
import hl7OrgV3.ClinicalDocumentDocument1;
import hl7OrgV3.ED;
import hl7OrgV3.EnFamily;
import hl7OrgV3.II;
import hl7OrgV3.PN;
import hl7OrgV3.POCDMT000040Act;
import hl7OrgV3.POCDMT000040ClinicalDocument1;
import hl7OrgV3.POCDMT000040Component2;
import hl7OrgV3.POCDMT000040Component3;
import hl7OrgV3.POCDMT000040Component5;
import hl7OrgV3.POCDMT000040Entry;
import hl7OrgV3.POCDMT000040EntryRelationship;
import hl7OrgV3.POCDMT000040InfrastructureRootValue;
import hl7OrgV3.POCDMT000040Observation;
import hl7OrgV3.POCDMT000040ObservationMedia;
import hl7OrgV3.POCDMT000040Participant2;
import hl7OrgV3.POCDMT000040ParticipantRole;
import hl7OrgV3.POCDMT000040Patient;
import hl7OrgV3.POCDMT000040PatientRole;
import hl7OrgV3.POCDMT000040RecordTarget;
import hl7OrgV3.POCDMT000040Section;
import hl7OrgV3.POCDMT000040StructuredBody;
import hl7OrgV3.XActClassDocumentEntryAct;
import hl7OrgV3.XActMoodDocumentObservation;
import hl7OrgV3.XDocumentActMood;

import java.io.IOException;
import java.util.ArrayList;

import zenvizo.convert.Base64Encoder;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.transform.PostProcessor;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.w3c.dom.Element;

@ClassVersion(
		date = "29/07/2019",
		reason = "IPP is read from PAT01/P/IdentifiantDuPatientAttribueParLeDemandeur/Ipp instead of"
				 + " PAT01/P/AutreIdentifiantPatientAttribueParLeDemandeur")
public class PostHprimOru2Cda implements PostProcessor {
	
	/**
	 * in is either a DomMappedRecord or an array whose first element is one; any other input ends
	 * in IllegalArgumentException. out must be a ClinicalDocumentDocument1 with at least one
	 * record target, and its patient must have a name with a family part.
	 */
	public void postProcess(Object in, Object out) {
		DomMappedRecord rec = null;
		if (in == null) {
			System.err.println("PostHprimOru2Cda.postProcess: in is null :-(");
		} else if (in instanceof DomMappedRecord) {
			rec = (DomMappedRecord) in;
		} else if (in instanceof Object[]) {
			Object tab[] = (Object[]) in;
			if (tab[0] == null) {
				System.err.println("PostHprimOru2Cda.postProcess: tab[0] is null :-(");
			} else if (tab[0] instanceof DomMappedRecord) {
				rec = (DomMappedRecord) tab[0];
			} else {
				System.err.println("PostHprimOru2Cda.postProcess: tab[0] is " + tab[0].getClass().getName());
			}
		} else {
			System.err.println("PostHprimOru2Cda.postProcess: in is " + in.getClass().getName());
		}
		if (rec == null) {
			throw new IllegalArgumentException("record not defined");
		}
		ClinicalDocumentDocument1 cd1 = (ClinicalDocumentDocument1) out;
		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		POCDMT000040RecordTarget[] rt = cda.getRecordTargetArray();
		POCDMT000040PatientRole prole = rt[0].getPatientRole();
		POCDMT000040Patient pat = prole.getPatient();

		// PATIENT
		
		boolean ippSet = false;
		// Setting the system property to "true" skips the Ipp path and goes straight to the
		// other-identifier path. Each value becomes a new id that has only its extension set.
		if (!"true".equals(System.getProperty("DMP_PHO2C_USE_AUPAPLD"))) {
			try {
				Object[] ipp = (Object[]) rec.getValue("PAT01/P/IdentifiantDuPatientAttribueParLeDemandeur/Ipp");
				if (ipp != null) {
					for (int i = 0; i < ipp.length; i++) {
						String val = (String) ipp[i];
						II id = prole.addNewId();
						id.setExtension(val);
						ippSet = true;
					}
				}
			} catch (Exception e) {
				System.err.println("PostHprimOru2Cda.postProcess: search ipp error");
				e.printStackTrace();
			}
		}
		// The fallback runs when the Ipp value is absent, is an empty array, or could not be read.
		if (!ippSet) {
			Object[] ade = (Object[]) rec.getValue("PAT01/P/AutreIdentifiantPatientAttribueParLeDemandeur");
			if (ade != null) {
				for (int i = 0; i < ade.length; i++) {
					String val = (String) ade[i];
					II id = prole.addNewId();
					id.setExtension(val);
				}
			}
		}
		CE ms = pat.getMaritalStatusCode();
		if (ms != null) {
			// A marital status with no code, or with an empty code, is removed rather than kept
			// empty.
			if (!ms.isSetCode() || ms.getCode().length() == 0) {
				pat.unsetMaritalStatusCode();
			}
		}
		PN pn = pat.getNameArray(0);
		EnFamily[] fam = pn.getFamilyArray();
		// The first family part gets the qualifier "SP" only when it has no qualifier yet.
		if (!fam[0].isSetQualifier()) {
			ArrayList ql = new ArrayList();
			ql.add("SP");
			fam[0].setQualifier(ql);
		}
		// Maiden name
		String nomjf = (String) rec.getFirstValue("PAT01/P/NomDuPatient/NomDeJeuneFille");
		// A non-empty maiden name is trimmed and added as an extra family part with the qualifier
		// "BR".
		if (!StringUtility.isEmpty(nomjf)) {
			nomjf = nomjf.trim();
			EnFamily np = pn.addNewFamily();
			np.setForcedTextValue(nomjf);
			ArrayList l = new ArrayList();
			l.add("BR");
			np.setQualifier(l);
		}
		
		// BODY
		
		POCDMT000040Component2 comp = cda.getComponent();
		POCDMT000040StructuredBody sb = comp.getStructuredBody();
		if (sb == null) {
			return;
		}
		POCDMT000040Component3[] sbcomp = sb.getComponentArray();
		if (sbcomp == null || sbcomp.length == 0) {
			return;
		}
		POCDMT000040Section sec = sbcomp[0].getSection();
		if (sec == null) {
			return;
		}

		CE code = cda.getCode();
		String loincCode = code.getCode();
		// The template id is only added when the section has none. The section display name comes
		// from Constants.getChapitreBiologie applied to the section's own code.
		if ("11502-2".equals(loincCode)) {
			// Add missing template id if necessary
			II[] templId = sec.getTemplateIdArray();
			if (templId == null || templId.length == 0) {
				II id = sec.addNewTemplateId();
				id.setRoot("1.3.6.1.4.1.19376.1.3.3.2.1");
			}
			// Complete code of section
			code = sec.getCode();
			code.setDisplayName(Constants.getChapitreBiologie(code.getCode()));
			code.setCodeSystem("2.16.840.1.113883.6.1");
			code.setCodeSystemName("LOINC");
		}

		POCDMT000040Component5[] comp5 = sec.getComponentArray();
		if (comp5 == null || comp5.length == 0) {
			return;
		}
		// Only the first component of the first section is followed, and sec now refers to that
		// nested section.
		sec = comp5[0].getSection();
		if (sec == null) {
			return;
		}

		if ("11502-2".equals(loincCode)) {
			// Add missing template id if necessary
			II[] templId = sec.getTemplateIdArray();
			if (templId == null || templId.length == 0) {
				II id = sec.addNewTemplateId();
				id.setRoot("1.3.6.1.4.1.19376.1.3.3.2.2");
			}
		}
		
		POCDMT000040Entry[] ent = sec.getEntryArray();
		if (ent == null || ent.length == 0) {
			return;
		}

		// Check for media entries
		for (POCDMT000040Entry oneEnt : ent) {
			POCDMT000040ObservationMedia om = oneEnt.getObservationMedia();
			if (om != null) {
				fillObservationMedia(om);
			}
		}
		
		// Only the first entry's act is completed.
		POCDMT000040Act act = ent[0].getAct();
		if (act == null) {
			return;
		}
		if (act.getClassCode() == null) {
			act.setClassCode(XActClassDocumentEntryAct.ACT);
		}
		if (act.getMoodCode() == null) {
			act.setMoodCode(XDocumentActMood.EVN);
		}

		// Unlike the section code, the act code is completed whatever the document code is.
		CD cd = act.getCode();
		cd.setDisplayName(Constants.getChapitreBiologie(cd.getCode()));
		cd.setCodeSystem("2.16.840.1.113883.6.1");
		cd.setCodeSystemName("LOINC");
		
		POCDMT000040Participant2[] part = act.getParticipantArray();
		// Each participant without a type code gets "AUTHEN", and the participant and its role
		// each get a template id when they have none.
		for (POCDMT000040Participant2 op : part) {
			if (op.getTypeCode() == null) {
				op.setTypeCode("AUTHEN");
			}
			// Add missing template id if necessary
			II[] templId = op.getTemplateIdArray();
			if (templId == null || templId.length == 0) {
				II id = op.addNewTemplateId();
				id.setRoot("1.3.6.1.4.1.19376.1.8.1.4.7");
			}
			POCDMT000040ParticipantRole pr = op.getParticipantRole();
			if (pr != null) {
				templId = pr.getTemplateIdArray();
				if (templId == null || templId.length == 0) {
					II id = pr.addNewTemplateId();
					id.setRoot("1.2.250.1.71.4.2.1");
				}
			}
		}
		POCDMT000040EntryRelationship[] er = act.getEntryRelationshipArray();
		if (er != null) {
			// A relationship may carry media, an observation, or both, and each is handled
			// independently.
			for (POCDMT000040EntryRelationship one : er) {
				POCDMT000040ObservationMedia om = one.getObservationMedia();
				if (om != null) {
					fillObservationMedia(om);
				}
				POCDMT000040Observation obs = one.getObservation();
				if (obs == null) {
					continue;
				}
				if (obs.getClassCode() == null) {
					obs.setClassCode("OBS");
				}
				if (obs.getMoodCode() == null) {
					obs.setMoodCode(XActMoodDocumentObservation.EVN);
				}
				CD c = obs.getCode();
				c.setCodeSystem("2.16.840.1.113883.6.1");
				c.setCodeSystemName("LOINC");

				POCDMT000040InfrastructureRootValue[] val = obs.getValueArray();
				// Only the first value is changed. DOM getAttribute returns "" for a missing
				// attribute, so the length check is what detects its absence. The plain "xsitype"
				// attribute is swapped for a real xsi:type in the XML Schema instance namespace.
				if (val != null && val.length != 0) {
					// Replace the "xsitype" attribute by a namespaced xsi:type
					Element node = (Element) val[0].getDomNode();
					String xsiType = node.getAttribute("xsitype");
					if (xsiType != null && xsiType.length() > 0) {
						node.removeAttribute("xsitype");
						node.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", xsiType);
					}
				}
			}
		}
	}

	/**
	 * The media value text holds a file path, which is replaced by the file's Base64 content.
	 * Example: "/data/img/scan.PNG" gives the ID "scan", the suffix "png", and the MIME type from
	 * Constants.getMime("png"). The backslash is only searched for when the path contains no '/'.
	 */
	private void fillObservationMedia(POCDMT000040ObservationMedia om) {
		ED value = om.getValue();
		if (value == null) {
			return;
		}
		II[] templId = om.getTemplateIdArray();
		if (templId == null || templId.length == 0) {
			II id = om.addNewTemplateId();
			id.setRoot("1.3.6.1.4.1.19376.1.8.1.4.10");
		}
		String fileName = Utilities.getMixedType(value);
		int idx = fileName.lastIndexOf("/");
		if (idx == -1) {
			idx = fileName.lastIndexOf("\\");
		}
		String docId = fileName;
		if (idx != -1) {
			docId = fileName.substring(idx + 1);
		}
		idx = docId.lastIndexOf(".");
		if (idx != -1) {
			docId = docId.substring(0, idx);
		}
		om.setClassCode("OBS");
		om.setMoodCode("EVN");
		om.setID(docId);

		// With no dot in the name, sep is -1, so the whole file name, lowercased, becomes the
		// suffix.
		int sep = fileName.lastIndexOf('.');
		String suffix = fileName.substring(sep + 1).toLowerCase();
		String mime = Constants.getMime(suffix);
		value.setMediaType(mime);
		value.setRepresentation(BinaryDataEncoding.B_64);
		// Read and Base 64 encode media file contents
		try {
			byte[] fileContent = null;
			// Text files are read as a string and then encoded as UTF-8. Empty text leaves
			// fileContent null.
			if ("txt".equals(suffix)) {
				String content = FileContent.getContentAsString(fileName);

				if (content != null && content.length() > 0) {
					fileContent = content.getBytes("UTF-8");
				}
			} else {
				fileContent = FileContent.getContent(fileName);
			}
			Base64Encoder base64 = new Base64Encoder(fileContent);
			String content = base64.processString();
			// The encoded text replaces the file path inside the value element.
			Utilities.setMixedType(value, content);
		} catch (IOException iox) {
			// A read failure is rethrown unchecked, with the file name added to the message.
			throw new IllegalStateException("media file not readable: " + fileName, iox);
		}
	}
}
