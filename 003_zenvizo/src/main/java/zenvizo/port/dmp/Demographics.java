/*
 * Turns the application's patient pojos and configuration properties into JAXB HL7 v3 objects for
 * three exchanges: a patient query, a record creation and a record update. Each public builder
 * makes its own ObjectFactory and fills the transmission wrapper: a message id, the creation time,
 * the interaction id, a sender device taken from the installOid and lpsNom properties, and a fixed
 * receiver device. It then hangs a control act with a reason code under that wrapper. The creation
 * and update paths call createPatient or createUpdPatient for the patient subtree and createAuthor
 * for the author, and those share the name, address, telecom and related-person helpers.
 * Configuration is read through Utilities.getStringProperty on the opaque beanConf object, and
 * several helpers write defaults or extra parts back into the Subject they receive, so callers see
 * those changes afterwards.
 */
package zenvizo.port.dmp;

import com.dmp.iheprofiles.hl7v3.NE2009.AD;
import com.dmp.iheprofiles.hl7v3.NE2009.ActClassControlAct;
import com.dmp.iheprofiles.hl7v3.NE2009.ActClassObservation;
import com.dmp.iheprofiles.hl7v3.NE2009.ActClassRegistration;
import com.dmp.iheprofiles.hl7v3.NE2009.ActMood;
import com.dmp.iheprofiles.hl7v3.NE2009.ActMoodRequest;
import com.dmp.iheprofiles.hl7v3.NE2009.ActRelationshipHasSubject;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpAdditionalLocator;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCity;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCountry;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpPostalCode;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpStreetAddressLine;
import com.dmp.iheprofiles.hl7v3.NE2009.BL;
import com.dmp.iheprofiles.hl7v3.NE2009.CD;
import com.dmp.iheprofiles.hl7v3.NE2009.CE;
import com.dmp.iheprofiles.hl7v3.NE2009.COCTMT030007UVPerson;
import com.dmp.iheprofiles.hl7v3.NE2009.COCTMT030207UV07Person;
import com.dmp.iheprofiles.hl7v3.NE2009.COCTMT090003UV01AssignedEntity;
import com.dmp.iheprofiles.hl7v3.NE2009.COCTMT090003UV01Person;
import com.dmp.iheprofiles.hl7v3.NE2009.COCTMT150003UV03ContactParty;
import com.dmp.iheprofiles.hl7v3.NE2009.COCTMT150003UV03Organization;
import com.dmp.iheprofiles.hl7v3.NE2009.CS;
import com.dmp.iheprofiles.hl7v3.NE2009.CommunicationFunctionType;
import com.dmp.iheprofiles.hl7v3.NE2009.EnFamily;
import com.dmp.iheprofiles.hl7v3.NE2009.EnGiven;
import com.dmp.iheprofiles.hl7v3.NE2009.EnPrefix;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityClass;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityClassDevice;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityClassOrganization;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityClassPerson;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityDeterminer;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityDeterminerSpecific;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityNamePartQualifier;
import com.dmp.iheprofiles.hl7v3.NE2009.II;
import com.dmp.iheprofiles.hl7v3.NE2009.INT;
import com.dmp.iheprofiles.hl7v3.NE2009.IVLTS;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000100UV01Device;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000100UV01Receiver;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000100UV01Sender;
import com.dmp.iheprofiles.hl7v3.NE2009.MFMIMT700721UV01Author2;
import com.dmp.iheprofiles.hl7v3.NE2009.ON;
import com.dmp.iheprofiles.hl7v3.NE2009.ObjectFactory;
import com.dmp.iheprofiles.hl7v3.NE2009.PN;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201307UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201307UV02QUQIMT021001UV01ControlActProcess;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02MFMIMT700721UV01ControlActProcess;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02MFMIMT700721UV01RegistrationRequest;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02MFMIMT700721UV01Subject1;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02MFMIMT700721UV01Subject2;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02MFMIMT700721UV01ControlActProcess;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02MFMIMT700721UV01RegistrationRequest;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02MFMIMT700721UV01Subject1;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02MFMIMT700721UV01Subject2;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201301UV02AdministrativeObservation;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201301UV02BirthPlace;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201301UV02ContactParty;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201301UV02Patient;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201301UV02Person;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201301UV02PersonalRelationship;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201301UV02Subject4;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02AdministrativeObservation;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02BirthPlace;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02Patient;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02PatientId;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02PatientStatusCode;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02Person;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02PersonalRelationship;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201302UV02Subject4;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201307UV02ParameterList;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201307UV02PatientIdentifier;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201307UV02QueryByParameter;
import com.dmp.iheprofiles.hl7v3.NE2009.ParticipationAuthorOriginator;
import com.dmp.iheprofiles.hl7v3.NE2009.ParticipationTargetSubject;
import com.dmp.iheprofiles.hl7v3.NE2009.RoleClass;
import com.dmp.iheprofiles.hl7v3.NE2009.RoleClassAssignedEntity;
import com.dmp.iheprofiles.hl7v3.NE2009.RoleClassContact;
import com.dmp.iheprofiles.hl7v3.NE2009.RoleClassPatient;
import com.dmp.iheprofiles.hl7v3.NE2009.SC;
import com.dmp.iheprofiles.hl7v3.NE2009.ST;
import com.dmp.iheprofiles.hl7v3.NE2009.SXCMTS;
import com.dmp.iheprofiles.hl7v3.NE2009.TEL;
import com.dmp.iheprofiles.hl7v3.NE2009.TS;
import com.dmp.iheprofiles.hl7v3.NE2009.TelecommunicationAddressUse;
import com.dmp.iheprofiles.hl7v3.NE2009.XActMoodIntentEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBElement;

import zenvizo.im.pojo.AdditionalInfo;
import zenvizo.im.pojo.Address;
import zenvizo.im.pojo.AddressPart;
import zenvizo.im.pojo.Administrative;
import zenvizo.im.pojo.Birth;
import zenvizo.im.pojo.ExtendedIdentity;
import zenvizo.im.pojo.NamePart;
import zenvizo.im.pojo.PersonName;
import zenvizo.im.pojo.PersonalRelationship;
import zenvizo.im.pojo.Subject;
import zenvizo.im.pojo.Telecom;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Builds the HL7 v3 demographic messages sent to the DMP:
 * a PRPA_IN201307UV02 query by parameter, a PRPA_IN201311UV02 creation
 * and PRPA_IN201314UV02 updates.
 */
@ClassVersion(date={"29/07/2014","09/12/2016"}, 
    reason={
            "Test the relationship role code when creating an identity. Use ValusSet for values.",
            "Following mdifs in the hl7->Subject transformer the createPersonName didn't set the qualifier right, so i added in the test ORIGIN_UNMARRIED"
            }
)

public class Demographics {

    // Operation selectors, used as indexes into the three parallel arrays below. A new operation
    // needs an entry at the same position in operCode, operDisplayName and interaction, or the
    // lookups go out of step or out of bounds.
    final static int CREA_RED = 0;
    final static int MODIF_DATA = 1;
    final static int FERM = 2;

    // Reason code sent in the control act for each operation, read at index CREA_RED, MODIF_DATA
    // or FERM.
    final static String[] operCode = { "CREA_RD", "MODIF_DATA", "FERM" };
    // Display names that match operCode position by position; they are copied into the same CE as
    // the code.
    final static String[] operDisplayName = { "Cr\u00e9ation de dossier", "Modification des donn\u00c3\u00a9es de gestion du dossier", "Fermeture de dossier" };
    // Interaction id extension for each operation. MODIF_DATA and FERM share the update
    // interaction and differ only in the status codes chosen later in createHl7V3MessageModify and
    // createUpdPatient.
    final static String[] interaction = { "PRPA_IN201311UV02", "PRPA_IN201314UV02", "PRPA_IN201314UV02" };
 
