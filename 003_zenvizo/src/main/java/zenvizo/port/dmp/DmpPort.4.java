package zenvizo.port.dmp;
import com.dmp.iheprofiles.hl7v3.NE2009.AcknowledgementType;
import com.dmp.iheprofiles.hl7v3.NE2009.ENXP;
import com.dmp.iheprofiles.hl7v3.NE2009.EnFamily;
import com.dmp.iheprofiles.hl7v3.NE2009.EnGiven;
import com.dmp.iheprofiles.hl7v3.NE2009.EnPrefix;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityNamePartQualifier;
import com.dmp.iheprofiles.hl7v3.NE2009.GDPPortType;
import com.dmp.iheprofiles.hl7v3.NE2009.PN;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201307UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201313UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02ResponseType;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201315UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Patient;
import com.dmp.kit_editeur.examples.habilitations.ActionType;
import com.dmp.kit_editeur.examples.habilitations.HabilitationsEndPoint;
import com.dmp.kit_editeur.examples.habilitations.WebServiceResponse;

import hl7OrgV3.ClinicalDocumentDocument1;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.JAXBElement;
import zenvizo.license.LicenseException;
import zenvizo.port.dmp.bean.RequeteDmp;
import zenvizo.process.FaultException;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.PdfForm;

@ClassVersion(date = {"21/12/2011", "24/05/2012", "25/10/2012", "24/04/2014", "08/11/2016","13/04/2017","28/08/2017",
     "20/09/2017","15/01/2018", "26/09/2018", "19/03/2019", "17/05/2019","25/07/2019", "30/10/2019",
    "27/11/2019","11/02/2020","01/10/2020","13/10/2020","02/11/2020","02/12/2020","09/12/2020","17/12/2020","12/08/2021"},
        reason = {"first release","webAccessCreate + webAccessReset set PatientAccessBean.pdf (base64 string)","checkIns",
            "The cda files weren't deleted on Windows as a FileInputStream wasn't closed",
            "For SaaS mode, where several clients use the sane process, the lpsId must "
    + "be provided in the configuration file to be used instead installationSN to compute the OID",
            "dmpRead + errors are logged in debug + webAccessRest with email/sms + status / code are stored in cause exception",
            "Added checkIdentity to compare the DMP identity with the CDA one",
            "Added checkCachedIdentity", "checkIdentity with handleNames flag",
          "PropertiesSetter extends AbstractPort", "checkRegistryResponse() : erreur enrichie",
           "cdaProvideAndRegisterDocumentSet() displays CDA on error",
           "bug fixed webAccessReset() with email and sms",
           "read submitter from CDA if sub is null + cdaProvide...() without submitter parameter",
           "getTraitsStrictsFromTestAutorisation()", "idNatStructure and lpsId are read from certificate (OU) if empty",
           "add response.getRequestId in exception in checkRegistryResponse()",
           "setProperties() throws IOException if no cert found",
           "vihfAsString + lastRequest + responseAsString + lastCdaSent + identifiers + getRetour",
           "improve error handle when uuid not found in cdaProvideAndReplaceDocument",
           "dmpTestAutorisation from CDA uses 'standard' submitter if no idNatUtilisateur found",
            "handle config error for RetourDmp","csvLog"})
public class DmpPort extends PropertiesSetter{
    
     static SimpleDateFormat frDate;
    
    // When false, requests are built and logged but not sent.
    boolean useDmp= true; // when false, requests are built but not sent
    
    Submitter submitter;
    
    // location of the patient access form
    String accessParamUrl = "http://www.dmp.gouv.fr/web/dmp/documents/param-formulaire-patient";
    
    GDPPortType patientProvider;

    HabilitationsEndPoint habilitationProvider;

    // Passed to every fault as its sequence number.
    int sequenceNumber;

    TransfSubmitter transfSubmitter = new TransfSubmitter();
    
