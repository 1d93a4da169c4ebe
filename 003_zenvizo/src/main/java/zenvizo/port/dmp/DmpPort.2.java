package zenvizo.port.dmp;
import com.dmp.iheprofiles.xdsb.AdhocQueryRequest;
import com.dmp.iheprofiles.xdsb.AdhocQueryResponse;
import com.dmp.iheprofiles.xdsb.DocumentRegistryPortType;
import com.dmp.iheprofiles.xdsb.DocumentRepositoryPortType;
import com.dmp.iheprofiles.xdsb.IdentifiableType;
import com.dmp.iheprofiles.xdsb.ProvideAndRegisterDocumentSetRequestType;
import com.dmp.iheprofiles.xdsb.RegistryErrorList;
import com.dmp.iheprofiles.xdsb.RegistryResponseType;

import hl7OrgV3.ClinicalDocumentDocument1;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.xml.ws.BindingProvider;
import zenvizo.license.LicenseException;
import zenvizo.process.FaultException;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

/**
 * Port for DMP document feeding (TD2.1 creation and replacement) and registry
 * queries (TD3.1).
 */
@ClassVersion(date =
{ "21/12/2011",
		"24/05/2012",
		"25/10/2012",
		"24/04/2014",
		"08/11/2016",
		"13/04/2017",
		"28/08/2017",
		"20/09/2017",
		"15/01/2018",
		"26/09/2018",
		"19/03/2019",
		"17/05/2019",
		"25/07/2019",
		"30/10/2019",
		"27/11/2019",
		"11/02/2020",
		"01/10/2020",
		"13/10/2020",
        "02/11/2020",
        "02/12/2020",
		"09/12/2020",
		"17/12/2020",
		"12/08/2021", }, reason =
{ "first release",
		"webAccessCreate + webAccessReset set PatientAccessBean.pdf (base64 string)",
		"checkIns",
		"The cda files weren't deleted on Windows as a FileInputStream wasn't closed",
		"For SaaS mode, where several clients use the sane process, the lpsId must be provided in the configuration file to be used instead installationSN to compute the OID",
		"dmpRead + errors are logged in debug + webAccessRest with email/sms + status / code are stored in cause exception",
		"Added checkIdentity to compare the DMP identity with the CDA one", 
		"Added checkCachedIdentity",
		"checkIdentity with handleNames flag",
		"PropertiesSetter extends AbstractPort",
		"checkRegistryResponse() : erreur enrichie",
		"cdaProvideAndRegisterDocumentSet() displays CDA on error",
		"bug fixed webAccessReset() with email and sms",
		"read submitter from CDA if sub is null + cdaProvide...() without submitter parameter",
		"getTraitsStrictsFromTestAutorisation()",
		"idNatStructure and lpsId are read from certificate (OU) if empty",
		"add response.getRequestId in exception in checkRegistryResponse()",
		"setProperties() throws IOException if no cert found",
		"vihfAsString + lastRequest + responseAsString + lastCdaSent + identifiers + getRetour",
		"improve error handle when uuid not found in cdaProvideAndReplaceDocument", 
		"dmpTestAutorisation from CDA uses 'standard' submitter if no idNatUtilisateur found",
		"handle config error for RetourDmp", "csvLog" }

)
public class DmpPort extends PropertiesSetter
{
	
	/**
	 * temporary CDA file streams, closed before the temporary CDA files are deleted
	 */
	List<InputStream> temporaryCdaFiles = new ArrayList<>();
		
		/** The use dmp. */
	boolean useDmp = true;
	
	/** The keep file. */
	boolean keepFile = false; 
	
	/** The keep cda file. */
	boolean keepCdaFile = false;
	
	/** The submitter. */
	Submitter submitter;

	/** The provider. */
	BindingProvider provider;
	
	/** The registry provider. */
	DocumentRegistryPortType registryProvider;
	
	/** The handler. */
	VIHFHandler handler;
	
	/** The sequence number. */
	int sequenceNumber;
	
	/** The transf submitter. */
	TransfSubmitter transfSubmitter = new TransfSubmitter();

	String status;
	
	/** xsd validation error */
	String cdaXsdValidationErrors;
	
