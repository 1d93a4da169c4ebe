package zenvizo.port.dmp;

import com.dmp.iheprofiles.hl7v3.NE2009.AD;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpAdditionalLocator;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCity;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCountry;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpPostalCode;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpStreetAddressLine;
import com.dmp.iheprofiles.hl7v3.NE2009.EN;
import com.dmp.iheprofiles.hl7v3.NE2009.ENXP;
import com.dmp.iheprofiles.hl7v3.NE2009.EnFamily;
import com.dmp.iheprofiles.hl7v3.NE2009.EnGiven;
import com.dmp.iheprofiles.hl7v3.NE2009.EnPrefix;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityNamePartQualifier;
import com.dmp.iheprofiles.hl7v3.NE2009.II;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02BirthPlace;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02PersonalRelationship;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Subject4;
import com.dmp.iheprofiles.hl7v3.NE2009.TEL;
import com.dmp.iheprofiles.hl7v3.NE2009.TelecommunicationAddressUse;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import zenvizo.im.pojo.AdditionalInfoBean;
import zenvizo.im.pojo.BirthBean;
import zenvizo.im.pojo.EMailBean;
import zenvizo.im.pojo.EmergencyPhoneBean;
import zenvizo.im.pojo.ExtendedIdentityBean;
import zenvizo.im.pojo.HomePhoneBean;
import zenvizo.im.pojo.InscBean;
import zenvizo.im.pojo.MobilePhoneBean;
import zenvizo.im.pojo.PersonNameBean;
import zenvizo.im.pojo.PersonalRelationshipBean;
import zenvizo.im.pojo.PreferrerdAddressBean;
import zenvizo.im.pojo.SubjectBean;
import zenvizo.im.pojo.WorkPhoneBean;
import zenvizo.im.util.InscGenerator;
import zenvizo.process.FaultException;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;

@ClassVersion(date = {"21/12/2011", "24/05/2012", "25/10/2012", "24/04/2014", "08/11/2016", "13/04/2017", "28/08/2017", "20/09/2017",
	"15/01/2018", "26/09/2018", "19/03/2019", "17/05/2019", "25/07/2019", "30/10/2019", "27/11/2019", "11/02/2020", "01/10/2020",
	    "13/10/2020", "02/11/2020", "02/12/2020", "09/12/2020", "17/12/2020", "12/08/2021" },
  reason = { "first release", "webAccessCreate + webAccessReset set PatientAccessBean.pdf (base64 string)", "checkIns",
	    "The cda files weren't deleted on Windows as a FileInputStream wasn't closed",
	    "For SaaS mode, where several clients use the sane process, the lpsId must be provided in the configuration file to be used instead installationSN to compute the OID",
	    "dmpRead + errors are logged in debug + webAccessRest with email/sms + status / code are stored in cause exception",
	    "Added checkIdentity to compare the DMP identity with the CDA one", "Added checkCachedIdentity", "checkIdentity with handleNames flag",
	    "PropertiesSetter extends AbstractPort", "checkRegistryResponse() : erreur enrichie", "cdaProvideAndRegisterDocumentSet() displays CDA on error",
	    "bug fixed webAccessReset() with email and sms",
	    "read submitter from CDA if sub is null + cdaProvide...() without submitter parameter", "getTraitsStrictsFromTestAutorisation()",
	    "idNatStructure and lpsId are read from certificate (OU) if empty", "add response.getRequestId in exception in checkRegistryResponse()",
	    "setProperties() throws IOException if no cert found", "vihfAsString + lastRequest + responseAsString + lastCdaSent + identifiers + getRetour",
	    "improve error handle when uuid not found in cdaProvideAndReplaceDocument", "dmpTestAutorisation from CDA uses 'standard' submitter if no idNatUtilisateur found",
	    "handle config error for RetourDmp", "csvLog" })
public class DmpPort extends PropertiesSetter {

    List<InputStream> temporaryCdaFiles = new ArrayList<>();

    int sequenceNumber;
    String processPortName;
    String processActivityName;
    boolean disabledPdfCreationOnCreateWebAccess;

    String status;

    boolean validateCda = true;
    private String identityDatabaseJndiName;
    private String identityDatabaseTableName;
    private boolean processCdaDocument;
    private boolean badInsc;
    private String cdaRootId;

    String loggerName = "dmp.csv";
    String loggerDir = "${zenvizo.base}${/}logs${/}dmp${/}csv";
    String loggedActions;

    @MethodInvisible("true")
    public boolean getValidateCda() {
        return validateCda;
    }

    @MethodInvisible("true")
    public String getIdentityDatabaseJndiName() {
        return identityDatabaseJndiName;
    }

    @MethodInvisible("true")
    public void setIdentityDatabaseJndiName(String identityDatabaseJndiName) {
        this.identityDatabaseJndiName = identityDatabaseJndiName;
    }