    // Holds the outcome of the last transaction, such as a server code, an error text or "DMP
    // Updated"; a later call overwrites it.
    String status;    
    
    private String currentTransactionName;

    
    
    // ************************************************************************
    // 
    // TD 0.2 - Lire les Données identitaires du propriétaire du DMP
    // à la partie TYPE DE RESSOURCE
    //
    // ************************************************************************
    
    
    
    
    
    @MethodParameterNames("submitter patientIns")
    @MethodReturnName("patient")
    public PRPAMT201303UV02Patient dmpReadPatient(Submitter sub, String ins) 
                throws Exception {
        // LicenseException and every other Throwable are logged and rethrown unchanged; only the
        // logging differs, since the licence error logs its message without a stack trace.
        try {
        // In this method init() runs inside the try, so a failure in init() is logged as well. The
        // other transactions call init() before their try block.
        init();
        checkLicense(1);
        // Stored on the instance and read when the request is built, so one instance must not run
        // two transactions at once.
        submitter = sub;
        currentTransactionName= "TD0.2";
        logDebug("dmpReadPatient submitter:\n" + submitter);
        checkIns(ins);
        setPatientINS(ins);

        initialize("patients");

        PRPAIN201307UV02 hl7creationMessage = Demographics.
                createHl7V3MessageView("TEST_EXST", this);
        logDebug("dmpReadPatient request " + patientProvider + "\n"
                + Utilities.jaxb2String(hl7creationMessage));
        
        // When useDmp is false the request is still built and logged, but no call is made and the
        // caller gets null rather than a patient.
        if ( ! useDmp) return null;
        
        PRPAIN201308UV02 response = patientProvider.
                patientGetDemographicsPRPAIN201307UV02(hl7creationMessage);
        logDebug("dmpReadPatient response\n" + Utilities.jaxb2String(response));

        if (response == null) {
            String msg = "No response from server";
            status = msg;
            FaultException fx = new FaultException("dmp-read-patient", sequenceNumber, ins + " : " + msg);
            logDebug("Erreur query " + msg);
            throw fx;
        }

        // Only the first acknowledgement and its first detail are read; any code other than AA is
        // treated as a failure, and the detail code and text become the status and the fault
        // message.
        if (!response.getAcknowledgement().get(0).getTypeCode().equals(AcknowledgementType.AA)) {
            logDebug("Test de lecture du patient en échec");
            String errCode = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getCode().getCode();
            String errMsg = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getText().getContent();
            status = errCode + " / " + errMsg;
            FaultException fx = new FaultException("dmp-read-patient-error", sequenceNumber, ins + " : " + errCode + " : " + errMsg);
           logDebug("DMP error  " + errCode + " : " + errMsg);
            throw fx;
        }

        String code = response.getControlActProcess().getQueryAck().getQueryResponseCode().getCode();
        status= code;
        // NF and OK are the only query codes handled; any other code returns null without
        // throwing, and status keeps that code.
        if ("NF".equals(code)) {
            FaultException fx = new FaultException("dmp-read-patient-not-found", sequenceNumber, ins);
            logDebug("DMP inexistant");
            throw fx;
        } else if ("OK".equals(code)) {
            logDebug("DMP existant");
        } else
            return null;

        // check if DMP is active
        String stat = response.getControlActProcess().getSubject().get(0)
            .getRegistrationEvent().getSubject1().getPatient().getStatusCode().getCode();
        status= code + " / " + stat;
        // A terminated record gets its own fault name, so callers can tell a closed record from
        // one that is merely not active.
        if ("terminated".equals(stat)) {
            FaultException fx = new FaultException("dmp-read-patient-closed", sequenceNumber, ins + " : " + stat);
             logDebug("DMP closed " + stat);
             throw fx;
        }

        // Every status other than "active", including a null status, is rejected here.
        if (!"active".equals(stat)) {
            FaultException fx = new FaultException("dmp-read-patient-inactive", sequenceNumber, ins + " : " + stat);
            logDebug("DMP inactive " + stat);
            throw fx;
        }

        PRPAMT201303UV02Patient patient =
            response.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();

        logDebug("TraitsStricts=" + IdentityChecker.getIdentity(patient));
        return patient;    
        }            
        catch (LicenseException e) {
             logDebug("DMP error in dmpReadPatient for ins=" + ins + " : " + e.getMessage());
            throw e;
        }
        catch (Throwable e) {
            logDebug("DMP error in dmpReadPatient for ins=" + ins, e);
            throw e;
        }
    }   
    
    
    // ************************************************************************
    // 
    // TD 1.3a - Consultation des Données Identitaires du DMP
    // 
    // ************************************************************************
    
    
    @MethodParameterNames("submitter patientIns")
    @MethodReturnName("demographicData")
    public PRPAIN201308UV02 dmpView(Submitter sub, String ins) 
            throws Exception {
        // This is called before the try, so an exception from init() leaves this method without
        // the debug log.
        init();
        try {
        checkLicense(2);
        checkIns(ins);
        
        submitter = sub;
        currentTransactionName = "TD1.3a";
        logDebug("dmpView submitter:\n" + submitter);
        setPatientINS(ins);

        initialize("patients");
        PRPAIN201307UV02 hl7creationMessage =
            Demographics.createHl7V3MessageView("CNSLT_DATA", this);
        logDebug("viewDMP request " + patientProvider + "\n"
            + Utilities.jaxb2String(hl7creationMessage));
        
        // Returns null without contacting the server when sending is disabled; the request has
        // still been logged.
        if ( ! useDmp) return null;

        PRPAIN201308UV02 response = patientProvider.patientGetDemographicsPRPAIN201307UV02(hl7creationMessage);

        logDebug("viewDMP response\n" + Utilities.jaxb2String(response));


        if (response == null) {
            String msg = "No response from server";
            status = msg;
            FaultException fx = new FaultException("dmp-view", sequenceNumber, ins + " : " + msg);
            logDebug("Erreur view " + msg);
            throw fx;            
        }

        // A failed acknowledgement becomes a fault with the first detail's code and text. On
        // success the whole response is returned to the caller unchecked.
        if (!response.getAcknowledgement().get(0).getTypeCode().equals(AcknowledgementType.AA)) {
            logDebug("Consultation en échec");

            String errCode = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getCode().getCode();
            String errMsg = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getText().getContent();
            status = "dmp-view-error: " + errCode + " / " + errMsg;

            FaultException fx = new FaultException("dmp-view-error", sequenceNumber, ins + " : " + errCode + " : " + errMsg);
            throw fx;
        }

        return response;      
        }
        catch (LicenseException e) {
            logDebug("DMP error in dmpView for ins=" + ins + " : " + e.getMessage());
            throw e;
        }        
        catch (Throwable e) {
            logDebug("DMP error in dmpView for ins=" + ins, e);
            throw e;
        }
    }
    
    
    // ************************************************************************
    // 
    // Formulaire PDF d'accès patient
    // 
    // ************************************************************************
    
