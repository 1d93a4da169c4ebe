package zenvizo.port.dmp;

import com.dmp.iheprofiles.hl7v3.NE2009.AD;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpAdditionalLocator;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCity;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCountry;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpPostalCode;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpStreetAddressLine;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201307UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Patient;
import com.dmp.iheprofiles.xdsb.ProvideAndRegisterDocumentSetRequestType;
import com.dmp.iheprofiles.xdsb.RegistryError;
import com.dmp.iheprofiles.xdsb.RegistryResponseType;

import hl7OrgV3.ClinicalDocumentDocument1;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import javax.xml.bind.JAXBElement;
import zenvizo.im.pojo.AddressBean;
import zenvizo.port.dmp.bean.Retour;
import zenvizo.port.dmp.bean.RetourDatas;
import zenvizo.port.dmp.bean.RetourDmp;
import zenvizo.port.dmp.bean.RetourDoc;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

@ClassVersion(date={"21/12/2011","24/05/2012","25/10/2012","24/04/2014",
"08/11/2016","13/04/2017", "28/08/2017","20/09/2017",
"15/01/2018", "26/09/2018", "19/03/2019", 
"17/05/2019", "25/07/2019", 
"30/10/2019", "27/11/2019","11/02/2020", 
"01/10/2020", "13/10/2020", "02/11/2020", 
"02/12/2020","09/12/2020","17/12/2020","12/08/2021"},
reason={"first release",
"webAccessCreate + webAccessReset set PatientAccessBean.pdf (base64 string)",
"checkIns","The cda files weren't deleted on Windows as a FileInputStream wasn't closed",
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
"handle config error for RetourDmp","csvLog"})
public class DmpPort extends PropertiesSetter
{
	Submitter submitter;
	TransfSubmitter transfSubmitter = new TransfSubmitter();
	String status;
	String messageFromDmp;
	private String identityDatabaseJndiName;
	private String identityDatabaseTableName;
	private TraitsStricts traitsStrictsFromTestAutorisation;
	boolean checkIdentityDisabled;
	String vihfAsString;
	ProvideAndRegisterDocumentSetRequestType lastRequest;
	RegistryResponseType lastResponse;
	ClinicalDocumentDocument1 lastCdaSent;
	HashMap<String,String> identifiers = new HashMap<String,String>();
	Throwable responseError;
	Throwable generalError;
	PRPAIN201307UV02 lastTestExistsRequest;
	PRPAIN201308UV02 lastTestExistsResponse;
	private boolean badInsc;
	private String currentTransactionName;
	String currentTransactionType;
	
	
	// Copies the known address parts of every AD into one bean; later entries overwrite earlier
	// ones, so with several addresses the last value of each part wins. Parts of other types are
	// ignored.
	private static void setAddress(List<AD> addr, AddressBean ab)
	{
		int sz = addr.size();
		
		for(int i=0; i<sz; i++)
		{
			List<Serializable> x = addr.get(i).getContent();
			
			for(int j=0; j<x.size(); j++)
			{
				// Every content item must be a JAXBElement; mixed text content would fail with a
				// ClassCastException.
				JAXBElement element = (JAXBElement)x.get(j);
				
				Object v = element.getValue();
				
				if(v instanceof AdxpPostalCode)
				{
					ab.setZip(((AdxpPostalCode)v).getContent());
				}
				else if(v instanceof AdxpCity)
				{
					ab.setTown(((AdxpCity)v).getContent());
				}
				else if(v instanceof AdxpStreetAddressLine)
				{
					ab.setStreet(((AdxpStreetAddressLine)v).getContent());
				}
				else if(v instanceof AdxpCountry)
				{
					ab.setCountry(((AdxpCountry)v).getContent());
				}
				else if(v instanceof AdxpAdditionalLocator)
				{
					ab.setAdditionalLocator(((AdxpAdditionalLocator)v).getContent());
				}
			}		
		}
	}
	
	/**
	* Return the status of the last operation.
	*/
	public String getStatus()
	{
		return status;
	}
	/**
	* Return the message from DMP of the last operation.
	*/
	public String getMessageFromDmp()
	{
		return messageFromDmp;
	}
	
