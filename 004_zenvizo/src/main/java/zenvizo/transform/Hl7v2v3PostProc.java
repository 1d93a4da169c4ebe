/*
 * Completes an HL7 v3 PRPA_IN101001UV01 patient-registration document after a mapping step, taking
 * values from the MSH, EVN and PID segments of the parsed HL7 v2 record. postProcess works
 * top-down on one XMLBeans tree: the root attributes and ids, then controlActProcess with its
 * author and subject, then the registration event, then the patient's addresses, telecoms, codes
 * and other ids. Most steps add an element only when it is absent, but the version code,
 * interaction id, control-act code, status code and registration effective time are appended on
 * every call, so it should run once per document. The author person and organization found on the
 * control act are kept in locals and reused later for the registration author, the custodian and
 * the assigning organization. main is a command-line harness that parses an HL7 v2 file, prints it
 * as XML, runs the transformer and prints the v3 result.
 */
package zenvizo.transform;

import hl7OrgV3.AD;
import hl7OrgV3.CD;
import hl7OrgV3.COCTMT090003UV01AssignedEntity;
import hl7OrgV3.COCTMT090003UV01Person;
import hl7OrgV3.COCTMT090100UV01AssignedPerson;
import hl7OrgV3.COCTMT090100UV01Person;
import hl7OrgV3.COCTMT150000UV02Organization;
import hl7OrgV3.COCTMT150003UV03Organization;
import hl7OrgV3.CS;
import hl7OrgV3.EN;
import hl7OrgV3.II;
import hl7OrgV3.MCCIMT000100UV01Device;
import hl7OrgV3.MCCIMT000100UV01Organization;
import hl7OrgV3.MCCIMT000100UV01Receiver;
import hl7OrgV3.MFMIMT700701Author2;
import hl7OrgV3.MFMIMT700701AuthorOrPerformer;
import hl7OrgV3.PRPAIN101001UV01Document;
import hl7OrgV3.PRPAIN101001UV01MFMIMT700701ControlActProcess;
import hl7OrgV3.PRPAIN101001UV01MFMIMT700701RegistrationEvent;
import hl7OrgV3.PRPAIN101001UV01MFMIMT700701Subject1;
import hl7OrgV3.PRPAIN101001UV01MFMIMT700701Subject2;
import hl7OrgV3.PRPAMT101001UV01IdentifiedPerson;
import hl7OrgV3.PRPAMT101001UV01OtherIDs;
import hl7OrgV3.PRPAMT101001UV01Person;
import hl7OrgV3.TEL;
import hl7OrgV3.TS;
import hl7OrgV3.XParticipationAuthorPerformer;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zenvizo.record.DataEngineImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

import org.apache.xmlbeans.XmlCursor;