   @MethodParameterNames("patientIns identity login password")
   @MethodReturnName("pdfData")
   public byte[] createAccessPdf(String ins, String identity, String login, String pass) throws Exception {
       // frDate is static and is not set here; it must be assigned before this method runs, or
       // formatting the date will fail.
       init();
       
        // download the form and fill its fields
        String pdf = Utilities.downloadPatientForm(accessParamUrl, null);
        
        PdfForm form = new PdfForm(pdf);
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("Identifiant", login);
        map.put("Civilité, Prénom, NOM", identity);
        map.put("INS", ins);
        map.put("Date", frDate.format(new Date()));
        map.put("Password Temporaire", pass);        
        form.setValues(map);
        return form.save();
   }
    
   
   
   // Builds "prefix. given spouse birth" from the first name of the first subject, for example "M.
   // Jean DUPONT MARTIN". The prefix gets a dot only if it lacks one. Missing given or spouse
   // parts are appended as the text "null".
   public String getIdentity(PRPAIN201308UV02 pat) throws Exception {
        init();
        List parts = ((PN) pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getName().get(0)).getContent();
        int sz = parts.size();
        
        String given= null;
        String prefix= null;
        String spouse= null;
        String birth= null;
        for (int i = 0; i < sz; i++) {
            // Each part is a JAXB element wrapping an ENXP; any other content in the list would
            // fail this cast.
            ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
           
            if (name instanceof EnPrefix)
                prefix= name.getContent();
            else if (name instanceof EnGiven)
                given= name.getContent();
            else if (name instanceof EnFamily) {
               EntityNamePartQualifier qual= null;
               // A family part whose first qualifier is SP is the spouse name; any other family
               // part, qualified or not, counts as the birth name. When several parts of one kind
               // exist, the last one wins.
               if ( (name.getQualifier() != null) && (name.getQualifier().size() > 0))
                    qual= (EntityNamePartQualifier)((EntityNamePartQualifier) name.getQualifier().get(0));
               if ( (qual !=null) && qual.equals(EntityNamePartQualifier.SP))
                   spouse= name.getContent();
               else
                   birth= name.getContent();
            }
        }
        StringBuilder sb= new StringBuilder();
        if (prefix != null) { sb.append(prefix); if (! prefix.endsWith(".")) sb.append('.');  sb.append(' ');   }
        sb.append(given).append(' ');
        sb.append(spouse);
        if (birth != null) sb.append(' ').append(birth);
        return sb.toString();
   }
    
    
    // ************************************************************************
    // 
    // TD 0.3 - Ajout d'une autorisation d'accès au DMP
    // 
    // ************************************************************************
    

