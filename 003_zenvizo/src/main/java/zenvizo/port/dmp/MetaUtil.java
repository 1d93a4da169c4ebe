/*
 * Builds the text values of XDS metadata slots from the header of a CDA clinical document and
 * wraps them into slot objects. getSlot hands a slot name to createSlotText, which reads the
 * matching CDA elements and joins them into a caret-separated composite, adding fixed identifier
 * and type parts taken from Constants or from the configuration bean. Slot names it does not
 * recognise yield null, so no slot is made for them. getErrorCode takes a message that mentions a
 * slot name and adds the CDA path that slot is read from.
 */
package zenvizo.port.dmp;

import com.dmp.iheprofiles.xdsb.SlotType1;
import com.dmp.kit_editeur.examples.xdsbutils.XDSUtil;

import hl7OrgV3.CE;
import hl7OrgV3.II;
import hl7OrgV3.PN;
import hl7OrgV3.POCDMT000040ClinicalDocument1;
import hl7OrgV3.POCDMT000040Organization;

import zenvizo.util.ClassVersion;

/**
 * Utility class for creating XDS slots from a CDA document
 *
 */
@ClassVersion(
		date = { "08/12/2016",
				 "09/12/2020" },
		reason = { "If sourcePatientId is null or empty the slot is not added",
				   "bug fixed : StringBuilder constructor param can't be null" }
		)

public class MetaUtil {
	