	/** schematron errors array*/
	String[] cdaSchematronValidationErrors;
	
	/** schematron svrl file*/
	String cdaSchematronReport;
	
	/** CDA validation errors */
	String cdaValidationErrors;

	/** true while a call without submitter parameter is processed */
	private boolean processCdaDocument;
	
	/** flag to log the CDA sent */
	private boolean internalDebug; 
	
	/** VIHF of the last request as string */
	String vihfAsString;

	/** last request sent */
	ProvideAndRegisterDocumentSetRequestType lastRequest;

	/** last response received */
	RegistryResponseType lastResponse;

	/** clinical document sent */
	ClinicalDocumentDocument1 lastCdaSent;

	/** identifiers of the last transaction */
	HashMap<String, String> identifiers = new HashMap<>();
	
	/** error of the last transaction */
	Throwable responseError;
	
	/** name of the current transaction */
	private String currentTransactionName;

	/** type of the current transaction, e.g. CREATION or REMPLACEMENT */
	String currentTransactionType; 

	/**
	 * Permet d'alimenter un ou plusieurs CDA, le submitter est lu dans le premier CDA<br>
	 *
	 * @param clinicalDocumentArray
	 *            les CDA à envoyer
	 * @param maskArray
	 *            the mask array
	 * @return array of the root ids of the documents sent
	 * @throws Exception
	 *             on licence, transformation, request or registry error
	 */
	@MethodParameterNames("clinicalDocumentArray maskArray")
	@MethodReturnName("documentIdArray")
	public String[] cdaProvideAndRegisterDocumentSet(ClinicalDocumentDocument1[] clinicalDocumentArray, String[] maskArray) throws Exception
	{
		init();
		// Set after init() and before delegating: the four-argument overload tests
		// isProcessCdaDocument() in its finally block, and this flag decides whether temporary CDA
		// files are cleaned up there.
		processCdaDocument = true;
		try
		{
			return cdaProvideAndRegisterDocumentSet(null, clinicalDocumentArray, maskArray);
		} finally
		{
			// Cleared in finally so a failure in the delegate cannot leave the flag set; while it
			// is true the delegate's own finally skips closing and deleting temporary CDA files.
			processCdaDocument = false;
		}
	}
	