	/**
	 * Check if the dmp identity and CDA one is equal (=same OID et root)
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @throws Exception: check fails
	 */
	@MethodParameterNames("clinicalDocument")
	public void checkIdentity(ClinicalDocumentDocument1 cd1) throws Exception {
		// Returns before init(), unlike the other overloads, when checking is disabled.
		if (checkIdentityDisabled) {
			logDebug("check identity disabled");
			return;
		}
		checkIdentity(cd1,true,false);
	}
	
	/**
	 * Check if the dmp identity and CDA one is equal (=same OID et root)
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @param checkName : check or not surname and first name
	 * @throws Exception: check fails
	 */
	@MethodParameterNames("clinicalDocument checkName smartNameCheck")
	public void checkIdentity(ClinicalDocumentDocument1 cd1,boolean checkName,boolean smartNameCheck) throws Exception {
		init();
		if (checkIdentityDisabled) {
			logDebug("check identity disabled");
			return;
		}
		// A null submitter is passed on to IdentityChecker, which then decides which submitter is
		// used to read the DMP identity.
		IdentityChecker.checkIdentity(this,null,cd1,checkName,smartNameCheck);
	}
	
	/**
	 * Check if the dmp identity and CDA one is equal (=same rooT)
	 * @param submitter: the java bean using to read the dmp identity.
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @throws Exception: the identity could not be compared. Can be either dmp identity could not be read or identity check has failed (see exception throwed).
	 */
	@MethodParameterNames("submitter clinicalDocument")
	public void checkIdentity(Submitter sub,ClinicalDocumentDocument1 cd1) throws Exception {
		init();
		if (checkIdentityDisabled) {
			logDebug("check identity disabled");
			return;
		}
		checkIdentity(sub,cd1,true,false);
	}
	
	/**
	 * Check if the dmp identity and CDA one is equal (=same rooT)
	 * @param submitter: the java bean using to read the dmp identity.
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @param checkName : check or not surname and first name
	 * @throws Exception: the identity could not be compared. Can be either dmp identity could not be read or identity check has failed (see exception throwed).
	 */
	@MethodParameterNames("submitter clinicalDocument checkName smartNameCheck")
	public void checkIdentity(Submitter sub,ClinicalDocumentDocument1 cd1,boolean checkName, boolean smartNameCheck) throws Exception {
		init();
		if (checkIdentityDisabled) {
			logDebug("check identity disabled");
			return;
		}
		IdentityChecker.checkIdentity(this,sub,cd1,checkName,smartNameCheck);
	}
	
	/**
	 * Check if the dmp identity and CDA one is equal (=same rooT)
	 * @param traitsStricts: the dmp identity.
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @throws Exception: the identity check has failed (see exception throwed).
	 */
	@MethodParameterNames("traitsStricts clinicalDocument")
	public void checkIdentity(TraitsStricts ts,ClinicalDocumentDocument1 cd1) throws Exception {
		init();
		if (checkIdentityDisabled) {
			logDebug("check identity disabled");
			return;
		}
		checkIdentity(ts,cd1,true,false);
	}
	
	/**
	 * Check if the dmp identity and CDA one is equal (=same rooT)
	 * @param traitsStricts: the dmp identity.
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @param checkName : check or not surname and first name
	 * @throws Exception: the identity check has failed (see exception throwed).
	 */
	@MethodParameterNames("traitsStricts clinicalDocument checkName smartNameCheck")
	public void checkIdentity(TraitsStricts ts,ClinicalDocumentDocument1 cd1,boolean checkName, boolean smartNameCheck) throws Exception {
		init();
		if (checkIdentityDisabled) {
			logDebug("check identity disabled");
			return;
		}
		IdentityChecker.checkIdentity(ts,cd1,checkName,smartNameCheck);
	}
	
	/**
	 * Retrieves the dmp identity from the dmp identity database and check it with the one from the CDA.
	 * If no identity is available in the database, then it retrieves it from the DMP and store it into its
	 * local identity database.
	 * The INS is taken from the clinicalDocument.
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @throws Exception: the identity could not be compared. Can be either dmp identity could not be read or identity check has failed (see exception throwed).
	 */
	@MethodParameterNames("clinicalDocument")
	public void checkCachedIdentity(ClinicalDocumentDocument1 cd1) throws Exception {
		init();
		// Runs even when checking is disabled, because the overload it calls does that test
		// itself.
		checkCachedIdentity(null,cd1,true,false);
	}
	
