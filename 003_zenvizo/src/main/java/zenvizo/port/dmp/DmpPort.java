/*
 * Client for the DMP shared medical record web services. It submits, replaces, looks up and
 * unpublishes CDA documents in the registry and repository. It tests, reads, creates and updates a
 * patient's record, adds or removes professional authorizations, manages patient web access and
 * its one-time-password channels, and checks identities. Each public operation calls init(),
 * checks the licence, stores the submitter and patient INS in instance fields, then calls
 * initialize() with a port key; that loads configuration and PKCS#12 keys and builds or reuses a
 * CXF port carrying the VIHF handler and mutual TLS. Replies become FaultException instances named
 * after the operation. Status, messages and the last request, response and CDA stay in fields for
 * getStatus and getRetourDmp, so interleaved calls on one instance mix their results.
 */
package zenvizo.port.dmp;
import com.dmp.iheprofiles.hl7v3.NE2009.GDPPortType;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201307UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;
import com.dmp.iheprofiles.xdsb.DocumentRegistryPortType;
import com.dmp.iheprofiles.xdsb.DocumentRepositoryPortType;
import com.dmp.iheprofiles.xdsb.ProvideAndRegisterDocumentSetRequestType;
import com.dmp.iheprofiles.xdsb.RegistryResponseType;
import com.dmp.kit_editeur.examples.habilitations.HabilitationsEndPoint;
import com.dmp.kit_editeur.examples.patients.source.PatientSpecificEndPoint;
import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;
import com.dmp.kit_editeur.soapService.PatientPDQService;
import com.dmp.security.vihf.VIHFImpl;

import hl7OrgV3.ClinicalDocumentDocument1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.JBDailyRollingFileAppender;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import com.dmp.iheprofiles.xdsb.AdhocQueryRequest;
import com.dmp.iheprofiles.xdsb.AdhocQueryResponse;
import com.dmp.iheprofiles.xdsb.IdentifiableType;
import com.dmp.iheprofiles.xdsb.RegistryErrorList;
import zenvizo.license.LicenseException;
import zenvizo.process.FaultException;
import com.dmp.iheprofiles.hl7v3.NE2009.AcknowledgementType;
import com.dmp.iheprofiles.hl7v3.NE2009.CV;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000300UV01AttentionLine;
import com.dmp.iheprofiles.hl7v3.NE2009.MFMIMT700711UV01Reason;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Patient;
import com.dmp.iheprofiles.xdsb.RegistryError;
import com.dmp.iheprofiles.xdsb.SubmitObjectsRequest;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomMappedRecord;
import com.dmp.iheprofiles.hl7v3.NE2009.ENXP;
import com.dmp.iheprofiles.hl7v3.NE2009.EnFamily;
import com.dmp.iheprofiles.hl7v3.NE2009.EnGiven;
import com.dmp.iheprofiles.hl7v3.NE2009.EnPrefix;
import com.dmp.iheprofiles.hl7v3.NE2009.EntityNamePartQualifier;
import com.dmp.iheprofiles.hl7v3.NE2009.PN;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201313UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201314UV02ResponseType;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201315UV02;
import com.dmp.kit_editeur.examples.habilitations.ActionType;
import com.dmp.kit_editeur.examples.habilitations.WebServiceResponse;
import javax.xml.bind.JAXBElement;
import zenvizo.port.dmp.bean.RequeteDmp;
import zenvizo.util.PdfForm;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000300UV01Acknowledgement;
import com.dmp.iheprofiles.hl7v3.NE2009.MCCIMT000300UV01AcknowledgementDetail;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201311UV02ResponseType;
import com.dmp.kit_editeur.examples.patients.source.ActionTypeEnum;
import com.dmp.kit_editeur.examples.patients.source.OtpChannelTypeEnum;
import com.dmp.kit_editeur.examples.patients.source.PatientAccessResponse;
import zenvizo.util.Base64Coder;
import zenvizo.util.Utility;
import org.apache.commons.validator.EmailValidator;
import com.dmp.kit_editeur.util.SSLKeyManagers;
import java.io.FileInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.util.Collections;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;
import zenvizo.record.cci.DomElement;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import java.security.PrivateKey;
import zenvizo.im.util.InscGenerator;
import zenvizo.license.License;
import zenvizo.license.server.LicenseManager;
import zenvizo.util.Cipher;
import com.dmp.iheprofiles.hl7v3.NE2009.AD;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpAdditionalLocator;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCity;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpCountry;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpPostalCode;
import com.dmp.iheprofiles.hl7v3.NE2009.AdxpStreetAddressLine;
import com.dmp.iheprofiles.hl7v3.NE2009.EN;
import com.dmp.iheprofiles.hl7v3.NE2009.II;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02BirthPlace;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02PersonalRelationship;
import com.dmp.iheprofiles.hl7v3.NE2009.PRPAMT201303UV02Subject4;
import com.dmp.iheprofiles.hl7v3.NE2009.TEL;
import com.dmp.iheprofiles.hl7v3.NE2009.TelecommunicationAddressUse;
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
import java.io.FileNotFoundException;
import java.io.Serializable;
import zenvizo.im.pojo.AddressBean;
import zenvizo.port.dmp.bean.Retour;
import zenvizo.port.dmp.bean.RetourDatas;
import zenvizo.port.dmp.bean.RetourDmp;
import zenvizo.port.dmp.bean.RetourDoc;
import java.io.FileOutputStream;
import zenvizo.convert.XMLJava;
import zenvizo.port.dmp.bean.Patient;
import zenvizo.record.cci.DataEngine;
import zenvizo.transform.Transformer;
import zenvizo.util.FileContent;
import zenvizo.util.JsonUtil;

/**
 * DmpPort
 * 
 * Acces aux services du DMP
 */
@ClassVersion( date = {
		"21/12/2011",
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
		"01/10/2020", "13/10/2020",
		"02/11/2020",
		"02/12/2020","09/12/2020",
		"17/12/2020",
		"12/08/2021"
}, reason = {
		"first release",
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
		"handle config error for RetourDmp", "csvLog"
}
)

public class DmpPort extends PropertiesSetter {

	// Maps each short port key (repository, registry, patients, patientsSpecific, habilitations,
	// patientsPDQ) to its WSDL service QName. createPort reads this map, portClasses and portWsdl
	// with the same key, so a key that is absent from a map gives null for that part of the port.
	static Map<String, QName> portNames = new HashMap<String, QName>();
	// Service endpoint interface for each port key. createPort compares it with the class of the
	// current provider to decide whether that provider can be returned instead of building a new
	// port.
	static Map<String, Class> portClasses;
	// Classpath WSDL resource for each key, passed to Service.create together with the QName.
	// Class.getResource gives null when the resource is not on the classpath.
	static Map<String, URL> portWsdl;

	static {
		// Runs once when the class loads; all instances share the three maps.
		portNames.put("repository", new QName("urn:ihe:iti:xds-b:2007", "DocumentRepository_Service"));
		portNames.put("habilitations", new QName("urn:si-dmp-habilitations", "HabilitationsEndPoint"));
		portNames.put("patientsPDQ", new QName("urn:hl7-org:v3", "PDQSupplier_Service"));
		portNames.put("patients", new QName("urn:hl7-org:v3", "GDP_Service"));
		portNames.put("patientsSpecific", new QName("urn:si-dmp-patients", "PatientSpecificEndPoint"));
		portNames.put("registry", new QName("urn:ihe:iti:xds-b:2007", "DocumentRegistry_Service"));

		portClasses = new HashMap<String, Class>();
		portClasses.put("repository", DocumentRepositoryPortType.class);
		portClasses.put("habilitations", HabilitationsEndPoint.class);
		portClasses.put("patientsPDQ", PatientPDQService.class);
		portClasses.put("patients", GDPPortType.class);
		portClasses.put("patientsSpecific", PatientSpecificEndPoint.class);
		portClasses.put("registry", DocumentRegistryPortType.class);

		portWsdl = new HashMap<String, URL>();
		portWsdl.put("repository", DocumentRepositoryPortType.class.getResource("/wsdl/XDS.b_DocumentRepository.wsdl"));
		portWsdl.put("habilitations", HabilitationsEndPoint.class.getResource("/wsdl/Habilitations.wsdl"));
		portWsdl.put("patientsPDQ", PatientPDQService.class.getResource("/wsdl/PDQSupplier.wsdl"));
		portWsdl.put("patients", GDPPortType.class.getResource("/wsdl/GestionDossierPatientPartage.wsdl"));
		portWsdl.put("patientsSpecific", PatientSpecificEndPoint.class.getResource("/wsdl/PatientsSpecific.wsdl"));
		portWsdl.put("DocumentRegistryPortType", DocumentRegistryPortType.class.getResource("/wsdl/XDS.b_DocumentRegistry.wsdl"));
	}

	// Formats the date printed on the patient access PDF as day/month/year; this one static
	// instance is shared by all ports.
	static SimpleDateFormat frDate = new SimpleDateFormat("dd/MM/yyyy");
	// Streams registered through setTemporaryCdaFile. The cleanup after a document-set submission
	// closes and clears them, but only when processCdaDocument is false.
	List<InputStream> temporaryCdaFiles = new ArrayList<InputStream>();
	// When false, every operation still builds and logs its request but returns before the network
	// call. Ids, true or null are returned instead, depending on the operation.
	boolean useDmp = true;
	// When false, the files that RequestFactory.getFileName names for the submitted CDAs are
	// deleted, but only after the registry response has passed checkRegistryResponse.
	boolean keepFile = false;
	// When false, the temporary CDA file whose path is stored in the setId assigning authority
	// name is deleted during submission cleanup. setCdaFilePath sets it to true as a side effect.
	boolean keepCdaFile = false;
	// Seconds. setTLS applies it to every conduit as both the connection and the receive timeout.
	// setTimeout raises values below 60 to 60.
	int timeout = 120;
	// Only the exact string "true" makes getServerTrustManager wrap the server trust manager in a
	// CRLTrustManager; any other value, null included, leaves revocation unchecked.
	String checkCrl;
	String crlUrl = "http://annuaire.gip-cps.fr/crl/GIP-CPS%20STRUCTURE.crl";
	// PKCS#12 file of the authentication certificate. It is used for TLS client authentication
	// and, in setProperties, for reading the OU when the structure id or LPS id is missing.
	String authKeyFile;
	// The setter decrypts the pin when possible, so this holds the usable value.
	String authPin;
	// Optional second PKCS#12 for signing. When null, setAuth builds the signing identity from the
	// authentication file.
	String signKeyFile;
	String signPin;
	String proxyHost;
	String proxyPort;
	// File name only. getServerTrustManager looks for it in the certificates folder under the base
	// directory system property.
	String trustStore;
	String trustStorePwd;
	String cpsStorePwd = "changeit";

	// Base address of the services. createPort appends "/" and the port key to form each endpoint
	// address; setServerUrl ignores empty values.
	String serverUrl = "https://lps-igc-sante.dmp.gouv.fr/si-dmp-server/v1/services/";
	String descriptionUrl;

	// Prefix of getInstallOid, which appends "." and the LPS id to it.
	String rootOid = "1.2.250.1.268.687780";
	String nomOrganisation;
	String orgAdr;
	String orgRue;
	String orgNumImmeuble;
	String orgVille;
	String orgZip;
	// Its first digit is remapped (0→1, 1→3, 2→4, 3→5) when it is combined with a user id in
	// getIdNatUtilisateur or returned by getIdNatStructureForCda. setProperties and setAuth fill
	// it from the certificate OU when it is missing.
	String idNatStructure; // numéro Finess, ou structure d'IdentitéNationale
	// Professional of the current transaction. Every operation overwrites it, and the
	// get…Utilisateur, getCodeProfession and getCodeSpecialite getters read from it. Those getters
	// return "MISSING …" markers when it or its fields are empty.
	Submitter submitter;
	String idNatUtilisateur; // identifiant du submittant
	String codeSecteurActivite;
	String cadreExercice = "ETABLISSEMENT";
	String orgEmail;
	String cdaFilePath; // current sent cda file
	String[] generatedCdaFilePath;
	// Written only through setPatientINS, which completes a 20-character INS with its two-digit
	// key and copies the value into the current VIHF.
	String patientINS;

	String lpsNom = "ZENVIZO SANTE"; // Nom du logiciel
	String lpsVersion = "4"; // Version du logiciel
	String lpsIdHomologationDmp = "LPS-HOMOLOGATION-ID"; // Identifiant du
	// logiciel dans le DMP
	String lpsId; // LogicielLPSId – Code composé selon l’implantation
	String defDocCode;
	String activityType;
	String accessParamUrl = "http://www.dmp.gouv.fr/web/dmp/documents/param-formulaire-patient";

	// Both PKCS#12 holders are loaded once by setAuth(). close() logs them out and sets them to
	// null, so the next initialize reloads them from the configured files.
	Pkcs12Impl signPkcs12;
	Pkcs12Impl authPkcs12;
	DocumentRepositoryPortType repository;
	// Binding of the port that the last initialize selected. The repository port is used only
	// through this field, cast to DocumentRepositoryPortType, so initialize("repository") has to
	// run first.
	BindingProvider provider;
	// Set by createPort for the "patients" key; it stays set when other ports are selected later.
	GDPPortType patientProvider;
	// Set by createPort for the "habilitations" key.
	HabilitationsEndPoint habilitationProvider;
	// Set by createPort for the "registry" key.
	DocumentRegistryPortType registryProvider;
	// Set by createPort for the "patientsSpecific" key.
	PatientSpecificEndPoint specificProvider;
	// Built on the first setTLS call and then shared by every port conduit, so key or trust store
	// changes after that first call have no effect on later ports.
	TLSClientParameters tlsClientParameters = null;
	// Cache from port key to binding. initialize returns a cached binding as it is, without adding
	// the VIHF handler or TLS settings again.
	Map<String, BindingProvider> providerPorts = new HashMap<String, BindingProvider>();
	// Conduit of the port most recently passed to setTLS; close() closes only this one.
	HTTPConduit conduit = null;
	// The single VIHF SOAP handler, created by the first addVIHF from the signing PKCS#12. Every
	// port's handler chain is replaced by a list that holds just this handler.
	VIHFHandler handler;
	// VIHF built by the last addVIHF call. setPatientINS writes the patient id into it when it
	// exists.
	VIHFImpl uniqueVIHF;
	// Given to every FaultException thrown here so that errors can be tied to the process step.
	int sequenceNumber;
	// Copies submitter data between a Submitter and a CDA or patient. Argument order decides
	// direction: a new Submitter as the second argument is filled from the first, otherwise the
	// submitter is written into the document.
	TransfSubmitter transfSubmitter = new TransfSubmitter();

	/** used for licensing process */
	static final Object licenceMutex = new Object();
	// Static. computeInstallSN sets it from either standalone system property. When it is true,
	// licences are checked against the local dmpLicence mask instead of the licence checker.
	static boolean standalone;
	// Filled only in standalone mode by computeInstallSN and tested with a bitwise AND in
	// checkLicense.
	static int dmpLicence = 0; // 1=>publisher,2=>creator,4=>viewer

	// Indexed by licence type, giving the name used in LicenseException: 1 gives RA.DMP-PUB, 2
	// gives RA.DMP-CRE, 4 gives RA.DMP-VIEW. Slots 0 and 3 hold SKIP because no type uses those
	// indexes.
	static final String[] licenseName = new String[] { "SKIP", "RA.DMP-PUB", "RA.DMP-CRE", "SKIP", "RA.DMP-VIEW" };
	// These constants have the same values as the licence bits; the checkLicense calls in this
	// class pass the literals 1 and 2.
	static final int licDoc = 1;
	static final int licPat = 2;
	static final int licUse = 4;

	// Created by computeInstallSN when not standalone and the bypass property is absent.
	// checkLicense calls it while holding licenceMutex.
	DmpLicenceChecker licenceClient;

	// Static and overwritten by every constructor with the customer id read from the licence
	// configuration. getInstallSN falls back to it when lpsId is null.
	static String globalInstallSN;

	String processPortName;
	String processActivityName;

	// When true, webAccessCreate and webAccessReset skip building the base64 access PDF.
	boolean disabledPdfCreationOnCreateWebAccess;

	SimpleDateFormat logsdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	// Text outcome of the last operation, overwritten by most operations and by checkIns.
	// getStatus and getRetourDmp report it.
	String status;
	// Set by dmpTestAutorisation to a short text or the server's reason; getRetourDmp uses it as
	// the label of a failed existence test.
	String messageFromDmp;
	// These four validation results are cleared at the start of each submission and filled through
	// their public setters.
	String cdaXsdValidationErrors;
	String[] cdaSchematronValidationErrors;
	String cdaSchematronReport;
	String cdaValidationErrors;
	boolean abortOnError = true;
	boolean validateCda = true;
	// Passed to IdentityChecker by checkCachedIdentity to find the local identity cache.
	private String identityDatabaseJndiName;
	private String identityDatabaseTableName;
	// True while a wrapper overload runs a submission. The submission methods then skip closing
	// temporary streams and deleting the temporary CDA file; each wrapper sets it back to false in
	// finally.
	private boolean processCdaDocument;
	// When true, the CDA XML is logged after request building. main sets it.
	private boolean internalDebug;
	boolean cdaValidationDisabled;
	// Identity read from an active DMP by the last dmpTestAutorisation, reset to null at the start
	// of each one. checkCachedIdentity uses it instead of a second read, and getRetourDmp reports
	// the record as existing when it is set.
	private TraitsStricts traitsStrictsFromTestAutorisation;
	// When true, every checkIdentity and checkCachedIdentity overload returns at once.
	boolean checkIdentityDisabled;

	// transaction working variables: these variables receive the last xxx for
	// later investigation
	String vihfAsString;
	ProvideAndRegisterDocumentSetRequestType lastRequest;
	RegistryResponseType lastResponse;
	ClinicalDocumentDocument1 lastCdaSent;
	// Cleared at the start of each submission. getRetourDmp reads the lotUniqueId and dateEnvoi
	// entries from it.
	HashMap<String, String> identifiers = new HashMap<String, String>();
	// Error of the last submission, reset to null at its start. A non-null value makes
	// getRetourDmp report FAILED.
	Throwable responseError;
	// Set when reading the OU from the certificate fails. getRetourDmp reports it before any
	// transaction outcome.
	Throwable generalError;
	PRPAIN201307UV02 lastTestExistsRequest;
	PRPAIN201308UV02 lastTestExistsResponse;

	// True after the last checkIns rejected the INS; getRetourDmp then reports the code BADINSC.
	private boolean badInsc;
	private boolean lpsIdReadFromCert;
	private String cdaRootId;
	
	// Transaction code such as TD2.1 or TD0.2, set by each operation and logged by getRetourDmp.
	private String currentTransactionName;
	// CREATION or REMPLACEMENT. Only the submission methods set it; when it is not empty,
	// getRetourDmp uses it as the operation label instead of its argument.
	String currentTransactionType;