	/**
	 * Permet d'alimenter un ou plusieurs CDA<br>
	 *
	 * @param sub
	 *            the submitter, read from the first CDA if null
	 * @param clinicalDocumentArray
	 *            les CDA à envoyer
	 * @param maskArray
	 *            the mask array
	 * @return array of the root ids of the documents sent
	 * @throws Exception
	 *             on licence, transformation, request or registry error
	 */
	@MethodParameterNames("submitter clinicalDocumentArray maskArray")
	@MethodReturnName("documentIdArray")
	public String[] cdaProvideAndRegisterDocumentSet(Submitter sub, ClinicalDocumentDocument1[] clinicalDocumentArray, String[] maskArray) throws Exception
	{
		// The per-call state is reset first, so after a failure the getters report this call and
		// not a previous one.
		identifiers.clear();
		responseError = null;
		cdaXsdValidationErrors = null;
		cdaSchematronValidationErrors = null;
		cdaSchematronReport = null;
		cdaValidationErrors = null;
				
		init();
		
		currentTransactionName = "TD2.1";
		currentTransactionType = "CREATION";
		// Set to true once the request has been built and logged; the catch blocks dump the first
		// CDA only while it is still false, so a failure after that point does not log the whole
		// document again.
		boolean requestDone = false;// we only want to display CDA on errors before the request is built
		try
		{
			checkLicense(1);
			normalizeSubmitter(sub);
			
			// With no submitter given it is built from the first CDA only. When a submitter is
			// given it is written into every CDA, so all documents carry the same submitter.
			if ( sub == null )
				sub = (Submitter) transfSubmitter.transform(clinicalDocumentArray[0], new Submitter());
			else 
				for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
				{
					transfSubmitter.transform(sub, clinicalDocumentArray[i]);
				}
			submitter = sub;
			logDebug("cdaProvideAndRegisterDocumentSet submitter:\n" + submitter); //$NON-NLS-1$

			try {

			String [] docFile = new String[ clinicalDocumentArray.length ]; 
			for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
				docFile[ i ] = RequestFactory.getFileName(clinicalDocumentArray[i].getClinicalDocument());
			
			setPatientINS(RequestFactory.getPatientINS(clinicalDocumentArray[0]));
			initialize("repository");
	
			ProvideAndRegisterDocumentSetRequestType request = RequestFactory.createRegisterDocumentSetRequest(clinicalDocumentArray, maskArray, this, false);
			lastRequest = request;
			lastCdaSent = clinicalDocumentArray[0];
			
			if ( internalDebug )
					logDebug("CDA APRES=\n" + Utilities.toXml(clinicalDocumentArray[0]));
			logDebug("DocumentSetRequestType\n" + Utilities.jaxb2String(request.getSubmitObjectsRequest())); //$NON-NLS-1$
			requestDone = true;
	
			// With useDmp false the request is still built and logged, but nothing is sent and no
			// VIHF is set; the root ids are returned as if the submission had succeeded, and the
			// finally block still runs.
			if (!useDmp)
			{// flag for test
				String [] ids = new String[ clinicalDocumentArray.length ];
				for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
				{
					ids[ i ] = clinicalDocumentArray[i].getClinicalDocument().getId().getRoot();
				}
				
				return ids;
			}
			RequestFactory.setVIHFUrn(handler.getVIHF(), clinicalDocumentArray[0]);
			logDebug("VIHF is : " + handler.getVIHF());
			vihfAsString = handler.getVihfString();
			
			DocumentRepositoryPortType repo = (DocumentRepositoryPortType)provider;
			RegistryResponseType response = repo.documentRepositoryProvideAndRegisterDocumentSetB(request);
			// The VIHF string may only be available after the call, so it is read again if it was
			// empty before the request.
			if ( StringUtility.isEmpty( vihfAsString ) )
				vihfAsString = handler.getVihfString();
			// Saved before checkRegistryResponse so that a rejected response can still be
			// inspected after the exception is thrown.
			lastResponse = response; // kept even if checkRegistryResponse() fails
			logDebug("RegistryResponseType\n" + Utilities.jaxb2String(response)); //$NON-NLS-1$
			checkRegistryResponse(response,"dmp-provide",getPatientINS()); //$NON-NLS-1$
			// The generated document files are deleted only after the registry accepts the
			// submission; a delete failure is ignored so it cannot turn a successful submission
			// into an error.
			if ( !keepFile)
			{
				try{
					for(int i = 0 ; i < docFile.length ; i++ )
					if ( docFile[ i ] != null )
					{
						File f = new File(docFile[ i ]);
						f.delete();
					}
				} catch ( Exception e ) {}
			}

			// all the documents were accepted
			String [] ids = new String[ clinicalDocumentArray.length ];
			for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
			{
				ids[ i ] = clinicalDocumentArray[i].getClinicalDocument().getId().getRoot();
			}
			logCsv("alimentation","creation",getIdNatStructure(),sub.getIdNatUtilisateur(),getPatientINS(),"OK",StringUtility.ToString(ids,","));
			
			}
			finally {
				// close and delete the temporary CDA files and clear the setId holding their path
				if ( !isProcessCdaDocument() )
				for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
					if ( clinicalDocumentArray[i].getClinicalDocument().getSetId() != null )
					{
						// The streams must be closed before the file is deleted, otherwise the
						// delete can fail while a stream still holds the file open. All streams
						// are closed and the list is emptied on the first CDA with a setId, so
						// later CDAs find an empty list.
						for(InputStream itmp:temporaryCdaFiles)
						{
						try {itmp.close();} catch (Exception e){}
						}
						temporaryCdaFiles.clear();

						if ( !keepCdaFile )
						{
							// The setId's assigningAuthorityName carries the path of the temporary
							// CDA file, so it is read before the unset calls below remove it.
							File tmpCDA2Send = new File(clinicalDocumentArray[i].getClinicalDocument().getSetId().getAssigningAuthorityName());
							tmpCDA2Send.delete();
						}
						// Each unset is wrapped on its own so that a failure on one CDA neither
						// stops cleanup of the others nor hides the exception already propagating
						// from the try block.
						try{clinicalDocumentArray[i].getClinicalDocument().getSetId().unsetAssigningAuthorityName();} catch (Exception e1){ logDebug("error (in finally) for unsetAssigningAuthorityName for cda " + i + " : " + e1.toString());}
						try{clinicalDocumentArray[i].getClinicalDocument().unsetSetId();} catch (Exception e) { logDebug("error (in finally) for unsetSetId for cda " + i + " : " + e.toString()); }
					}
			}
			// This is reached only when the try block completes without returning or throwing; the
			// useDmp == false path has already returned its ids.
			String [] ids = new String[ clinicalDocumentArray.length ];
			for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
			{
				ids[ i ] = clinicalDocumentArray[i].getClinicalDocument().getId().getRoot();
				logDebug("cdaProvideAndRegisterDocumentSet: rootId["+i+"]=" + ids[ i ]);
			}

			return ids;

		} catch ( LicenseException e)
		{
			// The VIHF string is captured for error reporting, and any failure while doing so is
			// swallowed so that it cannot replace the original exception.
			try {
				if ( StringUtility.isEmpty( vihfAsString ) )
					vihfAsString = handler.getVihfString();
			} catch ( Exception e1) {};
			responseError = e;
			logDebug("DMP error in cdaProvideAndRegisterDocumentSet : " + e.getMessage());//$NON-NLS-1$
			throw e;
		} catch ( Throwable e)
		{
			try {
				if ( StringUtility.isEmpty( vihfAsString ) )
					vihfAsString = handler.getVihfString();
			} catch ( Exception e1) {};
			responseError = e;
			logDebug("error in cdaProvideAndRegisterDocumentSet", e);//$NON-NLS-1$
						
			try {
				if ( !requestDone )
					logDebug("on cda[0] content :\n" + Utilities.toXml(clinicalDocumentArray[0]));
			} catch( Exception e1) {/* non significant cause */}
			throw e;
		}
	}