    @MethodInvisible("true")
    public String getIdentityDatabaseTableName() {
        return identityDatabaseTableName;
    }

    @MethodInvisible("true")
    public void setIdentityDatabaseTableName(String identityDatabaseTableName) {
        this.identityDatabaseTableName = identityDatabaseTableName;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public String getLoggerName() {
	return loggerName;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setLoggerName(String loggerName) {
	this.loggerName = loggerName;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public String getLoggerDir() {
	return loggerDir;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setLoggerDir(String loggerDir) {
	this.loggerDir = loggerDir;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public String getLoggedActions() {
	return loggedActions;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setLoggedActions(String loggedActions) {
	this.loggedActions = loggedActions;
    }

    public String getCdaRootId() {
        return cdaRootId;
    }

    public void setCdaRootId(String cdaRootId) {
        this.cdaRootId = cdaRootId;
    }

    @Override
    protected String getPortSignature() {
        return "DMP";
    }

    @Override
    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setPortName(String portName) {
        this.processPortName = portName;
    }

    @Override
    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setActivityName(String activityName) {
        this.processActivityName = activityName;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setTemporaryCdaFile(InputStream in) {
	temporaryCdaFiles.add(in);
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public boolean isDisabledPdfCreationOnCreateWebAccess() {
	return disabledPdfCreationOnCreateWebAccess;
    }

    @MethodInvisible("true")
    @MethodInvisibleInUI("true")
    public void setDisabledPdfCreationOnCreateWebAccess(boolean disabledPdfCreationOnCreateWebAccess) {
	this.disabledPdfCreationOnCreateWebAccess = disabledPdfCreationOnCreateWebAccess;
    }

    public boolean isProcessCdaDocument() {
        return processCdaDocument;
    }

    @MethodParameterNames("patientIns")
    public void checkIns(String ins) throws FaultException {
        init();
        // Reset on every call so a previous failure does not carry over; set again only when this
        // call throws.
        badInsc = false;
        String error = null;
        if (ins == null) {
            error = "INS-C non renseigné";
        } else if (ins.length() != 22) {
            error = "L'INS-C doit avoir une longueur de 22 caractères (" + ins.length() + ")";
        } else {
            try {
                // Only the first 20 characters are keyed; the last 2 must equal the computed key.
                // A NumberFormatException from the key routine means the first 20 characters are
                // not all digits.
                String key = InscGenerator.getClef(ins.substring(0, 20));
                int cKey = -1, rKey = -2;
                // If either key fails to parse, the differing defaults -1 and -2 still force a
                // mismatch, so a non-numeric key is reported as a bad key rather than as non-digit
                // input.
                try {
                    cKey = Integer.parseInt(key);
                    rKey = Integer.parseInt(ins.substring(20));
                } catch (Exception e) {
                }
                if (cKey != rKey) {
                    error = "Mauvais INS-C : clé lue=" + rKey + " - clé calculée=" + cKey;
                }
            } catch (NumberFormatException ign) {
                error = "L'INS-C ne doit contenir que des chiffres";
            }
        }
        // On failure the message is kept in status before throwing, so callers can read it after
        // catching the fault.
        if (error != null) {
            badInsc = true;
            status = error;
            logDebug("Erreur check-ins " + error);
            throw new FaultException("dmp-bad-ins", sequenceNumber, error);
        }
        status = "INS-C OK";
    }

    @MethodParameterNames("submitter patientIns")
    @MethodReturnName("dmpData")
    public DmpBean dmpRead(Submitter sub, String ins) throws Exception {
        init();
        return getDmpBean(dmpView(sub, ins));
    }

    // Maps a patient query response to a DmpBean. Only the first subject, first name and first id
    // are read. A null response gives null, but any other missing mandatory element (name, id,
    // deceased flag, birth time, gender) throws.
    public static DmpBean getDmpBean(PRPAIN201308UV02 pat) throws Exception {
        if (pat == null) {
            return null;
        }
        DmpBean b = new DmpBean();
        SubjectBean p = createSubjectBean();
        b.setPatient(p);

        PersonNameBean pn = p.getPersonName()[0];
        List parts = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getName().get(0).getContent();
        setName(parts, pn);

        InscBean insc = new InscBean();
        String value = ((II) pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getId().get(0)).getExtension();
        insc.setValue(value);
        p.getAdditionalInfo().setInsc(new InscBean[]{insc});

        boolean deceased = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getDeceasedInd().isValue();
        p.getAdditionalInfo().setDeceased(deceased);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        value = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getBirthTime().getValue();
        // Birth time must start with yyyyMMdd; for example "19750312" becomes 12 March 1975. A
        // non-matching value throws a ParseException out of this method.
        p.setBirthTime(sdf.parse(value));

        value = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getAdministrativeGenderCode().getCode();
        p.setSex(value);

        // Birth place is optional: any failure while reading it is swallowed and the birth bean is
        // simply not set.
        try {
            if (pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                    getSubject1().getPatient().getPatientPerson().getValue().getBirthPlace().getValue() != null) {
                PRPAMT201303UV02BirthPlace bp = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                        getSubject1().getPatient().getPatientPerson().getValue().getBirthPlace().getValue();
                if (bp != null && bp.getAddr() != null && bp.getAddr().getContent() != null && bp.getAddr().getContent().size() > 0) {
                    BirthBean bb = new BirthBean();
                    try {
                        // Only the first address part is used as the place. Known address part
                        // types give their text content; anything else falls back to toString().
                        Object o = bp.getAddr().getContent().get(0);
                        if (o instanceof JAXBElement) {
                            JAXBElement element = (JAXBElement) o;
                            Object v = element.getValue();
                            if (v instanceof AdxpPostalCode) {
                                bb.setPlace(((AdxpPostalCode) v).getContent());
                            } else if (v instanceof AdxpCity) {
                                bb.setPlace(((AdxpCity) v).getContent());
                            } else if (v instanceof AdxpStreetAddressLine) {
                                bb.setPlace(((AdxpStreetAddressLine) v).getContent());
                            } else if (v instanceof AdxpCountry) {
                                bb.setPlace(((AdxpCountry) v).getContent());
                            } else if (v instanceof AdxpAdditionalLocator) {
                                bb.setPlace(((AdxpAdditionalLocator) v).getContent());
                            } else {
                                bb.setPlace(o.toString());
                            }
                        } else {
                            bb.setPlace(o.toString());
                        }
                    } catch (Exception e) {
                    }
                    p.getExtendedIdentity().setBirth(bb);
                }
            }
        } catch (Exception e) {
        }

        // createSubjectBean guarantees one preferred address and one person name at index 0, so
        // these [0] accesses cannot go out of bounds.
        PreferrerdAddressBean pa = p.getExtendedIdentity().getPreferedAddress()[0];
        List<AD> addr = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getAddr();
        setAddress(addr, pa);
        List<TEL> tels = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getTelecom();
        setTelecom(tels, p.getAdditionalInfo());

        List<PRPAMT201303UV02PersonalRelationship> prs = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getPersonalRelationship();
        if (prs != null && prs.size() > 0) {
            ArrayList<PersonalRelationshipBean> pr = new ArrayList<PersonalRelationshipBean>();
            for (int i = 0; i < prs.size(); i++) {
                PersonalRelationshipBean prb = new PersonalRelationshipBean();
                prb.setCode(prs.get(i).getCode().getCode());
                prb.setSubject(createSubjectBean());
                addr = prs.get(i).getAddr();
                setAddress(addr, prb.getSubject().getExtendedIdentity().getPreferedAddress()[0]);
                tels = prs.get(i).getTelecom();
                setTelecom(tels, prb.getSubject().getAdditionalInfo());
                // Holder names are optional per relationship; errors are printed and the
                // relationship is kept without the name.
                try {
                    if (prs.get(i).getRelationshipHolder1() != null) {
                        EN en = (EN) prs.get(i).getRelationshipHolder1().getValue().getName().get(0);
                        setName(en.getContent(), prb.getSubject().getPersonName()[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (prs.get(i).getRelationshipHolder2() != null) {
                        EN en = (EN) prs.get(i).getRelationshipHolder2().getValue().getName().get(0);
                        if (en != null) {
                            // The second holder's name goes in a new second slot, so index 1
                            // exists only after this add.
                            prb.getSubject().addPersonName(new PersonNameBean());
                            setName(en.getContent(), prb.getSubject().getPersonName()[1]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pr.add(prb);
            }
            // The relationship array stays unset rather than empty when no relationship was built.
            if (pr.size() > 0) {
                p.setPersonalRelationship(pr.toArray(new PersonalRelationshipBean[pr.size()]));
            }
        }

        List<PRPAMT201303UV02Subject4> so = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getSubjectOf();
        // Only the two opposition codes are read, case-insensitively. The value "true" maps to 1;
        // any other value maps to 0. Other codes are ignored.
        int sz = so.size();
        for (int i = 0; i < sz; i++) {
            String code = so.get(i).getAdministrativeObservation().getCode().getCode();
            String val = so.get(i).getAdministrativeObservation().getValue().toString();
            if ("OPPOSITION_BRIS_DE_GLACE".equalsIgnoreCase(code)) {
                b.setBriseGlaceOk("true".equals(val) ? 1 : 0);
            } else if ("OPPOSITION_ACCES_URGENCE".equalsIgnoreCase(code)) {
                b.setUrgenceOk("true".equals(val) ? 1 : 0);
            }
        }

        return b;
    }

    // Builds a subject with the slots the mappers write to: one name, additional info, and
    // extended identity with one preferred address.
    private static SubjectBean createSubjectBean() {
        SubjectBean p = new SubjectBean();
        p.addPersonName(new PersonNameBean());
        p.setAdditionalInfo(new AdditionalInfoBean());
        p.setExtendedIdentity(new ExtendedIdentityBean());
        p.getExtendedIdentity().setPreferedAddress(new PreferrerdAddressBean[]{new PreferrerdAddressBean()});
        return p;
    }

    // Each part must be a JAXBElement wrapping an ENXP, otherwise a ClassCastException is thrown.
    // A later part of the same kind overwrites an earlier one, so only one given name is kept.
    private static void setName(List parts, PersonNameBean pn) {
        int sz = parts.size();
        for (int i = 0; i < sz; i++) {
            ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
            if (name instanceof EnPrefix) {
                pn.setPreffix(name.getContent());
            } else if (name instanceof EnGiven) {
                pn.setGiven(new String[]{name.getContent()});
            } else if (name instanceof EnFamily) {
                EntityNamePartQualifier qual = null;
                if (name.getQualifier() != null && name.getQualifier().size() > 0) {
                    qual = (EntityNamePartQualifier) name.getQualifier().get(0);
                }
                // A family part with no qualifier, or with the SP qualifier, is the family name;
                // any other first qualifier marks it as the maiden name.
                if (qual != null && !qual.equals(EntityNamePartQualifier.SP)) {
                    pn.setMaiden(new String[]{name.getContent()});
                } else {
                    pn.setFamily(new String[]{name.getContent()});
                }
            }
        }
    }

    // Sorts telecom entries into bean arrays by scheme and use. The "tel:" prefix (4 characters)
    // and "mailto:" prefix (7 characters) are removed. Other schemes are skipped. A null value
    // throws.
    private static void setTelecom(List<TEL> tels, AdditionalInfoBean ai) {
        ArrayList<HomePhoneBean> tel = new ArrayList();
        ArrayList<MobilePhoneBean> mob = new ArrayList();
        ArrayList<EMailBean> email = new ArrayList();
        ArrayList<WorkPhoneBean> work = new ArrayList();
        ArrayList<EmergencyPhoneBean> emerg = new ArrayList();
        int sz = tels.size();
        for (int i = 0; i < sz; i++) {
            String value = tels.get(i).getValue();
            List<TelecommunicationAddressUse> use = tels.get(i).getUse();
            if (value.startsWith("tel:")) {
                // A number listed with several uses is added once per matching use. A tel entry
                // with no use at all defaults to a home phone, while one whose uses are all
                // unknown is dropped.
                if (use != null && use.size() > 0) {
                    for (int j = 0; j < use.size(); j++) {
                        if (use.get(j) == TelecommunicationAddressUse.HP) {
                            HomePhoneBean hp = new HomePhoneBean();
                            hp.setValue(value.substring(4));
                            tel.add(hp);
                        } else if (use.get(j) == TelecommunicationAddressUse.MC) {
                            MobilePhoneBean mp = new MobilePhoneBean();
                            mp.setValue(value.substring(4));
                            mob.add(mp);
                        } else if (use.get(j) == TelecommunicationAddressUse.WP) {
                            WorkPhoneBean mp = new WorkPhoneBean();
                            mp.setValue(value.substring(4));
                            work.add(mp);
                        } else if (use.get(j) == TelecommunicationAddressUse.EC) {
                            EmergencyPhoneBean mp = new EmergencyPhoneBean();
                            mp.setValue(value.substring(4));
                            emerg.add(mp);
                        }
                    }
                } else {
                    HomePhoneBean hp = new HomePhoneBean();
                    hp.setValue(value.substring(4));
                    tel.add(hp);
                }
            } else if (value.startsWith("mailto:")) {
                EMailBean em = new EMailBean();
                em.setValue(value.substring(7));
                email.add(em);
            }
        }
        // Empty categories leave the target field untouched rather than setting an empty array.
        if (tel.size() > 0) {
            ai.setHomePhone(tel.toArray(new HomePhoneBean[tel.size()]));
        }
        if (mob.size() > 0) {
            ai.setMobilePhone(mob.toArray(new MobilePhoneBean[mob.size()]));
        }
        if (work.size() > 0) {
            ai.setWorkPhone(work.toArray(new WorkPhoneBean[work.size()]));
        }
        if (emerg.size() > 0) {
            ai.setEmergencyPhone(emerg.toArray(new EmergencyPhoneBean[emerg.size()]));
        }
        if (email.size() > 0) {
            ai.setEMail(email.toArray(new EMailBean[email.size()]));
        }
    }

}