    @MethodParameterNames("submitter patientIns")
    public void dmpAddAuthorization(Submitter sub, String ins) throws Exception {
        init();
        updateAuthorization(sub, ins, true);
    }
    
    
    // ************************************************************************
    // 
    // TD 0.3 - Suppression d'une autorisation d'accès au DMP
    // 
    // ************************************************************************
    

    @MethodParameterNames("submitter patientIns")
    public void dmpRemoveAuthorization(Submitter sub, String ins) throws Exception {
        init();
        updateAuthorization(sub, ins, false);    
    }
    
    
    @MethodParameterNames("clinicalDocument")
    public void dmpAddAuthorization(ClinicalDocumentDocument1 cda) throws Exception {
        init();
        // Here the submitter and INS are both taken from the CDA instead of being passed by the
        // caller.
        Submitter sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
        String ins= RequestFactory.getPatientINS(cda);
        updateAuthorization(sub, ins, true);        
    }

    @MethodParameterNames("clinicalDocument")
    public void dmpRemoveAuthorization(ClinicalDocumentDocument1 cda) throws Exception {
        init();
        Submitter sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
        String ins= RequestFactory.getPatientINS(cda);
        updateAuthorization(sub, ins, false);      
    }

    // how is true to add the authorization and false to remove it.
    private void updateAuthorization(Submitter sub, String ins, boolean how) throws Exception {
        try {
        checkLicense(1);
        checkIns(ins);
        submitter = sub;
        currentTransactionName= "TD0.3";
        logDebug("updateAuthorization submitter:\n" + submitter);
        
        // Unlike the other transactions, this returns before setPatientINS and initialize, so no
        // request is built when sending is disabled.
        if ( ! useDmp) {
            logDebug("updAuthorization skipped as useDmp is false");
            return;
        }
        
        setPatientINS(ins);
        initialize("habilitations");
        logDebug("updAuthorization provider " + habilitationProvider + " how " + how);
        
        ActionType action = how ? ActionType.AJOUT : ActionType.SUPPRESSION;
        
        // The second argument is passed as null; the patient is taken from the INS stored above.
        WebServiceResponse response = habilitationProvider.setAuthorization(action, null);
        
        if (response == null) {
            String msg = "No response from server";
            status = msg;
            FaultException fx = new FaultException("dmp-update-auth", sequenceNumber, ins + " : " + msg);
            logDebug("Erreur update authorization " + msg);
            throw fx;
        }

        status = response.getStatus() + " / " + response.getContext();
        logDebug("updAuthorization retour : status=" + response.getStatus()
                + " context=" + response.getContext());

        String stat = response.getStatus();
        // Only the three statuses below raise a fault. Any other status that is not DMPOk falls
        // through and the method returns normally, with status holding what the server sent.
        if (! "DMPOk".equals(stat)) {
            
            if ("DMPClosed".equals(stat)) {
                FaultException fe= new FaultException("dmp-authorize-inactive", sequenceNumber, ins);
                // The cause carries the "status / context" text, so callers can read it from the
                // exception.
                fe.initCause(new RuntimeException(status));
                throw fe;
            }

            else if("DMPAuthorizationNotFound".equals(stat) ) {
                FaultException fe= new FaultException("dmp-authorize-access-denied", sequenceNumber, ins);
                fe.initCause(new RuntimeException(status));
                throw fe;
            } 
            else if("DMPPatientNotFound".equals(stat) ) {
                FaultException fe= new FaultException("dmp-authorize-not-found", sequenceNumber, ins);
                           fe.initCause(new RuntimeException(status));
                           throw fe;
            }
        }
        }
    
        catch (LicenseException e) {
            logDebug("DMP error in updateAuthorization for ins=" + ins + " : " + e.getMessage());
            throw e;
        }        
        catch (Throwable e) {
            logDebug("DMP error in updateAuthorization for ins=" + ins, e);
            throw e;
        }
    }
    
    

