/*
 * Builds the IHE XDS.b requests this connector sends to a document registry from HL7 CDA
 * documents: provide-and-register (new or replacing documents), availability-status updates and ad
 * hoc queries. createRegisterDocumentSetRequest drives the main flow. It draws a unique numeric id
 * and has createSubmitObjectsRequest complete each CDA (fillCda for new CDAs, updateCda when the
 * port processes existing ones) and build the ebRIM submission set, document entries, signature
 * entry and associations. It then saves each CDA to a temporary file, optionally validates it,
 * attaches it and, when configured, adds a XAdES signature over all documents. The replace and
 * unpublish builders reuse that path and append one more association. Configuration is read from
 * the DmpPort passed as beanConf, and identifiers, the CDA root id and validation results are
 * written back to it, so later steps depend on what earlier steps stored there.
 */
package zenvizo.port.dmp;

import com.dmp.common.vihf.VIHF;
import com.dmp.iheprofiles.xdsb.AdhocQueryRequest;
import com.dmp.iheprofiles.xdsb.AdhocQueryType;
import com.dmp.iheprofiles.xdsb.AssociationType1;
import com.dmp.iheprofiles.xdsb.ClassificationType;
import com.dmp.iheprofiles.xdsb.ExtrinsicObjectType;
import com.dmp.iheprofiles.xdsb.ObjectFactory;
import com.dmp.iheprofiles.xdsb.ProvideAndRegisterDocumentSetRequestType;
import com.dmp.iheprofiles.xdsb.RegistryObjectListType;
import com.dmp.iheprofiles.xdsb.RegistryPackageType;
import com.dmp.iheprofiles.xdsb.ResponseOptionType;
import com.dmp.iheprofiles.xdsb.SlotType1;
import com.dmp.iheprofiles.xdsb.SubmitObjectsRequest;
import com.dmp.kit_editeur.examples.xdsbutils.RepositoryDataSource;
import com.dmp.kit_editeur.examples.xdsbutils.XDSUtil;

import hl7OrgV3.AD;
import hl7OrgV3.BinaryDataEncoding;
import hl7OrgV3.CD;
import hl7OrgV3.CE;
import hl7OrgV3.ClinicalDocumentDocument1;
import hl7OrgV3.ED;
import hl7OrgV3.EnFamily;
import hl7OrgV3.EnGiven;
import hl7OrgV3.II;
import hl7OrgV3.INT;
import hl7OrgV3.IVLTS;
import hl7OrgV3.ON;
import hl7OrgV3.PN;
import hl7OrgV3.POCDMT000040AssignedAuthor;
import hl7OrgV3.POCDMT000040AssignedEntity;
import hl7OrgV3.POCDMT000040AssociatedEntity;
import hl7OrgV3.POCDMT000040Author;
import hl7OrgV3.POCDMT000040ClinicalDocument1;
import hl7OrgV3.POCDMT000040Component2;
import hl7OrgV3.POCDMT000040CustodianOrganization;
import hl7OrgV3.POCDMT000040DocumentationOf;
import hl7OrgV3.POCDMT000040EncompassingEncounter;
import hl7OrgV3.POCDMT000040InfrastructureRootTypeId;
import hl7OrgV3.POCDMT000040LegalAuthenticator;
import hl7OrgV3.POCDMT000040NonXMLBody;
import hl7OrgV3.POCDMT000040Organization;
import hl7OrgV3.POCDMT000040ParentDocument1;
import hl7OrgV3.POCDMT000040Participant1;
import hl7OrgV3.POCDMT000040Patient;
import hl7OrgV3.POCDMT000040PatientRole;
import hl7OrgV3.POCDMT000040Performer1;
import hl7OrgV3.POCDMT000040Person;
import hl7OrgV3.POCDMT000040RecordTarget;
import hl7OrgV3.POCDMT000040RelatedDocument1;
import hl7OrgV3.POCDMT000040ServiceEvent;
import hl7OrgV3.TEL;
import hl7OrgV3.TS;
import hl7OrgV3.XActRelationshipDocument1;
import hl7OrgV3.XServiceEventPerformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.naming.InitialContext;
import javax.xml.bind.JAXBElement;

import zenvizo.convert.Base64Encoder;
import zenvizo.im.util.InscGenerator;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.apache.xmlbeans.XmlCursor;

/**
 * Classe permettant de fabriquer les requêtes qui seront soumises au DMP.
 */
@ClassVersion(
		date = {"23/08/2017","07/11/2019","09/11/2020"},
		reason = {"Add root in PatientRole if root is set but empty (EXAMPLEHIS)","updateCda()",
		  "conserve cda.id.root if defined + ExternalIdentifier.registryObject contains cda.id.root"})
public class RequestFactory {

	// Suffix appended to the millisecond timestamp so that requests built in the same millisecond
	// still get distinct ids. It cycles 1, 2, ..., 999, 0, 1, ... and is written without padding,
	// so it adds one to three digits. Both numeric-id builders change it only inside a lock on the
	// port's class.
	static short counter = 0;
	// format utiliation date (envoi, soumission, etc)
	static SimpleDateFormat dateForm = new SimpleDateFormat("yyyyMMdd");
	static SimpleDateFormat shortDateForm = new SimpleDateFormat("yyMMdd");
	static SimpleDateFormat timeForm = new SimpleDateFormat("yyyyMMddhhmm");
	// 24-hour pattern with seconds, used for the dateEnvoi identifier stored on the port when a
	// register request is built.
	static SimpleDateFormat timeForm2 = new SimpleDateFormat("yyyyMMddHHmmss");
	
	//  ------  ProvideAndRegisterDocumentSetRequestType  ------
	
	/**
	 * Construit une demande d'enregistrement de ducuments synchronisée.
	 * 
	 * @param cd1 les documents CDA à enregistrer
	 * @param mask les masques (PS,PAT, null) correspondants
	 * @param beanConf le bean de configuration du connecteur.
	 * @param update true s'il s'agit d'un remplacement
	 * @return la représentation interne de la demande de création de document.
	 * @throws Exception en cas d'erreur
	 */
	public static ProvideAndRegisterDocumentSetRequestType createRegisterDocumentSetRequest(
			ClinicalDocumentDocument1[] cd1, String[] mask, Object beanConf, boolean update)
	throws Exception {

		// Only the first CDA is inspected here; the rest of the method works on every element of
		// cd1.
		POCDMT000040ClinicalDocument1 cda = cd1[0].getClinicalDocument();
		DmpPort port = (DmpPort) beanConf;
		// When the port is not processing already-built CDAs, the xsi prefix is declared on the
		// CDA root element before the document is completed and saved to file below.
		if (! port.isProcessCdaDocument()) {
			XmlCursor xc = cda.newCursor();
			xc.toFirstContentToken();
			xc.insertNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			CD c                  = cda.getCode();
			String loinc          = c.getCode();
			if ("11502-2".equals(loinc)) {
			}
		}

		ProvideAndRegisterDocumentSetRequestType request = new ProvideAndRegisterDocumentSetRequestType();

		// identifiants techniques des différentes entités
		String rootOid         = Utilities.getStringProperty("installOid", beanConf);
		// Numeric id N is the current time in milliseconds followed by the counter. For example,
		// 1234567890123 with counter 42 gives 123456789012342. Every id derived below and in
		// createSubmitObjectsRequest is built from this N.
		String numericUid      = new Long(System.currentTimeMillis()).toString();
		/**
		 *  counter (reset at 1000) appended to the timestamp to keep identifiers unique
		 *  (id=ClinicalDocument/id & dmpUniqueId & ExternalIdentifier.registryObject & Document/id)
		 */
		synchronized(beanConf.getClass()) {
			counter++;
			if (counter >= 1000) counter = 0;
			numericUid += Short.toString(counter);
		}
		// Submission-set unique id rootOid.1.N and signature unique id rootOid.9.N.
		// createSubmitObjectsRequest derives the same two strings from the same N, so both places
		// must keep the same pattern.
		String lotUniqueId     = rootOid + ".1." + numericUid;
		String docSignUniqueId = rootOid + ".9." + numericUid;
		// Internal id of the signature document. It must equal the id createSubmitObjectsRequest
		// gives the signature entry, because an attached XDS.b document is tied to its metadata
		// entry by this id.
		String docSignInternalID  = "Signature" + numericUid;
		// One timestamp feeds the submissionTime slot, the dateEnvoi identifier and the default
		// signing time, so all three agree.
		Date submissionTime = new Date();
		
		// date d'envoi en structuré
		port.getIdentifiers().put("dateEnvoi", timeForm2.format(submissionTime));

		// The CDA elements are unwrapped once. createSubmitObjectsRequest then modifies these same
		// objects in place, so the files saved in the loop below carry the completed content.
		POCDMT000040ClinicalDocument1 cdaArray[] = new POCDMT000040ClinicalDocument1[cd1.length];
		for (int i=0; i<cd1.length; i++) 
			cdaArray[i] = cd1[i].getClinicalDocument();
		
		// Must run before the document loop: it sets each CDA id root, completes the CDAs and
		// stores cdaRootId on the port, which the loop reads to choose internal document ids.
		SubmitObjectsRequest sor = createSubmitObjectsRequest(
				numericUid, submissionTime, cdaArray, mask, beanConf, update);
		request.setSubmitObjectsRequest(sor);

		// --- signature de lot DMP (XADES)  ---	

		boolean DSGSignatureActivated = Utilities.getProperty(
				"signCertificate", beanConf) != null;
		boolean useDmp = "true".equals(Utilities.getProperty(
				"useDmp", beanConf));

		// Holds the signature part, which is appended only after all CDA parts so that it comes
		// last in the request.
		ProvideAndRegisterDocumentSetRequestType.Document xadesData = null;
		XadesDsig xadesBuilder = null;
		if(DSGSignatureActivated && useDmp) {
			xadesData = new ProvideAndRegisterDocumentSetRequestType.Document();
			xadesData.setId(docSignInternalID);

			X509Certificate cert = (X509Certificate)
					Utilities.getProperty("signCertificate", beanConf);
			PrivateKey pk = (PrivateKey)
					Utilities.getProperty("signPrivateKey", beanConf);
			// The builder is created with the signature's unique id and the submission set's
			// unique id as an oid URN. Each document file is added to it inside the loop, and the
			// signature is produced after the loop.
			xadesBuilder = new XadesDsig(
					docSignUniqueId, 
					"urn:oid:" + lotUniqueId,
					port);
			xadesBuilder.setDebug(port.isDebug());
			xadesBuilder.setCredentials(cert, pk);

			// The store password is optional and is passed on only when configured.
			String cpsStorePwd = Utilities.getStringProperty("cpsStorePwd", beanConf);
			if (cpsStorePwd != null) {
				xadesBuilder.setCpsStorePwd(cpsStorePwd);
			}
		}
		
		// et les documents
		for (int i=0; i<cd1.length; i++) {
			ProvideAndRegisterDocumentSetRequestType.Document documentData = null;
			documentData = new ProvideAndRegisterDocumentSetRequestType.Document();

			// Internal id chosen by the same rule as createDocMetadata and the association loop:
			// the CDA root when processing existing CDAs, else the stored cdaRootId if any, else
			// Document_N_i with 1-based i. For example, N=123 and the second CDA give
			// Document_123_2. The attached part and its metadata entry must share this id.
			String doc1InternalID = "Document_" + numericUid + "_" + (i+1);
			if (port.isProcessCdaDocument()) {
				doc1InternalID = cdaArray[i].getId().getRoot();
			}
			else if (! StringUtility.isEmpty(port.getCdaRootId())) {
				doc1InternalID = port.getCdaRootId();
			}
			port.logDebug("CRDSR: doc1InternalID=" + doc1InternalID);
			documentData.setId(doc1InternalID);
			RepositoryDataSource dataSource = null;
			String cdaPath = null;

			// écriture sous forme de fichier temporaire
			cdaPath = Utilities.computeCdaPath(
					((DmpPort) beanConf).getCdaFilePath(), numericUid, i);
			Utilities.toXml(cd1[i]);
			port.logDebug("CDA " + cdaPath);
			File tmpCDA2Send = new File(cdaPath);
			Utilities.save(tmpCDA2Send, cd1[i]);
			// validate CDA
			if ("true".equals(Utilities.getProperty("validateCda",beanConf).toString()) 
					&& ! port.isCdaValidationDisabled() ) {
				port.logDebug("validateCda: cdaPath=" + cdaPath);
				CDAValidator cv = new CDAValidator();
				cv.setDmpPort(port);
				cv.setDebug(port.isDebug());
				cv.setAbortOnError(port.getAbortOnError());
				try {
					cv.validate(cdaArray[i], cdaPath);
				}
				finally {
					port.setCdaXsdValidationErrors(cv.getXsdErrors());
					port.setCdaSchematronValidationErrors(cv.getSchematronErrors());
					port.setCdaSchematronReport(cv.getSchematronReport());
					port.setCdaValidationErrors(cv.getCdaErrors());
					if (port.getAbortOnError() && ! StringUtility.isEmpty(cv.getCdaErrors())) {
						throw new IllegalArgumentException(cv.getCdaErrors());
					}
				}
			}
			// The attachment streams from the saved file. The open stream is also stored on the
			// port under temporaryCdaFile.
			FileInputStream fit = new FileInputStream(tmpCDA2Send);
			dataSource = new RepositoryDataSource("attFile", fit);
			Utilities.setProperty("temporaryCdaFile", fit, beanConf);

			// This setId, which holds the temporary path, is added after the file was saved, so it
			// exists only on the in-memory CDA and not in the attached file.
			cdaArray[i].addNewSetId().setAssigningAuthorityName(cdaPath);

			DataHandler dataHandler = new DataHandler(dataSource);
			
			documentData.setValue(dataHandler);
			request.getDocument().add(documentData);

			// The CDA root set earlier is the document's unique id. The XAdES builder references
			// each file by this value as an oid URN.
			String doc1UniqueId = cdaArray[i].getId().getRoot();
			if(DSGSignatureActivated && useDmp) {
				xadesBuilder.addDocument(tmpCDA2Send, "urn:oid:" + doc1UniqueId);
			}
		}
		
		// --- end loop on documents - add XADES if any ---
		
		if(DSGSignatureActivated && useDmp) {
			boolean useCPS = false;
			Date time = submissionTime;
			port.logDebug("XADES Signature-time=" + time);		
			// la signature ne peut précéder l'effectiveTime du CDA
			try {
				// Only the first CDA's effectiveTime is compared. It is time-zone normalized and
				// parsed with Utilities.formatIso, and a value later than the submission time
				// becomes the signing time unless the DMP_DISABLE_CDA_SIGN_CHECK system property
				// is true. Any failure is logged and the submission time is kept.
				if (cdaArray[0] != null) {
					String et = cdaArray[0].getEffectiveTime().getValue();
					port.logDebug("CDA effective time =" + et);
					et = Utilities.formatTimeZone(et);
					port.logDebug("CDA normalized time=" + et);
					Date date = Utilities.formatIso.parse(et);
					port.logDebug("SIGN time          =" + Utilities.formatIso.format(time));
					if (time.before(date) && ! "true".equals(System.getProperty("DMP_DISABLE_CDA_SIGN_CHECK"))) {
						time = date;
						port.logDebug("signature date taken from cda effectiveTime : " + et);
					}
				}
			}
			catch (Exception e) {
				port.logDebug("error checking cda & signature time",e);
			}
			// The signature XML is encoded as UTF-8 and attached as the last document, under the
			// signature's internal id.
			String xadesResult = xadesBuilder.getXadesSignature(useCPS, time);
			port.logDebug("XADES Signature\n"+xadesResult+"\n");
			ByteArrayInputStream sigIn = new ByteArrayInputStream(xadesResult.getBytes("UTF-8"));
			RepositoryDataSource xadesDataSource = new RepositoryDataSource("xades", sigIn);
			DataHandler xadesDataHandler = new DataHandler(xadesDataSource);
			xadesData.setValue(xadesDataHandler);
			request.getDocument().add(xadesData);
		}
		return request;
	}