    /**
     *
     * @param code the reason code of the query
     * @param beanConf config properties
     * @return a PRPAIN201307UV02 query message for the configured patient
     */
    public static PRPAIN201307UV02 createHl7V3MessageView(String code, Object beanConf) {
        // The wrapper comes from createMessageBase, which already fixes the interaction id to
        // PRPA_IN201307UV02, so only the control act and the query are built here.
        ObjectFactory factory = new ObjectFactory();
        PRPAIN201307UV02 hl7creationMessage = createMessageBase(factory, beanConf);
        PRPAIN201307UV02QUQIMT021001UV01ControlActProcess controlActProcess = factory.createPRPAIN201307UV02QUQIMT021001UV01ControlActProcess();
        // The reason code comes from createReasonCode, which fills code and display name only for
        // TEST_EXST and CNSLT_DATA; any other code yields a CE that carries just its code system.
        controlActProcess.setClassCode(ActClassControlAct.CACT);
        controlActProcess.setMoodCode(XActMoodIntentEvent.EVN);

        // Create CE code
        controlActProcess.getReasonCode().add(createReasonCode(code));

        // Create QueryByParameter
        PRPAMT201307UV02QueryByParameter queryByParameter = factory.createPRPAMT201307UV02QueryByParameter();

        // Set Query Id
        II queryId = factory.createII();
        queryId.setExtension(UUID.randomUUID().toString());
        String rootOid = Utilities.getStringProperty("installOid", beanConf);
        queryId.setRoot(rootOid + ".200");
        queryByParameter.setQueryId(queryId);

        // Set StatusCode
        CS statusCode = factory.createCS();
        // The query is sent with status 'new' every time; nothing here tracks earlier queries.
        statusCode.setCode("new");
        queryByParameter.setStatusCode(statusCode);

        // The parameter list carries a single patient identifier, so the query always concerns
        // exactly one patient.
        PRPAMT201307UV02ParameterList parameterList = factory.createPRPAMT201307UV02ParameterList();
        PRPAMT201307UV02PatientIdentifier patientId = factory.createPRPAMT201307UV02PatientIdentifier();

        // Set patient id
        II value = factory.createII();
        // Fixed identifier root for the patient id value. The extension is read from the
        // patientINS property on every call, so the query targets whichever patient the
        // configuration currently holds, not a value passed in.
        value.setRoot("1.2.250.1.213.1.4.2");
        value.setExtension(Utilities.getStringProperty("patientINS", beanConf));
        patientId.getValue().add(value);

        // SemanticsText
        ST semanticsText = factory.createST();
        // The semantics text labels the parameter as Patient.id.
        semanticsText.setContent("Patient.id");
        patientId.setSemanticsText(semanticsText);

        // Add patient id to the parameter list and add it to the queryByParamter
        parameterList.getPatientIdentifier().add(patientId);
        queryByParameter.setParameterList(parameterList);

        // Add queryByParameter to the controlActProcess
        JAXBElement<PRPAMT201307UV02QueryByParameter> queryByParameterJax = factory.createPRPAIN201307UV02QUQIMT021001UV01ControlActProcessQueryByParameter(queryByParameter);
        // The query has to be wrapped in the JAXBElement from the factory method for this control
        // act before it can be set; the bare object is not accepted by the setter.
        controlActProcess.setQueryByParameter(queryByParameterJax);

        // Add controlActProcess to the creationMessage
        hl7creationMessage.setControlActProcess(controlActProcess);
        return hl7creationMessage;
    }

    /**
     * Builds the registration request creating the patient record in the DMP.
     *
     * @param dmp the pojo DMP
     * @param beanConf config properties
     * @return a PRPAIN201311UV02 Hl7V3 entity.
     */

    public static PRPAIN201311UV02 createHl7V3MessageCreate(Dmp dmp, Object beanConf) {
        // Creation always uses CREA_RED, which selects PRPA_IN201311UV02, reason code CREA_RD and
        // its display name from the arrays.
        int oper = CREA_RED;

        // The patient and author subtrees are built first. Both can change dmp.getPatient() (a
        // default relationship, a birth place part, author defaults), and errors such as an
        // unresolved relationship code are thrown here before any wrapper exists.
        PRPAMT201301UV02Patient patient = createPatient(dmp.getPatient(), dmp.getDateDmpOk(), dmp.getBriseGlaceOk(), dmp.getUrgenceOk(), beanConf);
        MFMIMT700721UV01Author2 author = createAuthor(dmp.getPatient(), beanConf);

        // From here to the receiver the code repeats createMessageBase and
        // createHl7V3MessageModify field for field, apart from the message type and interaction
        // id, so a change to the wrapper has to be made in all three places.
        ObjectFactory factory = new ObjectFactory();
        PRPAIN201311UV02 hl7creationMessage = factory.createPRPAIN201311UV02();

        // Set ITSVersion
        hl7creationMessage.setITSVersion("XML_1.0");

        // Set Id
        II messageId = factory.createII();
        // Message id: root is installOid plus '.100', extension a fresh random UUID, so every call
        // produces a distinct message id.
        String rootOid = Utilities.getStringProperty("installOid", beanConf);
        messageId.setRoot(rootOid + ".100");
        messageId.setExtension(UUID.randomUUID().toString());
        hl7creationMessage.setId(messageId);

        // Set CreationTime
        TS creationTime = factory.createTS();
        // Creation time is the current time in the RequestFactory.dateForm pattern, the same
        // pattern used for the patient's birth time.
        creationTime.setValue(RequestFactory.dateForm.format(new Date()));
        hl7creationMessage.setCreationTime(creationTime);

        // Set interactionId
        II interactionId = factory.createII();
        // The interaction id extension comes from the interaction array at index oper.
        interactionId.setRoot("2.16.840.1.113883.1.6");
        interactionId.setExtension(interaction[oper]);
        hl7creationMessage.setInteractionId(interactionId);

        // Set ProcessingCode
        CS cs = factory.createCS();
        // Processing, processing-mode and accept-acknowledgement codes are fixed strings,
        // identical in all three builders; none of them is configurable.
        cs.setCode("P");
        hl7creationMessage.setProcessingCode(cs);

        // Set ProcessingModeCode
        CS cs1 = factory.createCS();
        cs1.setCode("T");
        hl7creationMessage.setProcessingModeCode(cs1);

        // Set AcceptAckCode
        CS cs2 = factory.createCS();
        cs2.setCode("AL");
        hl7creationMessage.setAcceptAckCode(cs2);

        // Create Sender
        MCCIMT000100UV01Sender sender = factory.createMCCIMT000100UV01Sender();
        sender.setTypeCode(CommunicationFunctionType.SND);

        // Create Device
        MCCIMT000100UV01Device senderDevice = factory.createMCCIMT000100UV01Device();
        // The sender device is identified by installOid alone, without any suffix, and named by
        // the lpsNom property.
        senderDevice.setClassCode(EntityClassDevice.DEV);
        senderDevice.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);
        II id = factory.createII();
        rootOid = Utilities.getStringProperty("installOid", beanConf);
        id.setRoot(rootOid);
        senderDevice.getId().add(id);
        SC sc = factory.createSC();
        sc.setContent(Utilities.getStringProperty("lpsNom", beanConf));
        senderDevice.setSoftwareName(sc);
        sender.setDevice(senderDevice);
        hl7creationMessage.setSender(sender);

