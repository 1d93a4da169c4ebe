package zenvizo.port.dmp;
import com.dmp.iheprofiles.hl7v3.NE2009.AcknowledgementType;
import com.dmp.iheprofiles.hl7v3.NE2009.CV;
import com.dmp.iheprofiles.hl7v3.NE2009.GDPPortType;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000300UV01AttentionLine;
import com.dmp.iheprofiles.hl7v3.NE2009.MFMIMT700711UV01Reason;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201307UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Patient;
import com.dmp.iheprofiles.xdsb.DocumentRegistryPortType;
import com.dmp.iheprofiles.xdsb.RegistryError;
import com.dmp.iheprofiles.xdsb.RegistryErrorList;
import com.dmp.iheprofiles.xdsb.RegistryResponseType;
import com.dmp.iheprofiles.xdsb.SubmitObjectsRequest;

import hl7OrgV3.ClinicalDocumentDocument1;
import java.util.List;
import zenvizo.license.LicenseException;
import zenvizo.process.FaultException;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

/**
 * The main class for CI-SIS DMP transactions.<br>
 */
@ClassVersion(date = { "21/12/2011", "24/05/2012", "25/10/2012", "24/04/2014", "08/11/2016", "13/04/2017", "28/08/2017", "20/09/2017", "15/01/2018", "26/09/2018",
        "19/03/2019", "17/05/2019", "25/07/2019", "30/10/2019", "27/11/2019", "11/02/2020", "01/10/2020", "13/10/2020", "02/11/2020", "02/12/2020", "09/12/2020",
        "17/12/2020", "12/08/2021" },

reason = { "first release", //
        "webAccessCreate + webAccessReset set PatientAccessBean.pdf (base64 string)", //
        "checkIns", //
        "The cda files weren't deleted on Windows as a FileInputStream wasn't closed", //
        "For SaaS mode, where several clients use the sane process, the lpsId must be provided in the configuration file to be used instead installationSN to compute the OID", //
        "dmpRead + errors are logged in debug + webAccessRest with email/sms + status / code are stored in cause exception", //
        "Added checkIdentity to compare the DMP identity with the CDA one", //
        "Added checkCachedIdentity", //
        "checkIdentity with handleNames flag", //
        "PropertiesSetter extends AbstractPort", //
        "checkRegistryResponse() : erreur enrichie", //
        "cdaProvideAndRegisterDocumentSet() displays CDA on error", //
        "bug fixed webAccessReset() with email and sms", //
        "read submitter from CDA if sub is null + cdaProvide...() without submitter parameter", //
        "getTraitsStrictsFromTestAutorisation()", //
        "idNatStructure and lpsId are read from certificate (OU) if empty", //
        "add response.getRequestId in exception in checkRegistryResponse()", //
        "setProperties() throws IOException if no cert found", //
        "vihfAsString + lastRequest + responseAsString + lastCdaSent + identifiers + getRetour", //
        "improve error handle when uuid not found in cdaProvideAndReplaceDocument", //
        "dmpTestAutorisation from CDA uses 'standard' submitter if no idNatUtilisateur found", //
        "handle config error for RetourDmp", //
        "csvLog" //
})
public class DmpPort extends PropertiesSetter {

    boolean useDmp = true;

    Submitter submitter;

    GDPPortType patientProvider;
    DocumentRegistryPortType registryProvider;

    int sequenceNumber;

    TransfSubmitter transfSubmitter = new TransfSubmitter();

    String status;
    String messageFromDmp;

    private TraitsStricts traitsStrictsFromTestAutorisation;

    PRPAIN201307UV02 lastTestExistsRequest;
    PRPAIN201308UV02 lastTestExistsResponse;

    private String currentTransactionName;