@ClassVersion(date="30/04/2021", 
reason="Got rid of zenvizo.port.dmp.Utilities dependency.")
public class Hl7v2v3PostProc implements PostProcessor 
{
    /**
     * Either argument may arrive wrapped in an array, and only element 0 is used. input must be a
     * DomMappedRecord and output a PRPAIN101001UV01Document, or the casts below throw
     * ClassCastException.
     */
    public void postProcess(Object input, Object output) 
    {
        if (input instanceof Object[]) 
        {
            input = Array.get(input, 0);
        }
        if (output instanceof Object[]) 
        {
            output = Array.get(output, 0);
        }
        DomMappedRecord in = (DomMappedRecord)input;
        PRPAIN101001UV01Document out = 
                (PRPAIN101001UV01Document)output;
        // Get the root node
        PRPAIN101001UV01Document.PRPAIN101001UV01 elem = out.getPRPAIN101001UV01();
 
        if (elem == null) 
        {
            // The root is created when missing, so every later getter and setter has an element to
            // work on.
            elem = out.addNewPRPAIN101001UV01();
        }              

        // Add the namespace info
        XmlCursor xc = elem.newCursor();
        // Moving to the first content token puts the cursor just after the root's attributes,
        // which is where insertNamespace places a declaration on that element.
        xc.toFirstContentToken();
        // Declare the xsi namespace on the root node
        xc.insertNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        
        // Set the remaining attributes of the root node
        elem.setITSVersion("XML_1.0");
            
        DomMappedRecord seg = (DomMappedRecord)in.getFirst("MSH");
        String val = null;
        II id =  elem.getId();
        // An id is built from MessageControlId only when the root has none and the value is not
        // blank; for example "MSG00001" becomes the extension of a new id.
        if (id == null) 
        {
            val = (String)seg.getFirstValue("MessageControlId");
            if (val != null && val.trim().length() > 0) 
            {
                id = elem.addNewId();
                id.setExtension(val);
            }
        }
        // The fixed root is applied to an existing id too, but only when that id has no root yet.
        if (id.getRoot() == null) 
        {
            // Set necessary defaults
            id.setRoot("2.16.840.1.113883.19.10.700363.2288");
        }
        CS code = elem.addNewVersionCode();
        code.setCode("NE2006");
        id = elem.addNewInteractionId();
        id.setRoot("2.16.840.1.113883.1.6");
        id.setExtension("PRPA_IN101001UV01");
        TS time = elem.getCreationTime();
        java.util.Date now = new java.util.Date();
        // Creation time is filled only when absent: the MSH message time is copied as is,
        // otherwise the current time is written in the 14-digit yyyyMMddHHmmss form.
        if (time == null) 
        {
            time = elem.addNewCreationTime();
            
            // Take the message time if present
            val = (String)seg.getFirstValue("DateTimeOfMessage/Time");
            if (val != null && val.trim().length() > 0) 
            {
                time.setValue(val);
            } 
            else 
            {
                // Use current time
                SimpleDateFormat formatIso = new SimpleDateFormat("yyyyMMddHHmmss");
                time.setValue( formatIso.format(now));
            }
        }
        
        code = elem.getProcessingCode();
        if (code == null) 
        {
            val = (String)seg.getFirstValue("ProcessingId");
            if (val != null && val.trim().length() > 0) 
            {
                // A ProcessingId such as "P^T" gives idx 1, so the processing code becomes "P" and
                // a processing mode code "T" is added. A leading caret gives idx 0, and then the
                // whole string is stored as the processing code.
                int idx = val.indexOf("^");
                if (idx > 0) 
                {
                    code = elem.addNewProcessingCode();
                    code.setCode(val.substring(0, idx));
                    code = elem.addNewProcessingModeCode();
                    code.setCode(val.substring(idx+1));
                }
                else 
                {
                    code = elem.addNewProcessingCode();
                    code.setCode(val);
                }
            }

        }
        else 
        {
            // Check to see if processing code contains the caret for a
            // processing mode code
            val = code.getCode();
            // A processing code already present in the output is split on the caret in the same
            // way, and the part after it moves into a new processing mode code.
            int idx = val.indexOf("^");
            if (idx > 0) 
            {
                code.setCode(val.substring(0, idx));
                code = elem.addNewProcessingModeCode();
                code.setCode(val.substring(idx+1));
            }
        }
        
        // ProcessingModeId is consulted only when no mode code came from a caret split above.
        if (elem.getProcessingModeCode() == null) 
        {
            val = (String)seg.getFirstValue("ProcessingModeId");
            if (val != null && val.trim().length() > 0) 
            {
                code = elem.addNewProcessingModeCode();
                code.setCode(val);
            }
        }
        
        if (elem.getAcceptAckCode() == null) 
        {
            val = (String)seg.getFirstValue("AcceptAcknowledgementType");
            if (val != null && val.trim().length() > 0) 
            {
                code = elem.addNewAcceptAckCode();
                code.setCode(val);
            }
        }
        
        // A receiver is built only when the output has none; a blank ReceivingApplication or
        // ReceivingFacility falls back to a fixed default name.
        if (elem.sizeOfReceiverArray() == 0) 
        {
            MCCIMT000100UV01Receiver rcv = elem.addNewReceiver();
            MCCIMT000100UV01Device dev = rcv.addNewDevice();
            EN name = dev.addNewName();
            val = (String)seg.getFirstValue("ReceivingApplication");
            if (val == null || val.trim().length() == 0) 
            {
                val = "Sample Receiver Corp";
            }

            
            // The name is written through a cursor, which replaces the element's content with the
            // plain text.
            name.newCursor().setTextValue(val);
            
            val = (String)seg.getFirstValue("ReceivingFacility");
            if (val == null || val.trim().length() == 0) 
            {
                val = "Zenvizo";
            }

            
            MCCIMT000100UV01Organization org = 
                dev.addNewAsAgent().addNewRepresentedOrganization();
            name = org.addNewName();
            name.newCursor().setTextValue(val);
        }
        // Populate controlActProcess
        
        PRPAIN101001UV01MFMIMT700701ControlActProcess ctrl = 
                                elem.getControlActProcess();
        if (ctrl == null) 
        {
            ctrl = elem.addNewControlActProcess();
        }
        val = ctrl.getMoodCode();
        // The mood code is defaulted to "EVN" only when it is missing or blank, so a value set by
        // the mapping is kept.
        if (val == null || val.trim().length() == 0) 
        {
            ctrl.setMoodCode("EVN");
        }
        CD cd = ctrl.addNewCode();
        cd.setCode("PRPA_TE101001UV01");
        cd.setCodeSystem("2.16.840.1.113883.1.18");
       
        // The EVN segment feeds the effective time with the same rule as the creation time:
        // recorded time if present, otherwise the current time.
        seg = (DomMappedRecord)in.getFirst("EVN");
        time = ctrl.getEffectiveTime();
        if (time == null) 
        {
            time = ctrl.addNewEffectiveTime();
            // Take the recorded time if present
            val = (String)seg.getFirstValue("RecordedDateTime/Time");
            if (val != null && val.trim().length() > 0) 
            {
                time.setValue(val);
            } 
            else 
            {
                // Use current time
                SimpleDateFormat formatIso = new SimpleDateFormat("yyyyMMddHHmmss");
                time.setValue( formatIso.format(now));
            }
        }
        
        MFMIMT700701AuthorOrPerformer auth = null;
        COCTMT090100UV01AssignedPerson authPers = null;
        COCTMT090100UV01Person assPers = null;
        COCTMT150000UV02Organization org = null;
        // With no author a bare one is added. Otherwise the first author is reused, and its
        // assigned person, that person's inner person and the represented organization are kept
        // for the registration author, custodian and assigning organization further down.
        if (ctrl.sizeOfAuthorOrPerformerArray() == 0 ) 
        {
            // Add the author
            auth = ctrl.addNewAuthorOrPerformer();
        }
        else 
        {
            auth = ctrl.getAuthorOrPerformerArray(0);
            authPers = auth.getAssignedPerson();
            if (authPers != null) 
            {
                org = authPers.getRepresentedOrganization();
                assPers = authPers.getAssignedPerson();
                if (assPers != null) 
                {
                    if (assPers.sizeOfNameArray() > 0) 
                    {
                        // A first name with no use attribute is marked "L"; a use that is already
                        // set is left unchanged.
                        if (!assPers.getNameArray(0).isSetUse()) 
                        {
                            ArrayList use = new ArrayList();
                            use.add("L");
                            assPers.getNameArray(0).setUse(use);
                        }
                    }
                }
            }
        }
        
        // The author type code is set on both paths, so a reused author is overwritten to AUT as
        // well.
        auth.setTypeCode(XParticipationAuthorPerformer.AUT);
        
        // Subject 0 is read only when the array is not empty, so the null branch covers a
        // missing subject.
        PRPAIN101001UV01MFMIMT700701Subject1 subj = 
                ctrl.sizeOfSubjectArray() > 0 ? ctrl.getSubjectArray(0) : null;
        if (subj == null) 
        {
            subj = ctrl.addNewSubject();
        }
        PRPAIN101001UV01MFMIMT700701RegistrationEvent reg = subj.getRegistrationEvent();
        if (reg == null) 
        {
            reg = subj.addNewRegistrationEvent();
        }
        // The registration event mood is always forced to "EVN", unlike the control-act mood,
        // which is defaulted only when blank.
        reg.setMoodCode("EVN");
        
        // The fixed default id is added only when the registration event has no id at all.
        if (reg.sizeOfIdArray() == 0) 
        {
            id = reg.addNewId();
            id.setRoot("2.16.840.1.113883.19.200.51");
            id.setExtension("393736355");
        }

        code = reg.addNewStatusCode();
        code.setCode("active");

        time = reg.addNewEffectiveTime();
        time.setNullFlavor("UNK");

        MFMIMT700701Author2 auth2 = reg.getAuthor();
        // The registration author is built only when missing. It copies the names and ids of the
        // control-act author's person when that person exists.
        if (auth2 == null) 
        {
            auth2 = reg.addNewAuthor();
            COCTMT090003UV01AssignedEntity entity = auth2.addNewAssignedEntity();
            // This empty id stays only when there is no author person, because setIdArray below
            // replaces the entity's whole id list.
            id = entity.addNewId();
	    if (authPers != null)
	    {
                COCTMT090003UV01Person auth2Pers = entity.addNewAssignedPerson();
                // Names are copied only when the assigned person is present.
                if (assPers != null)
                {
                    auth2Pers.setNameArray(assPers.getNameArray());
                }
                entity.setIdArray(authPers.getIdArray());
	    }
            if (org != null) 
            {
                // The custodian carries the ids of the author's represented organization.
                reg.addNewCustodian().addNewAssignedEntity().setIdArray( org.getIdArray() );
            }
        }
        
        
        // PID must be present; subject1 and both identified-person levels are added when the
        // output lacks them.
        seg = (DomMappedRecord)in.getFirst("PID");
        PRPAIN101001UV01MFMIMT700701Subject2 subj2 = reg.getSubject1();
        if (subj2 == null) 
        {
            subj2 = reg.addNewSubject1();
        }
        PRPAMT101001UV01IdentifiedPerson ip = subj2.getIdentifiedPerson();
        if (ip == null) 
        {
            ip = subj2.addNewIdentifiedPerson();
        }
        PRPAMT101001UV01Person ipip = ip.getIdentifiedPerson();
        if (ipip == null) 
        {
            ipip = ip.addNewIdentifiedPerson();
        }
        
        // Each PatientAddress repetition becomes a patient address. Its type maps C to TMP, O or B
        // to WP, M to PST and L to H; BA is skipped. BDL, BR and N go to a birth-place address
        // with use TMP. Any other code is passed on unchanged, and a null or blank type becomes H.
        DomElement[] comp = (DomElement[])seg.get("PatientAddress");
        if (comp != null && comp.length > 0) 
        {
            ArrayList use = new ArrayList();
            for (int i = 0; i < comp.length; i++) 
            {
                DomMappedRecord arec = (DomMappedRecord)comp[i];
                AD addr = null;
                val = (String)arec.getFirstValue("AddressType");
                if ("C".equals(val)) 
                {
                    val = "TMP";
                }
                else if ("O".equals(val) || "B".equals(val)) 
                {
                    val = "WP";
                }
                else if ("M".equals(val)) 
                {
                    val = "PST";
                } 
                else if ("L".equals(val)) 
                {
                    val = "H";
                }
                else if ("BA".equals(val)) 
                {
                    // Not mapped
                    continue;
                }
                else if ("BDL".equals(val) || "BR".equals(val) || 
                                               "N".equals(val)) 
                {
                    // These are birth place addresses
                    addr = ipip.addNewBirthPlace().addNewAddr();
                    val = "TMP";
                }


                // One use list is cleared and refilled for each entry instead of being allocated
                // per address.
                use.clear();
                // The first entry reuses the existing first address and sets only its use, and a
                // use already set is left alone; with no address yet it is added as later ones are.
                if (i == 0 && ip.sizeOfAddrArray() > 0) 
                {
                    // Use the initial address entry unless its use
                    // is already set
                    if (ip.getAddrArray(0).isSetUse()) 
                    {
                        // The whole entry is skipped here, so none of its address fields are
                        // copied either.
                        continue;
                    }
                    if (val != null && val.trim().length() > 0) 
                    {
                        use.add(val);
                    }
                    else 
                    {
                        use.add("H");
                    }
                    addr = ip.getAddrArray(0);
                }
                else 
                {
                    // A birth-place entry already has its address from the type mapping, so its
                    // fields go there; every other entry gets a new patient address.
                    if (addr == null) 
                    {
                        addr = ip.addNewAddr();
                    }
                    if (val != null && val.trim().length() > 0) 
                    {
                        use.add(val);
                    }
                    else 
                    {
                        use.add("H");
                    }

                    // Each address part is added only when it is not blank; setForcedTextValue
                    // writes the string as the element's text.
                    val = (String)arec.getFirstValue("StreetAddress/StreetorMailingAddress");
                    if (val != null && val.trim().length() > 0) 
                    {
                        addr.addNewStreetAddressLine().setForcedTextValue(val);
                    }
                    val = (String)arec.getFirstValue("StreetAddress/StreetName");
                    if (val != null && val.trim().length() > 0) 
                    {
                        addr.addNewStreetName().setForcedTextValue(val);
                    }
                    val = (String)arec.getFirstValue("StreetAddress/DwellingNumber");
                    if (val != null && val.trim().length() > 0) 
                    {
                        addr.addNewHouseNumber().setForcedTextValue(val);
                    }
                    val = (String)arec.getFirstValue("City");
                    if (val != null && val.trim().length() > 0) 
                    {
                        addr.addNewCity().setForcedTextValue(val);
                    }
                    val = (String)arec.getFirstValue("RipOrPostalCode");
                    if (val != null && val.trim().length() > 0) 
                    {
                        addr.addNewPostalCode().setForcedTextValue(val);
                    }
                    val = (String)arec.getFirstValue("Country");
                    if (val != null && val.trim().length() > 0) 
                    {
                        addr.addNewCountry().setForcedTextValue(val);
                    }
                }
                addr.setUse(use);
            }
        }
        // The business phone is used only when it has Text. Equipment type PH or CP gives a tel:
        // value, FX gives fax: and Internet gives mailto:; any other type leaves the value unset.
        // The telecom gets use WP, and an EmailAddress adds a second mailto: telecom with the same
        // use.
        DomMappedRecord phone = (DomMappedRecord)seg.getFirst("PhoneNumberBusiness");
        if (phone != null && phone.getFirstValue("Text") != null) 
        {
            val = (String)phone.getFirstValue("TelecommunicationEquipType");
            String text = (String)phone.getFirstValue("Text");
            TEL wtel = ip.addNewTelecom();
            if ("PH".equals(val) || "CP".equals(val)) 
            {
                wtel.setValue("tel:" + text);
            } 
            else if ("FX".equals(val)) 
            {
                wtel.setValue("fax:" + text);
            }
            else if ("Internet".equals(val)) 
            {
                wtel.setValue("mailto:" + text);
            }
            ArrayList use = new ArrayList();
            use.add("WP");
            wtel.setUse(use);
            val = (String)phone.getFirstValue("EmailAddress");
            if (val != null) 
            {
                wtel = ip.addNewTelecom();
                wtel.setValue("mailto:" + val);
                wtel.setUse(use);
            }
        }

        // Home numbers are read only when the patient already has a telecom, since the first home
        // entry is written into telecom 0, replacing its value and use; later entries are
        // appended.
        if (ip.sizeOfTelecomArray() > 0 ) 
        {
            comp = (DomElement[])seg.get("PhoneNumberHome");
            ArrayList use = new ArrayList();
            for (int i = 0; i < comp.length; i++) 
            {
                phone = (DomMappedRecord)comp[i];
                val = (String)phone.getFirstValue("TelecommunicationEquipType");
                String text = (String)phone.getFirstValue("Text");
                if ("PH".equals(val) || "CP".equals(val)) 
                {
                    val = "tel:" + text;
                } 
                else if ("FX".equals(val)) 
                {
                    val = "fax:" + text;
                }
                else if ("Internet".equals(val)) 
                {
                    val = "mailto:" + text;
                }
                TEL tel = null;
                if (i == 0) 
                {
                    tel = ip.getTelecomArray(0);
                } 
                else 
                {
                    tel = ip.addNewTelecom();
                }
                use.clear();
                // Use code WPN maps to WP, and every other value, including null, maps to H.
                if ("WPN".equals(phone.getFirstValue("TelecommunicationUseCode"))) 
                {
                    use.add("WP");
                }
                else 
                {
                    use.add("H");
                }
                tel.setUse(use);
                tel.setValue(val);
                val = (String)phone.getFirstValue("EmailAddress");
                if (val != null) 
                {
                    tel = ip.addNewTelecom();
                    tel.setValue("mailto:" + val);
                    tel.setUse(use);
                }
            }
        }
        
        // Uses the organization found on the existing author, when there is one.
        if (org != null)
        {
            // The assigning organization copies the ids of the organization found on the existing
            // control-act author.
            COCTMT150003UV03Organization ao = ip.addNewAssigningOrganization();
            ao.setIdArray(org.getIdArray());
        }
        
        // The code system is set on the gender code when the patient has one.
        if (ipip.getAdministrativeGenderCode() != null) 
        {
            ipip.getAdministrativeGenderCode().setCodeSystem(
                "2.16.840.1.113883.5.1");
        }
        
        // The code system is added only when a marital status code is already present.
        if (ipip.getMaritalStatusCode() != null) 
        {
            ipip.getMaritalStatusCode().setCodeSystem(
                "2.16.840.1.113883.5.2");
        }
        // The patient's first name gets use "L" when it has none, matching the rule used for the
        // author.
        if (ipip.sizeOfNameArray() > 0) 
        {
            if (!ipip.getNameArray(0).isSetUse()) 
            {
                ArrayList use = new ArrayList();
                use.add("L");
                ipip.getNameArray(0).setUse(use);
            }
        }
        
        // Set the additional patient IDs as "other ids"
        comp = (DomElement[])seg.get("PatientIdentifierList");
        // Entry 0 of PatientIdentifierList is treated as the primary id and skipped, so a single
        // identifier adds no other ids.
        if (comp.length > 1) 
        {
            for (int i = 0; i < comp.length; i++) 
            {
                if (i == 0) 
                {
			continue;
                }
                else 
                {
                    DomMappedRecord pid = (DomMappedRecord)comp[i];
                    // Each extra identifier maps Id to the extension, UniversalId to the root and
                    // NamespaceId to the assigning authority name, and IdentifierTypeCode becomes
                    // the typeId text; blank parts are left out.
                    PRPAMT101001UV01OtherIDs oid = ipip.addNewAsOtherIDs();
                    id = oid.addNewId();
                    val = (String)pid.getFirstValue("Id");
                    if (val != null && val.trim().length() > 0) 
                    {
                        id.setExtension(val);
                    }
                        // Other Id
                    val = (String)pid.getFirstValue("AssigningAuthority/UniversalId");
                    if (val != null && val.trim().length() > 0) 
                    {
                        id.setRoot(val);
                    }
                    val = (String)pid.getFirstValue("AssigningAuthority/NamespaceId");
                    if (val != null && val.trim().length() > 0) 
                    {
                        id.setAssigningAuthorityName(val);
                    }

                    val = (String)pid.getFirstValue("IdentifierTypeCode");
                    if (val != null && val.trim().length() > 0) 
                    {
                        oid.addNewTypeId().setForcedTextValue(val);
                    }
                }
            }
        }

    }