	/* CSV Log*/
	String loggerName = "dmp.csv"; // if null, no csv log
	// Placeholders are resolved by StringUtility.parseSystemProperty in init; an empty value
	// disables file creation.
	String loggerDir = "${zenvizo.base}${/}logs${/}dmp${/}csv";
	// Semicolon-separated list of CSV profiles to log; see logAction.
	String loggedActions;
	// Timestamp format of the first CSV column.
	public final SimpleDateFormat csvSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");
	// Stays null when loggerName is empty, and logCsv then does nothing.
	Logger csvLog;

	// The constructor sets a 5 log-size limit, sends debug output to stderr and turns off property
	// tracing. It also recomputes the install serial number, which updates the static licence
	// state.
	public DmpPort() {
		super();
		maxLogSize = 5L;
		setDebugWriter(new PrintWriter(System.err, true));
		propertiesTraceDisabled = true;
		// This runs for every new instance, so the shared static serial number is rewritten each
		// time.
		globalInstallSN = computeInstallSN();
	}

	// init() runs at the start of almost every public method. The CSV logger, log rotation and
	// start banner are set up only on the first call, when initialized was still false before
	// super.init().
	@Override
	@MethodInvisible("true")
	protected void init() {
		propertiesTraceDisabled = true;
		// The debug flag and the initialized state are captured before super.init(), which may
		// change them. When running in a process, the earlier debug value is restored.
		boolean procDebug = debug;
		boolean b = initialized;
		super.init();
		if (b == false) {
			// initialise CSVLogger
			if (!StringUtility.isEmpty(loggerName)) {
				// Log4j returns the same logger for the same name, so checking for an appender
				// with that name keeps several instances from adding duplicate appenders to one
				// file.
				csvLog = Logger.getLogger(loggerName);
				if (csvLog.getAppender(loggerName) == null && !StringUtility.isEmpty(loggerDir)) {
					String logFilename = StringUtility.parseSystemProperty(loggerDir + "${/}" + loggerName);
					File f = new File(logFilename);
					// Creates the log folder, because the appender cannot open a file in a missing
					// directory.
					f.getParentFile().mkdirs();
					Object o;
					try {
						// On Windows the JB appender variant is used. If os.name is missing, the
						// resulting exception falls back to the standard appender.
						if (System.getProperty("os.name").toLowerCase().contains("windows")) {
							o = new JBDailyRollingFileAppender();
						} else {
							o = new DailyRollingFileAppender();
						}
					} catch (Exception e) {
						o = new DailyRollingFileAppender();
					}
					((FileAppender) o).setName(loggerName);
					((FileAppender) o).setFile(logFilename);
					// The date pattern adds a year-month-day-hour suffix, so the CSV file rolls
					// over every hour.
					if (o instanceof DailyRollingFileAppender) {
						((DailyRollingFileAppender) o).setDatePattern("'.'yyyy-MM-dd-HH");
					} else if (o instanceof JBDailyRollingFileAppender) {
						((JBDailyRollingFileAppender) o).setDatePattern("'.'yyyy-MM-dd-HH");
					}
					((FileAppender) o).setLayout(new PatternLayout("%m%n"));
					((FileAppender) o).setThreshold(Level.INFO);
					((FileAppender) o).setAppend(true);
					((FileAppender) o).activateOptions();
					// The appender threshold and the logger level are both INFO, so logCsv's info
					// lines are written while debug lines are not.
					csvLog.addAppender((Appender) o);
					csvLog.setLevel(Level.INFO);
				}
			}

			if (isRotateOnStart()) {
				rotateLog();
			}
			if (isInProcess()) {
				setDebug(procDebug);
			}
			logDebug("== PROCESS START =======================================================");
		}
	}

	// Writes one semicolon-separated line: timestamp, profile, operation, structure, professional
	// id, INS, status, message. For example: time;alimentation;creation;S1;12345;INS;OK;id1,id2.
	// Any exception is swallowed so that logging never breaks the operation that calls it.
	public void logCsv(String profile, String operation, String etab, String rpps, String ins, String status, String message) {
		try {
			if (csvLog == null || !logAction(profile)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(csvSdf.format(new Date())).append(";");
			sb.append(profile).append(";");
			sb.append(operation).append(";");
			sb.append(etab).append(";");
			try {
				// keep only the part after the first '/' of the identifier
				int sep = rpps.indexOf('/');
				// sep > 0 means a leading slash is kept: "9999/12345" becomes "12345", while
				// "/12345" stays as it is. A null id throws inside this try and is printed as
				// "null".
				if (sep > 0) {
					rpps = rpps.substring(sep + 1);
				}
			} catch (Exception e) {}
			sb.append(rpps).append(";");
			sb.append(ins).append(";");
			sb.append(status).append(";");
			sb.append(message);
			csvLog.info(sb.toString());
		} catch (Exception e) {
		}
	}

	// Decides whether a CSV profile is logged. The dynamic property port.dmp.action-logged, when
	// set, takes precedence over loggedActions. An empty list logs everything. Otherwise the value
	// is split on ";" and matches "all" or the profile, ignoring case; "security;alimentation"
	// logs both of these and no other profile.
	private boolean logAction(String profile) {
		String la = getLoggedActions();

		if (DynamicConfigProperties.getProperty("port.dmp.action-logged") != null) {
			la = DynamicConfigProperties.getProperty("port.dmp.action-logged");
		}
		if (StringUtility.isEmpty(la)) {
			return true;
		}
		String actions[] = StringUtility.toArray(la, ";", true);
		for (int i = 0; i < actions.length; i++) {
			if ("all".equalsIgnoreCase(actions[i]) || profile.equalsIgnoreCase(actions[i])) {
				return true;
			}
		}
		return false;
	}
	
	// Loads the configuration through the parent class, then fills the structure id and LPS id
	// from the authentication certificate's OU when either is empty. It runs on every initialize
	// call.
	@Override
	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void setProperties() throws IOException {
		init();
		logDebug("setProperties");
		boolean procDebug = debug;
		super.setProperties();
		if (isInProcess()) {
			setDebug(procDebug);
		}

		/* reading information from certificate: idNatStructure & lpsId */
		String lid = "";
		// getLpsId failures are ignored so that an empty id simply triggers reading the
		// certificate.
		try {
			lid = getLpsId();
		} catch (Exception e) {}
		if (StringUtility.isEmpty(getIdNatStructure()) || StringUtility.isEmpty(lid)) {
			try {
				KeyStore ks = CertificateUtility.readCertificate(this.getAuthKeyFile(), this.getAuthPin());
				// check certificat
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
					String aliasName = e.nextElement();
					if (ks.isKeyEntry(aliasName)) {
						X509Certificate x509 = (X509Certificate) ks.getCertificate(aliasName);
						String ou = CertificateUtility.getPrincipalField(x509.getSubjectDN().toString(), "OU");
						logDebug("OU '" + ou + "' read from certificate " + this.getAuthKeyFile());
						if (StringUtility.isEmpty(getIdNatStructure())) {
							setIdNatStructure(ou);
							logDebug("idNatStructure set from OU '" + ou + "'");
						}
						// The LPS id is the OU with its non-digit characters turned into zeros;
						// see numerize.
						setRealLpsId(numerize(ou));
						lpsIdReadFromCert = true;
						logDebug("lspId set from OU '" + ou + "'");
					}
				}
			} catch (IOException e) {
				generalError = e;
				logDebug("error reading OU from certificate", e);
				throw e;
			} catch (Exception e) {
				generalError = e;
				logDebug("error reading OU from certificate", e);
				throw new IOException("error reading OU from certificate", e);
			}
		}
	}