	/**
	 * Permet de remplacer un CDA alimenté, le submitter est lu dans le CDA
	 * <br/>le document à remplacer est celui dont l'id est le root id du CDA, son uuid est cherché dans le registre
	 * @param clinicalDocument
	 *            le CDA remplacant
	 * @param mask
	 *            the mask
	 * @return root id of the document sent
	 * @throws Exception
	 *             on licence, transformation, request or registry error, or if the document is not found
	 */
	@MethodParameterNames("clinicalDocument mask")
	@MethodReturnName("documentId")
	public String cdaProvideAndReplaceDocument(ClinicalDocumentDocument1 clinicalDocument, String mask) throws Exception
	{
		init();
		processCdaDocument = true;
		// The root id of the replacing CDA is used as the id of the document to replace, so the
		// replacement keeps the same document id.
		try {return cdaProvideAndReplaceDocument(null, clinicalDocument.getClinicalDocument().getId().getRoot(), clinicalDocument, mask);} finally { processCdaDocument = false; }
	}

	/**
	 * Permet de remplacer un CDA alimenté
	 * <br/>l'uuid du document à remplacer est cherché dans le registre avant de le remplacer
	 * @param sub
	 *            the submitter, read from the CDA if null
	 * @param documentId
	 *            l'id du document à remplacer
	 * @param clinicalDocument
	 *            le CDA remplacant
	 * @param mask
	 *            the mask
	 * @return root id of the document sent
	 * @throws Exception
	 *             on licence, transformation, request or registry error, or if the document is not found
	 */
	@MethodParameterNames("submitter documentId clinicalDocument mask")
	@MethodReturnName("documentId")
	public String cdaProvideAndReplaceDocument(Submitter sub, String documentId, ClinicalDocumentDocument1 clinicalDocument, String mask) throws Exception
	{
		cdaXsdValidationErrors = null;
		cdaSchematronValidationErrors = null;
		cdaSchematronReport = null;
		cdaValidationErrors = null;
		
		init();
		currentTransactionName = "TD2.1";
		currentTransactionType = "REMPLACEMENT";
		try
		{			
			if ( sub == null )
				sub = (Submitter) transfSubmitter.transform(clinicalDocument, new Submitter());
			else
				transfSubmitter.transform(sub, clinicalDocument);
			submitter = sub;
			logDebug("cdaProvideAndReplaceDocument(1) submitter:\n" + submitter); //$NON-NLS-1$

			setPatientINS(RequestFactory.getPatientINS(clinicalDocument));
			// The document's uuid is looked up through TD3.1 first. This call sets
			// currentTransactionName to "TD3.1" and overwrites submitter, and the five-argument
			// overload sets them again afterwards.
			String uuid = cdaQueryRegistry(sub, getPatientINS(),documentId);
			if ( uuid == null )
			{ 
				FaultException fx = new FaultException("dmp-replace-not-found",sequenceNumber,getPatientINS() + " : " + documentId); //$NON-NLS-1$ //$NON-NLS-1$
				throw fx;
			}
			return cdaProvideAndReplaceDocument(sub, documentId, uuid, clinicalDocument, mask);
		} catch (Exception e)
		{
			responseError = e;
			// A "not found" fault is kept as a plain message in responseError, but the original
			// FaultException is still the one rethrown.
			if ( e instanceof FaultException && "dmp-replace-not-found".equals( (( (FaultException)e ).getName()) ) )
				responseError = new RuntimeException("uuid " + documentId + " non trouve");
			logDebug("error in cdaProvideAndReplaceDocument", e);//$NON-NLS-1$
			throw e;
		}
		
	}