    /**
     * args[0] is passed to DataEngineImpl.createConnection and args[1] names the HL7 v2 message
     * file; the engine supplies the transformer for HL7_2_3 A28 and an empty ADT-A28 record to
     * parse into.
     */
    public static void main(String args[]) throws Exception 
    {
	Connection con = DataEngineImpl.createConnection(args[0]);
        DataEngineImpl engine = new DataEngineImpl(con, false);
	Transformer trans = engine.getTransformer("HL7_2_3", "A28");

	DomMappedRecord rec = (DomMappedRecord)engine.getMappedRecord("ADT-A28", "HL7_MSG");
        

	String content = new String(FileContent.getContent(args[1]));
	rec.parse(content);

        // These metadata flags shape only the debug dump printed by toXml on the next step.
        DomMetaData md = rec.getMetaData();
        md.put("indent", "true");
        md.put("initial-indent", " ");
        md.put("noxml", "false");
        md.put("xmlns", "false");
        md.put("header", "false");
        md.put("identity-attr", "true");
        
        System.err.println(((DomRecordImpl)rec).toXml());

        PRPAIN101001UV01Document prpa = PRPAIN101001UV01Document.Factory.newInstance();
        
        // The transformer receives the parsed record and a freshly created, empty v3 document to
        // fill.
        trans.transform(rec, prpa);
        String xml = XmlUtility.toXml(prpa);
        System.err.println(xml);
    }
    
}