	// Chooses the branch by exact, case-sensitive match on the slot name. Returns null for an
	// unknown name, for an author without a code, for an organisation without a name, and for an
	// empty source patient id. Index 0 of the author, name, family, given, record target and
	// documentationOf arrays is read without a size check, so those elements must be present in
	// the CDA.
	static String createSlotText(String name, POCDMT000040ClinicalDocument1 cda, Object beanConf) {
		StringBuilder sb = null;
		if ("authorPerson".equals(name)) {
			// Id^Family^Given^^^^^^&<idnpsOid>&ISO^D^^^IDNPS
			hl7OrgV3.II aid = cda.getAuthorArray(0).getAssignedAuthor().getIdArray(0);
			hl7OrgV3.PN pn = cda.getAuthorArray(0).getAssignedAuthor().getAssignedPerson().getNameArray(0);
			sb = new StringBuilder();
			sb.append(aid.getExtension());
			sb.append('^').append(pn.getFamilyArray(0).getForcedTextValue());
			sb.append('^').append(pn.getGivenArray(0).getForcedTextValue());
			// Example: id extension "123", family "X" and given "Y" give "123^X^Y^^^^^^&" followed
			// by Constants.idnpsOid and "&ISO^D^^^IDNPS".
			sb.append("^^^^^^&" + Constants.idnpsOid + "&ISO^D^^^IDNPS");
		} else if ("authorSpecialty".equals(name)) {
			// Code^DisplayName^CodeSystem
			CE code = cda.getAuthorArray(0).getAssignedAuthor().getCode();
			if (code != null) {
				sb = new StringBuilder();
				// A missing code or display name leaves that component empty, but both carets are
				// always written so the positions stay fixed. For example, code "C1" with no
				// display name gives "C1^^" followed by the code system.
				if (code.getCode() != null) {
					sb.append(code.getCode());
				}
				sb.append('^');
				if (code.getDisplayName() != null) {
					sb.append(code.getDisplayName());
				}
				sb.append('^');
				sb.append(code.getCodeSystem());
			}
		} else if ("authorInstitution".equals(name)) {
			// Name^^^^^&<assignAuthorityOid>&ISO^IDNST^^^Id
			POCDMT000040Organization org = cda.getAuthorArray(0).getAssignedAuthor().getRepresentedOrganization();
			// The organisation needs at least one name. Its first id is read without a check, so
			// that id must be present as well.
			if (org != null && org.sizeOfNameArray() > 0) {
				sb = new StringBuilder();
				sb.append(Utilities.getMixedType(org.getNameArray(0)));
				sb.append("^^^^^&");
				sb.append(Constants.assignAuthorityOid);
				sb.append("&ISO^IDNST^^^");
				sb.append(org.getIdArray(0).getExtension());
			}
		} else if ("patientId".equals(name)) {
			// Ins^^^&<inscOid>&ISO^INS-C
			sb = new StringBuilder();
			sb.append(RequestFactory.getPatientIns(cda));
			sb.append("^^^&");
			sb.append(Constants.inscOid);
			sb.append("&ISO^INS-C");
		} else if ("sourcePatientId".equals(name)) {
			// The slot is only built when the patient id is non-null and non-empty. The suffix
			// ".2" is added to the configured "installOid" value, so a root "R" with id "ID" gives
			// "ID^^^&R.2&ISO^PI".
			if (RequestFactory.getPatientId(cda, false) != null && RequestFactory.getPatientId(cda, false).length()>0) {
				String rootOid = Utilities.getStringProperty("installOid", beanConf);
				// Id^^^&<installOid>.2&ISO^PI
				sb = new StringBuilder();
				sb.append(RequestFactory.getPatientId(cda, false));
				sb.append("^^^&");
				sb.append(rootOid);
				sb.append(".2&ISO^PI");
			}
		} else if ("sourcePatientInfo".equals(name)) {
			// PID-5|Family^Given^^^^^L
			PN pn = cda.getRecordTargetArray(0).getPatientRole().getPatient().getNameArray(0);
			sb = new StringBuilder();
			sb.append("PID-5|");
			sb.append(pn.getFamilyArray(0).getForcedTextValue());
			sb.append("^");
			sb.append(pn.getGivenArray(0).getForcedTextValue());
			sb.append("^^^^^L");
		} else if ("creationTime".equals(name)) {
			String creationTime = cda.getEffectiveTime().getValue();
			creationTime = Utilities.formatUTC(creationTime);
			// formatUTC must return a non-null value here, because the StringBuilder(String)
			// constructor throws NullPointerException on null.
			sb = new StringBuilder(creationTime);
		} else if ("serviceStartTime".equals(name)) {
			String start = cda.getDocumentationOfArray(0).getServiceEvent().getEffectiveTime().getLow().getValue();
			start = Utilities.formatUTC(start);
			sb = new StringBuilder(start);
		} else if ("legalAuthenticator".equals(name)) {
			// Id^Family^Given^^^^^^&<idnpsOid>&ISO^D^^^IDNPS
			II aid = cda.getLegalAuthenticator().getAssignedEntity().getIdArray(0);
			PN pn = cda.getLegalAuthenticator().getAssignedEntity().getAssignedPerson().getNameArray(0);
			sb = new StringBuilder();
			sb.append(aid.getExtension());
			sb.append('^');
			sb.append(pn.getFamilyArray(0).getForcedTextValue());
			sb.append('^');
			sb.append(pn.getGivenArray(0).getForcedTextValue());
			sb.append("^^^^^^&");
			sb.append(Constants.idnpsOid);
			sb.append("&ISO^D^^^IDNPS");
		}
		// sb is still null when no branch matched or when a branch skipped its element, and in
		// that case the caller makes no slot.
		if (sb == null) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * Returns a subtype of {@link SlotType1} depending of the name
	 * @param name slot name
	 * @param cda source document
	 * @param beanConf configuration bean
	 * @return the slot, or null if no text could be built for it
	 */
	static SlotType1 getSlot(String name, POCDMT000040ClinicalDocument1 cda, Object beanConf) {
		String text = createSlotText(name, cda, beanConf);
		if (text == null) {
			return null;
		}
		return XDSUtil.getSlot(name, text);
	}

	// Appends, in parentheses, the CDA path of the first slot name found in the message. For
	// example, "... creationTime ..." becomes "... creationTime ... (effectiveTime/value)". The
	// checks are case-sensitive, so "patientId" does not match "sourcePatientId". A null message
	// makes contains throw; the catch swallows that, and null is returned.
	static String getErrorCode(String msg) {
		try {
			String s = "";
			if (msg.contains("authorPerson")) {
				s = "author/assignedAuthor/assignedPerson/name";
			} else if (msg.contains("authorSpecialty")) {
				s = "author/assignedAuthor/code";
			} else if (msg.contains("authorInstitution")) {
				s = "author/assignedAuthor/representedOrganization/name";
			} else if (msg.contains("patientId") || msg.contains("sourcePatientId")) {
				// no path added for patient identifiers
			} else if (msg.contains("sourcePatientInfo")) {
				s = "target/patientRole/patient/name";
			} else if (msg.contains("creationTime")) {
				s = "effectiveTime/value";
			} else if (msg.contains("serviceStartTime")) {
				s = "documentationOf/serviceEvent/effectiveTime/value";
			} else if (msg.contains("legalAuthenticator")) {
				s = "legalAuthenticator/assignedEntity/id + legalAuthenticator/assignedEntity/assignedPerson/name";
			}
			// The patient identifier names leave s empty, so such messages come back unchanged.
			if (s.length() > 0) {
				msg += " (" + s + ")";
			}
		} catch (Exception ex) {
			// no effect
		}
		return msg;
	}

}