	// ------  SubmitObjectsRequest  -------

	/**
	 * Construit une SubmitObjectsRequest ebrim
	 * @param numericUid  identifiant numérique de la requête
	 * @param submissionTime date d'envoi (null pour en UPDATE)
	 * @param cdaArray les contenus des documents cda 
	 * @param mask le masque associé à chaque document
	 * @param beanConf configuration
	 * @param update true s'il s'agit d'une mise à jour
	 * @return la requête sorte
	 */
	private static SubmitObjectsRequest createSubmitObjectsRequest(
			String numericUid, Date submissionTime,
			POCDMT000040ClinicalDocument1[] cdaArray, String[] mask, Object beanConf, boolean update)
	throws Exception {

		// Builds the metadata half of the request. It also fixes the CDA ids and completes the
		// CDAs, so it must run before the CDAs are saved or referenced by unique id.
		DmpPort port = (DmpPort) beanConf;
		port.logDebug(" processCdaDocument=" + port.isProcessCdaDocument() + " update=" + update);
		POCDMT000040ClinicalDocument1 cda = cdaArray[0];
		// A null submissionTime marks an availability-status update. In that case publish is
		// false, the current time still fills the submissionTime slot, and the method returns
		// after the submission set, without document, signature or association entries.
		boolean publish = (submissionTime != null);
		if (submissionTime == null) {
			publish = false;
			submissionTime = new Date();
		}
		ObjectFactory factory = new ObjectFactory();
		SubmitObjectsRequest sor = factory.createSubmitObjectsRequest();

		// identifiants techniques des différentes entités
		String rootOid         = Utilities.getStringProperty("installOid", beanConf);
		String lotUniqueId     = rootOid + ".1." + numericUid;
		// lotUniqueId is published in the port's identifiers map. The signature unique id below
		// repeats the pattern used by createRegisterDocumentSetRequest.
		port.getIdentifiers().put("lotUniqueId", lotUniqueId);
		String docSignUniqueId = rootOid + ".9." + numericUid;
		
		// check documentId
		String cdaRootId = null;
		if (! port.isProcessCdaDocument()) {
			port.logDebug("RF.CSOR: rootOid         = " + rootOid);
			port.logDebug("RF.CSOR: lotUniqueId     = " + lotUniqueId);
			port.logDebug("RF.CSOR: docSignUniqueId = " + docSignUniqueId);
			// For new CDAs, each document gets a fresh unique id in its id root: rootOid.3.N.1.i
			// with 1-based i. For example, root R, N=123 and the first CDA give R.3.123.1.1. Any
			// id extension is removed so that the root alone identifies the document.
			for (int i=0; i<cdaArray.length; i++) {
				II id = cdaArray[i].getId();
				if (cdaArray[i].getId() == null) {
					id = cdaArray[i].addNewId();
				}
				else if (id.isSetExtension()) {
					id.unsetExtension();
				}
				port.logDebug("RF.CSOR: CDA.ID = " + id.getRoot());
				String doc1UniqueId = rootOid + ".3." + numericUid + ".1." + (i+1);
				// A CDA that already has a root keeps it as a suffix of the install oid; for
				// example, root 9.8 becomes the install oid followed by .9.8. The bare root is
				// saved in cdaRootId, which ends up holding the last non-empty root in the array.
				if (! StringUtility.isEmpty(id.getRoot())) {
					cdaRootId = id.getRoot();
					port.logDebug("RF.CSOR: doc1UniqueId read from CDA/id/root");
					doc1UniqueId = port.getInstallOid() + "." + id.getRoot();
				}
				id.setRoot(doc1UniqueId);
				// After the root is set, fillCda completes this CDA. Anything it copies from
				// CDA/id, such as the service-event id for code 11502-2 or the biology setId,
				// therefore sees the new unique id.
				port.logDebug("RF.CSOR: doc1UniqueId    = " + doc1UniqueId);
				// fullfill CDA
				String fileExt = fillCda(cdaArray[i], beanConf, update);
			}
		}
		else {
			// Existing CDAs keep their ids; updateCda only adjusts their practitioner and
			// organization identifiers.
			for (int i=0; i<cdaArray.length; i++) {
				updateCda(cdaArray[i], beanConf, update);
			}
		}
		// Stored every time, so a value from a previous call is cleared. It is null when
		// processing existing CDAs or when no CDA had a root. The register loop,
		// createDocMetadata, the association loop below and createReplaceDocumentSetRequest all
		// read it afterwards.
		port.setCdaRootId(cdaRootId);
		
		// Author and patient metadata come from the first CDA only. They are shared by the
		// submission set, the signature entry and the identifiers map.
		SlotType1 slot_authorPerson   = MetaUtil.getSlot("authorPerson", cda, beanConf);
		SlotType1 slot_authorSpecialty = MetaUtil.getSlot("authorSpecialty", cda, beanConf);
		SlotType1 slot_authorInstitution = MetaUtil.getSlot("authorInstitution", cda, beanConf);
		String patientId = MetaUtil.createSlotText("patientId", cda, beanConf);
		String sourcePatientId = MetaUtil.createSlotText("sourcePatientId", cda, beanConf);
		String sourcePatientInfo = MetaUtil.createSlotText("sourcePatientInfo", cda, beanConf);
		String creationTime = MetaUtil.createSlotText("creationTime", cda, beanConf);

		// Internal id of the submission set. createUnpublishDocumentSetRequest rebuilds the same
		// string to target it.
		String lotInternalID      = "SubmissionSet_" + numericUid;

		port.getIdentifiers().put("patientId", patientId);
		port.getIdentifiers().put("sourcePatientId", sourcePatientId);
		port.getIdentifiers().put("sourcePatientInfo", sourcePatientInfo);
		port.getIdentifiers().put("creationTime", creationTime);
		port.getIdentifiers().put("lotInternalID", lotInternalID);

		/**  calcul des métas du lot de soumission *.*/

		RegistryObjectListType rol = factory.createRegistryObjectListType();
		// The submission set is the first registry object added to the list.
		RegistryPackageType lot = factory.createRegistryPackageType();
		lot.setId(lotInternalID);
		lot.getSlot().add(XDSUtil.getSlot("submissionTime", Utilities.formatUTC(submissionTime)));

		// Name of the submission set: the single title, or all titles joined by a comma and a
		// space. For example, titles A and B give "A, B". The same text becomes the description
		// only when publishing.
		String submissionName = null;
		if (cdaArray.length == 1) {
			submissionName = Utilities.getMixedType(cda.getTitle());
		}
		else {
			StringBuilder tb = new StringBuilder(Utilities.getMixedType(cdaArray[0].getTitle()));
			for (int i=1; i<cdaArray.length; i++) {
				tb.append(", ");
				tb.append(Utilities.getMixedType(cdaArray[i].getTitle()));
			}
			submissionName = tb.toString();
		}
		lot.setName(XDSUtil.getInternationalString(submissionName));
		if (publish) {
			lot.setDescription(XDSUtil.getInternationalString(submissionName));
		}
		
		// Author classification of the submission set. The specialty and institution slots are
		// optional and are left out when MetaUtil returns null.
		ClassificationType authorLot = XDSUtil.getClassification(
				"urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d", 
				lotInternalID);
		authorLot.getSlot().add(slot_authorPerson);

		if (slot_authorSpecialty != null) {
			authorLot.getSlot().add(slot_authorSpecialty);
		}
		if (slot_authorInstitution != null) {
			authorLot.getSlot().add(slot_authorInstitution);
		}
		lot.getClassification().add(authorLot);
		
		// A content-type classification is added only when activityType is configured. Its display
		// name and code system are looked up from that value in Constants.
		if (Utilities.getStringProperty("activityType", beanConf) != null) {
			String at = Utilities.getStringProperty("activityType", beanConf);
			ClassificationType contentTypeCode = XDSUtil.getClassification(
					"urn:uuid:aa543740-bdda-424e-8c96-df4873be8500",
					lotInternalID, at,
					Constants.getHospiType(at),
					Constants.getHospiTypeCodeSystem(at));
			lot.getClassification().add(contentTypeCode);
		}
	
		// Built directly rather than through XDSUtil, with only the node and the classified object
		// set. A fresh id comes from XDSUtil.getClassificationId.
		ClassificationType classificationLot = new ClassificationType();
		classificationLot.setId(XDSUtil.getClassificationId());
		classificationLot.setClassificationNode("urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd");
		classificationLot.setClassifiedObject(lotInternalID);

		lot.getClassification().add(classificationLot);

		// Three external identifiers bind the submission set to the patient id, to the install oid
		// as source id, and to its unique id rootOid.1.N.
		lot.getExternalIdentifier().add(XDSUtil.getExternalIdentifier(
				"urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446", 
				lotInternalID, 
				"XDSSubmissionSet.patientId", 
				patientId));
		lot.getExternalIdentifier().add(XDSUtil.getExternalIdentifier(
				"urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832", 
				lotInternalID, 
				"XDSSubmissionSet.sourceId", 
				rootOid));
		lot.getExternalIdentifier().add(XDSUtil.getExternalIdentifier(
				"urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8", 
				lotInternalID, 
				"XDSSubmissionSet.uniqueId", 
				lotUniqueId));
		
		JAXBElement<RegistryPackageType> jaxLot = factory.createRegistryPackage(lot);
		rol.getIdentifiable().add(jaxLot);
		
		sor.setRegistryObjectList(rol);
		// Availability updates stop here with only the submission set in the list; the caller
		// appends its own association.
		if (! publish) {
			return sor;
		}
		
		// créé la liste des documents soumis
		ExtrinsicObjectType[] docArray = new ExtrinsicObjectType[cdaArray.length];
		// ajoute métas
		for (int i=0; i<cdaArray.length; i++) {
			// One document entry per CDA. Each is built with the same N and submission time, so
			// its internal id matches the part attached by createRegisterDocumentSetRequest.
			docArray[i] = createDocMetadata(cdaArray, i, numericUid, submissionTime, mask, beanConf);
		}

		// fiche metas du document de signature -----
		String docSignInternalID  = "Signature" + numericUid;
		// Metadata entry for the XAdES signature document. Its creation, service start and stop
		// slots all use the submission time, and its patient slot reuses the first CDA's patient
		// id.
		ExtrinsicObjectType docSign = factory.createExtrinsicObjectType();
		docSign.setId(docSignInternalID);
		docSign.setMimeType("text/xml");
		docSign.setObjectType("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1");

		String signatureTimeUTC = Utilities.formatUTC(submissionTime);
		docSign.getSlot().add(XDSUtil.getSlot("creationTime", signatureTimeUTC));
		docSign.getSlot().add(XDSUtil.getSlot("languageCode", "art"));
		docSign.getSlot().add(MetaUtil.getSlot("legalAuthenticator", cda, beanConf));
		docSign.getSlot().add(XDSUtil.getSlot("serviceStartTime", signatureTimeUTC));
		docSign.getSlot().add(XDSUtil.getSlot("serviceStopTime", signatureTimeUTC));
		docSign.getSlot().add(XDSUtil.getSlot("sourcePatientId", patientId));

		docSign.setName(XDSUtil.getInternationalString("Source"));

		ClassificationType authorSign = XDSUtil.getClassification(
				"urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d", docSignInternalID);
		authorSign.getSlot().add(slot_authorPerson);
		if (slot_authorSpecialty != null) {
			authorSign.getSlot().add(slot_authorSpecialty);
		}
		if (slot_authorInstitution != null) {
			authorSign.getSlot().add(slot_authorInstitution);
		}
		docSign.getClassification().add(authorSign);
		
		docSign.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", docSignInternalID,
				"urn:oid:1.3.6.1.4.1.19376.1.2.1.1.1", "Digital Signature", "URN"));
		docSign.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:f0306f51-975f-434e-a61c-c59651d33983", docSignInternalID,
				"E1762", "Full Document", "ASTM"));
		// The signature entry gets confidentiality N plus the MASQUE_PS and INVISIBLE_PATIENT
		// codes, both under the code system looked up for MASQUE_PS.
		if (publish) {
			String cc = "N";
			docSign.getClassification().add(XDSUtil.getClassification(
					"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", docSignInternalID,
					cc, Constants.getConfidentiality(cc), Constants.getConfidentialityCodeSystem(cc)));
			String maskOid = Constants.getMasquageCodeSystem("MASQUE_PS");
			docSign.getClassification().add(XDSUtil.getClassification(
					"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", docSignInternalID,
					"MASQUE_PS", Constants.getMasquage("MASQUE_PS"), maskOid));
			docSign.getClassification().add(XDSUtil.getClassification(
					"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", docSignInternalID,
					"INVISIBLE_PATIENT", Constants.getMasquage("INVISIBLE_PATIENT"), maskOid));
		}
		docSign.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", docSignInternalID,
				"http://www.w3.org/2000/09/xmldsig#", "Default Signature Style", "URN"));
		// Facility type and practice setting come from the codeSecteurActivite and cadreExercice
		// properties, with display names and code systems looked up in Constants.
		String healthCareFacilityTypeCode   = Utilities.getStringProperty("codeSecteurActivite", beanConf);
		docSign.getClassification().add(
				XDSUtil.getClassification(
						"urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", 
						docSignInternalID,
						healthCareFacilityTypeCode,
						Constants.getFacility(healthCareFacilityTypeCode),
						Constants.getFacilityCodeSystem(healthCareFacilityTypeCode)));
		String practiceSettingCode   = Utilities.getStringProperty("cadreExercice", beanConf);
		docSign.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", docSignInternalID,
				practiceSettingCode, 
				Constants.getCadreExercice(practiceSettingCode),
				Constants.getCadreExerciceCodeSystem(practiceSettingCode)));
		docSign.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", docSignInternalID,
				"1.2.840.10065.1.12.1.14", "Source", "1.2.840.10065.1.12"));
		// The signature entry carries the patient id and the signature unique id rootOid.9.N, the
		// same value the XAdES builder was created with.
		docSign.getExternalIdentifier().add(XDSUtil.getExternalIdentifier(
				"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427", docSignInternalID,
				"XDSDocumentEntry.patientId", patientId));
		docSign.getExternalIdentifier().add(XDSUtil.getExternalIdentifier(
				"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", docSignInternalID,
				"XDSDocumentEntry.uniqueId", docSignUniqueId));
				
		// cree les association doc-lot
		AssociationType1[] assocDoc1InLot = new AssociationType1[cdaArray.length];
		// Document internal ids repeat the rule of createDocMetadata. Here cdaRootId is applied
		// first and is then overridden when processing existing CDAs, which gives the same result
		// as the other order.
		for (int index=0; index<cdaArray.length; index++) {
			String doc1InternalID = "Document_" + numericUid + "_" + (index+1);
			if (! StringUtility.isEmpty(port.getCdaRootId())) {
				doc1InternalID = port.getCdaRootId();
			}
			if (port.isProcessCdaDocument()) {
				doc1InternalID = cdaArray[index].getId().getRoot();
			}
			assocDoc1InLot[index] = XDSUtil.getSubmissionSetAssociation(
					"urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember", 
					lotInternalID, doc1InternalID, "Original");
		}
		// The signature joins the submission set through a HasMember association, and a signs
		// association runs from the signature to the submission set.
		AssociationType1 assocSignInLot = XDSUtil.getSubmissionSetAssociation(
				"urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember", 
				lotInternalID, docSignInternalID, "Original");
		// cree les association signature-doc
		AssociationType1 assocSignOfDoc1 = XDSUtil.getSubmissionSetAssociation(
				"urn:ihe:iti:2007:AssociationType:signs", 
				docSignInternalID, lotInternalID, "Original");
		// Registry objects are added in a fixed order: submission set, document entries, signature
		// entry, document memberships, signature membership and finally the signs association.
		for (int i=0; i<docArray.length; i++) {
			JAXBElement<ExtrinsicObjectType> jaxDoc1 = 
					factory.createExtrinsicObject(docArray[i]);
			rol.getIdentifiable().add(jaxDoc1);
		}
		JAXBElement<ExtrinsicObjectType> jaxDocSign = 
				factory.createExtrinsicObject(docSign);
		rol.getIdentifiable().add(jaxDocSign);

		for (int index=0; index<cdaArray.length; index++) {
			JAXBElement<AssociationType1> jaxAssocDoc1InLot = 
					factory.createAssociation(assocDoc1InLot[index]);
			rol.getIdentifiable().add(jaxAssocDoc1InLot);
		}

		JAXBElement<AssociationType1> jaxAssocSignInLot = 
				factory.createAssociation(assocSignInLot);
		rol.getIdentifiable().add(jaxAssocSignInLot);
		JAXBElement<AssociationType1> jaxAssocSignOfDoc1 = 
				factory.createAssociation(assocSignOfDoc1);
		rol.getIdentifiable().add(jaxAssocSignOfDoc1);

		return sor;
	}

	/**
	 * Construit une mise à jour de document (remplacement).
	 * 
	 * @param id l'id du document à remplacer
	 * @param uid dmpUniqueId du document à remplacer
	 * @param cd1 le nouveau document à publier
	 * @param mask son masque
	 * @param beanConf configuration
	 * @return la requête sortie.
	 */
	public static ProvideAndRegisterDocumentSetRequestType createReplaceDocumentSetRequest(
			String id, String uid, ClinicalDocumentDocument1 cd1, String mask, Object beanConf)
			throws Exception {

		DmpPort port = (DmpPort) beanConf;
		port.logDebug("CRDSR: id=" + id + " uid=" + uid);
		// The single mask is wrapped in an array because the common path takes one mask per
		// document.
		String[] maskArray = new String[1];
		maskArray[0] = mask;
		
		ObjectFactory factory = new ObjectFactory();
		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		// The new CDA gets a relatedDocument of type RPLC whose parentDocument id root is the
		// replaced document's id. This happens before the common register path, so the saved file
		// includes it.
		POCDMT000040RelatedDocument1 rel = cda.addNewRelatedDocument();
		rel.setTypeCode(XActRelationshipDocument1.RPLC);
		POCDMT000040ParentDocument1 pd = rel.addNewParentDocument();
		pd.addNewId().setRoot(id);
		port.logDebug("CRDSR: addNewRelatedDocument with id=" + id);

		// Delegates with a one-element array and update true. That call overwrites the CDA id
		// root, which the next step parses.
		ClinicalDocumentDocument1[] cd1Array = new ClinicalDocumentDocument1[1];
		cd1Array[0] = cd1;
		ProvideAndRegisterDocumentSetRequestType req =
				createRegisterDocumentSetRequest(cd1Array, maskArray, beanConf, true);

		// create new documentId
		String newRoot = cda.getId().getRoot();
		// Recovers N from the new root R.3.N.1.1. end moves back over two dots and start one more,
		// so the text between them is N. For example, R.3.123.1.1 gives Document_123_1, the
		// internal id of the only document. The processing mode or cdaRootId override it as in
		// createDocMetadata.
		int end = newRoot.lastIndexOf('.');
		end = newRoot.lastIndexOf('.', end-1);
		int start = newRoot.lastIndexOf('.', end-1);
		String docId = "Document_" + newRoot.substring(start + 1, end) + "_1";
		if (port.isProcessCdaDocument()) {
			docId = cda.getId().getRoot();
		}
		else if (! StringUtility.isEmpty(port.getCdaRootId())) {
			docId = port.getCdaRootId();
		}
		port.logDebug("CRDSR: docId=" + docId);
		SubmitObjectsRequest sor = req.getSubmitObjectsRequest();

		// The RPLC association links the new document's internal id to uid, the unique id of the
		// replaced document, and is appended with Approved status after all other registry
		// objects.
		AssociationType1 assoc = XDSUtil.getAssociation(
				"urn:ihe:iti:2007:AssociationType:RPLC",
				docId, uid);
		assoc.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
		JAXBElement<AssociationType1> jaxAssoc = factory.createAssociation(assoc);
		sor.getRegistryObjectList().getIdentifiable().add(jaxAssoc);
		
		return req;
	}

	/**
	 * Construit une demande de nondisponibilisation d'un document.
	 * 
	 * @param reference la référence du document à remplacer
	 * @param cd1 le CDA qui a servi à le créer (si disponible)
	 * @param beanConf configuration
	 * @return la requête sortie.
	 */
	public static SubmitObjectsRequest createUnpublishDocumentSetRequest(
			String reference, ClinicalDocumentDocument1 cd1, Object beanConf)
	throws Exception {
		
		ObjectFactory factory = new ObjectFactory();
		// addIns records that a placeholder CDA was created, so that a patient record target is
		// added after fillCda.
		boolean addIns = false;
		
		// crée un patient leurre si pas de cda
		if (cd1 == null) {
			cd1 = ClinicalDocumentDocument1.Factory.newInstance();
			cd1.addNewClinicalDocument();
			addIns = true;
		}
		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		// fillCda runs with update true. It completes a patient role only when a record target
		// exists, so the placeholder patient added below is not completed by this call. When the
		// port is not processing existing CDAs, createSubmitObjectsRequest runs fillCda on it
		// again.
		fillCda(cda,beanConf,true);
		
		if (addIns) {
			// The placeholder patient carries the configured patientINS as its extension, under
			// the local root installOid.2.
			POCDMT000040PatientRole pr = cda.addNewRecordTarget().addNewPatientRole();
			II id = pr.addNewId();
			id.setExtension(Utilities.getStringProperty("patientINS", beanConf));
			String rootOid = Utilities.getStringProperty("installOid", beanConf);
			id.setRoot(rootOid + ".2");
		}

		// identifiants techniques des différentes entités
		String numericUid      = new Long(System.currentTimeMillis()).toString();
		// Same numeric-id rule as createRegisterDocumentSetRequest, sharing the static counter
		// under the same lock.
		synchronized(beanConf.getClass()) {
			counter++;
			if (counter >= 1000) counter = 0;
			numericUid += Short.toString(counter);
		}

		POCDMT000040ClinicalDocument1[] cdaArray = new POCDMT000040ClinicalDocument1[1];
		cdaArray[0] = cda;
		// A null submission time and null masks make createSubmitObjectsRequest return only the
		// submission set.
		SubmitObjectsRequest sor = createSubmitObjectsRequest(
				numericUid,null,cdaArray, null,beanConf,false);

		// UPDATE
		AssociationType1 assoc = XDSUtil.getAssociation(
				"urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus",
				"SubmissionSet_" + numericUid, reference);
		
		// The status-update association runs from the submission set, named SubmissionSet_N as in
		// createSubmitObjectsRequest, to the referenced document. These two slots give its old and
		// new availability status.
		assoc.getSlot().add(XDSUtil.getSlot("OriginalStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"));
		assoc.getSlot().add(XDSUtil.getSlot("NewStatus", "urn:asip:ci-sis:2010:StatusType:Deleted"));
		
		JAXBElement<AssociationType1> jaxAssoc = factory.createAssociation(assoc);
		sor.getRegistryObjectList().getIdentifiable().add(jaxAssoc);
		
		return sor;
	}
	
	/**
	 * Construit une requête AdhocQueryRequest.
	 * @param ins numéro d'identification national de patient-ins
	 * @param docId identifiant du document, ou une liste ('uid1','uid2', ..., 'uidN')
	 * @return la requête sortante
	 * @throws Exception
	 */
	public static AdhocQueryRequest createAdhocQueryRequest(String ins, String docId) 
	throws Exception {

		ObjectFactory factory = new ObjectFactory();
		AdhocQueryRequest qr = factory.createAdhocQueryRequest();

		ResponseOptionType opt = factory.createResponseOptionType();
		// Results are returned as object references only, without composed objects.
		opt.setReturnType("ObjectRef");
		opt.setReturnComposedObjects(new Boolean(false));
		qr.setResponseOption(opt);

		AdhocQueryType query = factory.createAdhocQueryType();
		query.setId("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4");
		SlotType1 qc = null;
		// A docId of * selects entries by Approved status. Any other value is wrapped in
		// parentheses and quotes: 1.2.3 becomes ('1.2.3'), and a list given as uid1','uid2 becomes
		// ('uid1','uid2').
		if (! "*".equals(docId)) {
			qc = XDSUtil.getSlot("$XDSDocumentEntryUniqueId", "('" + docId + "')");
		}
		else {
			qc = XDSUtil.getSlot("$XDSDocumentEntryStatus", "('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')");			
		}
		query.getSlot().add(qc);
		qr.setAdhocQuery(query);
		 
		return qr;
	}

	// -----  metas des documents soumis  ----

	/**
	 *  construit les métadonnées d'un document de soumission.
	 * @param cdaArray les contenus des documents cda 
	 * @param index index du document générer
	 * @param numericUid identifiant de la requête
	 * @param submissionTime date d'envoi
	 * @param masque le masque associé à chaque document
	 * @param beanConf configuration
	 */
	private static ExtrinsicObjectType createDocMetadata(
			POCDMT000040ClinicalDocument1[] cdaArray, int index,
			String numericUid, Date submissionTime, String[] masque,
			Object beanConf)
	throws Exception {

		DmpPort port = (DmpPort) beanConf;
		POCDMT000040ClinicalDocument1 cda = cdaArray[index];
		
		// Masks are optional. A null array, or one shorter than the document list, leaves this
		// document unmasked.
		String mask = null;
		if (masque != null && masque.length > index) {
			mask = masque[index];
		}
		String rootOid         = Utilities.getStringProperty("installOid", beanConf);
		// The CDA root, set earlier by createSubmitObjectsRequest or kept as is for existing CDAs,
		// becomes the entry's unique id.
		String doc1UniqueId = cda.getId().getRoot();
		String doc1InternalID  = "Document_" + numericUid + "_" + (index+1);
		if (port.isProcessCdaDocument()) {
			doc1InternalID = doc1UniqueId;
		}
		else if (! StringUtility.isEmpty(port.getCdaRootId())) {
			doc1InternalID = port.getCdaRootId();
		}

		ObjectFactory factory = new ObjectFactory();
		ExtrinsicObjectType doc1 = factory.createExtrinsicObjectType();

		doc1.setId(doc1InternalID);
		doc1.setMimeType("text/xml");
		doc1.setObjectType("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1");

		// Patient id and creation time are recomputed from this CDA, unlike the submission set,
		// which used the first CDA.
		String patientId = MetaUtil.createSlotText("patientId", cda, beanConf);
		String creationTime = MetaUtil.createSlotText("creationTime", cda, beanConf);
		doc1.getSlot().add(XDSUtil.getSlot("creationTime", creationTime));
		doc1.getSlot().add(XDSUtil.getSlot("languageCode", "fr-FR"));
		doc1.getSlot().add(MetaUtil.getSlot("legalAuthenticator", cda, beanConf));
		String serviceStartTime = MetaUtil.createSlotText("serviceStartTime", cda, beanConf);
		doc1.getSlot().add(XDSUtil.getSlot("serviceStartTime", serviceStartTime));

		doc1.getSlot().add(MetaUtil.getSlot("sourcePatientId", cda, beanConf));
		doc1.getSlot().add(MetaUtil.getSlot("sourcePatientInfo", cda, beanConf));
		doc1.setName(XDSUtil.getInternationalString(Utilities.getMixedType(cda.getTitle())));
		doc1.setDescription(XDSUtil.getInternationalString(Utilities.getMixedType(cda.getTitle())));

		// Per-document author classification, with optional specialty and institution slots as for
		// the submission set.
		ClassificationType authorDoc1 = XDSUtil.getClassification(
				"urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d", doc1InternalID);
		authorDoc1.getSlot().add(MetaUtil.getSlot("authorPerson", cda, beanConf));
		
		SlotType1 slot_authorSpecialty    = MetaUtil.getSlot("authorSpecialty", cda, beanConf);
		SlotType1 slot_authorInstitution = MetaUtil.getSlot("authorInstitution", cda, beanConf);
		if (slot_authorSpecialty != null) {
			authorDoc1.getSlot().add(slot_authorSpecialty);
		}
		if (slot_authorInstitution != null) {
			authorDoc1.getSlot().add(slot_authorInstitution);
		}	
		doc1.getClassification().add(authorDoc1);
		CE code = cda.getCode();
		String docType = cda.getCode().getCode();
		// The class code is a simplified code mapped from the document's type code through
		// Constants. The type-code classification reuses the CDA code with its own display name
		// and code system.
		String simpleDocType = Constants.getSimpleClassDocCode(docType);
		port.logDebug("RequestFactory.createDocMetadata: docType="+docType);
		port.logDebug("RequestFactory.createDocMetadata: simpleDocType="+simpleDocType+
				" ("+Constants.getSimpleClassDoc(simpleDocType)+")");
		doc1.getClassification().add(
				XDSUtil.getClassification(
						"urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", doc1InternalID,
						simpleDocType, 
						Constants.getSimpleClassDoc(simpleDocType),
						Constants.getSimpleClassDocCodeSystem(simpleDocType))
		);
		
		doc1.getClassification().add(
				XDSUtil.getClassification(
						"urn:uuid:f0306f51-975f-434e-a61c-c59651d33983", doc1InternalID,
						docType, 
						code.getDisplayName(),
						code.getCodeSystem()));

		// Confidentiality is read from the CDA; fillCda sets it to N when absent.
		String cc = cda.getConfidentialityCode().getCode();
		doc1.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", doc1InternalID,
				cc, Constants.getConfidentiality(cc), Constants.getConfidentialityCodeSystem(cc)));

		// Masks are matched by substring, so a mask containing both PS and PAT adds both
		// classifications, while null adds neither.
		if (mask != null && mask.indexOf("PS") != -1) {
			doc1.getClassification().add(XDSUtil.getClassification(
					"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", doc1InternalID,
					"MASQUE_PS", Constants.getMasquage("MASQUE_PS"), Constants.getMasquageCodeSystem("MASQUE_PS")));
		}
		if (mask != null && mask.indexOf("PAT") != -1) {
			doc1.getClassification().add(XDSUtil.getClassification(
					"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", doc1InternalID,
					"INVISIBLE_PATIENT", Constants.getMasquage("INVISIBLE_PATIENT"), Constants.getMasquageCodeSystem("INVISIBLE_PATIENT")));
		}
		// Format-code suffix: the media type of a non-XML body mapped to a suffix, otherwise the
		// value Constants maps to the document code. The suffix then selects the format code, its
		// display name and its code system.
		String suffix = null;
		if (cda.getComponent().getNonXMLBody() != null) {
			String mime = cda.getComponent().getNonXMLBody().getText().getMediaType();
			suffix = Constants.getSuffixByMime(mime);
		}
		else {
			String loincCode = code.getCode();
			suffix = Constants.getMime(loincCode);
		}
		doc1.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", doc1InternalID,
				Constants.getXdsDoc(suffix), Constants.getXdsDocDisplay(suffix), 
				Constants.getXdsDocCodeSystem(suffix)));
						
		// Facility and practice setting use the same configuration values as the signature entry.
		String healthCareFacilityTypeCode   = Utilities.getStringProperty("codeSecteurActivite", beanConf);
		String practiceSettingCode   = Utilities.getStringProperty("cadreExercice", beanConf);
		doc1.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", doc1InternalID,
				healthCareFacilityTypeCode,
				Constants.getFacility(healthCareFacilityTypeCode),
				Constants.getFacilityCodeSystem(healthCareFacilityTypeCode)));
		doc1.getClassification().add(XDSUtil.getClassification(
				"urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", doc1InternalID,
				practiceSettingCode, 
				Constants.getCadreExercice(practiceSettingCode),
				Constants.getCadreExerciceCodeSystem(practiceSettingCode)));

		doc1.getExternalIdentifier().add(XDSUtil.getExternalIdentifier(
			"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427", 
			doc1InternalID, 
			"XDSDocumentEntry.patientId", 
			patientId));

		// The uniqueId identifier holds the CDA root, the value the XAdES builder references for
		// this document.
		doc1.getExternalIdentifier().add(XDSUtil.getExternalIdentifier(
				"urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab", 
				doc1InternalID, 
				"XDSDocumentEntry.uniqueId", 
				doc1UniqueId));
		
		return doc1;
	}

	//  --- complète/adapte CDA ---
	
	/**
	 * Compléte le CDA pour construire une requête d'envoi.
	 * <p>
	 * On ajoute les données SI (DMP) s'il ne sont pas déjà <br>
	 * renseignés (incluant l'utilisateur). <br>
	 * Ces données sont spécifiques DMP. <br>
	 * <p>
	 * 
	 * @param cda le cda à compléter
	 * @param beanConf configuration
	 * @param update true s'il s'agit d'une mise à jour
	 * @return le suffixe d'un document rattaché au CDA s'il existe
	 * @throws Exception
	 */
	private static String fillCda(final POCDMT000040ClinicalDocument1 cda, Object beanConf, boolean update)
	throws Exception {

		// Each section looks for an existing element first and adds or completes it from the
		// port's configuration only when it is absent or partly filled. The returned suffix is
		// that of an attached binary file.
		AD adr = null;
		POCDMT000040AssignedAuthor assignedAuthor = null;
		POCDMT000040AssignedEntity assEnt = null;
		II authId = null;
		DmpPort port = (DmpPort) beanConf;
		port.logDebug("RequestFactory.fillCda() start");

		// Realm FR and the CDA typeId are added only when missing.
		if (cda.sizeOfRealmCodeArray() == 0) {
			cda.addNewRealmCode().setCode("FR");
		}
		if (cda.getTypeId() == null) {
			POCDMT000040InfrastructureRootTypeId typeId = cda.addNewTypeId();
			typeId.setRoot(Constants.hl7CdaTypeIdRootOid);
			typeId.setExtension(Constants.hl7CdaTypeIdExt2);
		}
		// A missing document code is built from the defDocCode property. A code without a code
		// system either takes the default code when its value is null, also clearing any
		// nullFlavor, or gets the LOINC code system looked up for its current value.
		CE code = cda.getCode();
		String loincCode = null;
		if (code == null) {
			code = cda.addNewCode();
			code.setCode(Utilities.getStringProperty("defDocCode", beanConf));
			code.setDisplayName(Constants.getLoinc(Utilities.getStringProperty("defDocCode", beanConf)));
			code.setCodeSystem(Constants.getLoincCodeSystem(Utilities.getStringProperty("defDocCode", beanConf)));
			code.setCodeSystemName("LOINC");	
		}
		else {
			loincCode = code.getCode();
			if (! code.isSetCodeSystem()) {
				if (loincCode == null) {
					code.setCode(Utilities.getStringProperty("defDocCode", beanConf));
					code.setDisplayName(Constants.getLoinc(Utilities.getStringProperty("defDocCode", beanConf)));
					code.setCodeSystem(Constants.getLoincCodeSystem(Utilities.getStringProperty("defDocCode", beanConf)));
					code.setCodeSystemName("LOINC");	
					if (code.isSetNullFlavor()) {
						code.unsetNullFlavor();
					}
				}
				else {
					code.setCodeSystem(Constants.getLoincCodeSystem(loincCode));
					code.setCodeSystemName("LOINC");	
				}
			}
		}

		II tempId = null;
		// The two header templateIds are added only when no templateId with the same root exists.
		// checkSpecificTemplateId then adds the document-type template.
		if (! hasTemplateId(cda, Constants.hl7CdaHeaderFrOid)) {
			tempId = cda.addNewTemplateId();
			tempId.setRoot(Constants.hl7CdaHeaderFrOid);
			tempId.setAssigningAuthorityName(Constants.hl7CdaHeaderFr);
		}
		if (! hasTemplateId(cda, Constants.hl7InteropAsipOid)) {
			tempId = cda.addNewTemplateId();
			tempId.setRoot(Constants.hl7InteropAsipOid);
			tempId.setAssigningAuthorityName(Constants.hl7InteropAsip);
		}
		checkSpecificTemplateId(cda);
		// Re-read after the defaults above, so that later checks, including the service-event
		// rule, see the final code value.
		loincCode = code.getCode();
		// display name en français
		if ("LOINC".equals(code.getCodeSystemName()) && code.getDisplayName() == null) {
			code.setDisplayName(Constants.getLoinc(loincCode));
		}
		// The CERT_DECL code gets its own code system name instead of LOINC.
		if ("CERT_DECL".equals(loincCode)) {
			code.setCodeSystemName("Typecode ASIP");
		}

		if (! cda.isSetLanguageCode()) {
			cda.addNewLanguageCode().setCode("fr-FR");
		}
		// insére une confidentialité par défaut =N si pas de valeur
		code = cda.getConfidentialityCode();
		if (code == null) {
			code = cda.addNewConfidentialityCode();
		}
		if (code.getCode() == null) {
			code.setCode("N");
			code.setDisplayName(Constants.getConfidentiality("N"));
			code.setCodeSystem(Constants.getConfidentialityCodeSystem("N"));
		}
		// titre par défaut : libellé du code du document
		if (! cda.isSetTitle()) {
			code = cda.getCode();
			Utilities.setMixedType(cda.addNewTitle(), code.getDisplayName());
		}
		// complète la date de signature si nécessaire
		TS time = cda.getEffectiveTime();
		if (time == null) {
			time = cda.addNewEffectiveTime();
		}
		// effectiveTime is normalized first, and an absent value becomes the current time. Its
		// value is then copied as the default time into the author, legal authenticator,
		// participants, service event and encounter below.
		normalizeTime(time);
		String effectiveTime = time.getValue();

		POCDMT000040PatientRole pr = null;
		POCDMT000040Patient pat = null;
		PN pn = null;
		EnFamily fn = null;
		EnFamily[] fam = null;
		EnGiven gn = null;
		
		// Only the first record target's patient role is completed.
		POCDMT000040RecordTarget[] rt = cda.getRecordTargetArray();
		if (rt != null && rt.length > 0) {
			port.logDebug("RequestFactory.fillCda() patientRole");
			pr = rt[0].getPatientRole();
			// complète l'id du patient-INS si nécessaire
			II[] id = pr.getIdArray();
			boolean inscOk = false;
			// For each patient id, a 22-character extension whose last two characters equal the
			// key computed from its first 20 becomes the national identifier when its root is
			// missing or empty; only the first such id is taken. Any other id without a root gets
			// the local root installOid.2.
			for (int i = 0; i < id.length; i++) {
				String ins = id[i].getExtension();
				if (! inscOk && ins.length() == 22) {
					String key = InscGenerator.getClef(ins.substring(0,20));
					// getClef can return a single digit; padding makes a key of 7 compare equal to
					// the suffix 07.
					if (key.length() == 1) {
						key = "0" + key;
					}
					// INS-C valide : root absente ou vide remplacée
					if (key.equals(ins.substring(20))
							&& (id[i].getRoot() == null || id[i].getRoot().length() == 0)) {
						// empty tag if stored in database
						if (id[i].isSetRoot()) {
							id[i].unsetRoot();
						}
						id[i].setRoot(Constants.inscOid);
						// The recognised identifier is saved as the patientINS property for later
						// steps.
						Utilities.setProperty("patientINS", ins, beanConf);
						inscOk = true;
						continue;
					}
				}
				// id locale
				if (id[i].getRoot() == null || id[i].getRoot().length() == 0) {
					String rootOid = Utilities.getStringProperty("installOid", beanConf);
					// empty tag if stored in database
					if (id[i].isSetRoot()) {
						id[i].unsetRoot();
					}
					id[i].setRoot(rootOid + ".2");
				}
			}
			// complète l'adresse si nécessaire
			if (pr.sizeOfAddrArray() > 0 && !checkAddress(pr.getAddrArray(0))) {
				// Only the first address is checked. If none of its parts is filled it is dropped,
				// and an address list left empty gets a single UNK address.
				pr.removeAddr(0);
			}
			if (pr.sizeOfAddrArray() == 0) {
				adr = pr.addNewAddr();
				adr.setNullFlavor("UNK");
			}
			// complète le téléphone si nécessaire
			if (pr.sizeOfTelecomArray() > 0) {
				// A first telecom with a blank value is flagged UNK; with no telecom at all, a UNK
				// telecom is added.
				TEL tel = pr.getTelecomArray(0);
				if (tel.getValue() == null || tel.getValue().trim().length() == 0) {
					tel.setNullFlavor("UNK");
				}
			}
			else {
				pr.addNewTelecom().setNullFlavor("UNK");
			}
			// complète les qualifiants du nom de famille du patient si nécessaire
			pat = pr.getPatient();
			// Family names that have no qualifier get one built here; existing qualifiers are left
			// alone.
			if (pat != null && pat.sizeOfNameArray() > 0) {
				pn = pat.getNameArray(0);
				fam = pn.getFamilyArray();
				boolean spouseSet = false;
				for (int i = 0; i < fam.length; i++) {
					if (fam[i].isSetQualifier()) {
						continue;
					}
					List ql = new ArrayList();
					if (! spouseSet) {
						ql.add("SP");
					}
					else {
						ql.add("BR");
					}
					fam[i].setQualifier(ql);
				}
			}
			else {
				// With no patient or no name, an empty family name qualified SP and an empty given
				// name are created.
				if (pat == null) {
					pat = pr.addNewPatient();
				}
				pn = pat.addNewName();
				fn = pn.addNewFamily();
				List ql = new ArrayList();
				ql.add("SP");
				fn.setQualifier(ql);
				Utilities.setMixedType(fn, "");
				gn = pn.addNewGiven();
				Utilities.setMixedType(gn, "");
			}
			// A gender element without a code marks the patient NASK unless a nullFlavor is
			// already set; with a code, only the code system is set.
			if (pat.isSetAdministrativeGenderCode()) {
				if (pat.getAdministrativeGenderCode().getCode() == null) {
					if (! pat.isSetNullFlavor()) {
						pat.setNullFlavor("NASK");
					}
				}
				else {
					pat.getAdministrativeGenderCode().setCodeSystem(Constants.hl7AdmGenderOid);
				}
			}
		}
		// complète l'auteur
		port.logDebug("RequestFactory.fillCda() author");
		// Only the first author is completed; a CDA without authors gets one.
		POCDMT000040Author author = null;
		if (cda.sizeOfAuthorArray() == 0) {
			author = cda.addNewAuthor();
		}
		else {
			author = cda.getAuthorArray(0);
		}
		// A missing author time takes the document effectiveTime; an existing one is only
		// normalized.
		time = author.getTime();
		if (time == null) {
			time = author.addNewTime();
			time.setValue(effectiveTime);
		} else {
			normalizeTime(time);
		}
		assignedAuthor = author.getAssignedAuthor();
		if (assignedAuthor == null) {
			assignedAuthor = author.addNewAssignedAuthor();
		}
		// An author without an id gets one built from idNatUtilisateur under Constants.idnpsOid.
		if (assignedAuthor.sizeOfIdArray() == 0) {
			II id = assignedAuthor.addNewId();
			id.setRoot(Constants.idnpsOid);
			id.setAssigningAuthorityName("ASIP-CPS");
			id.setExtension(Utilities.getStringProperty("idNatUtilisateur", beanConf));
		}
		// authCode marks a code to overwrite from authorSpeciality. That is a new code when none
		// exists and the property is set, or the existing code when Constants does not know it; a
		// known code only gets its display name and code system. For example, unknown code X with
		// property Y becomes Y.
		CE authCode = null;
		if (! assignedAuthor.isSetCode()) {
			if (Utilities.getStringProperty("authorSpeciality", beanConf) != null) {
				authCode = assignedAuthor.addNewCode();
			}
		}
		else {
			CE ac = assignedAuthor.getCode();
			if (Constants.getSpeciality(ac.getCode()) == null) {
				authCode = ac;
			}
			else {
				String val = ac.getCode();
				ac.setDisplayName(Constants.getSpeciality(val));
				ac.setCodeSystem(Constants.getSpecialityCodeSystem(val));
			}
		}
		if (authCode != null) {
			String val = Utilities.getStringProperty("authorSpeciality", beanConf);
			authCode.setCode(val);
			authCode.setDisplayName(Constants.getSpeciality(val));
			authCode.setCodeSystem(Constants.getSpecialityCodeSystem(val));
		}
		// The author person is built from nomUtilisateur and prenomUtilisateur only when absent.
		// The legal authenticator and performer names below copy its first name.
		POCDMT000040Person person = assignedAuthor.getAssignedPerson();
		if (person == null) {
			person = assignedAuthor.addNewAssignedPerson();
			pn = person.addNewName();
			Utilities.setMixedType(pn.addNewFamily(), Utilities.getStringProperty("nomUtilisateur", beanConf));
			Utilities.setMixedType(pn.addNewGiven(), Utilities.getStringProperty("prenomUtilisateur", beanConf));
		}
		if (assignedAuthor.sizeOfAddrArray() > 0 && !checkAddress(assignedAuthor.getAddrArray(0))) {
			assignedAuthor.removeAddr(0);
		}
		if (assignedAuthor.sizeOfAddrArray() == 0) {
			adr = assignedAuthor.addNewAddr();
			adr.setNullFlavor("UNK");
		}
		if (assignedAuthor.sizeOfTelecomArray() > 0) {
			TEL tel = assignedAuthor.getTelecomArray(0);
			if (tel.getValue() == null || tel.getValue().trim().length() == 0) {
				tel.setNullFlavor("UNK");
			}
		}
		else {
			assignedAuthor.addNewTelecom().setNullFlavor("UNK");
		}
		// complète l'organisation de l'auteur
		POCDMT000040Organization authOrg = assignedAuthor.getRepresentedOrganization();
		// A missing represented organization is created from idNatStructure and nomOrganisation.
		// The performer below copies its first id and first name.
		if (authOrg == null) {
			authOrg = assignedAuthor.addNewRepresentedOrganization();
			II id= authOrg.addNewId();
			id.setRoot(Constants.assignAuthorityOid);
			id.setAssigningAuthorityName("GIP-CPS");
			id.setExtension(Utilities.getStringProperty("idNatStructure", beanConf));
			Utilities.setMixedType(authOrg.addNewName(), Utilities.getStringProperty("nomOrganisation", beanConf));
		}
		
		// complète l'organisation gardienne (custodian) du document
		port.logDebug("RequestFactory.fillCda() custodian");
		// The custodian is created only when absent. Its address uses orgAdr as a single line, or
		// failing that the street name and house number, followed by the postal code and city.
		if(cda.getCustodian() == null) {
			POCDMT000040CustodianOrganization custOrg = 
					cda.addNewCustodian().addNewAssignedCustodian().addNewRepresentedCustodianOrganization();
			II id = custOrg.addNewId();
			id.setRoot(Constants.assignAuthorityOid);
			id.setAssigningAuthorityName("GIP-CPS");
			id.setExtension(Utilities.getStringProperty("idNatStructure", beanConf));
			Utilities.setMixedType(custOrg.addNewName(), Utilities.getStringProperty("nomOrganisation", beanConf));
			adr = custOrg.addNewAddr();
			String val = Utilities.getStringProperty("orgAdr", beanConf);
			if (val != null) {
				Utilities.setMixedType(adr.addNewStreetAddressLine(), val);
			}
			else {
				val = Utilities.getStringProperty("orgRue", beanConf);					
				if (val != null) {
					Utilities.setMixedType(adr.addNewStreetName(), val);
				}				
				val = Utilities.getStringProperty("orgNumImmeuble", beanConf);
				if (val != null) {
					Utilities.setMixedType(adr.addNewHouseNumber(), val);
				}
			}
			Utilities.setMixedType(adr.addNewPostalCode(), Utilities.getStringProperty("orgZip", beanConf));
			Utilities.setMixedType(adr.addNewCity(), Utilities.getStringProperty("orgVille", beanConf));
			custOrg.addNewTelecom().setNullFlavor("UNK");
		}
		// complète l'authentifieur légal de les documents
		port.logDebug("RequestFactory.fillCda() legalAuthenticator");
		// The legal authenticator gets signature code S when it has none, and the document
		// effectiveTime as its time when missing.
		POCDMT000040LegalAuthenticator legAuth = null;
		if (! cda.isSetLegalAuthenticator()) {
			legAuth = cda.addNewLegalAuthenticator();
		}
		else {
			legAuth = cda.getLegalAuthenticator();
		}
		if (legAuth.getSignatureCode()==null) {
			legAuth.addNewSignatureCode().setCode("S");
		}
		time = legAuth.getTime();
		if (time == null) {
			time = legAuth.addNewTime();
			time.setValue(effectiveTime);
		}
		else {
			normalizeTime(time);
		}
		assEnt = legAuth.getAssignedEntity();
		if (assEnt == null) {
			assEnt = legAuth.addNewAssignedEntity();
		}
		// A legal authenticator without an id copies the first author id, which exists because the
		// author step adds one when missing.
		if (assEnt.sizeOfIdArray() == 0) {
			II id = assEnt.addNewId();
			authId = assignedAuthor.getIdArray(0);
			id.setRoot(authId.getRoot());
			id.setAssigningAuthorityName(authId.getAssigningAuthorityName());
			id.setExtension(authId.getExtension());
		}
		if (assEnt.sizeOfAddrArray() > 0 && !checkAddress(assEnt.getAddrArray(0))) {
			assEnt.removeAddr(0);
		}
		if (assEnt.sizeOfAddrArray() == 0) {
			adr = assEnt.addNewAddr();
			adr.setNullFlavor("UNK");
		}
		if (assEnt.sizeOfTelecomArray() > 0) {
			TEL tel = assEnt.getTelecomArray(0);
			if (tel.getValue() == null || tel.getValue().trim().length() == 0) {
				tel.setNullFlavor("UNK");
			}
		}
		else {
			assEnt.addNewTelecom().setNullFlavor("UNK");
		}

		POCDMT000040Person ap = assEnt.getAssignedPerson();
		if (ap == null) {
			ap = assEnt.addNewAssignedPerson();
		}
		// Without a name, the authenticator copies the first family and given names of the author
		// person.
		if (ap.sizeOfNameArray() == 0) {
			PN apn = ap.addNewName();
			PN authName = person.getNameArray(0);
			Utilities.setMixedType(apn.addNewFamily(), Utilities.getMixedType(authName.getFamilyArray(0)));
			Utilities.setMixedType(apn.addNewGiven(), Utilities.getMixedType(authName.getGivenArray(0)));
		}

		// complète les participants
		port.logDebug("RequestFactory.fillCda() Participant");
		// Each participant is completed by completeParticipant, which throws when a participant
		// has no code; that exception leaves fillCda.
		POCDMT000040Participant1[] participant = cda.getParticipantArray();
		if (participant != null) {
			for (int i = 0; i < participant.length; i++) {
				completeParticipant(effectiveTime, beanConf, participant[i]);
			}
		}
		// complète le service médical ----
		POCDMT000040DocumentationOf doc = null;
		// Only the first documentationOf is completed, and it is created when missing.
		if (cda.sizeOfDocumentationOfArray() > 0) {
			doc = cda.getDocumentationOfArray(0);
		}
		else {
			doc = cda.addNewDocumentationOf();
		}
		POCDMT000040ServiceEvent evt = doc.getServiceEvent();
		if (evt == null) {
			evt = doc.addNewServiceEvent();
		}
		// A missing service-event code becomes NAV. For document code 11502-2, an existing code is
		// kept, given the LOINC code system and a default display name, and the CDA id root is
		// added as the service-event id. For other document codes, an existing code is replaced by
		// NAV.
		if (! evt.isSetCode()) {
			code = evt.addNewCode();
			code.setNullFlavor("NAV");
		}
		else if ("11502-2".equals(loincCode)) {
			II id = cda.getId();
			String root = id.getRoot();
			id = evt.addNewId();
			id.setRoot(root);
			CD evtc = evt.getCode();
			String c = evtc.getCode();
			if (evtc.getDisplayName() == null) {
				evtc.setDisplayName(Constants.getChapitreBiologie(c));
			}
			evtc.setCodeSystem("2.16.840.1.113883.6.1");
			evtc.setCodeSystemName("LOINC");
		}
		else {
			evt.unsetCode();
			code = evt.addNewCode();
			code.setNullFlavor("NAV");
		}
		/*
		 * effectiveTime dans serviceEvent si nécessaire 
		 */
		IVLTS etime = evt.getEffectiveTime();
		// A missing service-event effectiveTime gets a low bound equal to the document time;
		// existing bounds are normalized.
		if (etime == null) {
			etime = evt.addNewEffectiveTime();
			time = etime.addNewLow();
			time.setValue(effectiveTime);
		}
		else {
			if (etime.getLow() != null) {
				normalizeTime(etime.getLow());
			}
			if (etime.getHigh() != null) {
				normalizeTime(etime.getHigh());
			}
		}
		// complète l'exécuteur du service
		port.logDebug("RequestFactory.fillCda() performer");
		// A performer is added only when none exists. It copies the author's id, name and
		// organization, with UNK address and telecom, and the cadreExercice code as industry class
		// code.
		if (evt.sizeOfPerformerArray() == 0) {
			POCDMT000040Performer1 perf = evt.addNewPerformer();
			perf.setTypeCode(XServiceEventPerformer.PRF);
			assEnt = perf.addNewAssignedEntity();
			II id = assEnt.addNewId();
			authId = assignedAuthor.getIdArray(0);
			id.setRoot(authId.getRoot());
			id.setAssigningAuthorityName(authId.getAssigningAuthorityName());
			id.setExtension(authId.getExtension());
			assEnt.addNewAddr().setNullFlavor("UNK");
			assEnt.addNewTelecom().setNullFlavor("UNK");
			ap = assEnt.addNewAssignedPerson();
			PN apn = ap.addNewName();
			PN authName = person.getNameArray(0);
			Utilities.setMixedType(apn.addNewFamily(), Utilities.getMixedType(authName.getFamilyArray(0)));
			Utilities.setMixedType(apn.addNewGiven(), Utilities.getMixedType(authName.getGivenArray(0)));
			POCDMT000040Organization ro2 = assEnt.addNewRepresentedOrganization();
			id = ro2.addNewId();
			authId = authOrg.getIdArray(0);
			id.setRoot(authId.getRoot());
			id.setAssigningAuthorityName(authId.getAssigningAuthorityName());
			id.setExtension(authId.getExtension());
			Utilities.setMixedType(ro2.addNewName(), Utilities.getMixedType(authOrg.getNameArray(0)));
			ro2.addNewAddr().setNullFlavor("UNK");
			ro2.addNewTelecom().setNullFlavor("UNK");
			code = ro2.addNewStandardIndustryClassCode();
			String val = Utilities.getStringProperty("cadreExercice", beanConf);
			code.setCode(val);
			code.setDisplayName(Constants.getCadreExercice(val));
			code.setCodeSystem(Constants.getCadreExerciceCodeSystem(val));
		}
		// complète la rencontre (encompassingEncounter) du document
		if (! cda.isSetComponentOf()) {
			// A missing encounter gets the document time as its low bound and the
			// codeSecteurActivite facility code; an existing one only loses empty root attributes
			// on its ids.
			POCDMT000040EncompassingEncounter enc = cda.addNewComponentOf().addNewEncompassingEncounter();
			etime = enc.addNewEffectiveTime();
			time = etime.addNewLow();
			time.setValue(effectiveTime);
			CD loc = enc.addNewLocation().addNewHealthCareFacility().addNewCode();
			String val = Utilities.getStringProperty("codeSecteurActivite", beanConf);
			loc.setCode(val);
			loc.setDisplayName(Constants.getFacility(val));
			loc.setCodeSystem(Constants.getFacilityCodeSystem(val));
		}
		else {
			POCDMT000040EncompassingEncounter enc =
				cda.getComponentOf().getEncompassingEncounter();
			// supprime les root vides des id de la rencontre
			if (enc != null) {
				II[] id = enc.getIdArray();
				for (int i=0; i<id.length; i++) {
					if (id[i].isSetRoot() && id[i].getRoot().length() == 0) {
						id[i].unsetRoot();
					}
				}
			}
		}
		
		//  --- document binaire(s?) ---
		
		String fileName  = getFileName(cda);
		// The body text is either a file name or base64 content, so the log shows at most 50
		// characters of it.
		if (fileName != null && fileName.length() > 50) {
			port.logDebug("CDA fileName=" + fileName.substring(0, 50) + "...");
		}
		else {
			port.logDebug("CDA fileName=" + fileName);
		}
		if (fileName != null) {
			// Suffix after the last dot, lower-cased; for example, Report.PDF gives pdf. It
			// selects the media type and is the method's return value.
			int sep = fileName.lastIndexOf('.');
			String suffix = fileName.substring(sep+1).toLowerCase();
			String mime   = Constants.getMime(suffix);
			
			// A non-null file name means getFileName found a component with a non-XML body, so
			// both exist here.
			ED text = cda.getComponent().getNonXMLBody().getText();

			// Text already marked base64 is taken as content unchanged and keeps its media type.
			// Otherwise the named file is read, encoded to base64 and written in place of the file
			// name, and the media type is set from the suffix when Constants knows it.
			boolean isBase64 = BinaryDataEncoding.B_64.equals(text.getRepresentation());
			
			if (mime != null && ! isBase64) {
				text.setMediaType(mime);	
			}
			text.setRepresentation(BinaryDataEncoding.B_64);

			byte[] fileContent = null;
			String content = null;

			if (isBase64) {
				content = fileName;
			}
			else {
				// An empty txt file leaves fileContent null when it reaches the encoder; any other
				// suffix is read as raw bytes.
				if ("txt".equals(suffix)) {
					// texte lu puis réencodé en UTF-8
					content     = FileContent.getContentAsString(fileName);
					if (content != null && content.length() > 0) {
						fileContent = content.getBytes("UTF-8");
					}
				}
				else {
					fileContent = FileContent.getContent(fileName);
				}
				Base64Encoder base64 = new Base64Encoder(fileContent);
				content = base64.processString();
				Utilities.setMixedType(text, content);
			}
			if (! isBase64) {
				port.logDebug("CDA file=" + fileName + " size=" + content.length() + " suffix=" + suffix + " mime=" + mime);
			}
			else {
				port.logDebug("CDA isBase64 size=" + content.length());				
			}
			return suffix;
		}
		else {
			// null when the CDA has no non-XML body.
			return null;
		}
	}

	// ------  update cda  ------
	
	/**
	 * Mets à jour le CDA pour une requête d'envoi de document existant.
	 *  
	 * @param cda 
	 * @param beanConf configuration
	 * @param update true s'il s'agit d'un remplacement
	 * @throws Exception en cas d'erreur
	 */
	private static void updateCda(POCDMT000040ClinicalDocument1 cda, Object beanConf, boolean update)
	throws Exception {

		// Adjusts only the identifiers and organization data of a CDA being resent. Unlike
		// fillCda, the only missing part it adds is an author organization.
		DmpPort port = (DmpPort) beanConf;
		port.logDebug("RF.updateCda start");
		
		// retire le relatedDocument hors remplacement
		if (cda.getRelatedDocumentArray() != null
				&& cda.getRelatedDocumentArray().length > 0
				&& ! update) {
			// Outside a replacement, only the first relatedDocument is removed.
			cda.removeRelatedDocument(0);
			port.logDebug("updateCda: remove RelatedDocument");
		}
		
		// --- author ---
		try {
			// Author id extensions without a slash are prefixed with the port's structure id for
			// CDA and a slash; for example, 123 becomes S/123 where S is that id. An extension
			// that already contains a slash is kept, so a second call does not prefix it twice.
			// The same rule is applied to the legal authenticator, performers and responsible
			// party below.
			for (int i = 0; i < cda.sizeOfAuthorArray(); i++) {
				POCDMT000040Author author = cda.getAuthorArray(i);
				POCDMT000040AssignedAuthor assignedAuthor = author.getAssignedAuthor();
				if (assignedAuthor != null) {
					for (int j=0; j<assignedAuthor.sizeOfIdArray(); j++) {
						II id = assignedAuthor.getIdArray(j);
						String ext = id.getExtension();
						port.logDebug("  author[" + i + "]/assignedAuthor/id[" + j + "]:extension=" + ext);
						if (ext != null && ext.indexOf('/') == -1) {
							id.setExtension(port.getIdNatStructureForCda() + "/" + ext);
							port.logDebug("  now author[" + i + "]/assignedAuthor/id[" + j + "]:extension=" + id.getExtension());
						}
					}
					// set organization infos (id, name)
					try {
						// Each represented-organization id gets the port's structure id as its
						// extension and GIP-CPS when its assigning authority name is empty, and
						// each organization name is forced to the configured name. A missing
						// organization is created as in fillCda.
						POCDMT000040Organization ro = assignedAuthor.getRepresentedOrganization();
						if (ro != null) {
							for (int j=0; j<ro.sizeOfIdArray(); j++) {
								II id = ro.getIdArray(j);
								String ext = id.getExtension();
								port.logDebug("  author[" + i + "]/assignedAuthor/representedOrganization/id[" + j + "]:extension=" + ext);
								id.setExtension(port.getIdNatStructure());
								port.logDebug("  now author[" + i + "]/assignedAuthor/representedOrganization/id[" + j + "]:extension=" + id.getExtension());
								String aan = id.getAssigningAuthorityName();
								if (StringUtility.isEmpty(aan)) {
									id.setAssigningAuthorityName("GIP-CPS");
								}
								for (int k=0; k<ro.sizeOfNameArray(); k++) {
									ON no = ro.getNameArray(k);
									// reprend from props
									no.setForcedTextValue(port.getNomOrganisation());
									port.logDebug("  author[" + i + "]/assignedAuthor/representedOrganization/name[" + k + "]=" + no.getForcedTextValue());
								}
							}
						}
						else {
							ro = assignedAuthor.addNewRepresentedOrganization();
							II id= ro.addNewId();
							id.setRoot(Constants.assignAuthorityOid);
							id.setAssigningAuthorityName("GIP-CPS");
							id.setExtension(Utilities.getStringProperty("idNatStructure", beanConf));
							Utilities.setMixedType(ro.addNewName(), Utilities.getStringProperty("nomOrganisation", beanConf));
						}
					}
					catch (Exception e) {
						// Errors are logged and swallowed per section, so a failure in the
						// organization step does not stop the remaining authors or the later
						// sections.
						port.logDebug("RequestFactory.updateCda() error author/assignedAuthor/representedOrganization",e);
					}
				}
			}
		}
		catch (Exception e) {
			// An error in the author section is logged here, and the legal authenticator,
			// performer and responsible-party sections still run.
			port.logDebug("error author/assignedAuthor/id:extension",e);
		}
		// --- legalAuthenticator/assignedEntity/id ---
		try {
			POCDMT000040LegalAuthenticator legAuth = cda.getLegalAuthenticator();
			if (legAuth != null) {
				POCDMT000040AssignedEntity assEnt = legAuth.getAssignedEntity();
				if (assEnt != null) {
					for (int i=0; i<assEnt.sizeOfIdArray(); i++) {
						II id = assEnt.getIdArray(i);
						String ext = id.getExtension();
						port.logDebug("  legalAuthenticator/assignedEntity/id[" + i + "]:extension=" + ext);
						if (ext != null && ext.indexOf('/') == -1) {
							id.setExtension(port.getIdNatStructureForCda() + "/" + ext);
							port.logDebug("  now legalAuthenticator/assignedEntity/id[" + i + "]:extension=" + id.getExtension());
						}
					}
				}
			}
		}
		catch (Exception e) {
			port.logDebug("error legalAuthenticator/assignedEntity/id:extension",e);
		}
		// --- documentationOf/serviceEvent/performer/assignedEntity/id ---
		try {
			for (int i=0; i<cda.sizeOfDocumentationOfArray(); i++) {
				POCDMT000040DocumentationOf doc = cda.getDocumentationOfArray(i);
				POCDMT000040ServiceEvent evt = doc.getServiceEvent();
				for (int j=0; j<evt.sizeOfPerformerArray(); j++) {
					POCDMT000040Performer1 perf = evt.getPerformerArray(j);
					POCDMT000040AssignedEntity assignedEntity = perf.getAssignedEntity();
					if (assignedEntity != null) {
						for (int k=0; k<assignedEntity.sizeOfIdArray(); k++) {
							II id = assignedEntity.getIdArray(k);
							String ext = id.getExtension();
							port.logDebug("  documentationOf[" + i + "]/serviceEvent/performer["+j+"]/assignedEntity/id["+k+"]:extension=" + ext);
							if (ext != null && ext.indexOf('/') == -1) {
								id.setExtension(port.getIdNatStructureForCda() + "/" + ext);
								port.logDebug("  now documentationOf[" + i + "]/serviceEvent/performer["+j+"]/assignedEntity/id["+k+"]:extension=" + id.getExtension());
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			port.logDebug("error documentationOf/serviceEvent/performer/assignedEntity/id:extension",e);
		}
		// --- componentOf/encompassingEncounter/responsibleParty/assignedEntity/id ---
		try {
			// A missing element anywhere in this chain throws; the catch below logs it and leaves
			// this part of the CDA unchanged.
			POCDMT000040AssignedEntity assignedEntity =
				cda.getComponentOf().getEncompassingEncounter().getResponsibleParty().getAssignedEntity();
			for (int i=0; i<assignedEntity.sizeOfIdArray(); i++) {
				II id = assignedEntity.getIdArray(i);
				String ext = id.getExtension();
				port.logDebug("  componentOf/encompassingEncounter/responsibleParty/assignedEntity/id["+i+"]:extension=" + ext);
				if (ext != null && ext.indexOf('/') == -1) {
					id.setExtension(port.getIdNatStructureForCda() + "/" + ext);
					port.logDebug("  componentOf/encompassingEncounter/responsibleParty/assignedEntity/id["+i+"]:extension=" + id.getExtension());
				}
			}
		}
		catch (Exception e) {
			port.logDebug("error componentOf/encompassingEncounter/responsibleParty/assignedEntity/id:extension",e);
		}
	}
		
	// -----  traitement (complétion) d'un participant (préleveur)  ------
	
	/**
	 * Complètion d'un participant PRELV d'une ZBio pour DMP.
	 *  
	 * @param effectiveTime moment de la signature pour TS
	 * @param conf config pour les propriétés de connection CPS
	 * @param par l'element participant (XML)
	 * 
	 */
	private static void completeParticipant(String effectiveTime, Object conf, POCDMT000040Participant1 par) {

		// complète le tmps
		TS time = par.getTime();
		// A missing participant time takes the document time; an existing time is normalized.
		if (time == null) {
			time = par.addNewTime();
			time.setValue(effectiveTime);
		}
		else {
			normalizeTime(time);
		}
		
		// cas des participants PRELV d'une ZBio
		if ("DIST".equals(par.getTypeCode())) {
			// A participant of type DIST gets the function code PRELV with its code system and
			// display name.
			CE fc = par.addNewFunctionCode();
			fc.setCode("PRELV");
			fc.setCodeSystem("1.2.250.1.213.1.1.4.2.280");
			fc.setDisplayName("préleveur");
		}

		// complète l'id. RPPS
		POCDMT000040AssociatedEntity assEnt = par.getAssociatedEntity();
		// The associated entity is marked PROV and always gets an added id built from
		// idNatUtilisateur. Its code must be set: a missing code or code value ends in
		// IllegalArgumentException.
		assEnt.setClassCode("PROV");
		II id = assEnt.addNewId();
		id.setRoot(Constants.idnpsOid);
		id.setAssigningAuthorityName("ASIP-CPS");
		id.setExtension(Utilities.getStringProperty("idNatUtilisateur", conf));
		CE code = assEnt.getCode();
		if (code != null && code.getCode() != null) {
			String val = code.getCode();
			code.setDisplayName(Constants.getSpeciality(val));
			code.setCodeSystem(Constants.getSpecialityCodeSystem(val));
			if (assEnt.sizeOfAddrArray() > 0
					&& !checkAddress(assEnt
							.getAddrArray(0))) {
				assEnt.removeAddr(0);
			}
			if (assEnt.sizeOfAddrArray() == 0) {
				AD adr = assEnt.addNewAddr();
				adr.setNullFlavor("UNK");
			}
			if (assEnt.sizeOfTelecomArray() > 0) {
				TEL tel = assEnt
						.getTelecomArray(0);
				if (tel.getValue() == null || tel.getValue().trim().length() == 0) {
					tel.setNullFlavor("UNK");
				}
			} else {
				assEnt.addNewTelecom().setNullFlavor("UNK");
			}
		}
		else {
			throw new IllegalArgumentException("Unknown participant code!");
		}
	}
	
	// ------  search if a templateId is present  ------
	
	/**
	 * Recherche si un cda possède déjà un templateId donné.
	 *  
	 * @param cda le cda à explorer
	 * @param root l'uid à rechercher
	 * @return true si présent
	 * 
	 */
	private static boolean hasTemplateId(POCDMT000040ClinicalDocument1 cda, String root) {
		// Compares roots only; a templateId with a null root never matches, because the searched
		// root is the receiver of equals.
		II[] templId = cda.getTemplateIdArray();
		if (templId == null) {
			return false;
		}
		for (int i=0; i<templId.length; i++) {
			if (root.equals(templId[i].getRoot())) {
				return true;
			}
		}
		return false;
	}

	// Adds one document-type templateId. That is the one Constants maps to the document code when
	// the CDA has no binary body, otherwise hl7IheXdsOid. If that root is already present the
	// method returns at once, skipping the biology additions below.
	static void checkSpecificTemplateId(POCDMT000040ClinicalDocument1 cda) {
		II[] templId = cda.getTemplateIdArray();
		CE code = cda.getCode();
		String loincCode = code.getCode();
		String templateId = null;
		
		// templateId propre au code LOINC si pas de document binaire
		if (getFileName(cda) == null) {
			templateId = Constants.getTemplateIdByLoinc(loincCode);
		}
		if (templateId == null) {
			// defaut
			templateId = Constants.hl7IheXdsOid;
		}

		if (templId != null) {
			for (int i=0; i<templId.length; i++) {
				if (templateId.equals(templId[i].getRoot())) {
					return;
				}
			}
		}
		II tempId = cda.addNewTemplateId();
		tempId.setRoot(templateId);
		
		// idSet et versionNumber pour la biologie
		if ("11502-2".equals(loincCode)) {
			// For code 11502-2, a setId copying the CDA id root and a version number of 1 are
			// added together with the new template.
			II id = cda.getId();
			String unique = id.getRoot();
			id = cda.addNewSetId();
			id.setRoot(unique);
			id.setAssigningAuthorityName("ASIP SANTE");
			INT vn = cda.addNewVersionNumber();
			vn.setValue(new BigInteger("1"));
		}
	}

	/**
	 * Generates DMP VIHF urn.
	 * <p>
	 * Sets the resource urn to "urn:dmp".
	 *  
	 * @param vihf the VIHF to update
	 * @param cd1 the CDA document
	 */
	public static void setVIHFUrn(VIHF vihf, ClinicalDocumentDocument1 cd1) {		
		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		String ins         = null;
		// Scans the first record target's ids and stops at the first 22-character extension whose
		// last two characters equal the key from InscGenerator.getClef.
		POCDMT000040RecordTarget[] rt = cda.getRecordTargetArray();
		if (rt != null) {
			POCDMT000040PatientRole pr = rt[0].getPatientRole();
			II[] id = pr.getIdArray();
			for (int i = 0; i < id.length; i++) {
				ins = id[i].getExtension();
				if (ins.length() != 22) {
					continue;
				}
				String key = InscGenerator.getClef(ins.substring(0,20));
				if (key.equals(ins.substring(20))) {
					break;
				}
			}
		}
		vihf.setRessourceURN("urn:dmp");
	}
	
	/**
	 * Get file name of binary document pointed in CDA document.
	 * 
	 * @param cda CDA hl7 xml object
	 * @return file name, null if no binary
	 */
	static String getFileName(POCDMT000040ClinicalDocument1 cda) {
		// Returns null when there is no component or no non-XML body. Otherwise it returns the
		// body text; text containing ~ yields its second token, so abc~report.pdf gives
		// report.pdf, while a single token leaves the text unchanged.
		POCDMT000040Component2 compo = cda.getComponent();
		if (compo == null) {
			return null;
		}
		POCDMT000040NonXMLBody body = compo.getNonXMLBody();
		if (body == null) {
			return null;		
		}
		ED text = body.getText();
		String fileName = Utilities.getMixedType(text);
		if (fileName.indexOf('~') != -1) {
			StringTokenizer st = new StringTokenizer(fileName, "~");
			if (st.hasMoreTokens()) {
				st.nextToken();
			}
			if (st.hasMoreTokens()) {
				fileName = st.nextToken();
			}
		}
		return fileName;
	}

	// In standalone mode, when either system property is true, the name is returned as given.
	// Otherwise the process runtime is looked up through JNDI and searched for the first blob
	// message whose fileName property equals fn; that blob is extracted to a file whose name is
	// returned instead. With no match, fn comes back unchanged.
	private static String getFileName(String fn) throws Exception {
		if ("true".equals(System.getProperty("zenvizo.connector.standalone"))
				|| "true".equals(System.getProperty("zenvizo.standalone"))) {
			return fn;
		}
		InitialContext ctx = new InitialContext();
		ProcessRuntime runtime = (ProcessRuntime)	ctx .lookup("java:comp/env/services/processRuntime");
		Iterator it = runtime.messageIterator();
		while (it.hasNext()) {
			ProcessMessage pm = (ProcessMessage) it.next();
			// 5 : message blob
			if (pm.getContentType() == ProcessMessage.BLOB_CONTENT) {
				DomMappedRecord prop = pm.getProperties();
				if (fn.equals(prop.get("fileName"))) {
					BlobMessage blob = (BlobMessage) pm.getContent();
					fn = blob.extractToFile();
					break;
				}
			}
		}
		return fn;
	}
		
	public static String getPatientINS(ClinicalDocumentDocument1 cd1) {
		POCDMT000040ClinicalDocument1 cda = cd1.getClinicalDocument();
		return getPatientIns(cda);
	}

	// Same lookup as getPatientId, restricted to the national identifier.
	static String getPatientIns(POCDMT000040ClinicalDocument1 cda) {
		return getPatientId(cda,true);
	}
	
	/**
	 * Get patient id (ins or local id) 
	 * @param cda le document
	 * @param insType true = INS sisn false = local id
	 * @return l'id demandé (null si pas présent)
	 */
	static String getPatientId(POCDMT000040ClinicalDocument1 cda,boolean insType) {
		// Scans the first record target's ids in order. For a 22-character extension, the last two
		// digits are compared with the getClef key as integers, so 7 equals 07, and a non-numeric
		// key or suffix counts as a mismatch (-1 versus -2). A match is returned only when insType
		// is true, a mismatch only when it is false. A 15-character extension is returned in both
		// modes, and any other length only for false. The result is null when nothing qualifies or
		// no record target exists.
		POCDMT000040RecordTarget[] rt = cda.getRecordTargetArray();
		if (rt != null && rt.length > 0) {
			POCDMT000040PatientRole pr = rt[0].getPatientRole();
			II[] id = pr.getIdArray();
			for (int i = 0; i < id.length; i++) {
				String ins = id[i].getExtension();
				if (ins.length() == 22) {
					String key = InscGenerator.getClef(ins.substring(0,20));
					int cKey = -1;
					int rKey = -2;
					try {
						cKey = Integer.parseInt(key);
						rKey = Integer.parseInt(ins.substring(20));
					}
					catch (Exception e) {};
					if (cKey == rKey) {
						if (insType) {
							return ins;
						}
					}
					else if (! insType) {
						return ins;						
					}
				}
				else if (ins.length() == 15) {
					return ins;
				}
				else if (! insType) {
					return ins;	
				}
			}
		}
		return null;
	}

	// Counts which of nine address parts have a first element with mixed content set; a single
	// filled part is enough to keep the address.
	private static boolean checkAddress(AD ad) {
		int filled = 0;
		if(ad.sizeOfCountryArray() > 0 && Utilities.isSetMixedType(ad.getCountryArray(0))) {
			filled++;
		}
		if(ad.sizeOfStateArray() > 0 && Utilities.isSetMixedType(ad.getStateArray(0))) {
			filled++;
		}
		if(ad.sizeOfCountyArray() > 0 && Utilities.isSetMixedType(ad.getCountyArray(0))) {
			filled++;
		}
		if(ad.sizeOfCityArray() > 0 && Utilities.isSetMixedType(ad.getCityArray(0))) {
			filled++;
		}
		if(ad.sizeOfPostalCodeArray() > 0 && Utilities.isSetMixedType(ad.getPostalCodeArray(0))) {
			filled++;
		}
		if(ad.sizeOfStreetAddressLineArray() > 0 && Utilities.isSetMixedType(ad.getStreetAddressLineArray(0))) {
			filled++;
		}
		if(ad.sizeOfHouseNumberArray() > 0 && Utilities.isSetMixedType(ad.getHouseNumberArray(0))) {
			filled++;
		}
		if(ad.sizeOfHouseNumberNumericArray() > 0 && Utilities.isSetMixedType(ad.getHouseNumberNumericArray(0))) {
			filled++;
		}
		if(ad.sizeOfStreetNameArray() > 0 && Utilities.isSetMixedType(ad.getStreetNameArray(0))) {
			filled++;
		}
		return (filled > 0);
	}
	
	// Rewrites the value through Utilities.formatTimeZone; a missing value is replaced by the
	// current time, formatted the same way.
	private static void normalizeTime(TS time) {
		String val = time.getValue();
		if (val == null) {
			val = Utilities.formatTimeZone(new Date());
		}
		else {
			val = Utilities.formatTimeZone(val);
		}
		time.setValue(val);
	}

}
