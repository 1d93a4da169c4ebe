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

	static Map<String, QName> portNames = new HashMap<String, QName>();
	static Map<String, Class> portClasses;
	static Map<String, URL> portWsdl;

	static {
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
		// Unlike every other entry, this WSDL is keyed "DocumentRegistryPortType" and not
		// "registry", so a lookup of portWsdl by the port name "registry" finds no URL.
		portWsdl.put("DocumentRegistryPortType", DocumentRegistryPortType.class.getResource("/wsdl/XDS.b_DocumentRegistry.wsdl"));
	}

	static SimpleDateFormat frDate = new SimpleDateFormat("dd/MM/yyyy");
	List<InputStream> temporaryCdaFiles = new ArrayList<InputStream>();
	boolean useDmp = true;
	boolean keepFile = false;
	boolean keepCdaFile = false;
	int timeout = 120;
	String checkCrl;
	String crlUrl = "http://annuaire.gip-cps.fr/crl/GIP-CPS%20STRUCTURE.crl";
	String authKeyFile;
	String authPin;
	String signKeyFile;
	String signPin;
	String proxyHost;
	String proxyPort;
	String trustStore;
	String trustStorePwd;
	String cpsStorePwd = "changeit";

	String serverUrl = "https://lps-igc-sante.dmp.gouv.fr/si-dmp-server/v1/services/";
	String descriptionUrl;

	String rootOid = "1.2.250.1.268.687780";
	String nomOrganisation;
	String orgAdr;
	String orgRue;
	String orgNumImmeuble;
	String orgVille;
	String orgZip;
	String idNatStructure; // numéro Finess, ou structure d'IdentitéNationale
	Submitter submitter;
	String idNatUtilisateur; // identifiant du submittant
	String codeSecteurActivite;
	String cadreExercice = "ETABLISSEMENT";
	String orgEmail;
	String cdaFilePath; // current sent cda file
	String[] generatedCdaFilePath;
	String patientINS;

	String lpsNom = "ZENVIZO SANTE"; // Nom du logiciel
	String lpsVersion = "4"; // Version du logiciel
	String lpsIdHomologationDmp = "LPS-HOMOLOGATION-ID"; // Identifiant du
	// logiciel dans le DMP
	String lpsId; // LogicielLPSId – Code composé selon l’implantation
	String defDocCode;
	String activityType;
	String accessParamUrl = "http://www.dmp.gouv.fr/web/dmp/documents/param-formulaire-patient";

	Pkcs12Impl signPkcs12;
	Pkcs12Impl authPkcs12;
	DocumentRepositoryPortType repository;
	BindingProvider provider;
	GDPPortType patientProvider;
	HabilitationsEndPoint habilitationProvider;
	DocumentRegistryPortType registryProvider;
	PatientSpecificEndPoint specificProvider;
	TLSClientParameters tlsClientParameters = null;
	Map<String, BindingProvider> providerPorts = new HashMap<String, BindingProvider>();
	HTTPConduit conduit = null;
	VIHFHandler handler;
	VIHFImpl uniqueVIHF;
	int sequenceNumber;
	TransfSubmitter transfSubmitter = new TransfSubmitter();

	/** used for licensing process */
	static final Object licenceMutex = new Object();
	static boolean standalone;
	static int dmpLicence = 0; // 1=>publisher,2=>creator,4=>viewer

	static final String[] licenseName = new String[] { "SKIP", "RA.DMP-PUB", "RA.DMP-CRE", "SKIP", "RA.DMP-VIEW" };
	static final int licDoc = 1;
	static final int licPat = 2;
	static final int licUse = 4;

	DmpLicenceChecker licenceClient;

	static String globalInstallSN;

	String processPortName;
	String processActivityName;

	boolean disabledPdfCreationOnCreateWebAccess;

	SimpleDateFormat logsdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	String status;
	String messageFromDmp;
	String cdaXsdValidationErrors;
	String[] cdaSchematronValidationErrors;
	String cdaSchematronReport;
	String cdaValidationErrors;
	boolean abortOnError = true;
	boolean validateCda = true;
	private String identityDatabaseJndiName;
	private String identityDatabaseTableName;
	private boolean processCdaDocument;
	private boolean internalDebug;
	boolean cdaValidationDisabled;
	private TraitsStricts traitsStrictsFromTestAutorisation;
	boolean checkIdentityDisabled;

	// transaction working variables: these variables receive the last xxx for
	// later investigation
	String vihfAsString;
	ProvideAndRegisterDocumentSetRequestType lastRequest;
	RegistryResponseType lastResponse;
	ClinicalDocumentDocument1 lastCdaSent;
	HashMap<String, String> identifiers = new HashMap<String, String>();
	Throwable responseError;
	Throwable generalError;
	PRPAIN201307UV02 lastTestExistsRequest;
	PRPAIN201308UV02 lastTestExistsResponse;

	private boolean badInsc;
	private boolean lpsIdReadFromCert;
	private String cdaRootId;
	
	private String currentTransactionName;
	String currentTransactionType;

	/* CSV Log*/
	String loggerName = "dmp.csv"; // if null, no csv log
	String loggerDir = "${zenvizo.base}${/}logs${/}dmp${/}csv";
	String loggedActions;
	public final SimpleDateFormat csvSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");
	Logger csvLog;

	public DmpPort() {
		super();
		maxLogSize = 5L;
		setDebugWriter(new PrintWriter(System.err, true));
		propertiesTraceDisabled = true;
		globalInstallSN = computeInstallSN();
	}

	@Override
	@MethodInvisible("true")
	protected void init() {
		propertiesTraceDisabled = true;
		boolean procDebug = debug;
		// The flag is read before super.init(), which is expected to set it, so the one-time setup
		// below runs only on the first call.
		boolean b = initialized;
		super.init();
		if (b == false) {
			// initialise CSVLogger
			if (!StringUtility.isEmpty(loggerName)) {
				csvLog = Logger.getLogger(loggerName);
				// The appender is registered under the logger name, so a second DmpPort in the
				// same JVM reuses the existing appender and does not add a duplicate. The file is
				// only created when loggerDir is not empty.
				if (csvLog.getAppender(loggerName) == null && !StringUtility.isEmpty(loggerDir)) {
					String logFilename = StringUtility.parseSystemProperty(loggerDir + "${/}" + loggerName);
					File f = new File(logFilename);
					// The parent directory is created before the appender opens the file, because
					// opening fails when the directory does not exist.
					f.getParentFile().mkdirs();
					Object o;
					try {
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
					if (o instanceof DailyRollingFileAppender) {
						((DailyRollingFileAppender) o).setDatePattern("'.'yyyy-MM-dd-HH");
					} else if (o instanceof JBDailyRollingFileAppender) {
						((JBDailyRollingFileAppender) o).setDatePattern("'.'yyyy-MM-dd-HH");
					}
					((FileAppender) o).setLayout(new PatternLayout("%m%n"));
					((FileAppender) o).setThreshold(Level.INFO);
					((FileAppender) o).setAppend(true);
					((FileAppender) o).activateOptions();
					csvLog.addAppender((Appender) o);
					csvLog.setLevel(Level.INFO);
				}
			}

			if (isRotateOnStart()) {
				rotateLog();
			}
			// The debug flag read before init is put back when running in process, because the
			// setup above may have changed it.
			if (isInProcess()) {
				setDebug(procDebug);
			}
			logDebug("== PROCESS START =======================================================");
		}
	}

	public void logCsv(String profile, String operation, String etab, String rpps, String ins, String status, String message) {
		try {
			// Returns silently when no CSV logger was set up (loggerName or loggerDir empty) or
			// when this profile is filtered out by logAction().
			if (csvLog == null || !logAction(profile)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(csvSdf.format(new Date())).append(";");
			sb.append(profile).append(";");
			sb.append(operation).append(";");
			sb.append(etab).append(";");
			// Works on the part after the first '/', so "8/10001234" becomes "10001234"; a '/' in
			// first position (sep == 0) leaves the value untouched. A null rpps throws here, is
			// swallowed, and "null" is written below.
			try {
				// keep only the part after the first '/' of the identifier
				int sep = rpps.indexOf('/');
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

	private boolean logAction(String profile) {
		String la = getLoggedActions();

		// The dynamic property "port.dmp.action-logged" takes precedence over loggedActions
		// whenever it is set, even when it is set to an empty value.
		if (DynamicConfigProperties.getProperty("port.dmp.action-logged") != null) {
			la = DynamicConfigProperties.getProperty("port.dmp.action-logged");
		}
		// An empty filter logs every profile. Otherwise the list is split on ';' and a profile is
		// logged when it matches an entry, ignoring case, or when the list contains "all".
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
	
	@Override
	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void setProperties() throws IOException {
		init();
		logDebug("setProperties");
		// The debug flag is saved before super.setProperties() and put back afterwards when
		// running in process, for the same reason as in init().
		boolean procDebug = debug;
		super.setProperties();
		if (isInProcess()) {
			setDebug(procDebug);
		}

		/* reading information from certificate: idNatStructure & lpsId */
		String lid = "";
		try {
			// A failure in getLpsId() is treated the same as an empty lpsId, which makes the
			// certificate lookup below run.
			lid = getLpsId();
		} catch (Exception e) {}
		// When idNatStructure or lpsId is missing, both are taken from the OU field of the
		// authentication certificate. idNatStructure is only filled if it is empty, but lpsId is
		// always overwritten with the numerized OU.
		if (StringUtility.isEmpty(getIdNatStructure()) || StringUtility.isEmpty(lid)) {
			try {
				KeyStore ks = CertificateUtility.readCertificate(this.getAuthKeyFile(), this.getAuthPin());
				// check certificat
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
					String aliasName = e.nextElement();
					// Only key entries are used. If several key entries exist, the last one seen
					// wins.
					if (ks.isKeyEntry(aliasName)) {
						X509Certificate x509 = (X509Certificate) ks.getCertificate(aliasName);
						String ou = CertificateUtility.getPrincipalField(x509.getSubjectDN().toString(), "OU");
						logDebug("OU '" + ou + "' read from certificate " + this.getAuthKeyFile());
						if (StringUtility.isEmpty(getIdNatStructure())) {
							setIdNatStructure(ou);
							logDebug("idNatStructure set from OU '" + ou + "'");
						}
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

	// Turns the string into digits only by replacing each non-digit with '0', keeping the length
	// unchanged: "12AB3" becomes "12003". A null argument throws a NullPointerException.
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
		// The current time in milliseconds makes the temporary CDA path unique per call. Two calls
		// within the same millisecond would compute the same path.
		String numericUid = new Long(System.currentTimeMillis()).toString();
		String cdaPath = Utilities.computeCdaPath(getCdaFilePath(), numericUid, 1);
		logDebug("cdaPath=" + cdaPath);
		File f = new File(cdaPath);
		boolean delete = false;
		// An existing file at that path is reused and kept. Only a file written here is deleted in
		// the finally block.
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

	@MethodParameterNames("submitter clinicalDocument")
	@MethodReturnName("clinicalDocument")
	public ClinicalDocumentDocument1 fillCda(Submitter sub, ClinicalDocumentDocument1 cda) throws Exception {
		init();
		try {
			normalizeSubmitter(sub);
			if (sub == null) {
				sub = (Submitter) transfSubmitter.transform(cda, new Submitter());
			} else {
				transfSubmitter.transform(sub, cda);
			}

			submitter = sub;
			logDebug("==> NOTD createCda ====================");

			setPatientINS(RequestFactory.getPatientINS(cda));
			initialize("repository");
			// The register request is built only so that it fills the CDA in place; the request
			// itself is discarded and nothing is sent.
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
		// processCdaDocument stays true only for the duration of this call and is always reset in
		// the finally block. It is not thread-safe if the instance is shared.
		processCdaDocument = true;
		try {
			cdaArray[0] = cda;
			String[] maskArray = new String[1];
			maskArray[0] = mask;

			// Passing a null submitter makes the set operation read the submitter from the CDA. A
			// one-element set yields one id.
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
		// The submitter field is replaced before sending, so it stays set to sub even if the call
		// fails.
		submitter = sub;
		logDebug("cdaProvideAndRegisterDocument(1) submitter:\n" + submitter);
		cdaArray[0] = cda;
		String[] maskArray = new String[1];
		maskArray[0] = mask;

		String ids[] = cdaProvideAndRegisterDocumentSet(sub, cdaArray, maskArray);
		return ids[0];
	}

}