	/**
	 * Retrieves the dmp identity from the dmp identity database and check it with the one from the CDA.
	 * If no identity is available in the database, then it retrieves it from the DMP and store it into its
	 * local identity database.
	 * @param submitter: the java bean using to read the dmp identity.
	 * @param clinicalDocument : the CDA document from which the identity will be extracted to be compared to the dmp identity.
	 * @param checkName : check or not surname and first name
	 * @throws Exception: the identity could not be compared. Can be either dmp identity could not be read or identity check has failed (see exception throwed).
	 */
	@MethodParameterNames("submitter clinicalDocument checkName smartNameCheck")
	public void checkCachedIdentity(Submitter sub, ClinicalDocumentDocument1 cd1, boolean checkName , boolean smartNameCheck) throws Exception {
		// Looks up the identity in the local database by the INSC read from the CDA, and only
		// falls back to the DMP on a miss; the result is then recorded so the next call hits the
		// cache.
		init();
		if (checkIdentityDisabled) {
			logDebug("check identity disabled");
			return;
		}
		try {
			IdentityChecker ic = new IdentityChecker();
			ic.setIdentityDatabaseJndiName(identityDatabaseJndiName);
			ic.setIdentityDatabaseTableName(identityDatabaseTableName);
			
			String insc = RequestFactory.getPatientINS(cd1);
			TraitsStricts ts = ic.readTraitsStricts(insc);
			if (ts == null) {
				// With no submitter given, one is built from the CDA itself.
				if (sub == null) {
					// This local shadows the transfSubmitter field, so a fresh transformer is used
					// for each call.
					TransfSubmitter transfSubmitter = new TransfSubmitter();
					sub = (Submitter)transfSubmitter.transform(cd1,new Submitter());
				}
				// uses the traitsStricts from the test autorisation rather than a dmpRead when available
				if (traitsStrictsFromTestAutorisation != null) {
					ts = traitsStrictsFromTestAutorisation;
				} else {
					ts = getTraitsStricts(sub,insc);
				}
				// Both the test autorisation traits and the DMP read traits are cached, so stale
				// traits from an earlier test autorisation can be stored under this INSC.
				ic.record(ts);
			} 
			logDebug("Identity from DMP: "+ts);
			TraitsStricts fromCda = IdentityChecker.getIdentity(cd1);
			logDebug("Identity from CDA: "+fromCda);
			logDebug("Checking identity checkName="+checkName+" smartNameCheck="+smartNameCheck);
			// Throws when the identities differ; the exception is logged in debug and rethrown
			// unchanged.
			ts.check(fromCda,checkName,smartNameCheck);
			logDebug("Identity checked");
		} catch (Exception e) {
			logDebug("error checkCachedIdentity",e);
			throw e;
		}
	}
	
	/**
	 * Get the vihf content as a string.
	 */
	public String getVihfAsString() {
		return vihfAsString;
	}
	
	/**
	 * Get the last request used to send the documents.
	 * @return the last request used to send the documents
	 */
	
	public ProvideAndRegisterDocumentSetRequestType getLastRequest() {
		return lastRequest;
	}
	