    /**
     * Unpublish a CDA document in an existing DMP record
     *
     * @param sub the professional's naming informations
     * @param ins the INS of the patient
     * @param uuid the UUID of the document to unpublish
     *
     * @throws Exception on error or license check - error is produced also if the document has already been unpublished (or is not found)
     *
     */
    @MethodParameterNames("submitter patientIns documentUUID")
    public void cdaUnpublishDocument(Submitter sub, String ins, String uuid) throws Exception {
        // init() runs before the license check, so it runs even when the license check fails.
        init();
        try {
            checkLicense(1);

            submitter = sub;
            currentTransactionName = "TD3.3";
            logDebug("cdaUnpublishDocument submitter:\n" + submitter);
            setPatientINS(ins);

            // The registry port must be set up before the request is built and sent through
            // registryProvider.
            initialize("registry");
            // generation of the SubmitObjectsRequest of type Deprecate
            SubmitObjectsRequest request = RequestFactory.createUnpublishDocumentSetRequest(uuid, null, this);
            logDebug("SubmitObjectsRequest\n" + Utilities.jaxb2String(request));

            // With useDmp off, the request is built and logged but nothing is sent and nothing is
            // logged to CSV.
            if (!useDmp)
                return;

            // sending the SubmitObjectsRequest
            RegistryResponseType response = registryProvider.documentRegistryUpdateDocumentSet(request);
            logDebug("RegistryResponseType\n" + Utilities.jaxb2String(response));

            // checking the response
            checkRegistryResponse(response, "dmp-unpublish", ins + "/" + uuid);

            // Reached only when checkRegistryResponse did not throw, so the CSV line records
            // successful unpublishes only.
            logCsv("alimentation", "suppression", getIdNatStructure(), sub.getIdNatUtilisateur(), getPatientINS(), "OK", uuid);

        } catch (LicenseException e) {
            // License failures are logged by message only and rethrown unchanged, separately from
            // other errors.
            logDebug("DMP error in cdaUnpublishDocument : " + e.getMessage());
            throw e;
        } catch (Exception e) {
            logDebug("error in cdaUnpublishDocument", e);
            throw e;
        }
    }

    private void checkRegistryResponse(RegistryResponseType response, String oper, String ins) throws Exception {
        init();
        try {
            // A null response is reported as an "<oper>-error" fault. The status is set to the
            // same text so callers can read it after the throw.
            if (response == null) {
                String msg = "No response from server";
                status = msg;
                FaultException fx = new FaultException(oper + "-error", sequenceNumber, ins + " : " + msg);
                logDebug("Erreur registry " + msg, fx);
                throw fx;
            }

            String stat = response.getStatus();
            String requestId = null;
            try {
                // A failure to read the requestId is ignored; it stays null and is simply not
                // appended to messages.
                requestId = response.getRequestId();
            } catch (Exception e) {
            }

            logDebug("Registry status=" + stat + " requestId=" + requestId);
            status = stat;

            // Success is detected by suffix only, so any status ending in ":Success" returns
            // without looking at the error list.
            if (stat.endsWith(":Success"))
                return;

            // erreur
            RegistryErrorList erList = response.getRegistryErrorList();
            checkRegistryResponse(erList, stat, oper, ins, requestId);
        } catch (Exception e) {
            logDebug("error in checkRegistryResponse", e);
            throw e;
        }
    }