	// Keeps the length and replaces every non-digit with '0'. For example "AB123" becomes "00123"
	// and "1A2" becomes "102".
	private String numerize(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				sb.append(s.charAt(i));
			} else {
				sb.append("0");
			}
		}
		return sb.toString();
	}

	// Also stores the file's path as cdaFilePath, which turns keepCdaFile on for this instance.
	@MethodParameterNames("cdaFile")
	@MethodReturnName("report")
	public String getSchematronReport(File file) throws Exception {
		setCdaFilePath(file.getAbsolutePath());
		ClinicalDocumentDocument1 cda = ClinicalDocumentDocument1.Factory.parse(file);
		return getSchematronReport(cda);
	}

	@MethodParameterNames("cda")
	@MethodReturnName("report")
	public String getSchematronReport(ClinicalDocumentDocument1 cda) throws Exception {
		CDAValidator cv = new CDAValidator();
		cv.setDmpPort(this);
		cv.setDebug(debug);
		cv.setAbortOnError(false);
		// A millisecond timestamp, used with the current CDA file path to derive a working file
		// path.
		String numericUid = new Long(System.currentTimeMillis()).toString();
		String cdaPath = Utilities.computeCdaPath(getCdaFilePath(), numericUid, 1);
		logDebug("cdaPath=" + cdaPath);
		File f = new File(cdaPath);
		boolean delete = false;
		// The CDA is written to that path only when no file exists there, and only a file written
		// here is deleted afterwards. An existing file is validated as it is and kept.
		if (!f.exists()) {
			String xml = Utilities.toXml(cda);
			PrintWriter pw = new PrintWriter(f);
			pw.write(xml);
			pw.flush();
			pw.close();
			delete = true;
		}
		try {
			cv.validate(cda.getClinicalDocument(), cdaPath);
			return cv.getSchematronReport();
		} catch (Exception e) {
			logDebug("getSchematronReport error", e);
			return cv.getSchematronReport();
		} finally {
			if (delete) {
				f.delete();
			}
		}
	}

	@MethodParameterNames("cdaFile")
	@MethodReturnName("cdaErrors")
	public String getCdaError(File file) throws Exception {
		setCdaFilePath(file.getAbsolutePath());
		ClinicalDocumentDocument1 cda = ClinicalDocumentDocument1.Factory.parse(file);
		return getCdaError(cda);
	}

	// Same steps as getSchematronReport, but returns the validator's CDA error text; on failure
	// the errors collected so far are returned.
	@MethodParameterNames("cda")
	@MethodReturnName("cdaErrors")
	public String getCdaError(ClinicalDocumentDocument1 cda) throws Exception {
		CDAValidator cv = new CDAValidator();
		cv.setDmpPort(this);
		cv.setDebug(debug);
		cv.setAbortOnError(false);
		String numericUid = new Long(System.currentTimeMillis()).toString();
		String cdaPath = Utilities.computeCdaPath(getCdaFilePath(), numericUid, 1);
		File f = new File(cdaPath);
		boolean delete = false;
		if (!f.exists()) {
			String xml = Utilities.toXml(cda);
			PrintWriter pw = new PrintWriter(f);
			pw.write(xml);
			pw.flush();
			pw.close();
			delete = true;
		}
		try {
			cv.validate(cda.getClinicalDocument(), cdaPath);
			return cv.getCdaErrors();
		} catch (Exception e) {
			logDebug("getCdaError error", e);
			return cv.getCdaErrors();
		} finally {
			if (delete) {
				f.delete();
			}
		}
	}

	// One-way switch; no method in this class sets it back to false.
	public void disableCdaValidation() {
		cdaValidationDisabled = true;
	}

	@MethodInvisible(value = "true")
	public boolean isCdaValidationDisabled() {
		return cdaValidationDisabled;
	}

	@MethodInvisible(value = "true")
	public boolean isCheckIdentityDisabled() {
		return checkIdentityDisabled;
	}

	/**
	 * Set to true to skip the check of the DMP identity against the local identity.
	 * @param checkIdentityDisabled
	 */
	@MethodInvisible(value = "true")
	public void setCheckIdentityDisabled(boolean checkIdentityDisabled) {
		this.checkIdentityDisabled = checkIdentityDisabled;
	}

	@MethodParameterNames("clinicalDocument")
	@MethodReturnName("clinicalDocument")
	public ClinicalDocumentDocument1 fillCda(ClinicalDocumentDocument1 cda) throws Exception {
		return fillCda(null, cda);
	}

	// Completes a CDA the way a submission would, without sending it. The submitter is copied into
	// the CDA, or read from it when null. A register request is then built and discarded, and the
	// CDA is returned as that call leaves it.
	@MethodParameterNames("submitter clinicalDocument")
	@MethodReturnName("clinicalDocument")
	public ClinicalDocumentDocument1 fillCda(Submitter sub, ClinicalDocumentDocument1 cda) throws Exception {
		init();
		try {
			// Sets submitter and writes the completed national id back into sub before transform
			// copies sub into the CDA.
			normalizeSubmitter(sub);
			if (sub == null) {
				sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
			} else {
				transfSubmitter.transform(sub, cda);
			}

			submitter = sub;
			logDebug("==> NOTD createCda ====================");

			setPatientINS(RequestFactory.getPatientINS(cda));
			// Loads configuration and keys before the request factory runs, even though nothing is
			// sent here.
			initialize("repository");
			RequestFactory.createRegisterDocumentSetRequest(new ClinicalDocumentDocument1[] { cda }, new String[] { "" }, this, false);
			if (internalDebug) {
				logDebug("CDA APRES=\n" + Utilities.toXml(cda));
			}
			return cda;
		} catch (Throwable e) {
			logDebug("error in fillCda", e);
			throw e;
		}
	}

	@MethodParameterNames("clinicalDocument mask")
	@MethodReturnName("documentId")
	public String cdaProvideAndRegisterDocument(ClinicalDocumentDocument1 cda, String mask) throws Exception {
		init();
		ClinicalDocumentDocument1[] cdaArray = new ClinicalDocumentDocument1[1];
		processCdaDocument = true;
		try {
			cdaArray[0] = cda;
			String[] maskArray = new String[1];
			maskArray[0] = mask;

			String ids[] = cdaProvideAndRegisterDocumentSet(null, cdaArray, maskArray);
			return ids[0];
		} finally {
			processCdaDocument = false;
		}
	}

	@MethodParameterNames("submitter clinicalDocument mask")
	@MethodReturnName("documentId")
	public String cdaProvideAndRegisterDocument(Submitter sub, ClinicalDocumentDocument1 cda, String mask) throws Exception {
		init();
		ClinicalDocumentDocument1[] cdaArray = new ClinicalDocumentDocument1[1];
		submitter = sub;
		logDebug("cdaProvideAndRegisterDocument(1) submitter:\n" + submitter);
		cdaArray[0] = cda;
		String[] maskArray = new String[1];
		maskArray[0] = mask;

		String ids[] = cdaProvideAndRegisterDocumentSet(sub, cdaArray, maskArray);
		return ids[0];
	} 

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
		// processCdaDocument is set for the duration of the call and reset in finally, whatever
		// the outcome.
		init();
		processCdaDocument = true;
		try
		{
			return cdaProvideAndRegisterDocumentSet(null, clinicalDocumentArray, maskArray);
		} finally
		{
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
		// Results of the previous submission are cleared first so that getRetourDmp reports only
		// this one.
		identifiers.clear();
		responseError = null;
		cdaXsdValidationErrors = null;
		cdaSchematronValidationErrors = null;
		cdaSchematronReport = null;
		cdaValidationErrors = null;
				
		init();
		
		currentTransactionName = "TD2.1";
		currentTransactionType = "CREATION";
		boolean requestDone = false;// we only want to display CDA on errors before the request is built
		try
		{
			// Type 1 is the publisher licence; without it a LicenseException leaves through the
			// first catch.
			checkLicense(1);
			normalizeSubmitter(sub);
			
			// With no submitter, it is read from the first CDA only. A given submitter is instead
			// written into every CDA of the set.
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

			// Temporary file names are collected before the request is built; they are deleted
			// after a successful response unless keepFile is set.
			String [] docFile = new String[ clinicalDocumentArray.length ]; 
			for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
				docFile[ i ] = RequestFactory.getFileName(clinicalDocumentArray[i].getClinicalDocument());
			
			// The first CDA supplies the patient INS used for the request, the VIHF and the CSV
			// line.
			setPatientINS(RequestFactory.getPatientINS(clinicalDocumentArray[0]));
			initialize("repository");
	
			ProvideAndRegisterDocumentSetRequestType request = RequestFactory.createRegisterDocumentSetRequest(clinicalDocumentArray, maskArray, this, false);
			lastRequest = request;
			lastCdaSent = clinicalDocumentArray[0];
			
			if ( internalDebug )
					logDebug("CDA APRES=\n" + Utilities.toXml(clinicalDocumentArray[0]));
			logDebug("DocumentSetRequestType\n" + Utilities.jaxb2String(request.getSubmitObjectsRequest())); //$NON-NLS-1$
			requestDone = true;
	
			// In test mode the CDA root ids are returned without sending, and the finally cleanup
			// below still runs.
			if (!useDmp)
			{// flag for test
				String [] ids = new String[ clinicalDocumentArray.length ];
				for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
				{
					ids[ i ] = clinicalDocumentArray[i].getClinicalDocument().getId().getRoot();
				}
				
				return ids;
			}
			// The VIHF urn is taken from the first CDA before the call, and the VIHF text is kept
			// for getRetourDmp.
			RequestFactory.setVIHFUrn(handler.getVIHF(), clinicalDocumentArray[0]);
			logDebug("VIHF is : " + handler.getVIHF());
			vihfAsString = handler.getVihfString();
			
			// The cast holds because initialize("repository") above left the repository binding in
			// provider.
			DocumentRepositoryPortType repo = (DocumentRepositoryPortType)provider;
			RegistryResponseType response = repo.documentRepositoryProvideAndRegisterDocumentSetB(request);
			// If the VIHF text was still empty before the call, it is read again after the
			// exchange.
			if ( StringUtility.isEmpty( vihfAsString ) )
				vihfAsString = handler.getVihfString();
			lastResponse = response; // kept even if checkRegistryResponse() fails
			logDebug("RegistryResponseType\n" + Utilities.jaxb2String(response)); //$NON-NLS-1$
			checkRegistryResponse(response,"dmp-provide",getPatientINS()); //$NON-NLS-1$
			// Deletion happens only after checkRegistryResponse passed, so files are kept for
			// inspection when the registry rejects the set.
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
			// The CSV message is the list of root ids joined by commas.
			logCsv("alimentation","creation",getIdNatStructure(),sub.getIdNatUtilisateur(),getPatientINS(),"OK",StringUtility.ToString(ids,","));
			
			}
			finally {
				// close and delete the temporary CDA files and clear the setId holding their path
				if ( !isProcessCdaDocument() )
				for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
					if ( clinicalDocumentArray[i].getClinicalDocument().getSetId() != null )
					{
						// The shared list is cleared after the first CDA with a setId, so
						// temporary streams are closed only once per call.
						for(InputStream itmp:temporaryCdaFiles)
						{
						try {itmp.close();} catch (Exception e){}
						}
						temporaryCdaFiles.clear();

						if ( !keepCdaFile )
						{
							// The assigning authority name of the setId carries the temporary file
							// path; it is removed with the setId so that the caller's CDA comes
							// back without them.
							File tmpCDA2Send = new File(clinicalDocumentArray[i].getClinicalDocument().getSetId().getAssigningAuthorityName());
							tmpCDA2Send.delete();
						}
						// Each removal has its own try so that a failure in one does not stop the
						// other, and neither hides the original error.
						try{clinicalDocumentArray[i].getClinicalDocument().getSetId().unsetAssigningAuthorityName();} catch (Exception e1){ logDebug("error (in finally) for unsetAssigningAuthorityName for cda " + i + " : " + e1.toString());}
						try{clinicalDocumentArray[i].getClinicalDocument().unsetSetId();} catch (Exception e) { logDebug("error (in finally) for unsetSetId for cda " + i + " : " + e.toString()); }
					}
			}
			// Root ids are read again after cleanup and are the method's result; the setId changes
			// do not affect the id.
			String [] ids = new String[ clinicalDocumentArray.length ];
			for(int i = 0 ; i < clinicalDocumentArray.length ; i++ )
			{
				ids[ i ] = clinicalDocumentArray[i].getClinicalDocument().getId().getRoot();
				logDebug("cdaProvideAndRegisterDocumentSet: rootId["+i+"]=" + ids[ i ]);
			}

			return ids;

		} catch ( LicenseException e)
		{
			// LicenseException is logged by message only, with no stack trace, and is stored as
			// responseError like other failures.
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
			// The error is stored in responseError so that getRetourDmp reports FAILED with its
			// message.
			responseError = e;
			logDebug("error in cdaProvideAndRegisterDocumentSet", e);//$NON-NLS-1$
						
			try {
				// The CDA XML is dumped only when the failure happened before the request was
				// built, since after that the request was already logged.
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
		// The replaced document is looked up by the CDA's own root id, so the new CDA must carry
		// the id of the document it replaces. The registry uuid is found by cdaQueryRegistry.
		init();
		processCdaDocument = true;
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
			// cdaQueryRegistry checks the licence, stores the submitter, sets the transaction name
			// to TD3.1 and switches to the registry port; the five-argument overload then switches
			// back to the repository.
			String uuid = cdaQueryRegistry(sub, getPatientINS(),documentId);
			if ( uuid == null )
			{ 
				throw new FaultException("dmp-replace-not-found",sequenceNumber,getPatientINS() + " : " + documentId); //$NON-NLS-1$ //$NON-NLS-1$
			}
			return cdaProvideAndReplaceDocument(sub, documentId, uuid, clinicalDocument, mask);
		} catch (Exception e)
		{
			responseError = e;
			// A readable "uuid … non trouve" RuntimeException replaces the not-found fault in
			// responseError for getRetourDmp, while the original fault is still thrown.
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
		// The CDA's own root id is the target; the caller supplies the uuid, so no registry lookup
		// is made.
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
				// In test mode null is returned instead of the root id, and the finally cleanup
				// still runs.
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

			// A rejected replacement throws here, before the temporary file is deleted and before
			// the CSV line is written.
			checkRegistryResponse(response,"dmp-replace",getPatientINS()); //$NON-NLS-1$
			if ( !keepFile && docFile != null)
			{
				try{
					File f = new File(docFile);
					f.delete();
				} catch ( Exception e ) {}
			}
			// The CSV message has the form "old id -> new id".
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
			// Returns the new CDA's root id, not the id of the document it replaced.
			return clinicalDocument.getClinicalDocument().getId().getRoot();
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
		// The submitter comes from a new TransfSubmitter and may be empty; the INS and document id
		// are read from the CDA.
		init();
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
		// Sends a stored query for the document and returns the uuid of the first object found, or
		// null when there is none. Any non-success status ends in a FaultException.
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

			// In test mode null is returned, the same as "not found".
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
			try { requestId = response.getRequestId(); } catch( Exception e ) {/* non significant cause if undefined */}
			
			logDebug("Registry status=" + stat + " requestId=" + requestId ); //$NON-NLS-1$
			status = stat;
			// On success, status becomes "status / count". A count of 0 gives null; otherwise the
			// id of the first identifiable object is returned, even when there are several.
			if ( stat.endsWith(":Success") )
			{
				int num = response.getTotalResultCount().intValue();
				status = stat + " / " + num; //$NON-NLS-1$
				if ( num == 0 )
				{
					logDebug("cdaQueryRegistry returns null (status=" + status + ")"); //$NON-NLS-1$ //$NON-NLS-1$
					return null;
				}
				String uuid = ( (IdentifiableType)response.getRegistryObjectList().getIdentifiable().get(0).getValue()).getId();
				logDebug("cdaQueryRegistry returns " + uuid); //$NON-NLS-1$
				return uuid;
			}
			// A non-success status goes to checkRegistryResponse with the error list; that method
			// throws in every branch, so no value is returned after it.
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
        // Sends a Deprecate request for the uuid to the registry. The registry reports an error
        // when the document is already unpublished or unknown, and that becomes a FaultException.
        init();
        try {
            checkLicense(1);

            submitter = sub;
            currentTransactionName = "TD3.3";
            logDebug("cdaUnpublishDocument submitter:\n" + submitter);
            setPatientINS(ins);

            initialize("registry");
            // generation of the SubmitObjectsRequest of type Deprecate
            SubmitObjectsRequest request = RequestFactory.createUnpublishDocumentSetRequest(uuid, null, this);
            logDebug("SubmitObjectsRequest\n" + Utilities.jaxb2String(request));

            // In test mode it returns after logging the request, and no CSV line is written.
            if (!useDmp)
                return;

            // sending the SubmitObjectsRequest
            RegistryResponseType response = registryProvider.documentRegistryUpdateDocumentSet(request);
            logDebug("RegistryResponseType\n" + Utilities.jaxb2String(response));

            // checking the response
            checkRegistryResponse(response, "dmp-unpublish", ins + "/" + uuid);

            // The CSV operation is "suppression" with the uuid as message.
            logCsv("alimentation", "suppression", getIdNatStructure(), sub.getIdNatUtilisateur(), getPatientINS(), "OK", uuid);

        } catch (LicenseException e) {
            logDebug("DMP error in cdaUnpublishDocument : " + e.getMessage());
            throw e;
        } catch (Exception e) {
            logDebug("error in cdaUnpublishDocument", e);
            throw e;
        }
    }

    // A null response throws "<oper>-error". A status ending in ":Success" returns. Any other
    // status goes to the error-list overload.
    private void checkRegistryResponse(RegistryResponseType response, String oper, String ins) throws Exception {
        init();
        try {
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
                requestId = response.getRequestId();
            } catch (Exception e) {
            }

            logDebug("Registry status=" + stat + " requestId=" + requestId);
            status = stat;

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

    // Builds the fault message and always throws. The first registry error, when present, supplies
    // "errorCode - codeContext" and status becomes "stat / msg"; with an empty list the highest
    // severity is used. A ":Failure" status gives "<oper>-failure", every other status gives
    // "<oper>-error", and the request id is appended in both cases.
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
        if (stat.endsWith(":Failure")) {
            // MetaUtil.getErrorCode transforms the message before it is compared with the
            // system-error text below.
            msg = MetaUtil.getErrorCode(msg);
            // pour les erreurs systèmes, on ajoute les identifiants manquants du professionnel de santé
            if ("XDSRepositoryError - Une erreur systeme s'est produite".equals(msg)) {
                StringBuilder sb = new StringBuilder();
                // The get… methods return "MISSING …" markers for absent submitter fields. For a
                // system error, the missing ones are appended so the message shows what the server
                // lacked, for example "… (MISSING nomUtilisateur, MISSING codeProfession) (R1)".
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

            if (!StringUtility.isEmpty(requestId))
                msg += " (" + requestId + ")";
            // The failure message names the stored patient INS, while the "-error" branch below
            // uses the ins argument, which for queries is "ins/docId".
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
        // Delegates to RequestFactory.getPatientINS; it does not call setPatientINS.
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
        // A new TransfSubmitter is used here rather than the shared field; missing CDA fields
        // simply leave the submitter empty.
        init();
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
        // Reads the professional from an HPR record. First choice is the validator when it uses
        // codification "W" and its Code1, Libelle1, CodificationUtilisee1 and Code2 are all
        // present. Otherwise it falls back to the physician whose code type is "R", using either
        // the Nom or the Identite block.
        init();
        Submitter sub = null;

        DomMappedRecordImpl valideur = (DomMappedRecordImpl) record.getFirst("PAT01/OBR01/OBX01/OBX/Valideur");
        if (valideur != null && "W".equalsIgnoreCase((String) valideur.getFirstValue("CodificationUtilisee2")) && !StringUtility.isEmpty((String) valideur.getFirstValue("Code1")) && //
                !StringUtility.isEmpty((String) valideur.getFirstValue("Libelle1")) && //
                !StringUtility.isEmpty((String) valideur.getFirstValue("CodificationUtilisee1")) && //
                !StringUtility.isEmpty((String) valideur.getFirstValue("Code2"))) {

            sub = new Submitter();
            // The leading "/" marks a local id, which getIdNatUtilisateur prefixes with the
            // remapped structure id: "/123" with structure "1000" gives "3000/123".
            sub.setIdNatUtilisateur("/" + valideur.getFirstValue("Code1"));
            sub.setNomUtilisateur((String) valideur.getFirstValue("Libelle1"));
            sub.setPrenomUtilisateur((String) valideur.getFirstValue("CodificationUtilisee1"));
            sub.setCodeSpecialite((String) valideur.getFirstValue("Code2"));
            sub.setCodeProfession((String) valideur.getFirstValue("Libelle2"));
        } else {
            // Only reached when the validator is absent or incomplete.
            DomMappedRecordImpl medecin = (DomMappedRecordImpl) record.getFirst("PAT01/P/Medecins[TypeDeCode[1]=\"R\"]");
            if (medecin != null) {
                String s = (String) medecin.getFirstValue("Nom/NomDeFamille");
                if (!StringUtility.isEmpty(s)) {
                    sub = new Submitter();
                    sub.setIdNatUtilisateur("/" + medecin.getFirstValue("Code"));
                    sub.setNomUtilisateur((String) medecin.getFirstValue("Nom/NomDeFamille"));
                    sub.setPrenomUtilisateur((String) medecin.getFirstValue("Nom/Prenom"));
                    s = (String) medecin.getFirstValue("Nom/Diplome");
                    // Diplome holds "profession/speciality" and is split at the first "/":
                    // "10/SM26" gives profession "10" and speciality "SM26". Without a "/" after
                    // the first character, both stay unset.
                    if (s != null && s.indexOf('/') > 0) {
                        sub.setCodeProfession(s.substring(0, s.indexOf('/')));
                        sub.setCodeSpecialite(s.substring(s.indexOf('/') + 1));
                    }
                } else {
                    // The Identite variant is used only when Nom/NomDeFamille is empty.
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
        // Null when neither the validator nor an "R" physician with a family name is found.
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
        // Status is set as well, so getStatus and getRetourDmp report why the call failed.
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
        // Reads the submitter and INS from the CDA. When the CDA has no national user id, the
        // standard submitter is used so that the test can still be sent.
        init();
        Submitter sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
        String ins = RequestFactory.getPatientINS(cda);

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
        // Stays true until a response arrives. In the catch it decides whether a generic message
        // replaces the status and DMP message, so a parsed server outcome is never overwritten.
        boolean addMsgError = true;
        try {
            init();
            // Reset first, so a failed or inactive test leaves no identity from an earlier call.
            traitsStrictsFromTestAutorisation = null;
            checkLicense(1);
            currentTransactionName = "TD0.2";
            submitter = sub;
            logDebug("dmpTestAutorisation submitter:\n" + submitter);
            // A malformed INS is rejected locally with dmp-bad-ins before any request is built.
            checkIns(ins);
            setPatientINS(ins);
            initialize("patients");

            // generation of the PRPAIN201307UV02 request
            PRPAIN201307UV02 hl7creationMessage = Demographics.createHl7V3MessageView("TEST_EXST", this);
            lastTestExistsRequest = hl7creationMessage;
            logDebug("testExistenceDMP request " + patientProvider + "\n" + Utilities.jaxb2String(hl7creationMessage));

            // In test mode it returns true without storing an identity.
            if (!useDmp)
                return true;

            // sending the autorisation request
            PRPAIN201308UV02 response = patientProvider.patientGetDemographicsPRPAIN201307UV02(hl7creationMessage);
            addMsgError = false;
            lastTestExistsResponse = response;
            logDebug("testExistenceDMP response\n" + Utilities.jaxb2String(response));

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
                // An AA acknowledgement means the query itself succeeded; the query response code
                // then tells whether the record exists. NF means not found and OK means found, and
                // any other code returns true at the end of this branch.
                logDebug("DMP code=" + code);
                status = code;
                if ("NF".equals(code)) {
                    messageFromDmp = "DMP inexistant";
                    // A CSV security line is written for both the not-found and found outcomes,
                    // with the query code as status.
                    logCsv("security", "check", getIdNatStructure(), sub.getIdNatUtilisateur(), ins, code, messageFromDmp);
                    FaultException fx = new FaultException("dmp-test-auth-not-found", sequenceNumber, ins);
                    logDebug("DMP inexistant");
                    // if dmp do not exist
                    throw fx;
                } else if ("OK".equals(code)) {
                    // Patient status of the record. "terminated" raises dmp-test-auth-closed, any
                    // value other than "active" raises dmp-test-auth-inactive, and "active" goes
                    // on to the authorization check.
                    String stat = response.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getStatusCode().getCode();
                    logCsv("security", "check", getIdNatStructure(), sub.getIdNatUtilisateur(), ins, code, stat);
                    status = code + " / " + stat;
                    // if dmp is not active
                    if ("terminated".equals(stat)) {
                        messageFromDmp = "DMP fermé";
                        try {
                            // on va essayer de lire le ReasonOf
                            List<MFMIMT700711UV01Reason> rof = response.getControlActProcess().getReasonOf();
                            // Each reason with a detected issue overwrites messageFromDmp, so the
                            // last one is kept as "code / text". Any parsing error keeps the plain
                            // closed message.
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
                            // Identity extraction is best effort: a failure is only logged and the
                            // result is left null, which getRetourDmp then reports as a failed
                            // existence test.
                            TraitsStricts ts = IdentityChecker.getIdentity(patient);
                            traitsStrictsFromTestAutorisation = ts;
                            logDebug("TraitsStricts=" + ts);
                        } catch (Exception e) {
                            logDebug("error extracting TraitsStricts", e);
                        }

                        // Returns false when an AUTORISATION attention line has a value other than
                        // VALIDE. The record exists, but this professional lacks authorization.
                        for (MCCIMT000300UV01AttentionLine att : response.getAttentionLine()) {
                            if ("AUTORISATION".equals(att.getKeyWordText().getCode()) && !((CV) att.getValue()).getCode().equals("VALIDE"))
                                return false;
                        }

                        return true;
                    }
                }
                return true;

            } else {
                // error
                logDebug("Test d'existence en échec");
                // A non-AA acknowledgement is reported from its first detail as "code / text", and
                // status is set before throwing.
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
            // Only failures raised before a response arrived, such as a bad INS or a transport
            // error, replace the status with the generic TD0.2 message.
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
        // Submitter and INS come from the CDA with no standard-submitter fallback, unlike
        // dmpTestAutorisation.
        Submitter sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
        String ins = RequestFactory.getPatientINS(cda);
        return dmpReadPatient(sub, ins);
    }

    
    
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
        try {
        // Same query and checks as dmpTestAutorisation, but it returns the patient element. Query
        // codes other than NF and OK give null, and nothing is stored in
        // traitsStrictsFromTestAutorisation.
        init();
        checkLicense(1);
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
        
        // In test mode null is returned.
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
        if ("NF".equals(code)) {
            FaultException fx = new FaultException("dmp-read-patient-not-found", sequenceNumber, ins);
            logDebug("DMP inexistant");
            throw fx;
        } else if ("OK".equals(code)) {
            // Only OK continues to the status checks; a closed or inactive record throws just as
            // in dmpTestAutorisation.
            logDebug("DMP existant");
        } else
            return null;

        // check if DMP is active
        String stat = response.getControlActProcess().getSubject().get(0)
            .getRegistrationEvent().getSubject1().getPatient().getStatusCode().getCode();
        status= code + " / " + stat;
        if ("terminated".equals(stat)) {
            FaultException fx = new FaultException("dmp-read-patient-closed", sequenceNumber, ins + " : " + stat);
             logDebug("DMP closed " + stat);
             throw fx;
        }

        if (!"active".equals(stat)) {
            FaultException fx = new FaultException("dmp-read-patient-inactive", sequenceNumber, ins + " : " + stat);
            logDebug("DMP inactive " + stat);
            throw fx;
        }

        PRPAMT201303UV02Patient patient =
            response.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();

        // The identity is extracted here only for the log; any exception it raises propagates to
        // the caller.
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
        // Requires the creator licence (type 2) and sends the CNSLT_DATA query. The raw response
        // is returned for getIdentity, getDmpBean or IdentityChecker to read.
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
        
        // In test mode null is returned; dmpRead then yields null through getDmpBean.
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

        if (!response.getAcknowledgement().get(0).getTypeCode().equals(AcknowledgementType.AA)) {
            logDebug("Consultation en échec");

            String errCode = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getCode().getCode();
            String errMsg = response.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getText().getContent();
            // Unlike the other queries, status carries the "dmp-view-error:" prefix.
            status = "dmp-view-error: " + errCode + " / " + errMsg;

            throw new FaultException("dmp-view-error", sequenceNumber, ins + " : " + errCode + " : " + errMsg);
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
       // Downloads the patient access form from accessParamUrl, fills its fields and returns the
       // saved PDF bytes. The map keys are form field names and must match the field labels of the
       // downloaded PDF exactly.
       init();
       
        // download the form and fill its fields
        String pdf = Utilities.downloadPatientForm(accessParamUrl, null);
        
        PdfForm form = new PdfForm(pdf);
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("Identifiant", login);
        map.put("Civilité, Prénom, NOM", identity);
        map.put("INS", ins);
        // The date field is today's date in day/month/year form.
        map.put("Date", frDate.format(new Date()));
        map.put("Password Temporaire", pass);        
        form.setValues(map);
        return form.save();
   }
    
   
   
   // Builds "prefix. given spouse birth" from the first name of the first subject, for example "M.
   // Jean DUPONT MARTIN". The prefix gets a dot only if it lacks one. A missing given part is
   // appended as the text "null"; a missing spouse part is left out.
   public String getIdentity(PRPAIN201308UV02 pat) throws Exception {
        init();
        // Reads the first name of the first subject's patient. Missing elements along the path
        // throw, and the caller's catch handles the exception.
        List parts = (pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getName().get(0)).getContent();
        int sz = parts.size();
        
        String given= null;
        String prefix= null;
        String spouse= null;
        String birth= null;
        for (int i = 0; i < sz; i++) {
            // Parts that are not JAXB elements, such as text between elements, are skipped.
            if (!(parts.get(i) instanceof JAXBElement)) continue;
            ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
           
            if (name instanceof EnPrefix)
                prefix= name.getContent();
            else if (name instanceof EnGiven)
                given= name.getContent();
            else if (name instanceof EnFamily) {
               EntityNamePartQualifier qual= null;
               // Only the first qualifier counts: SP marks the spouse name, and any other
               // qualifier or none marks the birth name.
               if ( (name.getQualifier() != null) && (name.getQualifier().size() > 0))
                    qual= name.getQualifier().get(0);
               if ( (qual !=null) && qual.equals(EntityNamePartQualifier.SP))
                   spouse= name.getContent();
               else
                   birth= name.getContent();
            }
        }
        StringBuilder sb= new StringBuilder();
        if (prefix != null) { sb.append(prefix); if (! prefix.endsWith(".")) sb.append('.');  sb.append(' ');   }
        sb.append(given);
        if (spouse != null) sb.append(' ').append(spouse);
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
        // how = true adds the authorization for this professional; dmpRemoveAuthorization passes
        // false.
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
        // Submitter and INS come from the CDA, and the INS is still checked by
        // updateAuthorization.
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

    // Adds (how = true, AJOUT) or removes (SUPPRESSION) the current professional's authorization
    // on the patient's record. DMPOk returns normally. DMPClosed, DMPAuthorizationNotFound and
    // DMPPatientNotFound each raise a named fault whose cause holds "status / context". Any other
    // status returns normally.
    private void updateAuthorization(Submitter sub, String ins, boolean how) throws Exception {
        try {
        checkLicense(1);
        checkIns(ins);
        submitter = sub;
        currentTransactionName= "TD0.3";
        logDebug("updateAuthorization submitter:\n" + submitter);
        
        // The test-mode check comes before the INS is stored and the port is set up, so in test
        // mode only the licence and INS checks run.
        if ( ! useDmp) {
            logDebug("updAuthorization skipped as useDmp is false");
            return;
        }
        
        setPatientINS(ins);
        initialize("habilitations");
        logDebug("updAuthorization provider " + habilitationProvider + " how " + how);
        
        ActionType action = how ? ActionType.AJOUT : ActionType.SUPPRESSION;
        
        // The second argument is passed as null.
        WebServiceResponse response = habilitationProvider.setAuthorization(action, null);
        
        if (response == null) {
            String msg = "No response from server";
            status = msg;
            FaultException fx = new FaultException("dmp-update-auth", sequenceNumber, ins + " : " + msg);
            logDebug("Erreur update authorization " + msg);
            throw fx;
        }

        // status is "status / context" whatever the outcome, so getStatus shows it even after a
        // fault.
        status = response.getStatus() + " / " + response.getContext();
        logDebug("updAuthorization retour : status=" + response.getStatus()
                + " context=" + response.getContext());

        String stat = response.getStatus();
        if (! "DMPOk".equals(stat)) {
            
            if ("DMPClosed".equals(stat)) {
                FaultException fe= new FaultException("dmp-authorize-inactive", sequenceNumber, ins);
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
        // Converts the request bean into a DmpBean and then into a Dmp through the other
        // overloads.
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
        // The update copies only the patient and the two opposition flags, not the DMP date that
        // dmpCreate copies.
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
        // Requires the creator licence. A given submitter receives the completed national id and
        // is written into the patient; a null one is read from the patient.
        normalizeSubmitter(sub);
        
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
        // setPatientINS completes a 20-character INS with its two-digit key, so the patient may
        // leave here with a 22-character INS.
        dmp.getPatient().getAdministrative().setSubjectId( getPatientINS() );
        
        // validate the patient data
        try {
            // Local validation failures are wrapped in dmp-update-patient with the original as
            // cause, before any port is built.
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
        
        // In test mode null is returned after the message was built and logged.
        if ( ! useDmp) return null;

        PRPAIN201314UV02ResponseType response = patientProvider.patientRevisePRPAIN201314UV02(hl7updateMessage);
        if (response == null) {
            String msg = "No response from server";
            status = msg;
            FaultException fx = new FaultException("dmp-update", sequenceNumber,  getPatientINS() + " : " + msg);
            logDebug("Erreur update DMP " + msg);
            throw fx;
        }

        logDebug("updateDMP response\n" + Utilities.jaxb2String(response.getPRPAIN201315UV02()));

        // A missing 201315 part is the failure signal; the error is then read from the first
        // detail of the 201316 acknowledgement.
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
        // Converts the request bean into a DmpBean and then into a Dmp through the other
        // overloads.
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
        // Only creation copies the DMP date from the bean.
        dmp.setDateDmpOk(dmpBean.getDateDmpOk());
        dmp.setBriseGlaceOk(dmpBean.getBriseGlaceOk());
        dmp.setUrgenceOk(dmpBean.getUrgenceOk());
       
       return dmpCreate(sub, dmp);
    }
	
	@MethodParameterNames("submitter dmp otpChannel")
	@MethodReturnName("demographicData")
	public PRPAIN201313UV02 dmpCreate(Submitter sub, Dmp dmp)
			throws Exception {
		// Creates the patient's record. It follows the dmpUpdate steps, with transaction TD1.1,
		// the 201311 create message and a creation-specific response check.
		init();
		try {
			checkLicense(2);
			this.normalizeSubmitter(sub);
			if (sub == null) {
				sub = (Submitter) transfSubmitter.transform(
						dmp.getPatient(), new Submitter());
			}
			else {
				transfSubmitter.transform(sub,
						dmp.getPatient());
			}
			this.submitter = sub;
			this.currentTransactionName = "TD1.1";
			this.logDebug("dmpCreate submitter:\n"+ this.submitter);
			// The INS is completed with its key by setPatientINS and written back, so the create
			// message carries the 22-character value.
			this.setPatientINS(dmp.getPatient().getAdministrative()
					.getSubjectId());
			dmp.getPatient().getAdministrative()
					.setSubjectId(this.getPatientINS());
			try {
				dmp.getPatient().check();
			}
			catch(Exception x) {
				FaultException fx = new FaultException("dmp-create-patient",
						this.sequenceNumber, this.getPatientINS());
				fx.initCause(x);
				throw fx;
			}
			this.currentTransactionName = "TD1.1";
			this.initialize("patients");
			PRPAIN201311UV02 hl7creationMessage = Demographics
					.createHl7V3MessageCreate(dmp, this);
			this.logDebug("createDMP request " + this.patientProvider + "\n"
					+ Utilities.jaxb2String(hl7creationMessage));
			if (! this.useDmp) return null;
			PRPAIN201311UV02ResponseType response = this.patientProvider
					.patientAddPRPAIN201311UV02(hl7creationMessage);
			if (response == null) {
				String msg = "No response from server";
				this.status = msg;
				FaultException fx = new FaultException("dmp-create",
						this.sequenceNumber, this.getPatientINS() + " : "
								+ msg);
				this.logDebug("Erreur create DMP " + msg);
				throw fx;
			}
			this.logDebug("createDMP response\n"
					+ Utilities.jaxb2String(response.getPRPAIN201312UV02())
					+ "\n"
					+ Utilities.jaxb2String(response.getPRPAIN201313UV02()));
			// A missing 201312 part is treated as a business failure, and the error is read from
			// the first detail of the 201313 acknowledgement. The fault carries "code / message"
			// as its cause.
			if (response.getPRPAIN201312UV02() == null) {
				this.logDebug("Creation en \u00e9chec");
				// erreur metier
				String errCode = response
						.getPRPAIN201313UV02().getAcknowledgement().get(0)
						.getAcknowledgementDetail().get(0).getCode().getCode();
				String errMsg = response
						.getPRPAIN201313UV02().getAcknowledgement().get(0)
						.getAcknowledgementDetail().get(0).getText().getContent();
				this.status = errCode + " / " + errMsg;
				FaultException fx = new FaultException("dmp-create-error",
						this.sequenceNumber, this.getPatientINS() + " : "
								+ errCode + " : " + errMsg);
				fx.initCause(new RuntimeException(errCode + " / " + errMsg));
				throw fx;
			}
			this.status = "DMP Created";
			return response.getPRPAIN201313UV02();
		} catch (LicenseException e) {
			this.logDebug("DMP error in dmpCreate : " + e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in dmpCreate", e);
			throw e;
		}
	}

	@MethodParameterNames("submitter patientIns otpEmail otpSms")
	@MethodReturnName("patientFormFilePath")
	public PatientAccessBean webAccessCreate(Submitter sub, String ins, String email,
			String sms) throws Exception {
		// Creates the patient's web access with a one-time-password channel, reads the identity
		// back with dmpView and returns login, password, identity and optionally a base64 PDF. A
		// second SMS channel is added afterwards when both addresses are given.
		this.init();
		try {
			this.checkLicense(2);
			this.checkIns(ins);
			this.submitter = sub;
			this.currentTransactionName = "TD1.5a";
			this.logDebug("webAccessCreate submitter:\n"+ this.submitter);
			PatientAccessResponse response = null;
			// In test mode null is returned before the INS is stored or the port is built.
			if (! this.useDmp) return null;
			this.setPatientINS(ins);
			PatientAccessBean pab = null;
			boolean addSms = false;
			// Every exception thrown inside this block, the address checks included, leaves as a
			// dmp-server-error fault that carries it as cause.
			try {
				this.initialize("patientsSpecific");
				boolean didit = false;
				// mail
				if (!StringUtility.isEmpty(email)
						&& !EmailValidator.getInstance().isValid(email)) {
					this.status = "invalid email address";
					this.logDebug("Erreur create webaccess " + this.status);
					throw new FaultException("dmp-bad-email",
							this.sequenceNumber, this.status);
				}
				if (!StringUtility.isEmpty(sms)
						&& !Utility.checkMobilePhoneNumber(sms)) {
					this.status = "invalid sms number";
					this.logDebug("Erreur create webaccess " + this.status);
					throw new FaultException("dmp-bad-sms",
							this.sequenceNumber, this.status);
				}
				// Email is preferred as the first channel. When only an SMS number is given,
				// access is created on SMS.
				if (!StringUtility.isEmpty(email)) {
					response = this.specificProvider.createPatientAccess(
							OtpChannelTypeEnum.EMAIL, email);
					didit = true;
				}
				if (!StringUtility.isEmpty(sms)) {
					if (!didit) {
						response = this.specificProvider.createPatientAccess(
							OtpChannelTypeEnum.SMS, sms);
					}
					else {
						addSms = true; // add OTP sms after 1rt createAccess()
					}
				}
			} catch (Exception e) {
				FaultException fx = new FaultException("dmp-server-error",
						this.sequenceNumber, ins + " : " + e);
				fx.initCause(e);
				throw fx;
			}
			if (response == null) {
				this.logDebug("aucune r\u00e9ponse du serveur");
				String msg = "No response from server";
				this.status = msg;
				FaultException fx = new FaultException("dmp-create-web-access",
						this.sequenceNumber, ins + " : " + msg);
				throw fx;
			}
			String stat = response.getStatus();
			String rcontext = response.getContext();
			this.status = stat;
			this.logDebug("createPatientAccess status: " + stat);
			// Any status other than DMPOk, ignoring case, raises dmp-create-access-error with
			// "status / context" as cause.
			if (!stat.equalsIgnoreCase("DMPOk")) {
				if (this.debug) {
					this.logDebug("createPatientAcces en \u00e9chec");
					this.logDebug("context: " + response.getContext());
				}
				// erreur metier
				FaultException fx = new FaultException("dmp-create-access-error",
						this.sequenceNumber,
						ins + " : " + response.getContext());
				fx.initCause(new RuntimeException(stat + " / " + rcontext));
				throw fx;
			}
			if (this.debug) {
				this.logDebug("createPatientAcces r\u00e9ussie");
				this.logDebug("login: " + response.getLogin());
				// The password is masked in the log even in debug mode.
				this.logDebug("pass: ******");
			}
			pab = new PatientAccessBean();
			pab.setIns(ins);
			pab.setLogin(response.getLogin());
			pab.setPassword(response.getPassword());

			// A second exchange: dmpView needs licence type 2 and leaves provider on the patients
			// port.
			PRPAIN201308UV02 result = this.dmpView(sub, ins);

			pab.setIdentity(this.getIdentity(result));

			if (!this.disabledPdfCreationOnCreateWebAccess) {
				// pdf field is optional
				try {
					byte[] pdf = this.createAccessPdf(pab.getIns(), pab.getIdentity(),
							pab.getLogin(), pab.getPassword());
					// The PDF is optional: a failure is only logged and pdf stays unset.
					pab.setPdf(new String(Base64Coder.encode(pdf)));
				} catch (Exception e) {
					this.logDebug(
							"error while creating web access PDF for ins "
									+ pab.getIns() + " : ", e);
				}
			}

			// Adding the second channel happens after the access exists. Its failure does not fail
			// the call and is reported through otpWarning.
			if (addSms) {
				try {
					this.updateOTP(sub, ActionTypeEnum.AJOUT, OtpChannelTypeEnum.SMS, ins, sms);
				}
				catch(Exception e) {
					if (this.debug)
						this.logDebug("ajout 2eme canal OTP (sms) en \u00e9chec : " + e.toString());
					pab.setOtpWarning("Erreur ajout canal OTP sms pour " + sms + " : " + e.toString());
				}
			}
			
			return pab;
		}  catch (LicenseException e) {
			this.logDebug("DMP error in webAccessCreate for ins=" + ins + " : "
					+ e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in webAccessCreate for ins=" + ins, e);
			throw e;
		}
	}
	

	@MethodParameterNames("submitter patientIns otpChannel")
	public void webAccessAddOTP(Submitter sub, String ins, String val)
			throws Exception {
		this.init();
		this.submitter = sub;
		OtpChannelTypeEnum chan = null;
		if (val.indexOf('@') > 0) {
			chan = OtpChannelTypeEnum.EMAIL;
		}
		else {
			chan = OtpChannelTypeEnum.SMS;
		}
		this.updateOTP(sub, ActionTypeEnum.AJOUT, chan, ins, val);
	}

	@MethodParameterNames("submitter patientIns otpChannel")
	public void webAccessUpdateOTP(Submitter sub, String ins, String val)
			throws Exception {
		this.init();
		this.submitter = sub;
		OtpChannelTypeEnum chan = null;
		if (val.indexOf('@') > 0) {
			chan = OtpChannelTypeEnum.EMAIL;
		}
		else {
			chan = OtpChannelTypeEnum.SMS;
		}
		this.updateOTP(sub, ActionTypeEnum.MODIFICATION, chan, ins, val);
	}

	@MethodParameterNames("submitter patientIns")
	public void webAccessDeleteEmailOTP(Submitter sub, String ins)
			throws Exception {
		this.init();
		// The value is null for a deletion; only the channel matters.
		this.updateOTP(sub, ActionTypeEnum.SUPPRESSION, OtpChannelTypeEnum.EMAIL, ins,
				null);
	}
	
	@MethodParameterNames("submitter patientIns")
	public void webAccessDeleteSmsOTP(Submitter sub, String ins)
			throws Exception {
		this.updateOTP(sub, ActionTypeEnum.SUPPRESSION, OtpChannelTypeEnum.SMS, ins,
				null);
	}

	
	@MethodParameterNames("submitter patientIns email")
	public void webAccessAddEmailOTP(Submitter sub, String ins, String email)
			throws Exception {
		this.init();
		this.updateOTP(sub, ActionTypeEnum.AJOUT, OtpChannelTypeEnum.EMAIL, ins, email);
	}

	@MethodParameterNames("submitter patientIns sms")
	public void webAccessAddSmsOTP(Submitter sub, String ins, String sms)
			throws Exception {
		this.updateOTP(sub, ActionTypeEnum.AJOUT, OtpChannelTypeEnum.SMS, ins, sms);
	}

	@MethodParameterNames("submitter patientIns email")
	public void webAccessModifyEmailOTP(Submitter sub, String ins, String email)
			throws Exception {
		this.init();
		this.updateOTP(sub, ActionTypeEnum.MODIFICATION, OtpChannelTypeEnum.EMAIL, ins, email);
	}

	@MethodParameterNames("submitter patientIns sms")
	public void webAccessModifySmsOTP(Submitter sub, String ins, String sms)
			throws Exception {
		this.updateOTP(sub, ActionTypeEnum.MODIFICATION, OtpChannelTypeEnum.SMS, ins, sms);
	}

	
	// Adds, modifies or removes one OTP channel of the patient's web access. Transport failures
	// become dmp-server-error. A null response or a status other than DMPOk (ignoring case)
	// becomes dmp-update-OTP with the server context.
	private void updateOTP(Submitter sub, ActionTypeEnum act, OtpChannelTypeEnum chan, String ins, String val)
			throws Exception {
		try {
			this.checkLicense(2);
			this.checkIns(ins);
			this.submitter = sub;
			this.currentTransactionName = "TD1.5b";
			this.logDebug("updateOTP submitter:\n"+ this.submitter);
			com.dmp.kit_editeur.examples.patients.source.WebServiceResponse response = null;
			// In test mode it returns after the licence and INS checks.
			if (! this.useDmp) return;
			this.setPatientINS(ins);
			try {
				this.initialize("patientsSpecific");
				response = this.specificProvider.patientOTPUpdate(chan, val,
						act);
			} catch (Exception e) {
				FaultException fx = new FaultException("dmp-server-error",
						this.sequenceNumber, ins + " : " + e);
				fx.initCause(e);
				throw fx;
			}
			if (response == null) {
				this.logDebug("aucune r\u00e9ponse du serveur");
				String msg = "No response from server";
				FaultException fx = new FaultException("dmp-update-OTP",
						this.sequenceNumber, ins + " : " + msg);
				throw fx;
			}
			String stat = response.getStatus();
			this.logDebug("updatePatientOTP status: " + stat);
			if (!stat.equalsIgnoreCase("DMPOk")) {
				if (this.debug) {
					this.logDebug("updatePatientOTP en \u00e9chec");
					this.logDebug("context: " + response.getContext());
				}
				FaultException fx = new FaultException("dmp-update-OTP",
						this.sequenceNumber,
						ins + " : " + response.getContext());
				throw fx;
			}
			if (this.debug) {
				this.logDebug("updatePatientOTP r\u00e9ussie");
				this.logDebug("context: " + response.getContext());
			}
			return;
		} catch (LicenseException e) {
			this.logDebug("DMP error in updateOTP for ins=" + ins + " : "
					+ e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in updateOTP for ins=" + ins, e);
			throw e;
		}
	}

	@MethodParameterNames("submitter patientIns")
	@MethodReturnName("patientFormFilePath")
	public PatientAccessBean webAccessReset(Submitter sub, String ins)
			throws Exception {
		// Asks the server for a new login and password, then builds the same PatientAccessBean as
		// webAccessCreate, including the identity from dmpView and the optional PDF.
		this.init();
		try {
			this.checkLicense(2);
			this.checkIns(ins);
			this.submitter = sub;
			this.currentTransactionName = "TD1.5d";
			this.logDebug("webAccessReset submitter:\n"+ this.submitter);
			PatientAccessResponse response = null;
			if (! this.useDmp) return null;
			this.setPatientINS(ins);
			PatientAccessBean pab = null;
			try {
				this.initialize("patientsSpecific");
				// Transport failures become dmp-server-error; the server's own refusal is handled
				// below as dmp-reset-web-access.
				response = this.specificProvider.updatePatientAccess();
			} catch (Exception e) {
				FaultException fx = new FaultException("dmp-server-error",
						this.sequenceNumber, ins + " : " + e);
				fx.initCause(e);
				throw fx;
			}
			if (response == null) {
				this.logDebug("aucune r\u00e9ponse du serveur");
				String msg = "No response from server";
				this.status = msg;
				FaultException fx = new FaultException("dmp-reset-web-access",
						this.sequenceNumber, ins + " : " + msg);
				this.logDebug("resetPatientAcces : no answer from server");
				throw fx;
			}
			String stat = response.getStatus();
			this.status = stat;
			this.logDebug("resetPatientAccess status: " + stat);
			if (!stat.equalsIgnoreCase("DMPOk")) {
				if (this.debug) {
					this.logDebug("resetPatientAcces en \u00e9chec");
					this.logDebug("context: " + response.getContext());
				}
				// erreur metier
				FaultException fx = new FaultException("dmp-reset-web-access",
						this.sequenceNumber,
						ins + " : " + response.getContext());
				fx.initCause(new RuntimeException(response.getStatus() + " / "
						+ response.getContext()));
				throw fx;
			}
			if (this.debug) {
				this.logDebug("resetPatientAcces r\u00e9ussie");
				this.logDebug("login: " + response.getLogin());
				this.logDebug("pass: ******");
			}
			pab = new PatientAccessBean();
			pab.setIns(ins);
			pab.setLogin(response.getLogin());
			pab.setPassword(response.getPassword());

			PRPAIN201308UV02 result = this.dmpView(sub, ins);

			pab.setIdentity(this.getIdentity(result));

			if (!this.disabledPdfCreationOnCreateWebAccess) {
				// pdf field is optional
				try {
					byte[] pdf = this.createAccessPdf(pab.getIns(), pab.getIdentity(),
							pab.getLogin(), pab.getPassword());
					pab.setPdf(new String(Base64Coder.encode(pdf)));
				} catch (Exception e) {
					this.logDebug("error while reseting web access PDF for ins "
									+ pab.getIns() + " : ", e);
				}
			}
			return pab;
		}  catch (LicenseException e) {
			this.logDebug("DMP error in webAccessReset for ins=" + ins + " : "
					+ e.getMessage());
			throw e;
		} catch (Throwable e) {
			this.logDebug("DMP error in webAccessReset for ins=" + ins, e);
			throw e;
		}
	}
	

	/**
	 * Acces web au DMP
	 * 
	 * @param sub
	 *            soumissionnaire
	 * @param ins
	 *            identifiant national de santé du patient
	 * @param email
	 *            email, "nop" s'il ne doit pas être modifié, null ou "delete" s'il faut le supprimer
	 * @param sms
	 *            sms, "nop" s'il ne doit pas être modifié, null ou "delete" s'il faut le supprimer
	 * @return patientFormFilePath
	 */
	@MethodParameterNames("submitter patientIns email sms")
	@MethodReturnName("patientFormFilePath")
	public PatientAccessBean webAccessReset(Submitter sub, String ins, String email, String sms) throws Exception {
		// Resets the access, then adjusts each channel. "nop" for both returns at once. An empty
		// value or "delete" removes the channel, and any other value is validated and then
		// updated, or added when the update fails. Each result is appended to otpWarning, joined
		// with " / ", instead of failing the reset.
		init();
		PatientAccessBean pa = webAccessReset(sub, ins);
		if ("nop".equals(email) && "nop".equals(sms)) {
			return pa;
		}
		if (StringUtility.isEmpty(sms) || "delete".equalsIgnoreCase(sms)) {
			try {				
				webAccessDeleteSmsOTP(sub, ins);
				logDebug("webAccessReset webAccessDeleteSmsOTP OK for ins=" + ins);
				pa.setOtpWarning("Canal OTP SMS supprimé");
			} catch (Exception e) {
				logDebug("DMP error in webAccessReset (webAccessDeleteSmsOTP) for ins=" + ins, e);
				String m = e.getMessage();
				// Fault messages start with "<ins> :", which is cut off. For INS "X" and message
				// "X : code", the text after the INS plus two characters is " code", and after
				// trimming and suffixing it becomes "code (SMS)".
				if (m.startsWith(ins + " :")) {
					m = m.substring(ins.length() + 2).trim();
				}				
				m+=" (SMS)";
				pa.setOtpWarning(m);				
			}
		} else {
			if (!Utility.checkMobilePhoneNumber(sms)) {
				logDebug("DMP error in webAccessReset for ins=" + ins + " and sms=" + sms + " : invalid sms number");
				String m = "numéro sms invalide";
				pa.setOtpWarning(m);
			} else {
				try {
					webAccessUpdateOTP(sub, ins, sms);
					logDebug("webAccessReset webAccessUpdateOTP(" + sms + ") OK for ins=" + ins);
					pa.setOtpWarning("canal OTP SMS mis à jour (" + sms+")");
				} catch (Exception e) {
					// Any update failure is taken to mean the channel does not exist yet and falls
					// back to adding it. An exception from the add is not caught and aborts this
					// method after the reset has already happened.
					webAccessAddOTP(sub, ins, sms);
					pa.setOtpWarning("Canal OTP SMS ajouté (" + sms+")");
					logDebug("webAccessReset webAccessAddOTP(" + sms + ") OK for ins=" + ins);
				}
			}
		}
		// Email is handled after the SMS channel, so its message is appended to any SMS warning.
		if (StringUtility.isEmpty(email) || "delete".equalsIgnoreCase(email)) {
			try {				
				webAccessDeleteEmailOTP(sub, ins);
				logDebug("webAccessReset webAccessDeleteEmailOTP OK for ins=" + ins);
				if (StringUtility.isEmpty(pa.getOtpWarning())) {
					pa.setOtpWarning("Canal OTP EMAIL supprimé");					
				} else {
					pa.setOtpWarning(pa.getOtpWarning()+" / Canal OTP EMAIL supprimé");
				}
			} catch (Exception e) {
				logDebug("DMP error in webAccessReset (webAccessDeleteEmailOTP) for ins=" + ins, e);
				String m = e.getMessage();
				if (m.startsWith(ins + " :")) {
					m = m.substring(ins.length() + 2).trim();
				}				
				m+=" (EMAIL)";
				if (StringUtility.isEmpty(pa.getOtpWarning())) {
					pa.setOtpWarning(m);					
				} else {
					pa.setOtpWarning(pa.getOtpWarning()+" / "+m);
				}				
			}
		} else {
			if (!EmailValidator.getInstance().isValid(email)) {
				logDebug("DMP error in webAccessReset for ins=" + ins + " and email=" + email + " : invalid email address");
				String m = "adresse email invalide";
				if (StringUtility.isEmpty(pa.getOtpWarning())) {
					pa.setOtpWarning(m);					
				} else {
					pa.setOtpWarning(pa.getOtpWarning()+" / "+m);
				}
			} else {
				try {
					webAccessUpdateOTP(sub, ins, email);
					logDebug("webAccessReset webAccessUpdateOTP(" + email + ") OK for ins=" + ins);
					if (StringUtility.isEmpty(pa.getOtpWarning())) {
						pa.setOtpWarning("canal OTP EMAIL mis à jour (" + email+")");						
					} else {
						pa.setOtpWarning(pa.getOtpWarning()+" / Canal OTP EMAIL mis à jour (" + email+")");
					}					
				} catch (Exception e) {
					webAccessAddOTP(sub, ins, email);
					logDebug("webAccessReset webAccessAddOTP(" + email + ") OK for ins=" + ins);
					if (StringUtility.isEmpty(pa.getOtpWarning())) {
						pa.setOtpWarning("Canal OTP EMAIL ajouté (" + email+")");						
					} else {
						pa.setOtpWarning(pa.getOtpWarning()+" / "+"Canal OTP EMAIL ajouté (" + email+")");
					}
				}
			}
		}
		
		return pa;
	}

	/**
	 * Ne garde dans l'enregistrement que les OBX dont le type de résultat est FIC.
	 * 
	 * @param cd l'enregistrement, traité seulement s'il est un DomMappedRecord
	 */
	public static void prepareClinicalDocument(Object cd) {
		// Objects that are not DomMappedRecord are left untouched. For records, the OBX list is
		// replaced by the filtered array, so every non-FIC result is dropped before the CDA
		// transform.
		if (cd instanceof DomMappedRecord) {
			DomMappedRecord rec = (DomMappedRecord) cd;
			DomElement[] de = (DomElement[]) rec.get("OBR01/OBX01/OBX[TypeDuResultat/Code1=\"FIC\"]");
			rec.put("OBR01/OBX01/OBX", de);
		}
	}

	/**
	 * Set the type of port to use to communicate with DMP, and
	 * setup all total security with keystore, pkcs12 , password etc ...
	 * 
	 * @param port type "patientsPDQ", "patients", "registry", "repository", "patientsSpecific", "habilitations"
	 */
	private void initialize(String port) throws Exception {
		// The StAX factories are forced to Woodstox for the whole JVM, and both are set only when
		// the input factory differs.
		String xmlFactory = System.getProperty("javax.xml.stream.XMLInputFactory");
		if (!"com.ctc.wstx.stax.WstxInputFactory".equals(xmlFactory)) {
			System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
			System.setProperty("javax.xml.stream.XMLOutputFactory", "com.ctc.wstx.stax.WstxOutputFactory");
		}
		// The configuration is re-read on every call, including the certificate OU logic; the keys
		// are loaded only once.
		setProperties();
		setAuth();
		// In test mode no port is built, so provider and the typed port fields keep their earlier
		// values.
		if (!useDmp) {
			return;
		}
		// A new port gets the VIHF handler and TLS. A cached port is reused as it is, so its
		// handler and conduit settings come from its first setup.
		if (providerPorts.get(port) == null) {
			provider = createPort(port);
			// ici ajout de VIHF, si conf pkcs12
			addVIHF(provider, true);
			setTLS(provider);
		} else {
			logDebug("Initialize : nothing to do, provider " + port + " exists");
			provider = providerPorts.get(port);
		}
	}

	// Index 0 is the authentication holder and index 1 the signing holder, in the same order as
	// getAuth. Once set, setAuth() skips loading from files because authPkcs12 is not null.
	public void setAuth(Pkcs12Impl[] pk) {
		authPkcs12 = pk[0];
		signPkcs12 = pk[1];
	}

	public Pkcs12Impl[] getAuth() {
		Pkcs12Impl[] pk = new Pkcs12Impl[2];
		pk[0] = authPkcs12;
		pk[1] = signPkcs12;
		return pk;
	}

	void setAuth() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException,
			IOException {
		// Keys are loaded only once per instance, or again after close().
		if (authPkcs12 != null) {
			return;
		}
		authPkcs12 = (Pkcs12Impl) Utilities.loadPkcs12(authKeyFile, authPin);
		if (debug) {
			logDebug("AuthPKCS12 File " + authKeyFile);
			logDebug(Utilities.cert2String("Auth PKCS12 Cert: ", authPkcs12.getCertificate()));
			X509Certificate cert = authPkcs12.getCertificate();
			String subj = cert.getSubjectX500Principal().getName();
			// In debug mode the structure id is cut from the subject DN: "CN=x,OU=1234,O=y" gives
			// "1234". It is used only when no structure id is configured.
			int idx = subj.indexOf(",OU=");
			if (idx != -1) {
				subj = subj.substring(idx + 4);
			}
			idx = subj.indexOf(',');
			subj = subj.substring(0,idx);
			if (getIdNatStructure() == null) {
				setIdNatStructure(subj);
			}
		}
		// With a separate signing file, a missing key falls back to the authentication key, and a
		// missing chain becomes a one-element chain holding the signing certificate.
		if (signKeyFile != null) {
			signPkcs12 = (Pkcs12Impl) Utilities.loadPkcs12(signKeyFile, signPin);
			if (signPkcs12.getKey() == null) {
				signPkcs12.setKey(authPkcs12.getKey());
			}
			if (signPkcs12.getCertificateChain() == null) {
				Certificate[] cc = new Certificate[1];
				cc[0] = signPkcs12.getCertificate();
				signPkcs12.setCertificateChain(cc);
			}
			if (debug) {
				logDebug("Sign PKCS12 File " + signKeyFile);
				logDebug(Utilities.cert2String("Sign PKCS12 cert: ", signPkcs12.getCertificate()));
			}
		} else {
			// Without a signing file, the signing identity reuses the authentication key and the
			// first certificate in the authentication chain whose subject contains "-CLASSE-4".
			// When none matches, the signing holder has a key but no certificate.
			signPkcs12 = new Pkcs12Impl();
			authPkcs12.getCaKs();
			signPkcs12.setKey(authPkcs12.getKey());
			// Recherche du certificat de classe 4 dans la chaîne d'authentification
			for (Certificate c : authPkcs12.getCertificateChain()) {
				X509Certificate xc = (X509Certificate) c;
				String p = xc.getSubjectX500Principal().toString();
				if (p.indexOf("-CLASSE-4") != -1) {
					signPkcs12.setCertificate(xc);
					signPkcs12.setCertificateChain(authPkcs12.getCertificateChain());
					break;
				}

			}
			return;
		}
	}

	// Installs the shared VIHF handler on the binding when it is not already in the chain,
	// creating it from the signing PKCS#12 on first use. The VIHF is rebuilt on every call so that
	// it reflects the current submitter and patient.
	void addVIHF(BindingProvider bp, boolean pkcs12) throws Exception {
		boolean add = false;
		if (handler != null) {
			add = true;
			// Handlers are compared by identity, so the one shared handler is never added twice to
			// the same binding.
			for (Object o : ((SOAPBinding) bp.getBinding()).getHandlerChain()) {
				if (((Handler) o) == handler) {
					add = false;
					break;
				}
			}
		} else {
			if (pkcs12) {
				handler = new PortVIHFHandler(signPkcs12);
				add = true;
			}
		}
		if (add) {
			SOAPBinding sb = (SOAPBinding) bp.getBinding();
			// setHandlerChain replaces the whole chain with a list holding only this handler;
			// other handlers on the binding are dropped.
			sb.setHandlerChain(Collections.<Handler> singletonList(handler));
		}
		uniqueVIHF = (VIHFImpl)Utilities.buildVIHF(handler, this);
		handler.setVIHF(uniqueVIHF);
		handler.setDebug(debug);
		handler.setParent(this);		
	}

	/**
	 * Création du port d'interrogation du DMP
	 */
	BindingProvider createPort(String type) {
		// Builds the JAX-WS port for a key, records it in providerPorts, points it at serverUrl +
		// "/" + key and enables MTOM for attachments. The typed field for that key is set as well,
		// except for repository and patientsPDQ.
		logDebug("DmpPort.createPort() " + type);
		// The current provider is returned unchanged when its class is assignable from the key's
		// interface; in that case nothing new is put into providerPorts.
		if (provider != null && provider.getClass().isAssignableFrom(portClasses.get(type))) {
			logDebug("Port existing " + provider);
			return provider;
		}
		QName serviceName = DmpPort.portNames.get(type);
		logDebug("DmpPort createService " + serviceName);
		URL wsdlURL = portWsdl.get(type);
		Service service = Service.create(wsdlURL, serviceName);
		logDebug("DmpPort serviceCreated " + service);
		BindingProvider bp = null;
		if ("repository".equals(type)) {
			DocumentRepositoryPortType port = null;
			port = service.getPort(DocumentRepositoryPortType.class);
			bp = (BindingProvider) port;
		} else if ("habilitations".equals(type)) {
			habilitationProvider = service.getPort(HabilitationsEndPoint.class);
			bp = (BindingProvider) habilitationProvider;
		} else if ("patientsPDQ".equals(type)) {
			PatientPDQService port = service.getPort(PatientPDQService.class);
			bp = (BindingProvider) port;
		} else if ("patients".equals(type)) {
			patientProvider = service.getPort(GDPPortType.class);
			bp = (BindingProvider) patientProvider;
		} else if ("patientsSpecific".equals(type)) {
			specificProvider = service.getPort(PatientSpecificEndPoint.class);
			bp = (BindingProvider) specificProvider;
		} else if ("registry".equals(type)) {
			registryProvider = service.getPort(DocumentRegistryPortType.class);
			bp = (BindingProvider) registryProvider;
		}
		providerPorts.put(type, bp);
		// The endpoint address overrides the WSDL location, so one WSDL serves any configured
		// server.
		bp.getRequestContext().put("javax.xml.ws.service.endpoint.address", serverUrl + "/" + type);
		SOAPBinding sb = (SOAPBinding) bp.getBinding();
		// MTOM sends document content as binary attachments instead of inline base64.
		sb.setMTOMEnabled(true);
		logDebug("Port created " + bp + " for service " + serverUrl + "/" + type);
		return bp;
	}

	/**
	 * Pass client certificate, proxy information and timeout to the DMP
	 * service.
	 */
	void setTLS(BindingProvider bp) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
			InvalidAlgorithmParameterException, CRLException, CertificateException, IOException {
		// Gives the port's CXF conduit the client key, server trust, proxy and timeouts. The TLS
		// parameters are built on the first call and reused for every later port.
		logDebug("setTLS()");
		if (tlsClientParameters == null) {
			KeyManager[] managers = null;
			X509Certificate[] certificatesChain = new X509Certificate[1];
			managers = new KeyManager[1];
			// The client key manager offers only the authentication certificate, without its
			// chain, together with the authentication key.
			certificatesChain[0] = authPkcs12.getCertificate();
			managers[0] = new SSLKeyManagers(certificatesChain, authPkcs12.getKey());
			logDebug("SSLKeyManagers " + managers[0]);
			// Proxy settings are JVM-wide system properties, so they affect every HTTP connection
			// in the process, not just this port.
			if (proxyHost != null && proxyHost.length() > 0) {
				System.setProperty("https.proxyHost", proxyHost);
				System.setProperty("http.proxyHost", proxyHost);
			}
			if (proxyPort != null && proxyPort.length() > 0) {
				System.setProperty("https.proxyPort", proxyPort);
				System.setProperty("http.proxyPort", proxyPort);
			}
			SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
			logDebug("SSLContext " + sslContext);
			TrustManager[] trustManager = getServerTrustManager();
			if (debug) {
				if (trustManager != null) {
					for (int i = 0; i < trustManager.length; i++) {
						logDebug("TrustManager " + trustManager[i]);
					}
				} else {
					logDebug("TrustManager null");
				}
			}
			// Null trust managers make the SSL context use the JVM default trust store, which is
			// why they are set on the parameters only when a trust store was loaded.
			sslContext.init(managers, trustManager, null);
			tlsClientParameters = new TLSClientParameters();
			if (trustManager != null) {
				tlsClientParameters.setTrustManagers(trustManager);
			}
			tlsClientParameters.setKeyManagers(managers);
			tlsClientParameters.setSSLSocketFactory(sslContext.getSocketFactory());
		}
		// Cxf Client get Apache HTTPConduit to allow setting of client
		// parameters.
		Client client = ClientProxy.getClient(bp);
		conduit = (HTTPConduit) client.getConduit();
		conduit.setTlsClientParameters(tlsClientParameters);
		HTTPClientPolicy policy = new HTTPClientPolicy();
		// Seconds are converted to milliseconds: the default of 120 gives 120000 ms for both the
		// connection and the receive timeout.
		policy.setConnectionTimeout(timeout * 1000);
		policy.setReceiveTimeout(timeout * 1000);
		conduit.setClient(policy);
		if (debug) {
			logDebug("TlsClientParameters " + tlsClientParameters);
			logDebug("HTTPConduit " + conduit);
		}
	}

	// Loads the JKS trust store named by trustStore and builds PKIX trust managers from it. The
	// result is null when the store or its password cannot be read, so the JVM default trust
	// applies.
	private TrustManager[] getServerTrustManager() throws NoSuchAlgorithmException, KeyStoreException,
			InvalidAlgorithmParameterException, CertificateException, CRLException, IOException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try {
			// The trust store is read from <zenvizo.base>/certificates/<trustStore>.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("certificates");
			sb.append(File.separatorChar).append(trustStore);
			keyStore.load(new FileInputStream(sb.toString()),trustStorePwd.toCharArray());
		} catch (Exception e) {
			logDebug("error getServerTrustManager", e);
			return null; // no trustore or password
		}
		PKIXParameters pkixParams = new PKIXBuilderParameters(keyStore, new X509CertSelector());
		logDebug("Server certificate checkCrl " + checkCrl + " crlUrl " + crlUrl);
		// Built-in revocation is off; CRL checking happens only through the optional wrapper
		// below.
		pkixParams.setRevocationEnabled(false);
		ManagerFactoryParameters trustParams = new CertPathTrustManagerParameters(pkixParams);
		TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
		factory.init(trustParams);
		TrustManager[] tm = factory.getTrustManagers();
		// Only the first trust manager is wrapped, with the server URL and the CRL address.
		if ("true".equals(checkCrl)) {
			CRLTrustManager crlTm = new CRLTrustManager(tm[0], serverUrl, crlUrl);
			crlTm.setDmpPort(this);
			logDebug("Setting CRLTrustManager " + crlTm);
			crlTm.setDebug(debug);
			tm[0] = crlTm;
		}
		return tm;
	}

	/**
	 * Libère les PKCS12 et ferme la connexion HTTP
	 */
	@MethodInvisible("true")
	public void close() {
		// Logs out both PKCS#12 holders, drops the VIHF handler and closes the last conduit.
		// Errors are only logged. The cached ports and TLS parameters are kept.
		init();
		handler = null;
		try {
			if (signPkcs12 != null) {
				signPkcs12.logout();
			}
			signPkcs12 = null;
			if (authPkcs12 != null) {
				authPkcs12.logout();
			}
			authPkcs12 = null;
		} catch (Throwable x) {
			this.logDebug("DmpPort.close() : ", x);
		}
		try {
			if (conduit != null) {
				conduit.close();
			}
		} catch (Throwable x) {
			this.logDebug("DmpPort.close() : ", x);
		}
	}       

    // Sets the static standalone flag from either system property, then reads the customer id from
    // conf/license.xml under the zenvizo.base directory. Returns null if reading the licence
    // configuration throws; the failure is only printed to stderr.
    private String computeInstallSN()
    {
        if ("true".equals(System.getProperty("zenvizo.connector.standalone")) || "true".equals(System.getProperty("zenvizo.standalone"))) {
            standalone = true;
        }
        
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("license.xml");
        LicenseManager lm = new LicenseManager(sb.toString());
        String sn = null;
        try
        {
            sn = lm.getLicenseServerConfig().getCustomerId();

            // Read again in checkLicense, so the same property also bypasses every licence check.
            String ok = System.getProperty("zenvizo.okLic");
            // When zenvizo.okLic contains "dmp", the customer id is returned at once and no licence
            // bits are counted and no checker is created.
            if (ok != null && ok.indexOf("dmp") != -1) {
                return sn;
            }
            
            if (standalone)
            {
                // A licence counts when its date is the placeholder "--/--/--" or when the current
                // time is before its validity time. Publisher adds 1 and creator adds 2 to the
                // static mask.
                long now = System.currentTimeMillis();
                License lic = lm.getLicenseServerConfig().get(licenseName[1]);
                if (lic != null)
                {
                    if ("--/--/--".equals(lic.getDate()) || now < lic.getValidity())
                        dmpLicence++;
                }
                lic = lm.getLicenseServerConfig().get(licenseName[2]);
                if (lic != null)
                {
                    if ("--/--/--".equals(lic.getDate()) || now < lic.getValidity())
                        dmpLicence += 2;
                }
            }
            else
            {
                synchronized (licenceMutex)
                {
                    // The checker is created lazily under the static mutex and stored in this
                    // instance.
                    if (licenceClient == null)
                        licenceClient = new DmpLicenceChecker(this);
                }
            }
        }
        catch (Exception x)
        {
            // Failures are only printed to stderr; the serial number found before the failure,
            // possibly null, is still returned.
            System.err.println("DmpPort: RA.DMP-PUB / RA.DMP-CRE not found");
        }
        return sn;
    }

    String getInstallSN()
    {
        // The LPS id read from the certificate takes precedence over the install serial number.
        if (lpsId != null)
        {
            return lpsId;
        }
        if (globalInstallSN == null)
                throw new IllegalArgumentException("Serial number undefined");
        
        return globalInstallSN;
    }
    
    // Bypassed when zenvizo.okLic contains "dmp". In standalone mode the type bit must be set in
    // dmpLicence: with mask 1, type 2 fails because 1 & 2 is 0, and throws
    // LicenseException("RA.DMP-CRE"). Otherwise the checker decides, serialized on licenceMutex.
    private void checkLicense(int type) throws Exception
    {
        String ok = System.getProperty("zenvizo.okLic");
        logDebug("checkLicense type=" + type + " ok=" + ok + " standalone=" + standalone);
        if (ok != null && ok.indexOf("dmp") != -1)
        {
            logDebug("checkLicense OK");
            return;
        }
        
        if (standalone)
        {
            if ((dmpLicence & type) == 0)
                throw new LicenseException(licenseName[type]);
            logDebug("checkLicense dmpLicence=" + dmpLicence);
        }
        else
            synchronized (licenceMutex)
            {
                licenceClient.check(type);
            }
    }
    
    private void normalizeSubmitter(Submitter sub)
    {
        // submitter is set first so that getIdNatUtilisateur computes from this submitter. The
        // completed id, or "MISSING idNatUtilisateur" when it lacks one, is then written back into
        // it.
        if (sub != null)
        {
            submitter = sub;
            sub.setIdNatUtilisateur(getIdNatUtilisateur());
        }
    }

    void setIdNatUtilisateur(String val)
    {
        idNatUtilisateur = val;
    }

    /**
     * get the DMP id of the {@link #submitter}, completed with the structure id when needed
     *
     * @category GetterSetter
     */
    @MethodInvisible("true")
    public String getIdNatUtilisateur()
    {
        // Completes the submitter's id from idNatStructure, whose first digit is remapped 0→1,
        // 1→3, 2→4, 3→5. It returns "MISSING idNatUtilisateur" when no submitter id is set.
        init();
        String idNat = null;
        if (submitter != null && !StringUtility.isEmpty(submitter.getIdNatUtilisateur()))
            idNat = submitter.getIdNatUtilisateur();
        String sz = idNat == null ? "" : " (" + idNat.length() + " char(s))";
        logDebug("getIdNatUtilisateur: idNat=" + idNat + sz + " - idNatStructure=" + idNatStructure);
        if (idNat != null)
        {
            // A "/" at position 9 or later means the id already carries a structure part and is
            // returned as it is.
            if (idNat.indexOf("/") >= 9) {
                logDebug("getIdNatUtilisateur returns ["+ idNat + "]");
                return idNat;
            }
            // A local id starting with "/" gets the remapped structure in front: "/123" with
            // structure "2000" becomes "4000/123". A structure starting with another digit leaves
            // it unchanged.
            if (idNat.startsWith("/"))
            {
                if (idNatStructure.startsWith("0"))
                    idNat = "1" + idNatStructure.substring(1) + idNat;
                if (idNatStructure.startsWith("1"))
                    idNat = "3" + idNatStructure.substring(1) + idNat;
                else if (idNatStructure.startsWith("2"))
                    idNat = "4" + idNatStructure.substring(1) + idNat;
                else if (idNatStructure.startsWith("3"))
                    idNat = "5" + idNatStructure.substring(1) + idNat;
            }
            else
            {
                // A 9-character id gets "0" in front and an 11-character id gets "8" in front;
                // these are numeric literals concatenated as text.
                if (idNat.length() == 9)
                    idNat = 0 + idNat;
                else if (idNat.length() == 11)
                    idNat = 8 + idNat;
                else
                {
                    // Ids of any other length get the remapped structure and a "/" in front: "AB"
                    // with structure "1000" becomes "3000/AB".
                    if (idNatStructure.startsWith("0"))
                        idNat = "1" + idNatStructure.substring(1) + '/' + idNat;
                    if (idNatStructure.startsWith("1"))
                        idNat = "3" + idNatStructure.substring(1) + '/' + idNat;
                    else if (idNatStructure.startsWith("2"))
                        idNat = "4" + idNatStructure.substring(1) + '/' + idNat;
                    else if (idNatStructure.startsWith("3"))
                        idNat = "5" + idNatStructure.substring(1) + '/' + idNat;
                }
            }
            logDebug("getIdNatUtilisateur returns ["+ idNat + "]");

            return idNat;
        }
        logDebug("getIdNatUtilisateur returns [MISSING idNatUtilisateur]");
        return "MISSING idNatUtilisateur";
    }

    /**
     * get the submitter's first name
     *
     * @category GetterSetter
     */
    @MethodInvisible("true")
    public String getPrenomUtilisateur()
    {
        if (submitter != null && !StringUtility.isEmpty(submitter.getPrenomUtilisateur()))
            return submitter.getPrenomUtilisateur();
        // The "MISSING …" markers are detected by checkRegistryResponse and listed in system-error
        // messages.
        return "MISSING prenomUtilisateur";
    }

    /**
     * get the submitter's last name
     *
     * @category GetterSetter
     */
    @MethodInvisible("true")
    public String getNomUtilisateur()
    {
        if (submitter != null && !StringUtility.isEmpty(submitter.getNomUtilisateur()))
            return submitter.getNomUtilisateur();
        return "MISSING nomUtilisateur";
    }

    @MethodInvisible("true")
    public String getCodeProfession()
    {
        String ret = null;
        if (submitter != null && !StringUtility.isEmpty(submitter.getCodeProfession()))
            ret = submitter.getCodeProfession();
        else
            ret = "MISSING codeProfession";
        logDebug("getCodeProfession returns ["+ ret + "]");
        return ret;
    }

    @MethodInvisible("true")
    public String getCodeSpecialite()
    {
        String ret = null;
        if (submitter != null && !StringUtility.isEmpty(submitter.getCodeSpecialite()))
            ret = submitter.getCodeSpecialite();
        else
            ret = "MISSING codeSpecialite";

        logDebug("getCodeSpecialite returns ["+ ret + "]");
        return ret;
    }
    
    @MethodInvisible("true")
    public String getAuthorSpeciality()
    {
        String ret = null;
        // Unlike the other getters, it returns null rather than a marker when the speciality is
        // missing.
        if (submitter != null && !StringUtility.isEmpty(submitter.getAuthorSpeciality()))
            ret = submitter.getAuthorSpeciality();
            
        logDebug("getAuthorSpeciality returns ["+ ret + "]");

        return ret;
    }
        
    /**Activity sector<br>
     * Programmed task = "P"<br>
     * Unscheduled task = "N"
     * @param val
     */
    public void setCodeSecteurActivite(String val)
    {
        codeSecteurActivite = val;
    }

    /**
     * @see #codeSecteurActivite
     */
    public String getCodeSecteurActivite()
    {
        return codeSecteurActivite;
    }

    @MethodInvisible("true")
    void setPatientINS(String val)
    {
        // A 20-character INS gets its key appended and padded to two digits: a one-digit key "7"
        // is appended as "07". Any other length is stored as given.
        if (val != null && val.length() == 20) {
            String key = InscGenerator.getClef( val.substring(0, 20) );
            if ( key.length() == 1)
                val = val + "0";
            val += key;
        }
        
        patientINS = val;

        // The VIHF patient id takes the form "<INS>^^^&<INS-C oid>&ISO^INS-C".
        if (uniqueVIHF != null)
            uniqueVIHF.setPatientId(patientINS + "^^^&" + Constants.inscOid + "&ISO^INS-C");
    }

    @MethodInvisible("true")
    public String getPatientINS()
    {
        return patientINS;
    }

    public void setCadreExercice(String val)
    {
        // Empty values are ignored, so the default ETABLISSEMENT stays.
        if (!StringUtility.isEmpty(val))
            cadreExercice = val;
    }

    /**
     * @see zenvizo.port.dmp.DmpPort#cadreExercice
     */
    public String getCadreExercice()
    {
        return cadreExercice;
    }

    /**
     * Set the national id of the structure<br>
     * If empty, it is read from the certificate
     * @param val
     */
    public void setIdNatStructure(String val)
    {
        idNatStructure = val;
    }

    public String getIdNatStructure()
    {
        return idNatStructure;
    }

    @MethodInvisible("true")
    public String getIdNatStructureForCda()
    {
        init();
        String idNat = getIdNatStructure();
        // Remaps the first digit: 0 to 1, 1 to 3, 2 to 4, 3 to 5. Example: "2123456789"
        // becomes "4123456789". The structure id must be set, or init() must fill it, before this
        // call.
        if (idNat.startsWith("0"))
            idNat = "1" + idNat.substring(1);
        else if (idNat.startsWith("1"))
            idNat = "3" + idNat.substring(1);
        else if (idNat.startsWith("2"))
            idNat = "4" + idNat.substring(1);
        else if (idNat.startsWith("3"))
            idNat = "5" + idNat.substring(1);
        
        return idNat;
    }

    /**
     * Accepted as a configuration property, but the value is ignored.
     * @param val
     */
    public void setLpsId(String val)
    {
    }  

    
    private void setRealLpsId(String val)
    {
        // The only writer of lpsId; setProperties calls it with the numerized certificate OU.
        lpsId = val;
    }

    public String getLpsId()
    {
        if (lpsIdReadFromCert)
        {
            return lpsId;
        }
        return lpsId;
    }

    /**
     * LPS id from the DMP Agency
     */
    public void setLpsIdHomologationDmp(String val)
    {
        if (!StringUtility.isEmpty(val))
            lpsIdHomologationDmp = val;
    }

    public String getLpsIdHomologationDmp()
    {
        return lpsIdHomologationDmp;
    }

    public void setLpsNom(String val)
    {
        if (!StringUtility.isEmpty(val))
            lpsNom = val;
    }

    public String getLpsNom()
    {
        return lpsNom;
    }

    public void setLpsVersion(String val)
    {
        if (!StringUtility.isEmpty(val))
            lpsVersion = val;
    }

    public String getLpsVersion()
    {
        return lpsVersion;
    }

    public void setRootOid(String val)
    {
        if (!StringUtility.isEmpty(val))
            rootOid = val;
    }

    /**
     * @see #rootOid
     */
    public String getRootOid()
    {
        return rootOid;
    }

    /**
     * Returns the LPS OID (rootOid + "." + lpsId)
     */
    public String getInstallOid()
    {
        // The OID is rootOid, a dot and the LPS id: root "1.2" with LPS id "00123" gives
        // "1.2.00123". A null LPS id appears as "null".
        return rootOid + "." + getLpsId();
    }

    public void setNomOrganisation(String val)
    {
        nomOrganisation = val;
    }

    public String getNomOrganisation()
    {
        return nomOrganisation;
    }

    public void setOrgAdr(String val)
    {
        orgAdr = val;
    }

    /**
     * @see #orgAdr
     */
    public String getOrgAdr()
    {
        return orgAdr;
    }
    
    public void setOrgRue(String val)
    {
            orgRue = val;
    }

    /**
     * @see #orgRue
     */
    public String getOrgRue()
    {
            return orgRue;
    }
    public void setOrgNumImmeuble(String val)
    {
            orgNumImmeuble = val;
    }

    /**
     * @see #orgNumImmeuble
     */
    public String getOrgNumImmeuble()
    {
            return orgNumImmeuble;
    }
    public void setOrgVille(String val)
    {
            orgVille = val;
    }

    /**
     * @see #orgVille
     */
    public String getOrgVille()
    {
            return orgVille;
    }
    public void setOrgZip(String val)
    {
            orgZip = val;
    }

    /**
     * @see #orgZip
     */
    public String getOrgZip()
    {
            return orgZip;
    }

    /**
     * @see #orgEmail
     */
    public String getOrgEmail()
    {
        return orgEmail;
    }

    /**
     * Organization e-mail address
     */
    public void setOrgEmail(String orgEmail)
    {
        this.orgEmail = orgEmail;
    }

    
    public void setCheckCRL(String val)
    {
        checkCrl = val;
    }

    public String getCheckCRL()
    {
        return checkCrl;
    }

    public void setCrlURL(String val)
    {
        if (!StringUtility.isEmpty(val))
            crlUrl = val;
    }

    public String getCrlURL()
    {
        return crlUrl;
    }

    public void setUseDmp(String val)
    {
        // Only the exact string "false" turns the service off; "FALSE" or null keep it on.
        if ("false".equals(val))
            useDmp = false;
        else
            useDmp = true;
    }

    public String getUseDmp()
    {
        if (useDmp)
            return "true";
        return "false";
    }

    /**
     * Absolute path fileName of the original CDA generated by zenvizo.
     */
    public void setCdaFilePath(String val)
    {
        // Any non-null path turns keepCdaFile on, and passing null does not turn it off again.
        cdaFilePath = val;
        if (cdaFilePath != null) {
            keepCdaFile = true;
        }
    }

    public String getCdaFilePath()
    {
        return cdaFilePath;
    }

    public String[] getGeneratedCdaFilePath()
    {
        return generatedCdaFilePath;
    }

    @MethodInvisible("true")
    public void setDebug(String val)
    {
        // Only the exact string "true" enables debug.
        if ("true".equals(val))
            debug = true;
        else
            debug = false;
    }

    @MethodInvisible("true")
    public String getDebug()
    {
        return debug ? "true" : "false";
    }

    @MethodInvisible("true")
    public void setSignKeyFile(String val)
    {
        signKeyFile = val;
    }

    @MethodInvisible("true")
    public String getSignKeyFile()
    {
        return signKeyFile;
    }

    @MethodInvisible("true")
    public void setSignPin(String val)
    {
        // The raw value is kept unless it decrypts to text starting with the "WL" marker, in which
        // case the text after that marker is used. Decryption errors are ignored.
        signPin = val;
        try
        {
            String clear = Cipher.decrypt("WL", val);
            if (clear.startsWith("WL"))
                signPin = clear.substring(2);
        } catch (Exception x) {
        }
    }

    @MethodInvisible("true")
    public String getSignPin()
    {
        return signPin;
    }

    @MethodInvisible("true")
    public void setAuthKeyFile(String val)
    {
        authKeyFile = val;
    }

    @MethodInvisible("true")
    public String getAuthKeyFile()
    {
        return authKeyFile;
    }

    @MethodInvisible("true")
    public void setAuthPin(String val)
    {
        // Same decryption rule as setSignPin.
        authPin = val;
        try
        {
            String clear = Cipher.decrypt("WL", val);
            if (clear.startsWith("WL"))
                authPin = clear.substring(2);
        } catch (Exception x) {
        }
    }

    @MethodInvisible("true")
    public String getAuthPin()
    {
        return authPin;
    }

    @MethodInvisible("true")
    public void setProxyHost(String val)
    {
        proxyHost = val;
    }

    @MethodInvisible("true")
    public String getProxyHost()
    {
        return proxyHost;
    }

    @MethodInvisible("true")
    public void setProxyPort(String val)
    {
        proxyPort = val;
    }

    @MethodInvisible("true")
    public String getProxyPort()
    {
        return proxyPort;
    }

    @MethodInvisible("true")
    public void setTrustStore(String val)
    {
        trustStore = val;
    }

    @MethodInvisible("true")
    public String getTrustStore()
    {
        return trustStore;
    }

    @MethodInvisible("true")
    public void setTrustStorePwd(String val)
    {
        // Same decryption rule as setSignPin.
        trustStorePwd = val;
        try
        {
            String clear = Cipher.decrypt("WL", val);
            if (clear.startsWith("WL"))
                trustStorePwd = clear.substring(2);
        }
        catch (Exception x) {
        }
    }

    @MethodInvisible("true")
    public String getTrustStorePwd()
    {
        return trustStorePwd;
    }

    @MethodInvisible("true")
    public void setCpsStorePwd(String val)
    {
        // Same decryption rule as setSignPin.
        cpsStorePwd = val;
        try
        {
            String clear = Cipher.decrypt("WL", val);
            if (clear.startsWith("WL"))
                cpsStorePwd = clear.substring(2);
        } catch (Exception x) {
        }
    }

    @MethodInvisible("true")
    public String getCpsStorePwd()
    {
        return cpsStorePwd;
    }
    
    @MethodInvisible("true")
    public void setServerUrl(String val)
    {
        // Empty values are ignored so the built-in address stays.
        if (!StringUtility.isEmpty(val))
            serverUrl = val;
    }

    @MethodInvisible("true")
    public String getServerUrl()
    {
        return serverUrl;
    }

    
    public String getDescriptionUrl()
    {
        return descriptionUrl;
    }

    @MethodInvisible("true")
    public void setDescriptionUrl(String descriptionUrl)
    {
        this.descriptionUrl = descriptionUrl;
    }

    /** 
     * Return x509 authentication certificate.
     */
    @MethodInvisible("true")
    public X509Certificate getAuthCertificate()
    {
        // Null until setAuth has loaded the keys, and again after close().
        if (authPkcs12 != null)
            return authPkcs12.getCertificate();
        return null;
    }

    /** 
     * Return authentication private Key.
     */
    @MethodInvisible("true")
    public PrivateKey getAuthPrivateKey()
    {
        if (authPkcs12 != null)
            return authPkcs12.getKey();
        return null;
    }

    /** 
     * Return x509 signature certificate.
     */
    @MethodInvisible("true")
    public X509Certificate getSignCertificate()
    {
        if (signPkcs12 != null)
            return signPkcs12.getCertificate();
        return null;
    }

    /** 
     * Return signature private Key.
     */
    @MethodInvisible("true")
    public PrivateKey getSignPrivateKey()
    {
        if (signPkcs12 != null)
            return signPkcs12.getKey();
        return null;
    }

    /**
     * CDA Head : CDA document type value code
     */
    @MethodInvisible("true")
    public void setDefDocCode(String val)
    {
        defDocCode = val;
    }

    @MethodInvisible("true")
    public String getDefDocCode()
    {
        return defDocCode;
    }

    public void setActivityType(String val)
    {
        activityType = val;
    }

    public String getActivityType()
    {
        return activityType;
    }

    @MethodInvisible("true")
    public void setAccessParamUrl(String val)
    {
        if (!StringUtility.isEmpty(val))
            accessParamUrl = val;
    }

    @MethodInvisible("true")
    public String getAccessParamUrl()
    {
        return accessParamUrl;
    }

    @Override
    @MethodInvisible("true")
    public void setSequenceNumber(int val)
    {
        sequenceNumber = val;
    }

    @MethodInvisible("true")
    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    @MethodInvisible("true")
    public void setKeepFile(String val)
    {
        if ("true".equals(val))
            keepFile = true;
        else
            keepFile = false;
    }

    @MethodInvisible("true")
    public String getKeepFile()
    {
        return keepFile ? "true" : "false";
    }

    /**
     * Keep the cda files ("true") or not (default).
     */
    @MethodInvisible("true")
    public void setKeepCdaFile(String val)
    {
        if ("true".equals(val))
            keepCdaFile = true;
        else
            keepCdaFile = false;
    }

    @MethodInvisible("true")
    public String getKeepCdaFile()
    {
        return keepCdaFile ? "true" : "false";
    }

    /**
     * Timeout, at least 60
     */
    @MethodInvisible("true")
    public void setTimeout(int val)
    {
        // Values below 60 are raised: setTimeout(30) stores 60. Ports set up before this call keep
        // their old timeout.
        if (val < 60)
            val = 60;
        timeout = val;
    }

    @MethodInvisible("true")
    public int getTimeout()
    {
        return timeout;
    }
    
    public void setCdaXsdValidationErrors(String val)
    {
        cdaXsdValidationErrors = val;
    }
    
    /**
     * @return errors found in CDA xsd validation
     */
    public String getCdaXsdValidationErrors()
    {
        return cdaXsdValidationErrors;
    }
    
    public void setCdaSchematronValidationErrors(String[] val)
    {
        cdaSchematronValidationErrors = val;
    }
    
    /**
     * @return CDA errors from standard Schematron
     */
    public String[] getCdaSchematronValidationErrors()
    {
        return cdaSchematronValidationErrors;
    }
    
    public void setCdaSchematronReport(String val)
    {
        cdaSchematronReport = val;
    }       
    
    public String getCdaSchematronReport()
    {
        return cdaSchematronReport;
    }
    
    public void setCdaValidationErrors(String val)
    {
        cdaValidationErrors = val;
    }
    
    /**
     * @return CDA validation errors
     */
    public String getCdaValidationErrors()
    {
        return cdaValidationErrors;
    }
    
    public void setAbortOnError(boolean val)
    {
        abortOnError = val;
    }
    
    /**
     * @return true if abort on CDA validation error
     */
    public boolean getAbortOnError()
    {
        return abortOnError;
    }
    
    @MethodInvisible("true")
    public void setValidateCda(boolean val)
    {
        validateCda = val;
    }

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
	// Registered streams are closed by the next direct submission that has CDAs carrying a setId.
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
        // Accepts only a 22-character INS whose last two characters equal the key computed from
        // the first 20. It sets badInsc and status, and throws dmp-bad-ins with a French message
        // on failure.
        init();
        badInsc = false;
        String error = null;
        if (ins == null) {
            error = "INS-C non renseigné";
        } else if (ins.length() != 22) {
            error = "L'INS-C doit avoir une longueur de 22 caractères (" + ins.length() + ")";
        } else {
            try {
                String key = InscGenerator.getClef(ins.substring(0, 20));
                // Different sentinels mean that a key which fails to parse can never match: cKey
                // -1 against rKey -2.
                int cKey = -1, rKey = -2;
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
        // Returns null when dmpView returns null in test mode, because getDmpBean maps null to
        // null.
        return getDmpBean(dmpView(sub, ins));
    }

    // Maps a demographics response onto a DmpBean: name, INS, deceased flag, birth date and place,
    // address, telecom, personal relationships and the two opposition flags. Required elements
    // that are missing throw; the birth place and relationship names are read best effort.
    public static DmpBean getDmpBean(PRPAIN201308UV02 pat) throws Exception {
        if (pat == null) {
            return null;
        }
        DmpBean b = new DmpBean();
        SubjectBean p = createSubjectBean();
        b.setPatient(p);

        // The bean was created with exactly one person name, which is filled here.
        PersonNameBean pn = p.getPersonName()[0];
        List parts = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getName().get(0).getContent();
        setName(parts, pn);

        InscBean insc = new InscBean();
        // The INS is the extension of the patient's first id.
        String value = (pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getId().get(0)).getExtension();
        insc.setValue(value);
        p.getAdditionalInfo().setInsc(new InscBean[]{insc});

        boolean deceased = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getDeceasedInd().isValue();
        p.getAdditionalInfo().setDeceased(deceased);

        // The birth time is parsed with yyyyMMdd, so a longer timestamp contributes only its first
        // eight characters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        value = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getBirthTime().getValue();
        p.setBirthTime(sdf.parse(value));

        value = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getAdministrativeGenderCode().getCode();
        p.setSex(value);

        // Only the first address part of the birth place is used, whatever its kind. Every error
        // in this block is swallowed, and the birth bean is simply left out.
        try {
            if (pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                    getSubject1().getPatient().getPatientPerson().getValue().getBirthPlace().getValue() != null) {
                PRPAMT201303UV02BirthPlace bp = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                        getSubject1().getPatient().getPatientPerson().getValue().getBirthPlace().getValue();
                if (bp != null && bp.getAddr() != null && bp.getAddr().getContent() != null && bp.getAddr().getContent().size() > 0) {
                    BirthBean bb = new BirthBean();
                    try {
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

        // Every patient address is merged into the single preferred address created with the bean.
        PreferrerdAddressBean pa = p.getExtendedIdentity().getPreferedAddress()[0];
        List<AD> addr = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getAddr();
        setAddress(addr, pa);
        List<TEL> tels = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getTelecom();
        setTelecom(tels, p.getAdditionalInfo());

        List<PRPAMT201303UV02PersonalRelationship> prs = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getPatientPerson().getValue().getPersonalRelationship();
        // Each relationship gets its own subject with its code, merged address and telecoms.
        // Holder 1 fills the first name, and holder 2 adds a second name entry.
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
                try {
                    if (prs.get(i).getRelationshipHolder1() != null) {
                        EN en = prs.get(i).getRelationshipHolder1().getValue().getName().get(0);
                        setName(en.getContent(), prb.getSubject().getPersonName()[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (prs.get(i).getRelationshipHolder2() != null) {
                        EN en = prs.get(i).getRelationshipHolder2().getValue().getName().get(0);
                        if (en != null) {
                            prb.getSubject().addPersonName(new PersonNameBean());
                            setName(en.getContent(), prb.getSubject().getPersonName()[1]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pr.add(prb);
            }
            if (pr.size() > 0) {
                p.setPersonalRelationship(pr.toArray(new PersonalRelationshipBean[pr.size()]));
            }
        }

        List<PRPAMT201303UV02Subject4> so = pat.getControlActProcess().getSubject().get(0).getRegistrationEvent().
                getSubject1().getPatient().getSubjectOf();
        // OPPOSITION_BRIS_DE_GLACE and OPPOSITION_ACCES_URGENCE map to 1 only when the observation
        // value's string form is exactly "true", and to 0 otherwise. Other codes are ignored.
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

    private static SubjectBean createSubjectBean() {
        // Pre-creates one name, the additional info, the extended identity and one preferred
        // address, because the mapping code indexes element [0] without checks.
        SubjectBean p = new SubjectBean();
        p.addPersonName(new PersonNameBean());
        p.setAdditionalInfo(new AdditionalInfoBean());
        p.setExtendedIdentity(new ExtendedIdentityBean());
        p.getExtendedIdentity().setPreferedAddress(new PreferrerdAddressBean[]{new PreferrerdAddressBean()});
        return p;
    }

    // Parts that are not JAXBElements, such as text between elements, are skipped.
    // A later part of the same kind overwrites an earlier one, so only one given name is kept.
    private static void setName(List parts, PersonNameBean pn) {
        int sz = parts.size();
        for (int i = 0; i < sz; i++) {
            if (!(parts.get(i) instanceof JAXBElement)) continue;
            ENXP name = (ENXP) ((JAXBElement) parts.get(i)).getValue();
            if (name instanceof EnPrefix) {
                pn.setPreffix(name.getContent());
            } else if (name instanceof EnGiven) {
                pn.setGiven(new String[]{name.getContent()});
            } else if (name instanceof EnFamily) {
                EntityNamePartQualifier qual = null;
                if (name.getQualifier() != null && name.getQualifier().size() > 0) {
                    qual = name.getQualifier().get(0);
                }
                // The qualifier test is the reverse of getIdentity: a family part with a qualifier
                // other than SP is the maiden name, and one with no qualifier or with SP is the
                // family name.
                if (qual != null && !qual.equals(EntityNamePartQualifier.SP)) {
                    pn.setMaiden(new String[]{name.getContent()});
                } else {
                    pn.setFamily(new String[]{name.getContent()});
                }
            }
        }
    }

    // Sorts telecom entries into typed beans. "tel:" values lose their prefix and go to home,
    // mobile, work or emergency according to each use code; a value with several matching uses is
    // added once per use, and one with no use is a home phone. "mailto:" values become emails, and
    // other schemes are ignored.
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
        // Arrays are set only when non-empty, so the bean's existing values stay when there are no
        // matches.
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
	
	
	// Fills one address bean from every address in the list, so a later address overwrites the
	// same field of an earlier one. Each content part is cast to JAXBElement.
	private static void setAddress(List<AD> addr, AddressBean ab)
	{
		int sz = addr.size();
		
		for(int i=0; i<sz; i++)
		{
			List<Serializable> x = addr.get(i).getContent();
			
			for(int j=0; j<x.size(); j++)
			{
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
		// Checked before init() here; the four-argument overload checks again.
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
		// The null submitter lets IdentityChecker use this port's own state to read the DMP
		// identity.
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
		// Compares without a network call, since the DMP identity is supplied.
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
		// Compares the CDA identity with the DMP identity, read in this order: the local identity
		// database, then the last existence test, then a dmpReadPatient call. An identity that was
		// not in the database is stored there before the comparison.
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
			// The INS read from the CDA is the cache key.
			TraitsStricts ts = ic.readTraitsStricts(insc);
			if (ts == null) {
				if (sub == null) {
					TransfSubmitter transfSubmitter = new TransfSubmitter();
					sub = (Submitter)transfSubmitter.transform(cd1,new Submitter());
				}
				// uses the traitsStricts from the test autorisation rather than a dmpRead when available
				if (traitsStrictsFromTestAutorisation != null) {
					ts = traitsStrictsFromTestAutorisation;
				} else {
					ts = getTraitsStricts(sub,insc);
				}
				// An identity taken from the last test is recorded under the identity's own INS,
				// which getIdentity does not set.
				ic.record(ts);
			} 
			logDebug("Identity from DMP: "+ts);
			TraitsStricts fromCda = IdentityChecker.getIdentity(cd1);
			logDebug("Identity from CDA: "+fromCda);
			logDebug("Checking identity checkName="+checkName+" smartNameCheck="+smartNameCheck);
			// ts.check throws on mismatch, and the exception is logged and rethrown.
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
	
	public String getLastRequestAsString() {
		if (lastRequest == null) {
			return null;
		}
		try {
			// Serialization failures give null, so getRetourDmp leaves the field out.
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
		// The live map is returned, and the next submission clears it.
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
			// A type code is supported when the value set gives it a codeSystem attribute; lookup
			// errors count as unsupported.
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
		// Defaults to the "alimentation" report.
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
		// Builds a result bean of a general outcome plus an existence-test part and/or a
		// submission part, depending on "what". It reads only fields left by earlier calls and
		// sends nothing. Exceptions are logged and the bean is returned as far as it was filled.
		RetourDmp r = new RetourDmp();
		try {
		logDebug("getRetourDmp what="+what+" operation="+operation+" TransactionName="+currentTransactionName+" TransactionType="+currentTransactionType);
		// A stored transaction type such as CREATION replaces the operation argument in codes and
		// labels.
		if (!StringUtility.isEmpty(currentTransactionType)) {
			operation = currentTransactionType;
		}
		r.setGeneral(new Retour());
		// For an existence test, success means the last dmpTestAutorisation stored an identity.
		// Otherwise a bad INS, then a configuration error, then the status and DMP message explain
		// the failure.
		if ("testExistence".equals(what)) {
			if (getTraitsStrictsFromTestAutorisation() != null) {
				r.getGeneral().setStatus("SUCCESS");
				r.getGeneral().setCode("EXISTE");
				r.getGeneral().setLibelle("Le DMP du patient existe");
			} else {
				r.getGeneral().setStatus("FAILED");
				if (badInsc) {
					r.getGeneral().setCode("BADINSC");
					r.getGeneral().setLibelle(getStatus());
				} else {
					if (generalError != null) {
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
			// Otherwise responseError alone decides between FAILED and SUCCESS.
			if (getResponseError() != null) {
				r.getGeneral().setStatus("FAILED");
			} else {
				r.getGeneral().setStatus("SUCCESS");
			}
			r.getGeneral().setCode(operation);
			if (getResponseError() != null) {
				r.getGeneral().setLibelle(getResponseError().getMessage());
			} else {
				r.getGeneral().setLibelle(StringUtility.capitalize(operation)+" du document sur le DMP du patient");
			}
		}
		r.getGeneral().setDatas(new RetourDatas());
		// The INS is prefixed with the INS-C oid and "^".
		r.getGeneral().getDatas().setInsc(Constants.inscOid+"^"+getPatientINS());
		// The existence part is also added to submission reports when an identity was stored by an
		// earlier test.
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
			// The raw test response is included base64-encoded only for existence reports with
			// content requested.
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
				// The first registry error of the last response supplies code and label; otherwise
				// the operation and the error message are used.
				if ((getLastResponse() != null) 
						&& (getLastResponse().getRegistryErrorList() != null)
						&& (getLastResponse().getRegistryErrorList().getRegistryError() != null)
						&& (getLastResponse().getRegistryErrorList().getRegistryError().size() > 0) 
						&& (getLastResponse().getRegistryErrorList().getRegistryError().get(0) != null)) {
					RegistryError re = getLastResponse().getRegistryErrorList().getRegistryError().get(0);
					r.getAlimentation().setCode(re.getErrorCode());
					r.getAlimentation().setLibelle(re.getCodeContext());
				} else {
					r.getAlimentation().setCode(operation);
						if (getResponseError() != null) {
							r.getAlimentation().setLibelle(getResponseError().getMessage());
						}
					}
			}
			r.getAlimentation().setDatas(new RetourDatas());
			r.getAlimentation().getDatas().setXds(new RetourDoc());
			// The batch id and send date come from the identifiers map that the submission filled.
			r.getAlimentation().getDatas().getXds().setId(getIdentifiers().get("lotUniqueId"));
			r.getAlimentation().getDatas().getXds().setDateEnvoi(getIdentifiers().get("dateEnvoi"));
			if (content && !StringUtility.isEmpty(getResponseAsString())) {
				r.getAlimentation().getDatas().getXds().setContent(Base64Coder.encode(getResponseAsString()));
			}
			r.getAlimentation().getDatas().setCda(new RetourDoc());
			if (getLastCdaSent() != null) {
				r.getAlimentation().getDatas().getCda().setId(getLastCdaSent().getClinicalDocument().getId().getRoot());
			}
			if (content && !StringUtility.isEmpty(getLastCdaSentAsString())) {
				r.getAlimentation().getDatas().getCda().setContent(Base64Coder.encode(getLastCdaSentAsString()));
			}
			// The request and VIHF are added only when includeAll is set, base64-encoded.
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
		// clone(false) is what gets logged.
		logDebug("getRetourDmp :\n"+r.clone(false).toString());
		} catch (Exception e) {
			logDebug("error in getRetourDmp",e);
		}
		return r;
	}
	
	@MethodParameterNames("submitter insc")
	@MethodReturnName("traitsStricts")
	public TraitsStricts getTraitsStricts(Submitter sub, String insc) throws Exception {
		// A null submitter falls back to the current one. Reading the patient needs licence type 1
		// and an active record.
		init();
		if (sub == null) {
			sub = submitter;
		}
		PRPAMT201303UV02Patient patient = dmpReadPatient(sub,insc);
		TraitsStricts ts = IdentityChecker.getIdentity(patient);
		// The INS argument is stored in the identity.
		ts.setInsc(insc);
		return ts;
	}
	
	@MethodParameterNames("clinicalDocument")
	@MethodReturnName("traitsStricts")
	public TraitsStricts getTraitsStricts( ClinicalDocumentDocument1 cd1) throws Exception {
		init();
		return IdentityChecker.getIdentity(cd1);
	}

	@MethodInvisible("true")
	static public void main(String[] args)
	    throws Exception
	{
		// Without arguments, only the installation serial number is printed
		if (args.length == 0)
		{
			// Without arguments only the serial number is printed. The constructor has already
			// computed it once.
			DmpPort port = new DmpPort();

			System.err.println(port.computeInstallSN());

			return;
		}

		String
		    service = null,
		    propFile = null;

		File
		    cdaFile = null,
		    hprFile = null,
		    pdfFile = null;

		ClinicalDocumentDocument1
		    cda = null;

		String
		    mask = "",
		    uid = null,
		    docid = null,
		    ins = null,
		    identity = null,
		    login = null,
		    password = null;

		Submitter
		    submitter = null;

		RequeteDmp
		    requeteDmp = null;

		boolean
		    traced = false,
		    validateCda = true,
		    quiet = false,
		    full = false,
		    json = false;

		String
		    typeCode = null;

		boolean
		    lpsId = false;

		// A single argument is a CDA path to parse and print, the "formatcda" service.
		if (args.length == 1)
		{
			cdaFile = new File(StringUtility.parseSystemProperty(args[0]));
			service = "formatcda";
		}
		else
			for (int i = 0; i < args.length; i++)
			{
				// Options that take a value are read only when another argument follows; unknown
				// options are skipped.
				if ("-s".equals(args[i]) && i < args.length - 1)
					service = args[++i];
				else
					if ("-prop".equals(args[i]) && i < args.length - 1)
						propFile = args[++i];
					else
						if ("-cda".equals(args[i]) && i < args.length - 1)
							cdaFile = new File(StringUtility.parseSystemProperty(args[++i]));
						else
							if ("-hpr".equals(args[i]) && i < args.length - 1)
								hprFile = new File(StringUtility.parseSystemProperty(args[++i]));
							else
								if ("-pdf".equals(args[i]) && i < args.length - 1)
									pdfFile = new File(StringUtility.parseSystemProperty(args[++i]));
								else
									if ("-ins".equals(args[i]) && i < args.length - 1)
										ins = args[++i];
									else
										if ("-mask".equals(args[i]) && i < args.length - 1)
											mask = args[++i];
										else
											if ("-uid".equals(args[i]) && i < args.length - 1)
												uid = args[++i];
											else
												if ("-docid".equals(args[i]) && i < args.length - 1)
													docid = args[++i];
												else
													if ("-identity".equals(args[i]) && i < args.length - 1)
														identity = args[++i];
													else
														if ("-login".equals(args[i]) && i < args.length - 1)
															login = args[++i];
														else
															if ("-password".equals(args[i]) && i < args.length - 1)
																password = args[++i];
															else
																if ("-validate".equals(args[i]) && i < args.length - 1)
																	validateCda = "true".equals(args[++i]);
																else
																	if ("-req".equals(args[i]) && i < args.length - 1)
																	{
																		String
																		    content = FileContent.getContentAsString(StringUtility.parseSystemProperty(args[++i]));

																		// -json must come before -req, because the flag is
																		// read while the request file is parsed.
																		if (json)
																			requeteDmp = (RequeteDmp)JsonUtil.parse(content, "zenvizo.port.dmp.bean.RequeteDmp");
																		else
																			requeteDmp = (RequeteDmp)new XMLJava().convert(content, new RequeteDmp());
																	}
																	else
																		if ("-debug".equals(args[i]))
																			traced = true;
																		else
																			if ("-q".equals(args[i]))
																				quiet = true;
																			else
																				if ("-full".equals(args[i]))
																					full = true;
																				else
																					if ("-json".equals(args[i]))
																						json = true;
																					else
																						if ("-id".equals(args[i]))
																							lpsId = true;
																						else
																							if ("-typeCode".equals(args[i]) && i < args.length - 1)
																								typeCode = args[++i];
			}

		// A final copy of the quiet flag is needed for use inside the anonymous subclass.
		final boolean
		    chut = quiet;

		// Logs go to stderr with "->" and "=>" prefixes, and -q silences both.
		DmpPort
		    port = new DmpPort()
		    {
			    @Override
			    protected void logDebug(String msg, Throwable t)
			    {
				    if (chut)
					    return;

				    System.err.println("-> " + msg);

				    if (t != null)
					    t.printStackTrace();
			    }

			    @Override
			    public void printDebug(String msg, Throwable t)
			    {
				    if (chut)
					    return;

				    System.err.println("=> " + msg);

				    if (t != null)
					    t.printStackTrace();
			    }
		    };

		// Marks the port as not running in a process.
		port.setInProcess(false);

		// The -prop value as typed, printed by -id.
		String
		    etab = propFile;

		if (!StringUtility.isEmpty(propFile))
		{
			File
			    f = new File(StringUtility.parseSystemProperty(propFile));

			// A relative name that is not an existing file is expanded to the conventional
			// location, e.g. "-prop foo" becomes ${zenvizo.base}/conf/DMP/dmpfoo.properties.
			if (!f.exists() && !f.isAbsolute())
			{
				if (!propFile.startsWith("dmp"))
					propFile = "dmp" + propFile;

				if (!propFile.endsWith(".properties"))
					propFile += ".properties";

				f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}DMP${/}" + propFile));
			}

			if (f.exists())
			{
				// The properties file is registered first and then applied.
				port.setProperties(f.getAbsolutePath());

				port.setProperties();
			}
		}

		port.setDebug(true);

		port.init();

		// Debug is set again after init(), whatever init() left.
		port.setDebug(true);
		port.internalDebug = true;

		// -id prints the configuration name, LPS id, organisation name, zip and town, then exits.
		if (lpsId)
		{
			System.out.println(etab + " : " + port.getLpsId() + " : " + port.getNomOrganisation() + " - " + port.getOrgZip() + " " + port.getOrgVille());

			return;
		}

		if (typeCode != null)
		{
			// "?" lists the supported type codes; any other value prints whether that code is
			// supported.
			if ("?".equals(typeCode))
				System.out.println(typeCode + " supported : " + DmpPort.listSupportedTypeCodeValues());
			else
				System.out.println(typeCode + " supported : " + DmpPort.isTypeCodeSupported(typeCode));

			return;
		}

		if (cdaFile != null)
		{
			cda = ClinicalDocumentDocument1.Factory.parse(cdaFile);

			System.err.println("parse CDA OK...");
		}

		// The INS given on the command line takes precedence over the one in the CDA.
		if (cda != null)
		{
			if (ins == null)
				ins = port.getInsFromCda(cda);

			submitter = port.getSubmitterFromCda(cda);
		}
		else
		{
			// Without a CDA, a fixed device submitter is used.
			submitter = new Submitter();

			submitter.setIdNatUtilisateur("/ZENVIZO DMP 1");
			submitter.setPrenomUtilisateur("ZENVIZO DMP");
			submitter.setNomUtilisateur("ZENVIZO DMP");
			submitter.setCodeProfession("DISPOSITIF");
			submitter.setCodeSpecialite("DISPOSITIF");
		}

		/**
		 * *************************************************************************
		 * LE CHECK DU CDA
		 * **************************************************************************
		 */
		if ("checkcda".equalsIgnoreCase(service) && cda != null)
		{
			// checkcda only prints what is read from the CDA and the validation results; it sends
			// nothing.
			ins = port.getInsFromCda(cda);

			System.err.println("INS from CDA=" + ins);

			Submitter
			    sub = port.getSubmitterFromCda(cda);

			System.err.println("submitter from CDA=\n" + sub);

			System.err.println("CDA-ERROR: " + port.getCdaError(cda));

			System.err.println("SCHEMATRON: " + port.getSchematronReport(cda));
		}
		else
			/**
			 * *************************************************************************
			 * LA FORMATION DU CDA
			 * **************************************************************************
			 */
			if ("formatcda".equalsIgnoreCase(service) && cda != null)
				System.out.println(Utilities.toXml(cda));
			else
				/**
				 * *************************************************************************
				 * L'ENVOI DU CDA
				 * **************************************************************************
				 */
				if ("sendcda".equalsIgnoreCase(service) && cda != null)
				{
					String
					    ret = null;

					// -uid turns the send into a replacement of that registry uuid.
					if (StringUtility.isEmpty(uid))
						ret = port.cdaProvideAndRegisterDocument(cda, mask);
					else
						ret = port.cdaProvideAndReplaceDocument(cda, uid, mask);

					System.out.println("RET=" + ret);
				}
				else
					/**
					 * *************************************************************************
					 * LE CHECK DE L'HPR POUR L'ENVOI DU CDA
					 * **************************************************************************
					 */
					if (("sendhpr".equalsIgnoreCase(service) || "checkhpr".equalsIgnoreCase(service)) && hprFile != null)
					{
						// sendhpr and checkhpr build a CDA from an HPR file through the data
						// engine. checkhpr only prints the CDA and the request; sendhpr submits
						// it.
						cda = ClinicalDocumentDocument1.Factory.newInstance();

						DataEngine
						    engine = null;

						try
						{
							// The data engine is loaded by reflection; if it cannot be created,
							// the trace is printed and the program ends.
							engine = (DataEngine)Class.forName("zenvizo.biomed.BiomedDataEngine").getDeclaredMethod("create", (Class[])null).invoke(null, (Object[])null);

							System.err.println("Dataengine created : " + engine);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							
							return;
						}

						DomMappedRecord
						    recm = (DomMappedRecord)engine.getMappedRecord("ORU", "HPRIM_22_DMP_MSG");

						String
						    content = new String(FileContent.getContent(hprFile));

						recm.parse(content);

						if (traced)
						{
							recm.getMetaData().put("indent", "true");
							recm.getMetaData().put("generate-all", "false");
							recm.getMetaData().put("tab", "2");

							System.err.println("RECORD HPR :");
							System.err.println(((DomMappedRecordImpl)recm).toXml());
							System.err.println();
						}

						Submitter
						    sub = port.getSubmitterFromHpr(recm);

						if (sub != null)
						{
							submitter = sub;

							System.err.println("SUBMITTER read from HPR=\n" + submitter);
						}

						// Non-FIC results are dropped before the transform to CDA.
						prepareClinicalDocument(recm);

						Transformer
						    trans = engine.getTransformer("DMP/HprimOru2Cda");

						trans.transform(recm, cda);

						// The INS is read from the HPR record.
						ins = (String)recm.getFirstValue("PAT01/P/NonUtilise");

						String
						    ipp = (String)recm.getFirstValue("PAT01/P/IdentifiantDuPatientAttribueParLeDemandeur/Ipp");

						System.err.println("INSC=" + ins);

						System.err.println("IPP=" + ipp);

						port.setValidateCda(validateCda);

						// The submitter read from the HPR, or the default one, is set directly so
						// that the request builders see it.
						port.submitter = submitter;

						port.setPatientINS(ins);

						// Configuration and keys are loaded because the request factory runs even
						// for checkhpr.
						port.initialize("repository");

						if ("checkhpr".equalsIgnoreCase(service))
						{
							System.err.println("CDA AVANT=\n" + Utilities.toXml(cda));

							if (StringUtility.isEmpty(uid))
							{
								ProvideAndRegisterDocumentSetRequestType
								    request = RequestFactory.createRegisterDocumentSetRequest(new ClinicalDocumentDocument1[]
									{
									    cda
									}, new String[]
									{
									    mask
									}, port, false);

								System.err.println("CDA APRES=\n" + Utilities.toXml(cda));
								System.err.println();

								System.err.println("REQUEST=\n" + Utilities.jaxb2String(request.getSubmitObjectsRequest()));
							}
							else
							{
								ProvideAndRegisterDocumentSetRequestType
								    request = RequestFactory.createReplaceDocumentSetRequest(docid, uid, cda, mask, port);

								System.err.println("CDA APRES=\n" + Utilities.toXml(cda));
								System.err.println();

								System.err.println("REQUEST=\n" + Utilities.jaxb2String(request.getSubmitObjectsRequest()));
							}
						}
						else
						{
							String
							    ret;

							if (StringUtility.isEmpty(uid))
								ret = port.cdaProvideAndRegisterDocument(submitter, cda, mask);
							else
								ret = port.cdaProvideAndReplaceDocument(submitter, docid, uid, cda, mask);

							System.out.println("DOC ID=" + ret + " status=" + port.getStatus());
						}
					}
					else
						/**
						 * ***********************************************************************
						 * RECUPERATION UUID DU CDA, CDA OU INS / DOCID (WS)
						 * ************************************************************************
						 */
						if ("uuid".equalsIgnoreCase(service))
						{
							String
							    ret;

							// With a CDA the lookup uses its submitter, INS and root id; otherwise
							// the -ins and -docid values are used.
							if (cda != null)
								ret = port.cdaQueryRegistry(cda);
							else
								ret = port.cdaQueryRegistry(submitter, ins, docid);

							System.out.println("RET UUID=" + ret);
						}
						else
							/**
							 * ***********************************************************************
							 * DEPUBLICATION DU CDA (WS)
							 * ************************************************************************
							 */
							if ("unpub".equalsIgnoreCase(service))
							{
								// Without a uuid, it is looked up from the CDA, or from -docid
								// with the INS.
								if (StringUtility.isEmpty(uid) && StringUtility.isEmpty(docid) && cda != null)
									uid = port.cdaQueryRegistry(cda);
								else
									if (StringUtility.isEmpty(uid) && !StringUtility.isEmpty(docid))
										uid = port.cdaQueryRegistry(submitter, ins, docid);

								port.cdaUnpublishDocument(submitter, ins, uid);

								String
								    ret = StringUtility.toAscii(port.getStatus());

								System.out.println("RET UNPUBLISH=" + ret);
							}
							else
								/**
								 * ***********************************************************************
								 * CHECK UNE AUTORISATION (WS)
								 * ************************************************************************
								 */
								if ("check".equalsIgnoreCase(service))
								{
									System.err.println("SUBMITTER=\n" + submitter);

									// Prints the autorisation result, the status and the identity
									// that the test stored.
									boolean
									    ret = port.dmpTestAutorisation(submitter, ins);

									TraitsStricts
									    ts = port.getTraitsStrictsFromTestAutorisation();

									System.out.println("RET CHECK=" + ret + " status=" + port.getStatus() + " TS=" + ts);
								}
								else
									/**
									 * ***********************************************************************
									 * VIEW PATIENT (WS)
									 * ************************************************************************
									 */
									if ("view".equalsIgnoreCase(service))
									{
										System.err.println("SUBMITTER=\n" + submitter);

										// The view response is turned into a Patient and printed
										// as JSON or XML.
										Patient
										    pat = IdentityChecker.getFullIdentity(port.dmpView(submitter, ins));

										if (json)
											System.out.println("RET status=" + port.getStatus() + " VIEW=\n" + pat.toJson());
										else
											System.out.println("RET status=" + port.getStatus() + " VIEW=\n" + pat.toXml());
									}
									else
										/**
										 * ***********************************************************************
										 * CRéATION PATIENT (WS)
										 * ************************************************************************
										 */
										if ("create".equalsIgnoreCase(service) && requeteDmp != null)
										{
											System.err.println("SUBMITTER=\n" + submitter);

											// -req is required for create and update; without it
											// no service runs.
											port.dmpCreate(submitter, requeteDmp);

											System.out.println("RET create status=" + port.getStatus());
										}
										else
											/**
											 * ***********************************************************************
											 * MISE A JOUR PATIENT (WS)
											 * ************************************************************************
											 */
											if ("update".equalsIgnoreCase(service) && requeteDmp != null)
											{
												System.err.println("SUBMITTER=\n" + submitter);

												port.dmpUpdate(submitter, requeteDmp);

												System.out.println("RET update status=" + port.getStatus());
											}
											else
												/**
												 * ***********************************************************************
												 * AJOUT D'UNE AUTORISATION PROFESSIONNELLE (WS)
												 * ************************************************************************
												 */
												if ("addauth".equalsIgnoreCase(service))
												{
													System.err.println("SUBMITTER=\n" + submitter);

													// Status is converted to ASCII before printing.
													port.dmpAddAuthorization(submitter, ins);

													String
													    ret = StringUtility.toAscii(port.getStatus());

													System.out.println("RET ADD-AUTH=" + ret);
												}
												else
													/**
													 * ***********************************************************************
													 * RETRAIT D'UNE AUTORISATION PROFESSIONNELLE (WS)
													 * ************************************************************************
													 */
													if ("rmauth".equalsIgnoreCase(service))
													{
														System.err.println("SUBMITTER=\n" + submitter);

														port.dmpRemoveAuthorization(submitter, ins);

														String
														    ret = StringUtility.toAscii(port.getStatus());

														System.out.println("RET RM-AUTH=" + ret);
													}
													else
														/**
														 * ***********************************************************************
														 * CREATION DU PDF D'ACCES WEB
														 * ************************************************************************
														 */
														if ("pdf".equalsIgnoreCase(service))
														{
															// Writes the access PDF filled from the -ins,
															// -identity, -login and -password values to the -pdf
															// file.
															byte[]
															    buff = port.createAccessPdf(ins, identity, login, password);

															FileOutputStream
															    fos = new FileOutputStream(pdfFile);

															fos.write(buff);

															fos.flush();

															fos.close();

															System.err.println("pdf created...");
														}
	}

}