	/**
	 * Permet de remplacer un CDA alimenté, le submitter est lu dans le CDA
	 * <br/>le document à remplacer est celui dont l'id est le root id du CDA
	 * @param clinicalDocument
	 *            le CDA remplacant
	 * @param documentUUID
	 *            the document uuid
	 * @param mask
	 *            the mask
	 * @return root id of the document sent
	 * @throws Exception
	 *             on licence, transformation, request or registry error
	 */
	@MethodParameterNames("clinicalDocument documentUUID mask")
	@MethodReturnName("documentId")
	public String cdaProvideAndReplaceDocument(ClinicalDocumentDocument1 clinicalDocument, String documentUUID, String mask) throws Exception
	{
		init();
		processCdaDocument = true;
		try {return cdaProvideAndReplaceDocument(null, clinicalDocument.getClinicalDocument().getId().getRoot(), documentUUID, clinicalDocument, mask);} finally { processCdaDocument = false; }
	}

	/**
	 * Permet de remplacer un CDA alimenté
	 * @param sub
	 *            the submitter, read from the CDA if null
	 * @param targetDocumentId
	 *            l'id du document à remplacer
	 * @param documentUUID
	 *            the document UUID
	 * @param clinicalDocument
	 *            le CDA remplacant
	 * @param mask
	 *            the mask
	 * @return root id of the document sent, or null if the DMP is not used
	 * @throws Exception
	 *             on licence, transformation, request or registry error
	 */
	@MethodParameterNames("submitter documentId documentUUID clinicalDocument mask")
	@MethodReturnName("documentId")
	public String cdaProvideAndReplaceDocument(Submitter sub, String targetDocumentId,  String documentUUID, ClinicalDocumentDocument1 clinicalDocument, String mask) throws Exception
	{
		init();
		identifiers.clear();
		responseError = null;
		boolean requestDone = false;// we only want to display CDA on errors before the request is built
		try
		{
			checkLicense(1);
			normalizeSubmitter(sub);
			
			if ( sub == null )
				sub = (Submitter) transfSubmitter.transform(clinicalDocument, new Submitter());
			else
				transfSubmitter.transform(sub, clinicalDocument);
			submitter = sub;
			logDebug("cdaProvideAndReplaceDocument(2) submitter:\n" + submitter); //$NON-NLS-1$
			String docFile = RequestFactory.getFileName(clinicalDocument.getClinicalDocument());

			try {

			setPatientINS(RequestFactory.getPatientINS(clinicalDocument));
			initialize("repository");

			ProvideAndRegisterDocumentSetRequestType request = RequestFactory.createReplaceDocumentSetRequest(targetDocumentId,documentUUID,clinicalDocument,mask,this);
			lastRequest = request;
			lastCdaSent = clinicalDocument;
			
			if ( internalDebug )
				logDebug("CDA APRES=\n" + Utilities.toXml(clinicalDocument));
			logDebug("ReplaceDocumentRequestType\n" + Utilities.jaxb2String(request.getSubmitObjectsRequest())); //$NON-NLS-1$
			requestDone = true;

			if (!useDmp)
			{// flag for test
				// In test mode nothing is sent and null is returned instead of the root id.
				return null;
			}
			RequestFactory.setVIHFUrn(handler.getVIHF(), clinicalDocument);
			logDebug("VIHF is : " + handler.getVIHF());
			vihfAsString = handler.getVihfString();

			DocumentRepositoryPortType repo = (DocumentRepositoryPortType)provider;
			RegistryResponseType response = repo.documentRepositoryProvideAndRegisterDocumentSetB(request);
			if ( StringUtility.isEmpty( vihfAsString ) )
				vihfAsString = handler.getVihfString();
			lastResponse = response; // kept even if checkRegistryResponse() fails
			logDebug("RegistryResponseType\n" + Utilities.jaxb2String(response)); //$NON-NLS-1$

			checkRegistryResponse(response,"dmp-replace",getPatientINS()); //$NON-NLS-1$
			// docFile may be null when no file was produced for the CDA, so the delete is guarded.
			if ( !keepFile && docFile != null)
			{
				try{
					File f = new File(docFile);
					f.delete();
				} catch ( Exception e ) {}
			}
			logCsv("alimentation","maj",getIdNatStructure(),sub.getIdNatUtilisateur(),getPatientINS(),"OK",targetDocumentId + " -> " + clinicalDocument.getClinicalDocument().getId().getRoot());
			}
			finally {
				// delete the temporary CDA file and clear the setId holding its path
				if ( !isProcessCdaDocument() && clinicalDocument.getClinicalDocument().getSetId() != null )
				{
					if ( !keepCdaFile )
					{
						File tmpCDA2Send = new File(clinicalDocument.getClinicalDocument().getSetId().getAssigningAuthorityName());
						tmpCDA2Send.delete();
					}
					try{clinicalDocument.getClinicalDocument().getSetId().unsetAssigningAuthorityName();} catch (Exception e1){ logDebug("error (in finally) for unsetAssigningAuthorityName for cda : " + e1.toString());}
					try{clinicalDocument.getClinicalDocument().unsetSetId();} catch (Exception e1){ logDebug("error (in finally) for unsetSetId for cda : " + e1.toString());}
				}
			}
			String id = clinicalDocument.getClinicalDocument().getId().getRoot();
			return id;
		} catch ( LicenseException e)
		{
			try {
				if ( StringUtility.isEmpty( vihfAsString ) )
					vihfAsString = handler.getVihfString();
			} catch ( Exception e1) {};
			responseError = e;
			logDebug("DMP error in cdaProvideAndReplaceDocument : " + e.getMessage());//$NON-NLS-1$
			throw e;
		} catch ( Exception e)
		{
			try {
				if ( StringUtility.isEmpty( vihfAsString ) )
					vihfAsString = handler.getVihfString();
			} catch ( Exception e1) {};
			responseError = e;
			logDebug("error in cdaProvideAndReplaceDocument", e);//$NON-NLS-1$
			
			try {
				if ( !requestDone )
					logDebug("on cda[0] content :\n" + Utilities.toXml(clinicalDocument));
			} catch( Exception e1) {/* non significant cause */}
			throw e;
		}
	}