        // Receiver
        MCCIMT000100UV01Receiver receiver = factory.createMCCIMT000100UV01Receiver();
        // The receiver device has a fixed root and the software name 'DMP'; it is the only
        // receiver added to the list.
        receiver.setTypeCode(CommunicationFunctionType.RCV);
        // Device
        MCCIMT000100UV01Device receiverDevice = factory.createMCCIMT000100UV01Device();
        receiverDevice.setClassCode(EntityClassDevice.DEV);
        receiverDevice.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);
        II idReceiver = factory.createII();
        idReceiver.setRoot("1.2.250.1.213.4.1.1.1");
        receiverDevice.getId().add(idReceiver);
        SC scReceiver = factory.createSC();
        scReceiver.setContent("DMP");
        receiverDevice.setSoftwareName(scReceiver);
        receiver.setDevice(receiverDevice);
        hl7creationMessage.getReceiver().add(receiver);

        // Create controlActProcess
        PRPAIN201311UV02MFMIMT700721UV01ControlActProcess control = factory.createPRPAIN201311UV02MFMIMT700721UV01ControlActProcess();
        control.setClassCode(ActClassControlAct.CACT);
        control.setMoodCode(XActMoodIntentEvent.EVN);

        // reasonCode
        CE reasonCode = factory.createCE();
        // Code, code system and display name of the reason are taken from the arrays at index
        // oper, with a code system shared by every reason code in this class.
        reasonCode.setCode(operCode[oper]);
        reasonCode.setCodeSystem("1.2.250.1.213.1.1.4.11");
        reasonCode.setDisplayName(operDisplayName[oper]);
        control.getReasonCode().add(reasonCode);
        // subject
        PRPAIN201311UV02MFMIMT700721UV01Subject1 subject = factory.createPRPAIN201311UV02MFMIMT700721UV01Subject1();
        // Subject1 links the control act to the registration request; the request itself is
        // attached at the end, once the author and patient are in place.
        subject.setTypeCode(ActRelationshipHasSubject.SUBJ);
        subject.setContextConductionInd(false);
        control.setSubject(subject);

        PRPAIN201311UV02MFMIMT700721UV01RegistrationRequest registration = factory.createPRPAIN201311UV02MFMIMT700721UV01RegistrationRequest();
        // The registration is an RQO-mood request with status 'active'; creation has no closing
        // variant.
        registration.setClassCode(ActClassRegistration.REG);
        registration.setMoodCode(ActMoodRequest.RQO);
    
        CS statusCode = factory.createCS();
        statusCode.setCode("active");    
        registration.setStatusCode(statusCode);
    
        // Create the second subject, target the Patient
        PRPAIN201311UV02MFMIMT700721UV01Subject2 subject1 = factory.createPRPAIN201311UV02MFMIMT700721UV01Subject2();
        // Subject2 points the registration at the patient built at the top of the method.
        subject1.setTypeCode(ParticipationTargetSubject.SBJ);
        subject1.setPatient(patient);

        // Author and patient subject go on the registration, the registration under subject, and
        // only then is the control act attached to the message.
        registration.setAuthor(author);
        registration.setSubject1(subject1);
        subject.setRegistrationRequest(registration);
        hl7creationMessage.setControlActProcess(control);
        return hl7creationMessage;
    }

    /**
     * 
     * @param dmp the pojo DMP
     * @param beanConf config properties
     * @return a PRPAIN201314UV02 Hl7V3 entity.
     */
    public static PRPAIN201314UV02 createHl7V3MessageUpdate(Dmp dmp, Object beanConf) {
        // The update delegates to the shared builder with MODIF_DATA, so it gets the update
        // interaction, MODIF_DATA reason code and 'active' statuses.
        return createHl7V3MessageModify(dmp, MODIF_DATA, beanConf);
    }

    // Same wrapper as the creation path, but typed for PRPA_IN201314UV02. oper both indexes the
    // code arrays and, when it equals FERM, switches the patient to 'terminated' and the
    // registration to 'completed'.
    private static PRPAIN201314UV02 createHl7V3MessageModify(Dmp dmp, int oper, Object beanConf) {
        // Passing oper == FERM as the close flag makes createUpdPatient leave out birth details,
        // addresses, relationships and consent observations.
        PRPAMT201302UV02Patient patient = createUpdPatient(dmp.getPatient(), dmp.getBriseGlaceOk(), dmp.getUrgenceOk(), beanConf, oper == FERM);
        MFMIMT700721UV01Author2 author = createAuthor(dmp.getPatient(), beanConf);

        // Setting the HL7 update message
        ObjectFactory factory = new ObjectFactory();
        PRPAIN201314UV02 hl7updateMessage = factory.createPRPAIN201314UV02();

        // Set ITSVersion
        hl7updateMessage.setITSVersion("XML_1.0");

        // Set Id
        II messageId = factory.createII();
        String rootOid = Utilities.getStringProperty("installOid", beanConf);
        messageId.setRoot(rootOid + ".100");
        messageId.setExtension(UUID.randomUUID().toString());
        hl7updateMessage.setId(messageId);

        // Set CreationTime
        TS creationTime = factory.createTS();
        creationTime.setValue(RequestFactory.dateForm.format(new Date()));
        hl7updateMessage.setCreationTime(creationTime);

        // Set interactionId
        II interactionId = factory.createII();
        interactionId.setRoot("2.16.840.1.113883.1.6");
        interactionId.setExtension(interaction[oper]);
        hl7updateMessage.setInteractionId(interactionId);

        // Set ProcessingCode
        CS cs = factory.createCS();
        cs.setCode("P");
        hl7updateMessage.setProcessingCode(cs);

        // Set ProcessingModeCode
        CS cs1 = factory.createCS();
        cs1.setCode("T");
        hl7updateMessage.setProcessingModeCode(cs1);

        // Set AcceptAckCode
        CS cs2 = factory.createCS();
        cs2.setCode("AL");
        hl7updateMessage.setAcceptAckCode(cs2);

        // Create Sender
        MCCIMT000100UV01Sender sender = factory.createMCCIMT000100UV01Sender();
        sender.setTypeCode(CommunicationFunctionType.SND);

        // Create Device
        MCCIMT000100UV01Device senderDevice = factory.createMCCIMT000100UV01Device();
        senderDevice.setClassCode(EntityClassDevice.DEV);
        senderDevice.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);
        II id = factory.createII();
        rootOid = Utilities.getStringProperty("installOid", beanConf);
        id.setRoot(rootOid);
        senderDevice.getId().add(id);
        SC sc = factory.createSC();
        sc.setContent(Utilities.getStringProperty("lpsNom", beanConf));
        senderDevice.setSoftwareName(sc);
        sender.setDevice(senderDevice);
        hl7updateMessage.setSender(sender);

        // Receiver
        MCCIMT000100UV01Receiver receiver = factory.createMCCIMT000100UV01Receiver();
        receiver.setTypeCode(CommunicationFunctionType.RCV);
        // Device
        MCCIMT000100UV01Device receiverDevice = factory.createMCCIMT000100UV01Device();
        receiverDevice.setClassCode(EntityClassDevice.DEV);
        receiverDevice.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);
        II idReceiver = factory.createII();
        idReceiver.setRoot("1.2.250.1.213.4.1.1.1");
        receiverDevice.getId().add(idReceiver);
        SC scReceiver = factory.createSC();
        scReceiver.setContent("DMP");
        receiverDevice.setSoftwareName(scReceiver);
        receiver.setDevice(receiverDevice);
        hl7updateMessage.getReceiver().add(receiver);

        // Create controlActProcess
        PRPAIN201314UV02MFMIMT700721UV01ControlActProcess control = factory.createPRPAIN201314UV02MFMIMT700721UV01ControlActProcess();
        control.setClassCode(ActClassControlAct.CACT);
        control.setMoodCode(XActMoodIntentEvent.EVN);

        // reasonCode
        CE reasonCode = factory.createCE();
        reasonCode.setCode(operCode[oper]);
        reasonCode.setCodeSystem("1.2.250.1.213.1.1.4.11");
        reasonCode.setDisplayName(operDisplayName[oper]);
        control.getReasonCode().add(reasonCode);

        // Create the first subject
        PRPAIN201314UV02MFMIMT700721UV01Subject1 subject = factory.createPRPAIN201314UV02MFMIMT700721UV01Subject1();
        subject.setTypeCode(ActRelationshipHasSubject.SUBJ);
        subject.setContextConductionInd(false);
        control.setSubject(subject);

        PRPAIN201314UV02MFMIMT700721UV01RegistrationRequest registration = factory.createPRPAIN201314UV02MFMIMT700721UV01RegistrationRequest();
        registration.setClassCode(ActClassRegistration.REG);
        registration.setMoodCode(ActMoodRequest.RQO);
        CS statusCodeReg = factory.createCS();
        // Registration status follows oper: 'active' for MODIF_DATA and 'completed' for FERM,
        // matching the patient status chosen in createUpdPatient.
        if (oper != FERM) {
            statusCodeReg.setCode("active");
        } else {
            statusCodeReg.setCode("completed");
        }
        registration.setStatusCode(statusCodeReg);

        // Create the second subject, target the Patient
        PRPAIN201314UV02MFMIMT700721UV01Subject2 subject1 = factory.createPRPAIN201314UV02MFMIMT700721UV01Subject2();
        subject1.setTypeCode(ParticipationTargetSubject.SBJ);
        subject1.setPatient(patient);

        registration.setAuthor(author);
        registration.setSubject1(subject1);
        subject.setRegistrationRequest(registration);
        hl7updateMessage.setControlActProcess(control);
        return hl7updateMessage;
    }

    /**
     * create a patient object in order to send a registerPatientCreate.
     *  
     * @param pat the patient information.
     * @return the complete Patient object from Hl7v3 objectfactory.
     */

    public static PRPAMT201301UV02Patient createPatient(Subject pat, String dateConsent, int bris, int urg, Object beanConf) {
        ObjectFactory factory = new ObjectFactory();
        PRPAMT201301UV02Patient patient = factory.createPRPAMT201301UV02Patient();

        // The patient id uses Constants.inscOid as root with the patientINS property as extension;
        // identifiers held in the Subject are not consulted.
        II patientId = factory.createII();
        patientId.setRoot(Constants.inscOid);
        patientId.setExtension(Utilities.getStringProperty("patientINS", beanConf));
        patient.getId().add(patientId);

        patient.setClassCode(RoleClassPatient.PAT);

        // Add status Code
        CS statusCode = factory.createCS();
        // A newly created patient is always sent with status 'active'.
        statusCode.setCode("active");
        patient.setStatusCode(statusCode);

        PRPAMT201301UV02Person patientPerson = factory.createPRPAMT201301UV02Person();
        patientPerson.setClassCode(EntityClass.PSN);
        patientPerson.setDeterminerCode(EntityDeterminer.INSTANCE);
        // Set Gender
        CE sexe = factory.createCE();
        // The gender code is copied from getSex() without mapping or checking.
        sexe.setCode(pat.getSex());
        patientPerson.setAdministrativeGenderCode(sexe);

        // WARNING
        // we send the first person name only
        PN name = createPersonName((PersonName) pat.getPersonName().get(0), factory);
        patientPerson.getName().add(name);

        // Add marital status
        if (((PersonName) pat.getPersonName().get(0)).getSubject().getAdditionalInfo() != null  &&
          !StringUtility.isEmpty(((PersonName) pat.getPersonName().get(0)).getSubject().getAdditionalInfo().getMaritalStatus())) {
            // The marital status is reached through the first name's reference back to its
            // Subject, and is sent only when that subject has an AdditionalInfo and the status is
            // not empty.
            CE ms = factory.createCE();
            ms.setCode(((PersonName) pat.getPersonName().get(0)).getSubject().getAdditionalInfo().getMaritalStatus());
            patientPerson.setMaritalStatusCode(ms);
        }
        // Set telecom
        List<TEL> tel = createTelecom(pat, factory);
        // createTelecom returns null when the subject has no telecom entries; the null check
        // leaves the telecom list empty in that case.
        if (tel != null)
            patientPerson.getTelecom().addAll(tel);

        // Set birth day
        TS birthday = factory.createTS();
        // The birth time is formatted with RequestFactory.dateForm, the same pattern as the
        // message creation time.
        birthday.setValue(RequestFactory.dateForm.format(pat.getBirthTime()));
        patientPerson.setBirthTime(birthday);

        // Birth place, multiple birth and birth order are sent only when the extended identity
        // carries a Birth object.
        if (pat.getExtendedIdentity() != null && pat.getExtendedIdentity().getBirth() != null) {
            Birth bad = pat.getExtendedIdentity().getBirth();
            // A birth place string is appended to the Subject's own birth address as an 'A'
            // (additional locator) part, creating that address when absent. This changes the
            // caller's Birth object, so the appended part stays there after the call.
            if (bad.getPlace() != null) {
                if (bad.getBirthAddress() == null) {
                    bad.setBirthAddress(new Address());
                }
                AddressPart ap = new AddressPart();
                ap.setPartValue(bad.getPlace());
                ap.setPartType("A");
                bad.getBirthAddress().getAddressPart().add(ap);
            }
            // The birth address, including any appended place, becomes a BIRTHPL birth place.
            // createAddress returns null for an address with no parts, and then no birth place is
            // set.
            if (bad.getBirthAddress() != null) {
                AD address = createAddress(bad.getBirthAddress(), factory);
                if (address != null) {
                    PRPAMT201301UV02BirthPlace bp = factory.createPRPAMT201301UV02BirthPlace();
                    bp.setAddr(address);
                    bp.setClassCode(RoleClass.BIRTHPL);

                    JAXBElement<PRPAMT201301UV02BirthPlace> bpJax = factory.createPRPAMT201301UV02PersonBirthPlace(bp);
                    patientPerson.setBirthPlace(bpJax);
                }
            }
            // The multiple birth indicator is only ever sent as true; a false flag omits the
            // element.
            if (bad.getMultipleBirth()) {
                BL bl = factory.createBL();
                bl.setValue(true);
                patientPerson.setMultipleBirthInd(bl);
            }

            // The birth order is sent only when positive, and goes through its decimal string into
            // the BigInteger that INT requires; for example 2 becomes '2' and then BigInteger 2.
            if (bad.getBirthOrder() > 0) {
                INT val = factory.createINT();
                String sv = Integer.toString(bad.getBirthOrder());
                val.setValue(new BigInteger(sv));
                patientPerson.setMultipleBirthOrderNumber(val);
            }
        }

        // Addresses
        AD[] addresses = createAddresses(pat, factory);
        // Every extended-identity address is sent here, whereas createUpdPatient sends only the
        // first one.
        if (addresses != null) {
            for (int i = 0; i < addresses.length; i++) {
                patientPerson.getAddr().add(addresses[i]);
            }
        }

        // relationship
        List relList = pat.getPersonalRelationship();
        int relSz = relList.size();
        // without any relationship the patient is added as Sesam-Vitale contact
        if (relSz == 0) {
            // An empty relationship list gets an 'SE' relationship whose subject is the patient.
            // It is added to the Subject's own list, so the caller's patient keeps it and a later
            // call finds the list non-empty.
            PersonalRelationship rel = new PersonalRelationship();
            rel.setCode("SE");
            rel.setSubject(pat);
            relList.add(rel);
            relSz = 1;
        }

        // Each relationship takes one of three routes by its code: 'SE' and 'EC' become contact
        // parties, and any other code has to resolve to a legal representative role.
        for (int i = 0; i < relSz; i++) {
            PersonalRelationship rel = (PersonalRelationship) relList.get(i);
            CE code = factory.createCE();
            // vitale decides, inside createContactPerson, whether the Vitale birth time string may
            // replace the formatted birth time; both contact branches below set it to true.
            boolean vitale = false;
            if ("SE".equals(rel.getCode()) || "EC".equals(rel.getCode())) {
                PRPAMT201301UV02ContactParty contactParty = factory.createPRPAMT201301UV02ContactParty();
                // 'SE' contacts carry the fixed CARTE_SESAM_VITALE code and get no address or
                // telecom on the contact party itself.
                if ("SE".equals(rel.getCode())) {
                    contactParty.setClassCode(RoleClassContact.CON);
                    code.setCode("CARTE_SESAM_VITALE");
                    code.setCodeSystem("1.2.250.1.213.4.1.2.5");
                    vitale = true;
                } else {
                    // contact : we put the other code and address and Telecom info.
                    code.setCode(PersonalRelationship.getRoleCode(rel.getCode()));
                    // 'EC' contacts map their code through PersonalRelationship.getRoleCode and
                    // carry the related subject's first address and its telecoms on the contact
                    // party.
                    code.setCodeSystem("2.16.840.1.113883.5.111");
                    code.setDisplayName("emergency contact");
                    vitale = true;
                    AD address = createAddress(rel.getSubject(), factory);
                    if (address != null) {
                        contactParty.getAddr().add(address);
                    }

                    // Set telecom
                    tel = createTelecom(rel.getSubject(), factory);
                    if (tel != null)
                        contactParty.getTelecom().addAll(tel);
                }

                // The code is set after the branch so both kinds of contact party receive the one
                // chosen inside it.
                contactParty.setCode(code);

                // Append the contactPerson
                JAXBElement<COCTMT030207UV07Person> contactPersonJax = createContactPerson(rel.getSubject(), factory, vitale);
                // The contact person is built from the related subject; for the default 'SE' entry
                // that subject is the patient, so the patient's name, address and telecoms appear
                // again inside the contact person.
                contactParty.setContactPerson(contactPersonJax);
                patientPerson.getContactParty().add(contactParty);
            } else {
                PRPAMT201301UV02PersonalRelationship legalRep = factory.createPRPAMT201301UV02PersonalRelationship();
                legalRep.setClassCode(RoleClass.PRS);

                // rc takes what ValuesSet.getDisplayName returns for cv in the legalRepresentative
                // set; failing that, cv itself is used when ValuesSet has a displayName entry
                // keyed by cv.
                String cv = rel.getCode();
                String rc = ValuesSet.getDisplayName("legalRepresentative", cv);
                if(rc == null && ValuesSet.getAttribute("legalRepresentative", "displayName", cv, "displayName") != null)
                    rc = cv;
                // A code that neither lookup resolves stops the whole message build with
                // IllegalArgumentException naming the code.
                if(rc == null)
                    throw new IllegalArgumentException("Bad relationship role code " + cv);
                // The code system is looked up with the resolved value rc, not with the original
                // cv.
                String csv = ValuesSet.getAttribute("legalRepresentative", "displayName", rc, "codeSystem");
                code.setCode(rc);
                code.setCodeSystem(csv);

                legalRep.setCode(code);

                // Create the person
                JAXBElement<COCTMT030007UVPerson> holder = createRelationshipPerson(rel.getSubject(), factory);
                // The holder comes from createRelationshipPerson, which returns a name-only person
                // when the related subject is inactive.
                legalRep.setRelationshipHolder1(holder);

                // Append the address
                AD address = createAddress(rel.getSubject(), factory);
                if (address != null) {
                    legalRep.getAddr().add(address);
                }

                // Set telecom
                tel = createTelecom(rel.getSubject(), factory);
                if (tel != null)
                    legalRep.getTelecom().addAll(tel);

                patientPerson.getPersonalRelationship().add(legalRep);
            }
        }

        // Add the person
        JAXBElement<PRPAMT201301UV02Person> patientPersonJax = factory.createPRPAMT201301UV02PatientPatientPerson(patientPerson);
        patient.setPatientPerson(patientPersonJax);
        // Add providerOrganization

        COCTMT150003UV03Organization provider = factory.createCOCTMT150003UV03Organization();
        provider.setClassCode(EntityClassOrganization.ORG);
        provider.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);

        patient.setProviderOrganization(provider);

        // Add Consents
        // # 1 Consentement à l'ouverture du DMP
        PRPAMT201301UV02Subject4 consentDMP = factory.createPRPAMT201301UV02Subject4();
        // Creation always sends three administrative observations in this order: consent to
        // opening, break-glass opposition and emergency-access opposition.
        consentDMP.setTypeCode(ParticipationTargetSubject.SBJ);

        PRPAMT201301UV02AdministrativeObservation adminObser = factory.createPRPAMT201301UV02AdministrativeObservation();
        adminObser.setClassCode(ActClassObservation.OBS);
        adminObser.setMoodCode(ActMood.EVN);

        CD adminCode = factory.createCD();
        adminCode.setCode("CONSENTEMENT_OUVERTURE_DMP");
        adminCode.setCodeSystem("1.2.250.1.213.4.1.2.3");
        adminCode.setDisplayName("Consentement \u00e0  l'ouverture du DMP");
        adminObser.setCode(adminCode);

        // The consent date string is reformatted by Utilities.formatDate and used as the effective
        // time; the value of the consent observation itself is always true.
        dateConsent = Utilities.formatDate(dateConsent);
        SXCMTS effectiveTime = factory.createSXCMTS();
        effectiveTime.setValue(dateConsent);

        adminObser.getEffectiveTime().add(effectiveTime);

        BL bl = factory.createBL();
        bl.setValue(true);
        adminObser.setValue(bl);

        consentDMP.setAdministrativeObservation(adminObser);
        patient.getSubjectOf().add(consentDMP);
        // # 2 Opposition au mode Bris de Glace
        PRPAMT201301UV02Subject4 consentDMPBDG = factory.createPRPAMT201301UV02Subject4();
        consentDMPBDG.setTypeCode(ParticipationTargetSubject.SBJ);

        PRPAMT201301UV02AdministrativeObservation adminObserBDG = factory.createPRPAMT201301UV02AdministrativeObservation();
        adminObserBDG.setClassCode(ActClassObservation.OBS);
        adminObserBDG.setMoodCode(ActMood.EVN);

        CD adminCodeBDG = factory.createCD();
        adminCodeBDG.setCode("OPPOSITION_BRIS_DE_GLACE");
        adminCodeBDG.setCodeSystem("1.2.250.1.213.4.1.2.3");
        adminCodeBDG.setDisplayName("opposition au mode bris de glace");
        adminObserBDG.setCode(adminCodeBDG);

        // bris and urg are integers: 0 sends opposition true and any other value false. For
        // example bris 0 sends OPPOSITION_BRIS_DE_GLACE true and bris 1 sends false; unlike the
        // update path, -1 has no special meaning here and also gives false.
        boolean bol = bris == 0 ? true : false; 
        BL blBDG = factory.createBL();
        blBDG.setValue(bol);
        adminObserBDG.setValue(blBDG);

        consentDMPBDG.setAdministrativeObservation(adminObserBDG);
        patient.getSubjectOf().add(consentDMPBDG);

        // # 3 Opposition au mode Urgence
        PRPAMT201301UV02Subject4 consentDMPURG = factory.createPRPAMT201301UV02Subject4();
        consentDMPURG.setTypeCode(ParticipationTargetSubject.SBJ);

        PRPAMT201301UV02AdministrativeObservation adminObserURG = factory.createPRPAMT201301UV02AdministrativeObservation();
        adminObserURG.setClassCode(ActClassObservation.OBS);
        adminObserURG.setMoodCode(ActMood.EVN);

        CD adminCodeURG = factory.createCD();
        adminCodeURG.setCode("OPPOSITION_ACCES_URGENCE");
        adminCodeURG.setCodeSystem("1.2.250.1.213.4.1.2.3");
        adminCodeURG.setDisplayName("opposition \u00e0  l'acc\u00e8s au mode Urgence");
        adminObserURG.setCode(adminCodeURG);

        // Same mapping for urg: 0 gives true, every other value gives false.
        bol = urg == 0 ? true : false;
        BL blURG = factory.createBL();
        blURG.setValue(bol);
        adminObserURG.setValue(blURG);

        consentDMPURG.setAdministrativeObservation(adminObserURG);
        patient.getSubjectOf().add(consentDMPURG);
        return patient;
    }

    /**
     * 
     * @param pat the patient information.
     * @param beanConf config properties.
     * @param close whether the record is being closed.
     * @return an entity for the update of a patient.
     */
    public static PRPAMT201302UV02Patient createUpdPatient(Subject pat, int bris, int urg, Object beanConf, boolean close) {
        ObjectFactory factory = new ObjectFactory();
        PRPAMT201302UV02Patient patient = factory.createPRPAMT201302UV02Patient();

        // The update patient id uses its own PatientId type but the same root and patientINS
        // extension as createPatient.
        PRPAMT201302UV02PatientId patientId = factory.createPRPAMT201302UV02PatientId();
        patientId.setRoot(Constants.inscOid);
        patientId.setExtension(Utilities.getStringProperty("patientINS", beanConf));
        patient.getId().add(patientId);

        patient.setClassCode(RoleClassPatient.PAT);

        // Add status Code
        PRPAMT201302UV02PatientStatusCode statusCode = factory.createPRPAMT201302UV02PatientStatusCode();
        // Patient status is 'active' for an update and 'terminated' when the record is being
        // closed.
        if (!close) {
            statusCode.setCode("active");
        } else {
            statusCode.setCode("terminated");
        }
        patient.setStatusCode(statusCode);

        PRPAMT201302UV02Person patientPerson = factory.createPRPAMT201302UV02Person();
        patientPerson.setClassCode(EntityClass.PSN);
        patientPerson.setDeterminerCode(EntityDeterminer.INSTANCE);
        // Set Gender
        CE sexe = factory.createCE();
        sexe.setCode(pat.getSex());
        patientPerson.setAdministrativeGenderCode(sexe);

        // As in creation, only the first PersonName is sent; the update sends no marital status.
        PN name = createPersonName((PersonName) pat.getPersonName().get(0), factory);
        patientPerson.getName().add(name);

        // Set telecom
        List<TEL> tel = createTelecom(pat, factory);
        if (tel != null)
            patientPerson.getTelecom().addAll(tel);

        // Set birth day
        TS birthday = factory.createTS();
        birthday.setValue(RequestFactory.dateForm.format(pat.getBirthTime()));
        patientPerson.setBirthTime(birthday);
        // Birth place, multiple birth and birth order are skipped when closing; otherwise the same
        // rules as in createPatient apply, including appending the place to the caller's birth
        // address.
        if (!close && pat.getExtendedIdentity() != null && pat.getExtendedIdentity().getBirth() != null) {
            Birth bad = pat.getExtendedIdentity().getBirth();
            if (bad.getPlace() != null) {
                if (bad.getBirthAddress() == null) {
                    bad.setBirthAddress(new Address());
                }
                AddressPart ap = new AddressPart();
                ap.setPartValue(bad.getPlace());
                ap.setPartType("A");
                bad.getBirthAddress().getAddressPart().add(ap);
            }
            if (bad.getBirthAddress() != null) {
                AD address = createAddress(bad.getBirthAddress(), factory);
                if (address != null) {
                    PRPAMT201302UV02BirthPlace bp = factory.createPRPAMT201302UV02BirthPlace();
                    bp.setAddr(address);
                    bp.setClassCode(RoleClass.BIRTHPL);

                    JAXBElement<PRPAMT201302UV02BirthPlace> bpJax = factory.createPRPAMT201302UV02PersonBirthPlace(bp);
                    patientPerson.setBirthPlace(bpJax);
                }
            }
            if (bad.getMultipleBirth()) {
                BL bl = factory.createBL();
                bl.setValue(true);
                patientPerson.setMultipleBirthInd(bl);
            }

            if (bad.getBirthOrder() > 0) {
                INT val = factory.createINT();
                String sv = Integer.toString(bad.getBirthOrder());
                val.setValue(new BigInteger(sv));
                patientPerson.setMultipleBirthOrderNumber(val);
            }
        }

        // Addresses
        if (!close) {
            // Only the first extended-identity address is sent on update, through
            // createAddress(Subject), and none at all when closing.
            AD address = createAddress(pat, factory);
            if (address != null) {
                patientPerson.getAddr().add(address);
            }

            // Relationships: only the first legal representative is sent
            List relList = pat.getPersonalRelationship();
            int relSz = relList.size();
            // repLegalDone lets a single relationship through: 'SE' and 'EC' entries are skipped,
            // the first remaining one is sent and any later ones are ignored. For example codes
            // SE, X, Y send only X, and a list with only SE and EC sends none.
            boolean repLegalDone = false;
            for (int i = 0; i < relSz; i++) {
                PersonalRelationship rel = (PersonalRelationship) relList.get(i);
                CE code = factory.createCE();
                if ("SE".equals(rel.getCode()) || "EC".equals(rel.getCode())) // SESAM VITALE et EMERGENCY CONTACT
                	continue; 
                if (!repLegalDone) {
                    repLegalDone = true;
                    PRPAMT201302UV02PersonalRelationship legalRep = factory.createPRPAMT201302UV02PersonalRelationship();
                    legalRep.setClassCode(RoleClass.PRS);
    
                    // Set relationship role
                    code.setCode(PersonalRelationship.getRoleCode(rel.getCode()));
                    // The update maps the role code through PersonalRelationship.getRoleCode and
                    // uses a fixed code system, whereas creation resolves the code through
                    // ValuesSet.
                    code.setCodeSystem("2.16.840.1.113883.1.11.19579");
                    legalRep.setCode(code);

                    // The relationship is added to the person before it is fully filled; the later
                    // setters still take effect because the list holds the same object.
                    patientPerson.getPersonalRelationship().add(legalRep);

                    // Set relationship specific status if termination
                    if (!rel.getSubject().getActive()) {
                        // An inactive related subject marks the relationship 'terminated' with the
                        // current time as effective time, and its address and telecom are left out
                        // below.
                        CS cs = factory.createCS();
                        cs.setCode("terminated");
                        legalRep.setStatusCode(cs);

                        // Set effective time
                        IVLTS efTime = factory.createIVLTS();
                        efTime.setValue(RequestFactory.dateForm.format(new Date()));
                        legalRep.setEffectiveTime(efTime);
                    }

                    // Adding holder
                    JAXBElement<COCTMT030007UVPerson> holder = createRelationshipPerson(rel.getSubject(), factory);
                    legalRep.setRelationshipHolder1(holder);

                    // Address and telecom of the representative are sent only when its subject is
                    // active.
                    if (rel.getSubject().getActive()) {
                        // Append the address
                        address = createAddress(rel.getSubject(), factory);
                        if (address != null) {
                            legalRep.getAddr().add(address);
                        }
    
                        // Add telecom
                        tel = createTelecom(rel.getSubject(), factory);
                        if (tel != null) {
                            legalRep.getTelecom().addAll(tel);
                        }
                    }
                }
            }
        }

        // Add the person
        JAXBElement<PRPAMT201302UV02Person> patientPersonJax = factory.createPRPAMT201302UV02PatientPatientPerson(patientPerson);
        patient.setPatientPerson(patientPersonJax);

        // Closing returns here, so a FERM message never carries consent observations.
        if (close) {
            return patient;
        }

        // # 2 Opposition au mode Bris de Glace
        if (bris != -1) {
            // -1 means the break-glass setting is not sent and the observation is omitted; 0 sends
            // opposition true and other values false.
            PRPAMT201302UV02Subject4 consentDMPBDG = factory.createPRPAMT201302UV02Subject4();
            consentDMPBDG.setTypeCode(ParticipationTargetSubject.SBJ);
    
            PRPAMT201302UV02AdministrativeObservation adminObserBDG = factory.createPRPAMT201302UV02AdministrativeObservation();
            adminObserBDG.setClassCode(ActClassObservation.OBS);
            adminObserBDG.setMoodCode(ActMood.EVN);
    
            CD adminCodeBDG = factory.createCD();
            adminCodeBDG.setCode("OPPOSITION_BRIS_DE_GLACE");
            adminCodeBDG.setCodeSystem("1.2.250.1.213.4.1.2.3");
            adminCodeBDG.setDisplayName("opposition au mode bris de glace");
            adminObserBDG.setCode(adminCodeBDG);
    
            BL blBDG = factory.createBL();
            blBDG.setValue((bris == 0));
            adminObserBDG.setValue(blBDG);
    
            consentDMPBDG.setAdministrativeObservation(adminObserBDG);
            patient.getSubjectOf().add(consentDMPBDG);
        }

        // # 3 Opposition au mode Urgence
        if (urg != -1) {
            // The same rule applies to the emergency-access observation: -1 omits it, 0 sends
            // true, anything else false.
            PRPAMT201302UV02Subject4 consentDMPURG = factory.createPRPAMT201302UV02Subject4();
            consentDMPURG.setTypeCode(ParticipationTargetSubject.SBJ);
    
            PRPAMT201302UV02AdministrativeObservation adminObserURG = factory.createPRPAMT201302UV02AdministrativeObservation();
            adminObserURG.setClassCode(ActClassObservation.OBS);
            adminObserURG.setMoodCode(ActMood.EVN);
    
            CD adminCodeURG = factory.createCD();
            adminCodeURG.setCode("OPPOSITION_ACCES_URGENCE");
            adminCodeURG.setCodeSystem("1.2.250.1.213.4.1.2.3");
            adminCodeURG.setDisplayName("opposition \u00e0  l'acc\u00e8s au mode Urgence");
            adminObserURG.setCode(adminCodeURG);
    
            BL blURG = factory.createBL();
            blURG.setValue((urg == 0));
            adminObserURG.setValue(blURG);
    
            consentDMPURG.setAdministrativeObservation(adminObserURG);
            patient.getSubjectOf().add(consentDMPURG);
        }

        return patient;
    }

    /**
     * Person Name facade.
     *
     */
    private static PN createPersonName(PersonName pn, ObjectFactory factory) {
        // The first pass only records which family-name origins occur; the spouse flag is what
        // steers the qualifiers chosen in the second pass.
        List parts = pn.getNamePart();
        int sz = parts.size();
        PN name = factory.createPN();

        NamePart np = null;
        boolean spouse = false;
        boolean birth = false;
        boolean adopt = false;
        for (int i = 0; i < sz; i++) {
            np = (NamePart) parts.get(i);
            if ("F".equals(np.getPartType())) {
                if ("M".equals(np.getOrigin())) {
                    spouse = true;
                }
                else if ("B".equals(np.getOrigin()) || "U".equals(np.getOrigin())) {
                    birth = true;
                }
                else if ("C".equals(np.getOrigin())) {
                    adopt = true;
                }
            }
        }

        int sameLimit = 1; // at most one name part of each kind

        // The counters apply that cap separately: spouseSet counts SP-qualified family parts,
        // birthSet counts BR- and AD-qualified parts together, givenSet counts given names.
        // Prefixes and family parts of any other origin are not counted.
        int spouseSet = 0;
        int givenSet = 0;
        int birthSet = 0;
        for (int i = 0; i < sz; i++) {
            np = (NamePart) parts.get(i);
            // Prefix parts are always sent, in list order; a '-' value is sent as empty and is
            // also written back into the caller's NamePart.
            if ("P".equals(np.getPartType())) {
                EnPrefix prefix = factory.createEnPrefix();
                if ("-".equals(np.getPartValue())) {
                    np.setPartValue("");
                }
                prefix.setContent(np.getPartValue());
                JAXBElement<EnPrefix> prefixJax = factory.createENPrefix(prefix);
                name.getContent().add(prefixJax);
            } else if ("F".equals(np.getPartType())) {
                EnFamily family = factory.createEnFamily();
                // A "-" value is sent as empty
                if ("-".equals(np.getPartValue())) {
                    np.setPartValue("");
                }
                family.setContent(np.getPartValue());
                // qualify the family name according to its origin
                if ("B".equals(np.getOrigin()) || "U".equals(np.getOrigin())) {
                    // With an 'M' family part present, a 'B' or 'U' part becomes the BR-qualified
                    // name; without one it takes the SP qualifier itself. Example: parts F/B, F/M,
                    // G, G give family(BR), family(SP) and only the first given name; parts F/B,
                    // F/B give one family(SP) and drop the second.
                    if (spouse) {
                        if (birthSet < sameLimit) {
                            // we are generating a partially qualified family name
                            family.getQualifier().add(EntityNamePartQualifier.BR);
                            // A part over its cap leaves through continue before it is added, so
                            // it is dropped from the name entirely.
                            birthSet++;
                        } else
                            continue;
                    } else if (spouseSet < sameLimit) {
                        family.getQualifier().add(EntityNamePartQualifier.SP);
                        spouseSet++;
                    } else
                        continue;
                } else if ("M".equals(np.getOrigin())) {
                    // 'M' parts always take SP and share the spouse cap with the 'B', 'U' and 'C'
                    // parts that take SP when no 'M' part exists.
                    if (spouseSet < sameLimit) {
                        family.getQualifier().add(EntityNamePartQualifier.SP);
                        spouseSet++;
                    } else
                        continue;
                } else if ("C".equals(np.getOrigin())) {
                    // 'C' parts follow the 'B' and 'U' pattern but use AD when an 'M' part exists;
                    // a 'B' and a 'C' part together with an 'M' part share birthSet, so only the
                    // first of the two is sent.
                    if (spouse) {
                        if (birthSet < sameLimit) {
                            // we are generating a partially qualified family name
                            family.getQualifier().add(EntityNamePartQualifier.AD);
                            birthSet++;
                        } else
                            continue;
                    } else if (spouseSet < sameLimit) {
                        family.getQualifier().add(EntityNamePartQualifier.SP);
                        spouseSet++;
                    } else
                        continue;
                }

                // Family parts of any other origin reach this point with no qualifier and no cap.
                JAXBElement<EnFamily> familyJax = factory.createENFamily(family);
                name.getContent().add(familyJax);
            } else if ("G".equals(np.getPartType())) {
                // we set only one here
                if (givenSet >= sameLimit)
                    continue;

                // Given names after the first are skipped; the '-' rewrite below also changes the
                // caller's NamePart.
                EnGiven given = factory.createEnGiven();

                // A "-" value is sent as empty
                if ("-".equals(np.getPartValue())) {
                    np.setPartValue("");
                }

                given.setContent(np.getPartValue());
                JAXBElement<EnGiven> givenJax = factory.createENGiven(given);
                name.getContent().add(givenJax);
                givenSet++;
            }
        }
        return name;
    }

    // Uses only the first address of the subject's extended identity and returns null when there
    // is no extended identity or no address; every caller checks for null before adding.
    private static AD createAddress(Subject pat, ObjectFactory factory) {
        ExtendedIdentity ei = pat.getExtendedIdentity();
        if (ei == null || ei.getAddress().size() == 0) {
            return null;
        }
        return createAddress((Address) ei.getAddress().get(0), factory);
    }

    // An address with no parts yields null rather than an empty AD.
    private static AD createAddress(Address addr, ObjectFactory factory) {
        List parts = addr.getAddressPart();
        if (parts.size() == 0) {
            return null;
        }
        return createAddress(parts, factory);
    }

    // Builds one AD per extended-identity address in their order, or returns null when there are
    // none.
    private static AD[] createAddresses(Subject pat, ObjectFactory factory) {
        ExtendedIdentity ei = pat.getExtendedIdentity();
        if (ei == null || ei.getAddress().size() == 0) {
            return null;
        }
        ArrayList<AD> list = new ArrayList<AD>();
        for (int i = 0; i < ei.getAddress().size(); i++) {
            list.add(createAddress((Address) ei.getAddress().get(i), factory));
        }
        return list.toArray(new AD[list.size()]);
    }

    // Walks the part list once, writing street line, postal code, city, country and additional
    // locator elements in list order, while holding back house number, road type and street name
    // for a built street line.
    private static AD createAddress(List parts, ObjectFactory factory) {
        int sz = parts.size();
        AD address = factory.createAD();
        String nr = null;
        String sType = null;
        String sName = null;

        // didit records whether any 'L' street line was present; when one was, the held 'H', 'R'
        // and 'S' values are ignored.
        boolean didit = false;
        for (int i = 0; i < sz; i++) {
            AddressPart ap = (AddressPart) parts.get(i);
            if ("L".equals(ap.getPartType())) {
                AdxpStreetAddressLine street = factory.createAdxpStreetAddressLine();
                // A "-" value is sent as empty
                if ("-".equals(ap.getPartValue())) {
                    ap.setPartValue("");
                }
                street.setContent(ap.getPartValue());
                JAXBElement<AdxpStreetAddressLine> streetJax = factory.createADStreetAddressLine(street);
                address.getContent().add(streetJax);
                didit = true;
            } else if ("R".equals(ap.getPartType())) {
                // 'R', 'S' and 'H' values are only remembered; a second part of the same type
                // overwrites the earlier value.
                sType = ap.getPartValue();
            } else if ("S".equals(ap.getPartType())) {
                sName = ap.getPartValue();
            } else if ("H".equals(ap.getPartType())) {
                nr = ap.getPartValue();
            } else if ("Z".equals(ap.getPartType())) {
                AdxpPostalCode postalCode = factory.createAdxpPostalCode();

                // A "-" value is sent as empty
                if ("-".equals(ap.getPartValue())) {
                    ap.setPartValue("");
                }

                postalCode.setContent(ap.getPartValue());
                JAXBElement<AdxpPostalCode> postalCodeJax = factory.createADPostalCode(postalCode);
                address.getContent().add(postalCodeJax);
            } else if ("T".equals(ap.getPartType())) {
                AdxpCity city = factory.createAdxpCity();

                // A "-" value is sent as empty
                if ("-".equals(ap.getPartValue())) {
                    ap.setPartValue("");
                }

                city.setContent(ap.getPartValue());
                JAXBElement<AdxpCity> cityJax = factory.createADCity(city);
                address.getContent().add(cityJax);
            } else if ("C".equals(ap.getPartType())) {
                AdxpCountry country = factory.createAdxpCountry();

                // A "-" value is sent as empty
                if ("-".equals(ap.getPartValue())) {
                    ap.setPartValue("");
                }

                country.setContent(ap.getPartValue());
                JAXBElement<AdxpCountry> countryJax = factory.createADCountry(country);
                address.getContent().add(countryJax);
            } else if ("A".equals(ap.getPartType())) {
                AdxpAdditionalLocator addition = factory.createAdxpAdditionalLocator();
                // A "-" value is sent as empty
                if ("-".equals(ap.getPartValue())) {
                    ap.setPartValue("");
                }
                addition.setContent(ap.getPartValue());
                JAXBElement<AdxpAdditionalLocator> additionJax = factory.createADAdditionalLocator(addition);
                address.getContent().add(additionJax);
            }
        }
        // without a street line, build one from house number, road type and street name
        if (!didit) {
            // The built line is 'nr, type name' with '-' values left out. Example: H '12', R
            // 'rue', S 'Haute' gives '12, rue Haute'; H '12' alone gives '12, '. It is appended
            // after all the other parts.
            StringBuilder sb = new StringBuilder();
            if (nr != null && !"-".equals(nr)) {
                sb.append(nr).append(", ");
            }
            if (sType != null && !"-".equals(sType)) {
                sb.append(sType).append(' ');
            }
            if (sName != null && !"-".equals(sName)) {
                sb.append(sName);
            }
            // A line is added even when every held value is '-', giving an empty string, as long
            // as one of them was present; with none present no street line is written.
            if (sb.length() > 0 || nr != null || sType != null || sName != null) {
                AdxpStreetAddressLine street = factory.createAdxpStreetAddressLine();
                street.setContent(sb.toString());
                JAXBElement<AdxpStreetAddressLine> streetJax = factory.createADStreetAddressLine(street);
                address.getContent().add(streetJax);
            }
        }
        return address;
    }

    /**
     *
     * @param pat the subject
     * @param factory to create the object.
     * @return the list of telecom info
     */
    private static List<TEL> createTelecom(Subject pat, ObjectFactory factory) {
        // Needs getAdditionalInfo() to return an object. The list stays null, not empty, when
        // there are no telecom entries, which is why every caller checks for null.
        AdditionalInfo ai = pat.getAdditionalInfo();
        List<TEL> list = null;
        if (ai.getTelecom().size() > 0) {
            list = new ArrayList<TEL>();
            int sz = ai.getTelecom().size();
            for (int i = 0; i < sz; i++) {
                Telecom tel = (Telecom) ai.getTelecom().get(i);
                TEL telecom = factory.createTEL();
                StringBuilder sb = new StringBuilder();
                // Equipment picks the URI scheme: 'C' or 'P' give tel:, 'E' mailto:, 'F' fax:, 'M'
                // modem:, and any other value gives no prefix.
                if ("C".equals(tel.getEquipment()) || "P".equals(tel.getEquipment()))
                    sb.append("tel:");
                else if ("E".equals(tel.getEquipment()))
                    sb.append("mailto:");
                else if ("F".equals(tel.getEquipment()))
                    sb.append("fax:");
                else if ("M".equals(tel.getEquipment()))
                    sb.append("modem:");
                // The use is chosen in priority order: use 'E' gives EC, then equipment 'C' gives
                // MC, then use 'H' gives HP and 'W' gives WP; otherwise no use is added. Example:
                // equipment C with use H gets MC, not HP.
                if ("E".equals(tel.getUse()))
                    telecom.getUse().add(TelecommunicationAddressUse.EC);
                else if ("C".equals(tel.getEquipment()))
                    telecom.getUse().add(TelecommunicationAddressUse.MC);
                else if ("H".equals(tel.getUse()))
                    telecom.getUse().add(TelecommunicationAddressUse.HP);
                else if ("W".equals(tel.getUse()))
                    telecom.getUse().add(TelecommunicationAddressUse.WP);
                else if ("E".equals(tel.getUse()))
                    telecom.getUse().add(TelecommunicationAddressUse.EC);
                // A '-' value is sent as an empty string without the scheme prefix; otherwise the
                // prefix is joined to the value, so equipment E and value 'x@y' give 'mailto:x@y'.
                if ("-".equals(tel.getValue()))
                    telecom.setValue("");
                else {
                    sb.append(tel.getValue());
                    telecom.setValue(sb.toString());
                }
                list.add(telecom);
            }
        }
        return list;
    }

    // missing author data is taken from the configuration
    public static MFMIMT700721UV01Author2 createAuthor(Subject sub, Object beanConf) {
        // A null subject is replaced by a fresh Subject, so all author data then comes from
        // configuration.
        if (sub == null) sub = new Subject();
        Administrative adm = sub.getAdministrative(); 
        // A missing Administrative block is created and attached to the subject; the defaults
        // below are written into it, so the caller's subject keeps them after the call.
        if (adm == null) {
            adm = new Administrative();
            sub.setAdministrative(adm);
        }

        String authOrgNameKey = "nomOrganisation";
        String authOrgCodeKey = "idNatStructure";

        // Creator id and speciality code are taken from idNatUtilisateur and authorSpeciality only
        // when the subject has none of its own.
        if (adm.getCreatorId() == null) {
            adm.setCreatorId(Utilities.getStringProperty("idNatUtilisateur", beanConf));
        }
        if (adm.getCreatorCode() == null) {
            adm.setCreatorCode(Utilities.getStringProperty("authorSpeciality", beanConf));
        }
        // Organization name and code always come from configuration, never from the subject.
        String orgName = Utilities.getStringProperty(authOrgNameKey, beanConf);
        String orgCode = Utilities.getStringProperty(authOrgCodeKey, beanConf);

        // A missing creator name is built as a family part from nomUtilisateur and a given part
        // from prenomUtilisateur, then rendered through createPersonName like any other name.
        if (adm.getCreatorName() == null) {
            PersonName pn = new PersonName();
            adm.setCreatorName(pn);
            NamePart part = new NamePart();

            part = new NamePart();
            part.setPartType("F");
            part.setPartValue(Utilities.getStringProperty("nomUtilisateur", beanConf));
            pn.getNamePart().add(part);

            part = new NamePart();
            part.setPartType("G");
            part.setPartValue(Utilities.getStringProperty("prenomUtilisateur", beanConf));
            pn.getNamePart().add(part);
        }

        ObjectFactory factory = new ObjectFactory();

        MFMIMT700721UV01Author2 author = factory.createMFMIMT700721UV01Author2();
        author.setTypeCode(ParticipationAuthorOriginator.AUT);

        COCTMT090003UV01AssignedEntity assigned = factory.createCOCTMT090003UV01AssignedEntity();
        assigned.setClassCode(RoleClassAssignedEntity.ASSIGNED);

        // Set assigned id
        II assignedId = factory.createII();
        // The author id uses Constants.idnpsOid as root and the creator id as extension.
        assignedId.setRoot(Constants.idnpsOid);
        assignedId.setExtension(adm.getCreatorId());
        assigned.getId().add(assignedId);

        // Set assigned code
        CE assignedCode = factory.createCE();
        // Display name and code system of the speciality are both derived from the same creator
        // code through Constants.
        String authCode = adm.getCreatorCode();
        assignedCode.setCode(authCode);
        assignedCode.setDisplayName(Constants.getSpeciality(authCode));
        assignedCode.setCodeSystem(Constants.getSpecialityCodeSystem(authCode));
        assigned.setCode(assignedCode);

        // Set assigned person
        COCTMT090003UV01Person assignedPerson = factory.createCOCTMT090003UV01Person();
        assignedPerson.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);
        assignedPerson.setClassCode(EntityClassPerson.PSN);
        PN nameMedecin = createPersonName(adm.getCreatorName(), factory);
        assignedPerson.getName().add(nameMedecin);

        // Create represented organization
        COCTMT150003UV03Organization representedOrg = factory.createCOCTMT150003UV03Organization();
        representedOrg.setClassCode(EntityClassOrganization.ORG);
        representedOrg.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);

        // Set organization Id
        II IdOrg = factory.createII();
        // The organization is identified under Constants.assignAuthorityOid with the configured
        // structure id as extension, and named with the configured string as raw content.
        IdOrg.setRoot(Constants.assignAuthorityOid);
        IdOrg.setExtension(orgCode);
        representedOrg.getId().add(IdOrg);

        // Set organization Name
        ON NameOrg = factory.createON();
        NameOrg.getContent().add(orgName);
        representedOrg.getName().add(NameOrg);

        // Empty contact party
        COCTMT150003UV03ContactParty contactPartyVide = factory.createCOCTMT150003UV03ContactParty();
        // An empty CON contact party is always attached to the represented organization.
        contactPartyVide.setClassCode(RoleClassContact.CON);
        representedOrg.getContactParty().add(contactPartyVide);

        // Represented organization and assigned person each go in through their factory
        // JAXBElement wrappers.
        JAXBElement<COCTMT150003UV03Organization> representedOrgJax = factory.createCOCTMT090003UV01AssignedEntityRepresentedOrganization(representedOrg);
        assigned.setRepresentedOrganization(representedOrgJax);

        // Append the assignedPerson
        JAXBElement<COCTMT090003UV01Person> assignedPersonJax = factory.createCOCTMT090003UV01AssignedEntityAssignedPerson(assignedPerson);
        assigned.setAssignedPerson(assignedPersonJax);

        author.setAssignedEntity(assigned);
        return author;
    }

    // Builds the query wrapper only; the interaction id is fixed to PRPA_IN201307UV02 instead of
    // coming from the interaction array, and the caller adds the control act.
    private static PRPAIN201307UV02 createMessageBase(ObjectFactory factory, Object beanConf) {
        PRPAIN201307UV02 hl7creationMessage = factory.createPRPAIN201307UV02();

        // Set ITSVersion
        hl7creationMessage.setITSVersion("XML_1.0");

        // Set Id
        II messageId = factory.createII();
        String rootOid = Utilities.getStringProperty("installOid", beanConf);
        messageId.setRoot(rootOid + ".100");
        messageId.setExtension(UUID.randomUUID().toString());
        hl7creationMessage.setId(messageId);

        // Set CreationTime
        TS creationTime = factory.createTS();
        creationTime.setValue(RequestFactory.dateForm.format(new Date()));
        hl7creationMessage.setCreationTime(creationTime);

        // Set interactionId
        II interactionId = factory.createII();
        interactionId.setRoot("2.16.840.1.113883.1.6");
        interactionId.setExtension("PRPA_IN201307UV02");
        hl7creationMessage.setInteractionId(interactionId);

        // Set ProcessingCode
        CS cs = factory.createCS();
        cs.setCode("P");
        hl7creationMessage.setProcessingCode(cs);

        // Set ProcessingModeCode
        CS cs1 = factory.createCS();
        cs1.setCode("T");
        hl7creationMessage.setProcessingModeCode(cs1);

        // Set AcceptAckCode
        CS cs2 = factory.createCS();
        cs2.setCode("AL");
        hl7creationMessage.setAcceptAckCode(cs2);

        // Create Sender
        MCCIMT000100UV01Sender sender = factory.createMCCIMT000100UV01Sender();
        sender.setTypeCode(CommunicationFunctionType.SND);

        // Create Device
        MCCIMT000100UV01Device senderDevice = factory.createMCCIMT000100UV01Device();
        senderDevice.setClassCode(EntityClassDevice.DEV);
        senderDevice.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);
        II id = factory.createII();
        rootOid = Utilities.getStringProperty("installOid", beanConf);
        id.setRoot(rootOid);
        senderDevice.getId().add(id);
        SC sc = factory.createSC();
        sc.setContent(Utilities.getStringProperty("lpsNom", beanConf));
        senderDevice.setSoftwareName(sc);
        sender.setDevice(senderDevice);
        hl7creationMessage.setSender(sender);

        // Receiver
        MCCIMT000100UV01Receiver receiver = factory.createMCCIMT000100UV01Receiver();
        receiver.setTypeCode(CommunicationFunctionType.RCV);
        // Device
        MCCIMT000100UV01Device receiverDevice = factory.createMCCIMT000100UV01Device();
        receiverDevice.setClassCode(EntityClassDevice.DEV);
        receiverDevice.setDeterminerCode(EntityDeterminerSpecific.INSTANCE);
        II idReceiver = factory.createII();
        idReceiver.setRoot("1.2.250.1.213.4.1.1.1");
        receiverDevice.getId().add(idReceiver);
        SC scReceiver = factory.createSC();
        scReceiver.setContent("DMP");
        receiverDevice.setSoftwareName(scReceiver);
        receiver.setDevice(receiverDevice);
        hl7creationMessage.getReceiver().add(receiver);

        return hl7creationMessage;
    }

    /**
     * Contact Person facade. We do not send relation, because contactParty is relation.
     * We do not set any title ...
     *
     */
    private static JAXBElement<COCTMT030207UV07Person> createContactPerson(Subject contactPers, ObjectFactory factory, boolean vitale) {
        // Builds the person inside a contact party from the first PersonName, the gender, the
        // first address, the telecoms and a birth time.
        COCTMT030207UV07Person contactPerson = factory.createCOCTMT030207UV07Person();
        // Set full name
        PN nameCV = createPersonName((PersonName) contactPers.getPersonName().get(0), factory);
        if (nameCV != null)
            contactPerson.getName().add(nameCV);

        // Gender is sent only when it is a single character; '-' produces a gender element without
        // a code.
        if (contactPers.getSex() != null && contactPers.getSex().length() == 1) {
            CE sexe = factory.createCE();
            if (!"-".equals(contactPers.getSex())) // a "-" gender is sent without code
                sexe.setCode(contactPers.getSex());
            contactPerson.setAdministrativeGenderCode(sexe);
        }

        AD address = createAddress(contactPers, factory);
        if (address != null)
            contactPerson.getAddr().add(address);

        // Set telecom
        List<TEL> tel = createTelecom(contactPers, factory);
        if (tel != null)
            contactPerson.getTelecom().addAll(tel);

        // With vitale set and a Vitale birth time string present, that string is sent as is;
        // otherwise getBirthTime() is formatted with shortDateForm, a different pattern from the
        // dateForm used for the patient.
        TS birthdayContact = factory.createTS();
        if (vitale && contactPers.getVitaleBirthTime() != null)
            birthdayContact.setValue(contactPers.getVitaleBirthTime());
        else
            birthdayContact.setValue(RequestFactory.shortDateForm.format(contactPers.getBirthTime()));
        contactPerson.setBirthTime(birthdayContact);

        // The wrapper comes from the PRPAMT201301UV02 contact-party factory method, which ties
        // this helper to the creation message.
        return factory.createPRPAMT201301UV02ContactPartyContactPerson(contactPerson);
    }

    private static JAXBElement<COCTMT030007UVPerson> createRelationshipPerson(Subject contactPers, ObjectFactory factory) {
        COCTMT030007UVPerson contactPerson = factory.createCOCTMT030007UVPerson();
        // The JAXBElement is created up front and returned from every exit, so each early return
        // still hands back the person filled so far.
        JAXBElement<COCTMT030007UVPerson> contactPersonJax = factory.createPRPAMT201302UV02PersonalRelationshipRelationshipHolder1(contactPerson);

        // No subject: send an empty name only
        if(contactPers == null) {
            // A null subject yields a person holding one empty PN and nothing else.
            contactPerson.getName().add(factory.createPN());
            return contactPersonJax;
        }
        PersonName pn = (PersonName) contactPers.getPersonName().get(0);
        // Set full name
        PN nameCV = createPersonName((PersonName) contactPers.getPersonName().get(0), factory);
        if (nameCV != null)
            contactPerson.getName().add(nameCV);

        // An inactive subject returns with its name only; gender and birth time are added for
        // active subjects alone.
        if(!contactPers.getActive()) return contactPersonJax;
        // Same gender rule as createContactPerson: a single character is required, and '-' leaves
        // the code unset.
        if (contactPers.getSex() != null && contactPers.getSex().length() == 1) {
            CE sexe = factory.createCE();
            if (!"-".equals(contactPers.getSex())) // a "-" gender is sent without code
                sexe.setCode(contactPers.getSex());
            contactPerson.setAdministrativeGenderCode(sexe);
        }
        if (contactPers.getBirthTime() != null) {
            // Set birth day
            TS birthdayContact = factory.createTS();
            // A birth time at epoch zero (getTime() returning 0) is sent as an empty value; any
            // other date is formatted with dateForm.
            if(contactPers.getBirthTime().getTime() == 0l)
                birthdayContact.setValue("");
            else
                birthdayContact.setValue(RequestFactory.dateForm.format(contactPers.getBirthTime()));
            contactPerson.setBirthTime(birthdayContact);
        }
        return contactPersonJax;
    }

    public static CE createReasonCode(String code) {
        ObjectFactory factory = new ObjectFactory();
        CE reasonCode = factory.createCE();
        // Only TEST_EXST and CNSLT_DATA set code and display name; other input gives a CE with
        // just the code system. code has to be non-null, since equals is called on it.
        if (code.equals("TEST_EXST")) {
            reasonCode.setCode("TEST_EXST");
            reasonCode.setDisplayName("Test d'existence de dossier");
        } else if (code.equals("CNSLT_DATA")) {
            reasonCode.setCode("CNSLT_DATA");
            reasonCode.setDisplayName("Consultation des donn\u00c3\u00a9es de gestion de dossier");
        }
        // The code system is the same one used for the operation reason codes in the creation and
        // update messages.
        reasonCode.setCodeSystem("1.2.250.1.213.1.1.4.11");
        return reasonCode;
    }

}