	// Only the SubmitObjectsRequest part is serialized, not the attached documents; null is
	// returned both when there is no request and on a serialization error.
	public String getLastRequestAsString() {
		if (lastRequest == null) {
			return null;
		}
		try {
			return Utilities.jaxb2String(lastRequest.getSubmitObjectsRequest());
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get the DMP response to the last documents sent
	 * @return the DMP response to the last documents posted
	 */
	
	public RegistryResponseType getLastResponse() {
		return lastResponse;
	}
	
	public String getResponseAsString() {
		if (lastResponse == null) {
			return null;
		}
		try {
			return Utilities.jaxb2String(lastResponse);
		} catch (Exception e) {
			return null;
		}
	}
	
	public PRPAIN201307UV02 getLastTestExistsRequest() {
		return lastTestExistsRequest;
	}
	
	public String getLastTestExistsRequestAsString() {
		if (lastTestExistsRequest == null) {
			return null;
		}
		try {
			return Utilities.jaxb2String(lastTestExistsRequest);
		} catch (Exception e) {
			return null;
		}
	}
	
	public PRPAIN201308UV02 getLastTestExistsResponse() {
		return lastTestExistsResponse;
	}
	
	public String getLastTestExistsResponseAsString() {
		if (lastTestExistsResponse == null) {
			return null;
		}
		try {
			return Utilities.jaxb2String(lastTestExistsResponse);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get the last CDA document sent
	 * @return the CDA document sent
	 */
	
	public ClinicalDocumentDocument1 getLastCdaSent() {
		return lastCdaSent;
	}
	
	public String getLastCdaSentAsString() {
		if (lastCdaSent == null) {
			return null;
		}
		try {
			return Utilities.toXml(lastCdaSent);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Get a map containing the identifiers of the transfer made to the DMP, such as lotUniqueId and dateEnvoi
	 * @return map of the transfer identifiers
	 */
	
	public HashMap<String,String> getIdentifiers() {
		return identifiers;
	}
	
	/**
	 * The Throwable (usually an Exception or a Error) got after sending the cda to the DMP.
	 */
	
	public Throwable getResponseError() {
		return responseError;
	}
	
	/**
	 * Check if the type code is supported
	 * @param typeCode : the type code to check
	 * @return true if supported
	 */
	public static boolean isTypeCodeSupported(String typeCode) {
		try {
			// A type code is supported only when the value set gives it a codeSystem attribute; a
			// lookup failure counts as unsupported.
			String value = ValuesSet.getAttribute("typeCode",typeCode,"codeSystem");
			return (value != null) ? true : false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * List the supported type code values
	 */
	public static String listSupportedTypeCodeValues() {
		return ValuesSet.listSupportedTypeCodeValues();
	}
	
	/**
	 * Return a String representation of the RetourDmp.
	 */
	@MethodParameterNames("recordName operation content includeAll")
	@MethodReturnName("RetourDmp")
	public String getRetourDmpAsString(String recordName,String operation,boolean content,boolean includeAll) {
		return getRetourDmp(operation, content, includeAll).toString(recordName);
	}
	/**
	 * Return a the RetourDmp bean that details the result for the postCda operation.
	 */
	@MethodParameterNames("operation content includeAll")
	@MethodReturnName("RetourDmp")
	public RetourDmp getRetourDmp(String operation,boolean content,boolean includeAll) {
		// This overload always reports on "alimentation".
		return getRetourDmp("alimentation",operation, content, includeAll);
	}
	
	/**
	 * Return a String representation of the RetourDmp.
	 */
	public String getRetourDmpAsString(String what,String recordName,String operation,boolean content,boolean includeAll) {
		return getRetourDmp(what,operation, content, includeAll).toString(recordName);
	}
	
	@MethodInvisible("true")
	public String getCurrentTransactionName() {
		return currentTransactionName;
	}
	/**
	 * Return a bean that details the result of the given operation ("testExistence" or "alimentation").
	 */
	public RetourDmp getRetourDmp(String what,String operation,boolean content,boolean includeAll) {
		// Builds the result bean from state left by the last calls; it never throws, since any
		// exception is logged and the partly filled bean is still returned.
		RetourDmp r = new RetourDmp();
		try {
		logDebug("getRetourDmp what="+what+" operation="+operation+" TransactionName="+currentTransactionName+" TransactionType="+currentTransactionType);
		// A non-empty current transaction type always overrides the operation argument, so the
		// code and label below follow the transaction actually run.
		if (!StringUtility.isEmpty(currentTransactionType)) {
			operation = currentTransactionType;
		}
		r.setGeneral(new Retour());
		// For "testExistence" the outcome rests only on whether strict traits were kept from the
		// test autorisation; a non-null value means success, whatever the status string says.
		if ("testExistence".equals(what)) {
			if (getTraitsStrictsFromTestAutorisation() != null) {
				r.getGeneral().setStatus("SUCCESS");
				r.getGeneral().setCode("EXISTE");
				r.getGeneral().setLibelle("Le DMP du patient existe");
			} else {
				r.getGeneral().setStatus("FAILED");
				// A bad INSC takes precedence over any general error, and the status text becomes
				// the label.
				if (badInsc) {
					r.getGeneral().setCode("BADINSC");
					r.getGeneral().setLibelle(getStatus());
				} else {
					if (generalError != null) {
						// A missing file is reported as a configuration error, with only the
						// exception message as label; other errors use toString, which also
						// carries the class name.
						if (generalError instanceof FileNotFoundException) {
							r.getGeneral().setCode("error in config : file not found");
							r.getGeneral().setLibelle(generalError.getMessage());
						} else {
							r.getGeneral().setCode("error");
							r.getGeneral().setLibelle(generalError.toString());
						}
					} else {
						r.getGeneral().setCode(getStatus());
						r.getGeneral().setLibelle(getMessageFromDmp());
					}
				}
			}
		} else if (generalError != null) {
			r.getGeneral().setStatus("FAILED");
			if (generalError instanceof FileNotFoundException) {
				r.getGeneral().setCode("error in config : file not found");
				r.getGeneral().setLibelle(generalError.getMessage());
			} else {
				r.getGeneral().setCode("error");
				r.getGeneral().setLibelle(generalError.toString());
			}
		} else {
			if (getResponseError() != null) {
				r.getGeneral().setStatus("FAILED");
			} else {
				r.getGeneral().setStatus("SUCCESS");
			}
			// The code is the operation (for example "alimentation" or the transaction type), both
			// on success and on a response error.
			r.getGeneral().setCode(operation);
			if (getResponseError() != null) {
				r.getGeneral().setLibelle(getResponseError().getMessage());
			} else {
				r.getGeneral().setLibelle(StringUtility.capitalize(operation)+" du document sur le DMP du patient");
			}
		}
		r.getGeneral().setDatas(new RetourDatas());
		// The INSC is prefixed with its OID and a caret, giving "oid^ins"; this is written even
		// when the patient INS is null.
		r.getGeneral().getDatas().setInsc(Constants.inscOid+"^"+getPatientINS());
		// The testExistence part is also filled in during alimentation whenever strict traits are
		// present, so one result can carry both sections.
		if ("testExistence".equals(what) 
				|| getTraitsStrictsFromTestAutorisation() != null) {
			r.setTestExistence(new Retour());
			r.getTestExistence().setDatas(new RetourDatas());
			if (getTraitsStrictsFromTestAutorisation() != null) {
				r.getTestExistence().setStatus("SUCCESS");
				r.getTestExistence().setCode("EXISTE");
				r.getTestExistence().setLibelle("Le DMP du patient existe");
				r.getTestExistence().getDatas().setInsc(getTraitsStrictsFromTestAutorisation().getInsc());
				r.getTestExistence().getDatas().setNomUsuel(getTraitsStrictsFromTestAutorisation().getNomUsage());
				r.getTestExistence().getDatas().setPrenom(getTraitsStrictsFromTestAutorisation().getPrenomsAsString());
				r.getTestExistence().getDatas().setGenre(getTraitsStrictsFromTestAutorisation().getSexe());
				r.getTestExistence().getDatas().setDateNaissance(getTraitsStrictsFromTestAutorisation().getDateNaissance());
			} else {
				// When no traits are kept and "what" is not "testExistence", the section stays
				// empty apart from its datas bean.
				if ("testExistence".equals(what)) {
					r.getTestExistence().setStatus("FAILED");
						if (badInsc) {
							r.getTestExistence().setCode("BADINSC");
							r.getTestExistence().setLibelle(getStatus());
						} else {
							r.getTestExistence().setCode(getStatus());
							r.getTestExistence().setLibelle(getMessageFromDmp());
						}
					} 
				}
			// The raw response is only embedded as base64 when content is requested and
			// serialization succeeded; the getter returns null on a JAXB failure.
			if (content && "testExistence".equals(what) && !StringUtility.isEmpty(getLastTestExistsResponseAsString())) {
				r.getTestExistence().getDatas().setXds(new RetourDoc());
				r.getTestExistence().getDatas().getXds().setContent(Base64Coder.encode(getLastTestExistsResponseAsString()));
			}
		}
		if ("alimentation".equals(what)) {
			r.setAlimentation(new Retour());
			if (getResponseError() == null) {
				r.getAlimentation().setStatus("SUCCESS");
				r.getAlimentation().setCode(operation);
				r.getAlimentation().setLibelle(StringUtility.capitalize(operation)+" du document sur le DMP du patient");
			} else {
				r.getAlimentation().setStatus("FAILED");
				// Each link of the registry error chain may be null or empty; only the first error
				// is used, giving its error code and code context in place of the operation.
				if ((getLastResponse() != null) 
						&& (getLastResponse().getRegistryErrorList() != null)
						&& (getLastResponse().getRegistryErrorList().getRegistryError() != null)
						&& (getLastResponse().getRegistryErrorList().getRegistryError().size() > 0) 
						&& (getLastResponse().getRegistryErrorList().getRegistryError().get(0) != null)) {
					RegistryError re = getLastResponse().getRegistryErrorList().getRegistryError().get(0);
					r.getAlimentation().setCode(re.getErrorCode());
					r.getAlimentation().setLibelle(re.getCodeContext());
				} else {
					// With no registry error available, the code falls back to the operation and
					// the label to the response error message.
					r.getAlimentation().setCode(operation);
						if (getResponseError() != null) {
							r.getAlimentation().setLibelle(getResponseError().getMessage());
						}
					}
			}
			r.getAlimentation().setDatas(new RetourDatas());
			r.getAlimentation().getDatas().setXds(new RetourDoc());
			// The lot id and send date come from the identifiers map; when they were never set,
			// the fields are null.
			r.getAlimentation().getDatas().getXds().setId(getIdentifiers().get("lotUniqueId"));
			r.getAlimentation().getDatas().getXds().setDateEnvoi(getIdentifiers().get("dateEnvoi"));
			if (content && !StringUtility.isEmpty(getResponseAsString())) {
				r.getAlimentation().getDatas().getXds().setContent(Base64Coder.encode(getResponseAsString()));
			}
			r.getAlimentation().getDatas().setCda(new RetourDoc());
			if (getLastCdaSent() != null) {
				// The CDA id is the root of the document id; this assumes the sent document has an
				// id element.
				r.getAlimentation().getDatas().getCda().setId(getLastCdaSent().getClinicalDocument().getId().getRoot());
			}
			if (content && !StringUtility.isEmpty(getLastCdaSentAsString())) {
				r.getAlimentation().getDatas().getCda().setContent(Base64Coder.encode(getLastCdaSentAsString()));
			}
			// The request and the VIHF are included only when includeAll is set, each only when it
			// serializes to a non-empty string.
			if (includeAll) {
				if (!StringUtility.isEmpty(getLastRequestAsString())) {
					r.getAlimentation().getDatas().setRequete(new RetourDoc());
					r.getAlimentation().getDatas().getRequete().setContent(Base64Coder.encode(getLastRequestAsString()));
				}
				if (!StringUtility.isEmpty(getVihfAsString())) {
					r.getAlimentation().getDatas().setVihf(new RetourDoc());
					r.getAlimentation().getDatas().getVihf().setContent(Base64Coder.encode(getVihfAsString()));
				}
			}
		}
		// A copy made with clone(false) is logged, presumably without the large base64 contents,
		// so the debug log stays small.
		logDebug("getRetourDmp :\n"+r.clone(false).toString());
		} catch (Exception e) {
			logDebug("error in getRetourDmp",e);
		}
		return r;
	}
	
	@MethodParameterNames("submitter insc")
	@MethodReturnName("traitsStricts")
	public TraitsStricts getTraitsStricts(Submitter sub, String insc) throws Exception {
		init();
		if (sub == null) {
			// A null submitter falls back to the configured one in the field.
			sub = submitter;
		}
		PRPAMT201303UV02Patient patient = dmpReadPatient(sub,insc);
		TraitsStricts ts = IdentityChecker.getIdentity(patient);
		// The INSC is set from the argument, overriding whatever the patient record yields.
		ts.setInsc(insc);
		return ts;
	}
	
	@MethodParameterNames("clinicalDocument")
	@MethodReturnName("traitsStricts")
	public TraitsStricts getTraitsStricts( ClinicalDocumentDocument1 cd1) throws Exception {
		init();
		TraitsStricts ts = IdentityChecker.getIdentity(cd1);
		return ts;
	}
	
}