    // Turns a non-success registry response into a FaultException that is always thrown. Only the
    // first RegistryError is reported. Without errors, the list's highest severity is used. With
    // no list at all, the raw status is used. The status field becomes "<status> / <message>" when
    // an error or list is present.
    private void checkRegistryResponse(RegistryErrorList erList, String stat, String oper, String ins, String requestId) throws Exception {
        RegistryError error = null;
        if ((erList) != null && erList.getRegistryError() != null && erList.getRegistryError().size() > 0)
            error = erList.getRegistryError().get(0);

        String msg = stat;
        if (error != null) {
            msg = error.getErrorCode() + " - " + error.getCodeContext();
            status = stat + " / " + msg;
        } else if (erList != null) {
            msg = erList.getHighestSeverity();
            status = stat + " / " + msg;
        }
        // A status ending in ":Failure" gives "<oper>-failure" with the current patient INS. Any
        // other non-success status gives "<oper>-error" with the ins argument as passed, which for
        // unpublish is "ins/uuid".
        if (stat.endsWith(":Failure")) {
            msg = MetaUtil.getErrorCode(msg);
            // pour les erreurs systèmes, on ajoute les identifiants manquants du professionnel de santé
            if ("XDSRepositoryError - Une erreur systeme s'est produite".equals(msg)) {
                StringBuilder sb = new StringBuilder();
                if (getIdNatUtilisateur().contains("MISSING")) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getIdNatUtilisateur());
                }
                if (getPrenomUtilisateur().contains("MISSING")) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getPrenomUtilisateur());
                }
                if (getNomUtilisateur().contains("MISSING")) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getNomUtilisateur());
                }
                if (getCodeProfession().contains("MISSING")) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getCodeProfession());
                }
                if (getCodeSpecialite().contains("MISSING")) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(getCodeSpecialite());
                }
                if (sb.length() > 0)
                    msg += " (" + sb.toString() + ")";
            }

            // The registry requestId, when present, is appended last, after any missing-field
            // list.
            if (!StringUtility.isEmpty(requestId))
                msg += " (" + requestId + ")";
            FaultException fx = new FaultException(oper + "-failure", sequenceNumber, getPatientINS() + " : " + msg);
            logDebug("Erreur d'alimentation " + msg, fx);
            throw fx;
        } else {
            if (!StringUtility.isEmpty(requestId))
                msg += " (" + requestId + ")";
            FaultException fx = new FaultException(oper + "-error", sequenceNumber, ins + " : " + msg);
            logDebug("Erreur registry " + msg);
            throw fx;
        }
    }

    /**
     * Extracts the patient's INS from the CDA.<br>
     *
     * @param cda the CDA
     *
     * @return the patient's INS
     */
    @MethodParameterNames("clinicalDocument")
    @MethodReturnName("ins")
    public String getInsFromCda(ClinicalDocumentDocument1 cda) throws Exception {
        init();
        return RequestFactory.getPatientINS(cda);
    }

    /**
     * Extracts the submitter informations from the CDA.<br>
     * The returned Submitter may be empty.<br>
     *
     * @param cda the CDA
     *
     * @return Submitter
     */
    @MethodParameterNames("clinicalDocument")
    @MethodReturnName("submitter")
    public Submitter getSubmitterFromCda(ClinicalDocumentDocument1 cda) {
        init();
        // A local transformer is used here, separate from the transfSubmitter field used by
        // dmpTestAutorisation and dmpReadPatient.
        TransfSubmitter transfSubmitter = new TransfSubmitter();
        return (Submitter) transfSubmitter.transform(cda, new Submitter());
    }

    /**
     * Extracts the submitter informations from an HPR record (the validator, or else the requesting physician).<br>
     *
     * @param record the HPR record
     *
     * @return Submitter or null if not found
     */
    @MethodParameterNames("hpr")
    @MethodReturnName("submitter")
    public Submitter getSubmitterFromHpr(DomMappedRecord record) {
        init();
        Submitter sub = null;

        // The validator is used only when CodificationUtilisee2 is "W" and Code1, Libelle1,
        // CodificationUtilisee1 and Code2 are all non-empty. Libelle2 is not checked and may set a
        // null profession code.
        DomMappedRecordImpl valideur = (DomMappedRecordImpl) record.getFirst("PAT01/OBR01/OBX01/OBX/Valideur");
        if (valideur != null && "W".equalsIgnoreCase((String) valideur.getFirstValue("CodificationUtilisee2")) && !StringUtility.isEmpty((String) valideur.getFirstValue("Code1")) && //
                !StringUtility.isEmpty((String) valideur.getFirstValue("Libelle1")) && //
                !StringUtility.isEmpty((String) valideur.getFirstValue("CodificationUtilisee1")) && //
                !StringUtility.isEmpty((String) valideur.getFirstValue("Code2"))) {

            sub = new Submitter();
            // The national id is always prefixed with "/", the same as in both physician branches
            // below.
            sub.setIdNatUtilisateur("/" + valideur.getFirstValue("Code1"));
            sub.setNomUtilisateur((String) valideur.getFirstValue("Libelle1"));
            sub.setPrenomUtilisateur((String) valideur.getFirstValue("CodificationUtilisee1"));
            sub.setCodeSpecialite((String) valideur.getFirstValue("Code2"));
            sub.setCodeProfession((String) valideur.getFirstValue("Libelle2"));
        } else {
            // Fallback: the first physician whose first TypeDeCode is "R". Its name is taken from
            // Nom/ and, if Nom/NomDeFamille is empty, from Identite/. With no such physician or no
            // family name, null is returned.
            DomMappedRecordImpl medecin = (DomMappedRecordImpl) record.getFirst("PAT01/P/Medecins[TypeDeCode[1]=\"R\"]");
            if (medecin != null) {
                String s = (String) medecin.getFirstValue("Nom/NomDeFamille");
                if (!StringUtility.isEmpty(s)) {
                    sub = new Submitter();
                    sub.setIdNatUtilisateur("/" + medecin.getFirstValue("Code"));
                    sub.setNomUtilisateur((String) medecin.getFirstValue("Nom/NomDeFamille"));
                    sub.setPrenomUtilisateur((String) medecin.getFirstValue("Nom/Prenom"));
                    s = (String) medecin.getFirstValue("Nom/Diplome");
                    // Diplome is split at the first '/': "A/B" gives profession "A" and specialty
                    // "B". A value with no '/' or starting with '/' leaves both codes unset.
                    if (s != null && s.indexOf('/') > 0) {
                        sub.setCodeProfession(s.substring(0, s.indexOf('/')));
                        sub.setCodeSpecialite(s.substring(s.indexOf('/') + 1));
                    }
                } else {
                    s = (String) medecin.getFirstValue("Identite/NomDeFamille");
                    if (!StringUtility.isEmpty(s)) {
                        sub = new Submitter();
                        sub.setIdNatUtilisateur("/" + medecin.getFirstValue("Code"));
                        sub.setNomUtilisateur((String) medecin.getFirstValue("Identite/NomDeFamille"));
                        sub.setPrenomUtilisateur((String) medecin.getFirstValue("Identite/Prenom"));
                        s = (String) medecin.getFirstValue("Identite/Diplome");
                        if (s != null && s.indexOf('/') > 0) {
                            sub.setCodeProfession(s.substring(0, s.indexOf('/')));
                            sub.setCodeSpecialite(s.substring(s.indexOf('/') + 1));
                        }
                    }
                }
            }
        }
        return sub;
    }

    /**
     * Returns the traits stricts read by the last dmpTestAutorisation() call.<br>
     *
     * @return the traits stricts read from the DMP or null if they weren't read
     */
    @MethodReturnName("traitsStricts")
    public TraitsStricts getTraitsStrictsFromTestAutorisation() {
        return traitsStrictsFromTestAutorisation;
    }

    // This clears the traits left by the previous dmpTestAutorisation call, so a later read
    // returns null until the next successful check.
    public void resetTraitsStrictsFromTestAutorisation() {
        traitsStrictsFromTestAutorisation = null;
    }

    /**
     * Get a patient's identity based on his NIR (transaction 0.0).<br>
     * Not implemented in this version: always throws.
     *
     * @param sub the professional's naming informations
     * @param nir The patient's NIR
     * @param dateNaissance the patient's birth date
     * @param rangDeNaissance the patient's birth rank
     *
     * @return never returns
     *
     * @throws Exception always
     */
    @MethodParameterNames("submitter nir dateNaissance")
    @MethodReturnName("traitsStricts")
    public TraitsStricts dmpTestIdentite(Submitter sub, String nir, String dateNaissance, int rangDeNaissance) throws Exception {
        // This transaction always throws, and it also sets status so callers see the reason.
        FaultException fx = new FaultException("dmp-get-nir-error", sequenceNumber, "transaction 0.0 not implemented in this version");
        logDebug("DMP error  : transaction 0.0 not implemented in this version");
        status = "transaction 0.0 not implemented in this version";
        throw fx;
    }

    /**
     * Test for the status of a given patient's DMP based on a CDA.<br>
     * The 'standard' submitter is used if the CDA has no idNatUtilisateur.<br>
     * It is used for the TD 0-2 transaction.
     *
     * @param cda the CDA
     *
     * @return the autorisation status (true if the DMP is opened, false if the autorisation is missing)
     *
     * @throws Exception on NIR identity error, on patient or DMP error
     */
    @MethodParameterNames("clinicalDocument")
    @MethodReturnName("autorisationStatus")
    public boolean dmpTestAutorisation(ClinicalDocumentDocument1 cda) throws Exception {
        init();
        // The submitter and the INS are both read from the same CDA, so the check applies to that
        // document's patient.
        Submitter sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
        String ins = RequestFactory.getPatientINS(cda);

        // A CDA without idNatUtilisateur falls back to the 'standard' submitter instead of
        // failing.
        if (StringUtility.isEmpty(sub.getIdNatUtilisateur())) {
            logDebug("dmpTestAutorisation: IdNatUtilisateur missing in CDA - using 'standard' submitter");
            sub = Submitter.GetStandardSubmitter();
        }

        return dmpTestAutorisation(sub, ins);
    }

    /**
     * Test for the status of a given patient's DMP based only on ins attributes.<br>
     * Throws if the DMP doesn't exist, is closed or inactive, or on error.<br>
     * It is used for the TD 0-2 transaction.
     *
     * @param sub the professional's naming informations. Cannot be null
     * @param ins the patient's INS
     *
     * @return the autorisation status (true if the DMP is opened, false if the autorisation is missing)
     *
     * @throws Exception on NIR identity error, on patient or DMP error
     */
    @MethodParameterNames("submitter patientIns")
    @MethodReturnName("autorisationStatus")
    public boolean dmpTestAutorisation(Submitter sub, String ins) throws Exception {
        boolean addMsgError = true;
        try {
            init();
            // This is cleared first so that any failing call, including a license failure, leaves
            // getTraitsStrictsFromTestAutorisation() returning null rather than the traits of an
            // earlier patient.
            traitsStrictsFromTestAutorisation = null;
            checkLicense(1);
            currentTransactionName = "TD0.2";
            submitter = sub;
            logDebug("dmpTestAutorisation submitter:\n" + submitter);
            checkIns(ins);
            setPatientINS(ins);
            // This prepares patientProvider, which is used below to send the request.
            initialize("patients");

            // generation of the PRPAIN201307UV02 request
            PRPAIN201307UV02 hl7creationMessage = Demographics.createHl7V3MessageView("TEST_EXST", this);
            // The request is kept before it is sent, so it can still be read after a send failure
            // or a fault thrown below.
            lastTestExistsRequest = hl7creationMessage;
            logDebug("testExistenceDMP request " + patientProvider + "\n" + Utilities.jaxb2String(hl7creationMessage));

            // With useDmp off, the request is still built and logged but not sent, and
            // authorisation is reported as granted.
            if (!useDmp)
                return true;

            // sending the autorisation request
            PRPAIN201308UV02 response = patientProvider.patientGetDemographicsPRPAIN201307UV02(hl7creationMessage);
            // Once a response has arrived, the catch block must not overwrite the status and
            // messageFromDmp set from that response. This flag limits the generic "error in TD0.2
            // transaction" status to failures that happen before or during the call itself.
            addMsgError = false;
            lastTestExistsResponse = response;
            logDebug("testExistenceDMP response\n" + Utilities.jaxb2String(response));

            // A null response is a fault whose status and message reflect the missing reply.
            if (response == null) {
                String msg = "No response from server";
                status = msg;
                FaultException fx = new FaultException("dmp-test-auth", sequenceNumber, ins + " : " + msg);
                logDebug("Erreur query " + msg);
                throw fx;
            }

            // content
            if (response.getAcknowledgement().get(0).getTypeCode().equals(AcknowledgementType.AA)) {
                // response good
                String code = response.getControlActProcess().getQueryAck().getQueryResponseCode().getCode();
                logDebug("DMP code=" + code);
                status = code;
                // "NF" means no DMP for this INS and is always a fault. "OK" is examined further.
                // Any other code falls through and returns true.
                if ("NF".equals(code)) {
                    messageFromDmp = "DMP inexistant";
                    logCsv("security", "check", getIdNatStructure(), sub.getIdNatUtilisateur(), ins, code, messageFromDmp);
                    FaultException fx = new FaultException("dmp-test-auth-not-found", sequenceNumber, ins);
                    logDebug("DMP inexistant");
                    // if dmp do not exist
                    throw fx;
                } else if ("OK".equals(code)) {
                    String stat = response.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getStatusCode().getCode();
                    logCsv("security", "check", getIdNatStructure(), sub.getIdNatUtilisateur(), ins, code, stat);
                    status = code + " / " + stat;
                    // if dmp is not active
                    if ("terminated".equals(stat)) {
                        messageFromDmp = "DMP fermé";
                        try {
                            // on va essayer de lire le ReasonOf
                            List<MFMIMT700711UV01Reason> rof = response.getControlActProcess().getReasonOf();
                            // When several reasons carry a detected issue, the last one wins. Any
                            // failure while reading them keeps the default "DMP fermé" message.
                            for (int i = 0; i < rof.size(); i++) {
                                if (rof.get(i).getDetectedIssueEvent() != null) {
                                    messageFromDmp = rof.get(i).getDetectedIssueEvent().getCode().getCode() + " / " + rof.get(i).getDetectedIssueEvent().getText().getContent();
                                }
                            }
                        } catch (Exception e) {

                        }
                        FaultException fx = new FaultException("dmp-test-auth-closed", sequenceNumber, ins + " : " + stat);
                        logDebug("DMP closed " + stat + " - " + messageFromDmp);
                        throw fx;
                    } else if (!"active".equals(stat)) {
                        messageFromDmp = "DMP inactif";
                        FaultException fx = new FaultException("dmp-test-auth-inactive", sequenceNumber, ins + " : " + stat);
                        logDebug("DMP inactive " + stat);
                        throw fx;
                    } else {
                        // DMP is active

                        try {
                            messageFromDmp = "DMP OK";
                            PRPAMT201303UV02Patient patient = response.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();
                            TraitsStricts ts = IdentityChecker.getIdentity(patient);
                            traitsStrictsFromTestAutorisation = ts;
                            logDebug("TraitsStricts=" + ts);
                        } catch (Exception e) {
                            logDebug("error extracting TraitsStricts", e);
                        }

                        // Any AUTORISATION attention line whose value is not "VALIDE" means the
                        // DMP exists but access is not authorised, so the method returns false.
                        // With no such line, it returns true.
                        for (MCCIMT000300UV01AttentionLine att : response.getAttentionLine()) {
                            if ("AUTORISATION".equals(att.getKeyWordText().getCode()) && !((CV) (Object) att.getValue()).getCode().equals("VALIDE"))
                                return false;
                        }

                        return true;
                    }
                }
                return true;

            } else {
                // error
                logDebug("Test d'existence en échec");
                // Only the first acknowledgement detail is reported in the status and the fault.
                String errCode = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getCode().getCode();
                String errMsg = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getText().getContent();
                status = errCode + " / " + errMsg;
                FaultException fx = new FaultException("dmp-test-auth-error", sequenceNumber, ins + " : " + errCode + " : " + errMsg);
                logDebug("DMP error  " + errCode + " : " + errMsg);
                throw fx;
            }
        } catch (LicenseException e) {
            logDebug("DMP error in dmpTestAutorisation for ins=" + ins + " : " + e.getMessage());
            throw e;
        } catch (Throwable e) {
            if (addMsgError) {
                status = "error in TD0.2 transaction";
                if (e.getMessage() != null)
                    messageFromDmp = e.getMessage();
                else
                    messageFromDmp = e.toString();
            }

            logDebug("DMP error in dmpTestAutorisation for ins=" + ins, e);
            throw e;
        }
    }

    /**
     * Get the identity data of the DMP based on a CDA.<br>
     *
     * @param cda the CDA
     *
     * @return the PRPAMT201303UV02Patient read from the DMP
     *
     * @throws Exception on error
     */
    @MethodParameterNames("clinicalDocument")
    @MethodReturnName("patient")
    public PRPAMT201303UV02Patient dmpReadPatient(ClinicalDocumentDocument1 cda) throws Exception {
        init();
        // The submitter comes from the CDA without the 'standard' fallback that
        // dmpTestAutorisation applies.
        Submitter sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
        String ins = RequestFactory.getPatientINS(cda);
        return dmpReadPatient(sub, ins);
    }
}