    // ************************************************************************
    // 
    // TD 1.3 - Mise à jour des Données Identitaires du DMP
    // 
    // ************************************************************************
        
    
    @MethodParameterNames("submitter requeteDmp")
    @MethodReturnName("demographicData")
    public PRPAIN201315UV02 dmpUpdate(Submitter sub, RequeteDmp requeteDmp) throws Exception {
        init();
        DmpBean dmpBean = BeanTransformer.build(requeteDmp);        
        return dmpUpdate(sub, dmpBean);
    }    
    
    @MethodParameterNames("submitter dmpBean")    
    @MethodReturnName("demographicData")
    public PRPAIN201315UV02 dmpUpdate(Submitter sub, DmpBean dmpBean) throws Exception {
        init();

        // convert DmpBean to Dmp
        Dmp dmp= new Dmp();
        // Only the patient and the two flags are copied for an update; the creation overload also
        // copies the DMP date.
        dmp.setPatient(dmpBean.getPatient().createPojo());
        dmp.setBriseGlaceOk(dmpBean.getBriseGlaceOk());
        dmp.setUrgenceOk(dmpBean.getUrgenceOk());
       
       return dmpUpdate(sub, dmp);
    }
    
    @MethodParameterNames("submitter dmp")
    @MethodReturnName("demographicData")
    public PRPAIN201315UV02 dmpUpdate(Submitter sub, Dmp dmp) throws Exception {
        
        init();
        try {
            
        checkLicense(2);
        // Runs before the null test below, so it must accept a null submitter.
        normalizeSubmitter(sub);
        
        // With no submitter, one is derived from the patient. Otherwise the submitter's data is
        // copied onto the patient, so the patient is changed in place.
        if (sub == null) { // reverse
            sub = (Submitter) transfSubmitter.transform(dmp.getPatient(), new Submitter());
        }
        else // normal
            transfSubmitter.transform(sub, dmp.getPatient());
        
         
        submitter = sub;
        currentTransactionName = "TD1.3";
        logDebug("dmpUpdate submitter:\n" + submitter);
        
        // store the patient INS and write the stored value back to the patient
        setPatientINS(dmp.getPatient().getAdministrative().getSubjectId());
        dmp.getPatient().getAdministrative().setSubjectId( getPatientINS() );
        
        // validate the patient data
        try {
            // Any validation error is wrapped in a dmp-update-patient fault, and no request is
            // built.
            dmp.getPatient().check();
        }
        catch (Exception x) {
            FaultException fx= new FaultException("dmp-update-patient", sequenceNumber,  getPatientINS());
            fx.initCause(x);
            throw fx;   
        }
        initialize("patients");
        PRPAIN201314UV02 hl7updateMessage = Demographics.createHl7V3MessageUpdate(dmp, this);
        logDebug("updateDMP request " + patientProvider + "\n"
                + Utilities.jaxb2String(hl7updateMessage));
        
        if ( ! useDmp) return null;

        // The response holds either a 201315 success message or a 201316 failure message; a null
        // 201315 is taken as failure.
        PRPAIN201314UV02ResponseType response = patientProvider.patientRevisePRPAIN201314UV02(hl7updateMessage);
        if (response == null) {
            String msg = "No response from server";
            status = msg;
            FaultException fx = new FaultException("dmp-update", sequenceNumber,  getPatientINS() + " : " + msg);
            logDebug("Erreur update DMP " + msg);
            throw fx;
        }

        // Logged before the failure check, so a failed update logs a null body here.
        logDebug("updateDMP response\n" + Utilities.jaxb2String(response.getPRPAIN201315UV02()));

        // On failure, the first acknowledgement detail of the 201316 message supplies the code and
        // text used in the status and the fault.
        if (response.getPRPAIN201315UV02() == null) {
            logDebug("Mise à jour en échec");
            String errCode = response.getPRPAIN201316UV02().getAcknowledgement().get(0).
                getAcknowledgementDetail().get(0).getCode().getCode();
            String errMsg = response.getPRPAIN201316UV02().getAcknowledgement().get(0).
                getAcknowledgementDetail().get(0).getText().getContent();
            status = errCode + " : " + errMsg;
            FaultException fx = new FaultException("dmp-update-error", sequenceNumber,  getPatientINS() +
                " : " + errCode + " : " + errMsg);
            throw fx;
        }
        status= "DMP Updated";
        return response.getPRPAIN201315UV02();
        }
        catch (LicenseException e) {
             logDebug("DMP error in dmpUpdate : " + e.getMessage());
            throw e;
        }
        
        catch (Throwable e) {
            logDebug("DMP error in dmpUpdate", e);
            throw e;
        }
    }
    

    
    

    // ************************************************************************
    // 
    // Création d'un nouveau DMP
    // 
    // ************************************************************************
    
    
    @MethodParameterNames("submitter requeteDmp")
    @MethodReturnName("demographicData")
    public PRPAIN201313UV02 dmpCreate(Submitter sub, RequeteDmp requeteDmp) throws Exception {
        init();
        DmpBean dmpBean = BeanTransformer.build(requeteDmp);        
        return dmpCreate(sub, dmpBean);
    }
    
    @MethodParameterNames("submitter dmpBean")
    @MethodReturnName("demographicData")
    public PRPAIN201313UV02 dmpCreate(Submitter sub, DmpBean dmpBean) throws Exception {
        init();

        // convert DmpBean to Dmp
        Dmp dmp= new Dmp();
        dmp.setPatient(dmpBean.getPatient().createPojo());
        // Unlike dmpUpdate(DmpBean), creation also copies the DMP date.
        dmp.setDateDmpOk(dmpBean.getDateDmpOk());
        dmp.setBriseGlaceOk(dmpBean.getBriseGlaceOk());
        dmp.setUrgenceOk(dmpBean.getUrgenceOk());
       
       return dmpCreate(sub, dmp);
    }
    
    
}