	/**
	 * Querys the registry for a CDA, the submitter and the patient INS are read from the CDA<br>
	 *
	 * @param clinicalDocument
	 *            the clinical document
	 * @return String documentUUID (the uuid for this document) or null
	 * @throws Exception
	 *             on licence, request or registry error
	 */
	@MethodParameterNames("clinicalDocument")
	@MethodReturnName("documentUUID")
	public String cdaQueryRegistry(ClinicalDocumentDocument1 clinicalDocument) throws Exception
	{
		init();
		// The submitter and INS are read from the CDA here, but unlike the provide methods,
		// nothing is written back into the CDA.
		Submitter sub = getSubmitterFromCda(clinicalDocument);
		String ins = getInsFromCda(clinicalDocument);
		String docId = clinicalDocument.getClinicalDocument().getId().getRoot();
		return cdaQueryRegistry(sub, ins, docId);
	}

	/**
	 * Querys the registry for a document<br>
	 * @param sub
	 *            the submitter
	 * @param ins
	 *            l'INS du patient
	 * @param docId
	 *            the document id
	 * @return documentUUID (String) or null
	 * @throws Exception
	 *             on licence, request or registry error
	 */
	@MethodParameterNames("submitter patientIns documentId")
	@MethodReturnName("documentUUID")
	public String cdaQueryRegistry(Submitter sub, String ins, String docId) throws Exception
	{
		init();
		try {
			checkLicense(1);
			submitter = sub;
			currentTransactionName = "TD3.1";
			logDebug("cdaQueryRegistry ins=" + ins + " docId=" + docId + " submitter:\n" + submitter); //$NON-NLS-1$
			setPatientINS(ins);
			initialize("registry"); //$NON-NLS-1$

			AdhocQueryRequest request = RequestFactory.createAdhocQueryRequest(ins, docId);
			logDebug("AdhocQueryRequest\n" + Utilities.jaxb2String(request)); //$NON-NLS-1$

			// With useDmp false the query is built and logged but not sent, so callers receive
			// null, the same result as "not found".
			if (!useDmp)
				return null;
			
			AdhocQueryResponse response = registryProvider.documentRegistryRegistryStoredQuery(request);
			logDebug("AdhocQueryResponse return\n" + Utilities.jaxb2String(response)); //$NON-NLS-1$

			if ( response == null ) {
				String msg = "No response from server";
				status = msg;
				FaultException fx = new FaultException("dmp-query-error",sequenceNumber,ins + " : " + msg); //$NON-NLS-1$ //$NON-NLS-1$
				logDebug("Erreur registry " + msg, fx); //$NON-NLS-1$
				throw fx;
			}
			String stat = response.getStatus();
			String requestId = null;
			// The request id is optional in the response; if reading it fails, it is left null and
			// is only used for logging and error reporting.
			try { requestId = response.getRequestId(); } catch( Exception e ) {/* non significant cause if undefined */}
			
			logDebug("Registry status=" + stat + " requestId=" + requestId ); //$NON-NLS-1$
			status = stat;
			// Only a status ending in ":Success" is treated as a result; any other status goes
			// through checkRegistryResponse, which may throw. If it does not throw, null is
			// returned.
			if ( stat.endsWith(":Success") )
			{
				// A Success status with a result count of 0 means the document is not in the
				// registry for this INS, so null is returned and no error is raised.
				int num = response.getTotalResultCount().intValue();
				status = stat + " / " + num; //$NON-NLS-1$
				if ( num == 0 )
				{
					logDebug("cdaQueryRegistry returns null (status=" + status + ")"); //$NON-NLS-1$ //$NON-NLS-1$
					return null;
				}
				// Only the first identifiable object is used; if more than one matches, the others
				// are ignored.
				String uuid = ( (IdentifiableType)response.getRegistryObjectList().getIdentifiable().get(0).getValue()).getId();
				logDebug("cdaQueryRegistry returns " + uuid); //$NON-NLS-1$
				return uuid;
			}
			RegistryErrorList erList = response.getRegistryErrorList();
			checkRegistryResponse(erList,stat,"dmp-query",ins + "/" + docId,requestId); //$NON-NLS-1$ //$NON-NLS-1$
				logDebug("cdaQueryRegistry returns null (status=" + status + ")"); //$NON-NLS-1$ //$NON-NLS-1$
				return null;

		} catch ( LicenseException e)
		{
			logDebug("DMP error in cdaQueryRegistry : " + e.getMessage());//$NON-NLS-1$
			throw e;
		} catch ( Exception e)
		{
			logDebug("error in cdaQueryRegistry", e);//$NON-NLS-1$
			throw e;
		}
	}
}
