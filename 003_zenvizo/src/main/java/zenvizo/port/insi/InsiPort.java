/*
 * Sends identity search, identity check and batch deposit/withdrawal requests to three SOAP
 * services (ICIR, IDIR, IVIR) through service proxies that are created on first use and then kept.
 * Each public call turns a bean into a request object with toAnsReq or toAnsMra. It then calls a
 * private overload that stamps one UTC instant and builds fresh headers: a message id, an LPS
 * context, a BAM context for ICIR and IDIR, and a WS-Security header. The reply is turned back
 * into a bean. Whether isCpsPSValid(cpsPS) holds decides the endpoint URL and how the emitter name
 * is derived. Shared state includes the cached keyManagers, the cached WSDL paths and the static
 * LOGICIEL object that every instance reuses.
 */
package zenvizo.port.insi;

import fr.ixneria.insilot2.arl.ArlLot;
import fr.ixneria.insilot2.iresultatlot.ResultatGlobal;
import fr.ixneria.insilot2.requetelot.LotDemandesReq;
import fr.ixneria.insilot2.requeteunitaire.Requete;
import fr.ixneria.insirecsans.ObjectFactory;
import fr.ixneria.insirecsans.TraitsDIdentite;
import fr.ixneria.insirecvit.Beneficiaire;
import fr.ixneria.insiresultat.Resultat;
import fr.ixneria.mra.communlot.LotDemandes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;

import zenvizo.clisante.ConfigurationException;
import zenvizo.clisante.cps.CpsInfo;
import zenvizo.clisante.cps.CpsTool;
import zenvizo.port.AbstractPort;
import zenvizo.port.insi.bean.ResultatDepot;
import zenvizo.port.insi.bean.ResultatRecherche;
import zenvizo.port.insi.bean.ResultatRetrait;
import zenvizo.port.insi.bean.ResultatVerification;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.CpsSecteurActivite;
import zenvizo.util.CpsSituationFacturation;
import zenvizo.util.FileUtility;
import zenvizo.util.LazyTrustManager;
import zenvizo.util.MethodInvisible;
import zenvizo.util.StringUtility;

import oasis.names.tc.saml._2_0.assertion.AssertionType;
import oasis.names.tc.saml._2_0.assertion.AttributeStatementType;
import oasis.names.tc.saml._2_0.assertion.AttributeType;
import oasis.names.tc.saml._2_0.assertion.NameIDType;
import oasis.names.tc.saml._2_0.assertion.SubjectType;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import evdeza.bam.ctxbam.Assure;
import evdeza.bam.ctxbam.ContexteBAM;
import evdeza.bam.ctxbam.Couverture;
import evdeza.bam.ctxbam.NIR;
import evdeza.bam.ctxbam.NIRCertifie;
import evdeza.lps.ctxlps.ContexteLPS;
import evdeza.lps.ctxlps.IdentiteStringRef;
import evdeza.lps.ctxlps.LOGICIEL;

/**
 * Holds the connection settings, supplied only through setters, and the lazily built proxies.
 * Every public service method is synchronized on the instance, so one port runs one call at a
 * time. initSSLContext is public and takes any BindingProvider, so the TLS setup can be applied to
 * whichever binding the caller passes.
 */
@ClassVersion(date = { "25/01/2022", "08/02/2022" }, reason = { "Correction suite au premier retour de l'homologation",
		"Suppression DateRef du conetxte BAM" })
public class InsiPort extends AbstractPort {
	// The logger is static, so the level and layout changes made by setDebug and setVerbose apply
	// to every instance at once.
	protected static Logger log4j = Logger.getLogger("insi");
	// These three keys index wsdlLocations and select the branches of getWsdlLocation; any other
	// key yields null there.
	public static final String ICIR = "icir";
	public static final String IDIR = "idir";
	public static final String IVIR = "ivir";

	// tlsAuthType values, compared case-insensitively. AUTH_CPS skips client key material in
	// initSSLContext. AUTH_MANU and AUTH_AUTO each select their own certificate file and password.
	// Any other value leaves no certificate file selected, and getClientCertificate then throws
	// ConfigurationException.
	public static final String AUTH_CPS = "cps";
	public static final String AUTH_AUTO = "tls-auto";
	public static final String AUTH_MANU = "tls-manu";

	// Ces mutex servent à serialiser les appels aux proxys des services
	Object globalMutex = new Object();
	// Each of these guards the lazy creation and URL switching of its own proxy. globalMutex is
	// taken only by the two private ICIR search methods, around their whole request.
	Object icirMutex = new Object();
	Object idirMutex = new Object();
	Object ivirMutex = new Object();

	static {
		// Runs once per class load. It attaches the appender under the name "console", which
		// setDebug and setVerbose look up later; renaming it makes those methods silently do
		// nothing.
		ConsoleAppender appender = new ConsoleAppender();
		appender.setName("console");
		PatternLayout layout = new PatternLayout();
		String conversionPattern = "%-5p %c - %m%n";
		layout.setConversionPattern(conversionPattern);
		appender.setLayout(layout);
		appender.setThreshold(Level.INFO);
		appender.activateOptions();
		log4j.addAppender(appender);
		log4j.setLevel(Level.INFO);
	}

	@Override
	@MethodInvisible({ "true" })
	public void setDebug(boolean b) {
		try {
			// Both the logger level and the appender threshold must change; raising only the level
			// would still let the INFO threshold filter out DEBUG lines. Any failure, such as a
			// missing appender or one of another class, is swallowed.
			Level l = (b ? Level.DEBUG : Level.INFO);
			log4j.setLevel(l);
			((ConsoleAppender) log4j.getAppender("console")).setThreshold(l);
		} catch (Exception e) {
		}
	}

	@Override
	@MethodInvisible({ "true" })
	public boolean isDebug() {
		try {
			// Only an exact DEBUG level counts, so a level set elsewhere to TRACE or ALL reports
			// false here.
			return (log4j.getLevel() == Level.DEBUG);
		} catch (Exception e) {
			return false;
		}
	}

	@MethodInvisible({ "true" })
	public void setVerbose(boolean b) {
		try {
			// The verbose pattern adds the caller's simple class name, method and line
			// (%C{1}.%M:%L). The other branch restores the pattern set in the static block. The
			// layout object is shared, so the change is global.
			ConsoleAppender appender = (ConsoleAppender) log4j.getAppender("console");
			PatternLayout layout = (PatternLayout) appender.getLayout();
			String conversionPattern;
			if (b) {
				conversionPattern = "%-5p %C{1}.%M:%L - %m%n";
			} else {
				conversionPattern = "%-5p %c - %m%n";
			}
			layout.setConversionPattern(conversionPattern);
		} catch (Exception e) {
		}
	}

	@MethodInvisible({ "true" })
	public void setWsdlLocation(String what, String val) {
		// Stores a path for one key; an explicit value set here always wins over the default
		// computed in getWsdlLocation.
		wsdlLocations.put(what, val);
	}

	@MethodInvisible({ "true" })
	public String getWsdlLocation(String what) {
		// A cached or explicitly set path is returned first. Otherwise the default under
		// ${zenvizo.base}/conf/wsdl is built, cached through setWsdlLocation and returned, so the
		// directory is resolved only once per key. A null key finds nothing in the HashMap and
		// then throws NullPointerException at the String switch.
		String loc = wsdlLocations.get(what);
		if (loc != null) {
			return loc;
		}
		// The placeholders are expanded by StringUtility.parseSystemProperty before the File is
		// built, so the base directory comes from that expansion.
		File dir = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}wsdl"));
		File file = null;
		switch (what) {
		case ICIR:
			file = new File(dir, "ServiceIdentiteCertifieeEXP");
			file = new File(file, "DESIR_ICIR_EXP_1.5.0.wsdl");
			setWsdlLocation(ICIR, file.getAbsolutePath());
			return file.getAbsolutePath();
		case IDIR:
			file = new File(dir, "ServiceVerificationIdentiteCertifieeEXP");
			file = new File(file, "DESIR_IDIR_EXP_1.0.1.wsdl");
			setWsdlLocation(IDIR, file.getAbsolutePath());
			return file.getAbsolutePath();
		case IVIR:
			file = new File(dir, "ServiceVerificationIdentiteCertifieeLotEXP");
			file = new File(file, "DESIR_IVIR_EXP_1.0.1.wsdl");
			setWsdlLocation(IVIR, file.getAbsolutePath());
			return file.getAbsolutePath();
		}
		// Reached only for keys other than the three constants; nothing is cached for them.
		return null;
	}

	@Override
	protected String getPortSignature() {
		return "INSI";
	}

	@Override
	protected void setProperties(String filename) {
	}

	// ------------------------------------------------------------------------//

	private static final String defaultLpsName = "INSI-BOX";
	// Fallbacks used by getContexteLPS whenever lpsName or lpsVersion is empty, not only when they
	// were never set.
	private static final String defaultLpsVersion = "1";

	private static final String contexteBamNature = "CTXBAM";
	private static final String contexteBamVersion = "01_02";

	private static final String assertionVersion = "2.0";
	// Marks the assertion issuer value as an X.509 subject name, which getAssertionPS fills with
	// the certificate subject in RFC1779 form.
	private static final String assertionIssuerFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";

	private static final String contexteLpsNature = "CTXLPS";
	private static final String contexteLpsVersion = "01_00";

	// Canonicalization applied to SignedInfo when buildAssertionNode signs the PS assertion.
	private static final String canonicalizationAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#";
	private static final String signatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private static final String digestMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";

	// Applied in this order: the enveloped transform first removes the Signature element from what
	// is digested, then exclusive canonicalization normalises the assertion.
	private static final String[] transformAlgorithm = { Transform.ENVELOPED,
			CanonicalizationMethod.EXCLUSIVE };

	// Name qualifier placed on the subject NameID of the assertion built by getAssertionVitale.
	private static final String assertionVitaleNameQualifier = "VITALE";

	// Milliseconds are kept, and the trailing Z is a literal in the pattern rather than a zone
	// field, so every string produced by getTime ends in Z.
	private static final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	// Static and built once by initLogiciel from whichever instance first reaches getContexteLPS.
	// Its IDAM and instance values are never rebuilt afterwards, while its name and version are
	// overwritten by each call.
	private static LOGICIEL logiciel = null;

	// ------------------------------------------------------------------------//

	private ICIRServiceProxy icirServiceProxy;
	// Created once by the matching init method and then reused; only their URL is reset on each
	// call.
	private IDIRServiceProxy idirServiceProxy;
	private IVIRServiceProxy ivirServiceProxy;

	// typeAutorisation, numAutorisation and lpsInstance are read only by initLogiciel, so changing
	// them after the first request has no effect on the static LOGICIEL.
	private String typeAutorisation;
	private String lpsInstance;
	private String numAutorisation;
	// url is used when isCpsPSValid holds for the request; otherwise urlMutuel is used.
	private String url;
	private String urlMutuel;
	private String lpsName = defaultLpsName;
	private String lpsVersion = defaultLpsVersion;

	// Ce hashmap contient les emplacements des wsdl (une entree par service)
	private HashMap<String, String> wsdlLocations = new HashMap<String, String>();

	// Path and password pairs resolved by getClientCertificate (PKCS12) and getServerTrustManager
	// (JKS). The passwords are turned into char arrays, so a null password throws
	// NullPointerException when the store is loaded.
	private String autoCertificateFile;
	private String autoCertificatePass;
	private String manuCertificateFile;
	private String manuCertificatePass;
	private String trustStoreFile;
	private String trustStorePass;
	private String trustStoreFileMutuel;
	private String trustStorePassMutuel;

	/** tableau des clé-valeurs de certificats */
	private KeyManager[] keyManagers = null;

	// When true, initSSLContext uses a LazyTrustManager and loads no trust store file.
	private boolean useLazyTrustManager;

	// ------------------------------------------------------------------------//

	@MethodInvisible({ "true" })
	public boolean useLazyTrustManager() {
		return useLazyTrustManager;
	}

	@MethodInvisible({ "true" })
	public void setUseLazyTrustManager(boolean useLazyTrustManager) {
		this.useLazyTrustManager = useLazyTrustManager;
	}

	@MethodInvisible({ "true" })
	public void setUrl(String val) {
		// Read by the init methods of the proxies when the request carries a valid cpsPS.
		url = val;
	}

	@MethodInvisible({ "true" })
	public String getUrl() {
		return url;
	}

	@MethodInvisible({ "true" })
	public void setUrlMutuel(String val) {
		// Read by the init methods of the proxies when the request has no valid cpsPS.
		urlMutuel = val;
	}

	@MethodInvisible({ "true" })
	public String getUrlMutuel() {
		return urlMutuel;
	}

	@MethodInvisible({ "true" })
	public void setLpsName(String val) {
		// An empty value here still yields defaultLpsName in the LPS context.
		lpsName = val;
	}

	@MethodInvisible({ "true" })
	public String getLpsName() {
		return lpsName;
	}

	@MethodInvisible({ "true" })
	public void setLpsVersion(String val) {
		lpsVersion = val;
	}

	@MethodInvisible({ "true" })
	public String getLpsVersion() {
		return lpsVersion;
	}

	@MethodInvisible({ "true" })
	public String getNumAutorisation() {
		return numAutorisation;
	}

	@MethodInvisible({ "true" })
	public void setNumAutorisation(String numAutorisation) {
		this.numAutorisation = numAutorisation;
	}

	@MethodInvisible({ "true" })
	public String getTypeAutorisation() {
		return typeAutorisation;
	}

	@MethodInvisible({ "true" })
	public void setTypeAutorisation(String typeAutorisation) {
		this.typeAutorisation = typeAutorisation;
	}

	@MethodInvisible({ "true" })
	public String getLpsInstance() {
		return lpsInstance;
	}

	@MethodInvisible({ "true" })
	public void setLpsInstance(String lpsInstance) {
		this.lpsInstance = lpsInstance;
	}

	@MethodInvisible({ "true" })
	public String getAutoCertificateFile() {
		return autoCertificateFile;
	}

	@MethodInvisible({ "true" })
	public void setAutoCertificateFile(String autoCertificateFile) {
		this.autoCertificateFile = autoCertificateFile;
	}

	@MethodInvisible({ "true" })
	public String getAutoCertificatePass() {
		return autoCertificatePass;
	}

	@MethodInvisible({ "true" })
	public void setAutoCertificatePass(String autoCertificatePass) {
		this.autoCertificatePass = autoCertificatePass;
	}

	@MethodInvisible({ "true" })
	public String getManuCertificateFile() {
		return manuCertificateFile;
	}

	@MethodInvisible({ "true" })
	public void setManuCertificateFile(String manuCertificateFile) {
		this.manuCertificateFile = manuCertificateFile;
	}

	@MethodInvisible({ "true" })
	public String getManuCertificatePass() {
		return manuCertificatePass;
	}

	@MethodInvisible({ "true" })
	public void setManuCertificatePass(String manuCertificatePass) {
		this.manuCertificatePass = manuCertificatePass;
	}

	@MethodInvisible({ "true" })
	public String getTrustStoreFile() {
		return trustStoreFile;
	}

	@MethodInvisible({ "true" })
	public void setTrustStoreFile(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	@MethodInvisible({ "true" })
	public String getTrustStorePass() {
		return trustStorePass;
	}

	@MethodInvisible({ "true" })
	public void setTrustStorePass(String trustStorePass) {
		this.trustStorePass = trustStorePass;
	}

	@MethodInvisible({ "true" })
	public String getTrustStoreFileMutuel() {
		return trustStoreFileMutuel;
	}

	@MethodInvisible({ "true" })
	public void setTrustStoreFileMutuel(String trustStoreFileMutuel) {
		this.trustStoreFileMutuel = trustStoreFileMutuel;
	}

	@MethodInvisible({ "true" })
	public String getTrustStorePassMutuel() {
		return trustStorePassMutuel;
	}

	@MethodInvisible({ "true" })
	public void setTrustStorePassMutuel(String trustStorePassMutuel) {
		this.trustStorePassMutuel = trustStorePassMutuel;
	}

	// ------------------------------------------------------------------------//

	private TrustManager[] getServerTrustManager(boolean useCps) throws NoSuchAlgorithmException, KeyStoreException,
			CertificateException, FileNotFoundException, IOException {
		// Builds the server trust managers. It picks the direct or mutual store, resolves the
		// path, loads it as JKS, and wraps the first X509TrustManager from the default factory in
		// an InsiTrustManager together with the useCps flag.
		TrustManagerFactory factory = TrustManagerFactory.getInstance("X.509");
		KeyStore trustStore = KeyStore.getInstance("JKS");
		log4j.debug("==== InsiPort:getServerTrustManager ======");
		log4j.debug("useCps:" + useCps);
		// useCps selects the trustStoreFile/trustStorePass pair; otherwise the mutual pair is
		// used.
		String store = (useCps ? getTrustStoreFile() : getTrustStoreFileMutuel());
		log4j.debug("truststore property:" + store);
		// An empty setting fails at once, with a message that says which of the two modes lacks
		// its store.
		if (StringUtility.isEmpty(store)) {
			String mess = (useCps ? "Le fichier TrustStore pour l'authentification directe n'est pas défini"
					: "Le fichier TrustStore pour l'authentification mutuelle n'est pas défini");
			throw new ConfigurationException(mess, false);
		}
		// The path is tried in three places. First, as given after expansion, but only if it
		// exists and is absolute. Second, under ${zenvizo.home}/certificates. Third, under
		// ${zenvizo.home}/conf. For example, "insi.jks" skips the first step because it is
		// relative.
		File trustStoreFile = new File(StringUtility.parseSystemProperty(store));
		if (!trustStoreFile.exists() || !trustStoreFile.isAbsolute()) {
			trustStoreFile = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}certificates"), store);
		}
		if (!trustStoreFile.exists() || !trustStoreFile.isAbsolute()) {
			trustStoreFile = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}conf"), store);
		}
		log4j.debug("trustStoreFile:" + trustStoreFile);
		// Only existence is checked after the fallbacks, so a relative path found under a relative
		// home is still accepted.
		if (!trustStoreFile.exists()) {
			throw new ConfigurationException(
					"Impossible de charger le fichier TrustStore (" + store + ")",
					false);
		}
		String pass = (useCps ? getTrustStorePass() : getTrustStorePassMutuel());
		trustStore.load(new FileInputStream(trustStoreFile.getAbsolutePath()), pass.toCharArray());
		factory.init(trustStore);
		X509TrustManager x509tm = null;
		// Takes the first X509TrustManager the factory offers. If there is none, x509tm stays null
		// and is handed to InsiTrustManager as null.
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				x509tm = (X509TrustManager) tm;
				break;
			}
		}
		// Always returns a one-element array, so the result is never null.
		TrustManager[] tm = new TrustManager[1];
		tm[0] = new InsiTrustManager(useCps, x509tm);
		return tm;
	}

	// Loads the client certificate and, as a side effect, rebuilds keyManagers. initSSLContext
	// depends on that field being filled here.
	private X509Certificate getClientCertificate(String tlsAuthType) throws GeneralSecurityException, Exception {
		String certif = null;
		String pass = null;
		// Only AUTH_MANU and AUTH_AUTO select a file. AUTH_CPS or any other value leaves certif
		// null, and the next check throws.
		if (AUTH_MANU.equalsIgnoreCase(tlsAuthType)) {
			certif = getManuCertificateFile();
			pass = getManuCertificatePass();
		} else if (AUTH_AUTO.equalsIgnoreCase(tlsAuthType)) {
			certif = getAutoCertificateFile();
			pass = getAutoCertificatePass();
		}
		if (StringUtility.isEmpty(certif)) {
			throw new ConfigurationException(
					"Le fichier de certificat client (type:" + tlsAuthType + ") n'est pas défini",
					false);
		}
		// The same three-step lookup as the trust store: as given if absolute and existing, then
		// the certificates directory, then the conf directory.
		File certifFile = new File(StringUtility.parseSystemProperty(certif));
		if (!certifFile.exists() || !certifFile.isAbsolute()) {
			certifFile = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}certificates"), certif);
		}
		if (!certifFile.exists() || !certifFile.isAbsolute()) {
			certifFile = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}conf"), certif);
		}
		if (!certifFile.exists()) {
			throw new ConfigurationException("Impossible de charger le fichier de certificat client (" + certif + ")",
					false);
		}
		// Only the first alias of the PKCS12 store is used. An empty store makes nextElement throw
		// NoSuchElementException.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(certifFile.getAbsolutePath()), pass.toCharArray());
		String alias = ks.aliases().nextElement();
		X509Certificate clientCertificate = (X509Certificate) ks.getCertificate(alias);
		log4j.debug("getClientCertificate:certificate:" + certifFile);
		log4j.debug("getClientCertificate:alias:" + alias);
		// The OU and CN are read only for logging; a subject without them must not stop the TLS
		// setup.
		try {
			String ou = CpsProfessionnelDeSante.getPrincipalField(clientCertificate.getSubjectDN().toString(), "OU");
			log4j.debug("getClientCertificate:OU (emetteur):" + ou);
			ou = CpsProfessionnelDeSante
					.getPrincipalField(clientCertificate.getSubjectDN().toString(), "CN");
			log4j.info("getClientCertificate:CN:" + ou);
		} catch (Exception e) {
			// On ne fait rien
			// On aura au besoin une exception dans le traitement suivant
		}
		log4j.info("getClientCertificate:\n" + CertificateUtility.viewCertificate(clientCertificate, false));

		// The chain offered to the server holds only this leaf certificate.
		X509Certificate[] certificatesChain = new X509Certificate[1];
		certificatesChain[0] = clientCertificate;
		// The private key is read with the same password that opened the store.
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, pass.toCharArray());

		// Déclaration du key manager
		keyManagers = new KeyManager[1];
		SSLKeyManager sslKeyMgr = new SSLKeyManager(certificatesChain, privateKey);
		sslKeyMgr.setAliasForAuthentification(alias);
		keyManagers[0] = sslKeyMgr;

		return clientCertificate;
	}

	private String getEmetteur(CpsProfessionnelDeSante cpsPS, String tlsAuthType) throws Exception {
		String emetteur = null;
		// A valid cpsPS gives the CN of the card's signing certificate subject. Otherwise the OU
		// of the client certificate subject is used, which reloads the certificate file and
		// refreshes keyManagers on each request.
		if (isCpsPSValid(cpsPS)) {
			log4j.info("Authentification avec le certificat de la carte CPS (assertion PS)");
			emetteur = CpsProfessionnelDeSante.getPrincipalField(cpsPS.getSignSubjectDN(), "CN");
		} else {
			log4j.info("Authentification avec certificat client (TLS mutuelle)");
			emetteur = CpsProfessionnelDeSante.getPrincipalField(
					getClientCertificate(tlsAuthType).getSubjectDN().toString(), "OU");
		}
		return emetteur;
	}

	@MethodInvisible({ "true" })
	public void initSSLContext(BindingProvider bindingProvider, String tlsAuthType)
			throws GeneralSecurityException, Exception {
		// In AUTH_CPS mode managers stays null, so this context is given no client key material.
		// In the other modes the cached keyManagers are used, loaded once if absent.
		boolean useCps = AUTH_CPS.equalsIgnoreCase(tlsAuthType);
		KeyManager[] managers = null;
		if (!useCps) {
			if (keyManagers == null) {
				getClientCertificate(tlsAuthType);
			}
			managers = keyManagers;
			log4j.debug("initSSLContext:KeyManager[0]:" + (managers != null ? managers[0] : "NULL"));
		}
		TrustManager[] tm = null;
		// The choice depends only on useLazyTrustManager. When it is false, a missing or
		// unreadable trust store fails the whole setup with an exception.
		if (useLazyTrustManager()) {
			// Utilise une système de validation moins strict
			tm = new TrustManager[1];
			tm[0] = new LazyTrustManager(true);
			log4j.debug("initSSLContext:TrustManager (lazy manager):" + tm[0]);
		} else {
			tm = getServerTrustManager(useCps);
			if (tm != null) {
				log4j.debug("initSSLContext:TrustManager:" + tm[0]);
			} else {
				log4j.debug("initSSLContext:TrustManager:null");
			}
		}
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null key manager array or a null SecureRandom lets JSSE use its default implementation
		// for that slot.
		sslContext.init(managers, tm, null);
		// The factory is stored under the JDK's built-in JAX-WS property key on this provider's
		// request context, so it affects only that binding.
		bindingProvider.getRequestContext().put("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory",
				sslContext.getSocketFactory());
	}

	private void initICIRServiceProxy(boolean useCps) {
		// The proxy and its WSDL location are set only once, but the URL is reset on each call
		// because successive requests may switch between the direct and mutual endpoints.
		if (icirServiceProxy == null) {
			icirServiceProxy = new ICIRServiceProxy(this);
			icirServiceProxy.setWsdlLocation(getWsdlLocation(ICIR));
		}
		if (useCps) {
			icirServiceProxy.setUrl(getUrl());
		} else {
			icirServiceProxy.setUrl(getUrlMutuel());
		}
	}

	// ICIR
	private synchronized Resultat rechercherInsAvecCarteVitale(Beneficiaire RECVITALE, CpsProfessionnelDeSante cpsPS,
			String tlsAuthType, String numSerieVitale) throws Exception {
		// Holds globalMutex for the whole request. One Date gives both timestamps, so the headers
		// and the security block share one instant. The proxy is prepared before getEmetteur,
		// which may load the client certificate. Passing numSerieVitale makes getTypeSecurity add
		// the Vitale assertion.
		synchronized (globalMutex) {
			log4j.debug("==== ICIRServiceProxy:rechercherInsAvecCarteVitale 2 ======");
			Date now = new Date();
			XMLGregorianCalendar utcTime = getTime(now, TimeZone.getTimeZone("UTC"));
			XMLGregorianCalendar localeTime = getTime(now, TimeZone.getDefault());

			synchronized (icirMutex) {
				// The proxy's URL follows the same isCpsPSValid test that getEmetteur uses, so the
				// endpoint and the emitter identity always agree.
				initICIRServiceProxy(isCpsPSValid(cpsPS));
			}
			AttributedURIType messageId = getMessageId();
			String emetteur = getEmetteur(cpsPS, tlsAuthType);
			// Passing RECVITALE lets the BAM context carry the beneficiary and insured data.
			ContexteBAM contexteBAM = getContexteBAM(RECVITALE, emetteur, utcTime, localeTime);
			ContexteLPS contexteLPS = getContexteLPS(emetteur, utcTime);
			TypeSecurity security = getTypeSecurity(cpsPS, tlsAuthType, numSerieVitale, utcTime);
			log4j.info("rechercherInsAvecCarteVitale:nom:[" + RECVITALE.getNomNaissance() + "]");
			return icirServiceProxy.rechercherInsAvecCarteVitale(cpsPS, tlsAuthType, utcTime, RECVITALE, security,
					contexteLPS, messageId, contexteBAM);
		}
	}

	// Runs one search. If the CodeCR is not "00", it runs a second search with nomUsuel, but only
	// when that name is non-empty and differs from nomPatronymique. For example, a beneficiary
	// with nomPatronymique DUPONT and nomUsuel MARTIN is retried as MARTIN.
	public synchronized ResultatRecherche rechercherInsAvecCarteVitale(zenvizo.port.insi.bean.Beneficiaire beneficiaire,
			CpsProfessionnelDeSante cpsPS, String tlsAuthType, String numSerieVitale) throws Exception {
		log4j.debug("==== ICIRServiceProxy:rechercherInsAvecCarteVitale 1 ======");
		Beneficiaire RECVITALE = zenvizo.port.insi.bean.Beneficiaire.toAnsReq(beneficiaire);
		Resultat res = rechercherInsAvecCarteVitale(RECVITALE, cpsPS, tlsAuthType, numSerieVitale);
		log4j.info("CodeCR:" + res.getCR().getCodeCR());

		// Si code autre que 00, alors on joue sur le nom usuel
		if (!"00".equals(res.getCR().getCodeCR())) {
			String nomUsuel = beneficiaire.getNomUsuel();
			log4j.info("CodeCR != 00 : recherche avec le nom usuel s'il est present et different du nom patronymique");
			log4j.info("Nom usuel:[" + nomUsuel + "] Nom patronymique:[" + beneficiaire.getNomPatronymique() + "]");
			if (!StringUtility.isEmpty(nomUsuel) && !nomUsuel.equals(beneficiaire.getNomPatronymique())) {
				log4j.info("Seconde recherche avec le nom usuel:[" + nomUsuel + "]");
				// Both the caller's bean and the request are changed, so the caller sees
				// nomNaissance set to the usual name after a retry.
				beneficiaire.setNomNaissance(nomUsuel);
				RECVITALE.setNomNaissance(nomUsuel);
				// Each call builds new headers with a new timestamp and new ids, so nothing from
				// the first attempt is reused.
				res = rechercherInsAvecCarteVitale(RECVITALE, cpsPS, tlsAuthType, numSerieVitale);
			} else {
				if (StringUtility.isEmpty(nomUsuel)) {
					log4j.info("Nom usuel vide, pas de seconde recherche");
				} else {
					log4j.info("Nom usuel identique au nom patronymique, pas de seconde recherche");
				}
			}
		}
		// Returns the last response, which is the retry's result when a retry happened, even if
		// that one failed too.
		return ResultatRecherche.fromAnsRes(res);
	}

	private synchronized Resultat rechercherInsAvecTraitsIdentite(TraitsDIdentite RECSANSVITALE,
			CpsProfessionnelDeSante cpsPS, String tlsAuthType) throws Exception {
		// The context and security headers are built once. In the loop below, the ids are
		// regenerated for later attempts, while utcTime and security are reused.
		synchronized (globalMutex) {
			log4j.debug("==== ICIRServiceProxy:rechercherInsAvecTraitsIdentite 2 ======");
			Date now = new Date();
			XMLGregorianCalendar utcTime = getTime(now, TimeZone.getTimeZone("UTC"));
			XMLGregorianCalendar localeTime = getTime(now, TimeZone.getDefault());

			synchronized (icirMutex) {
				initICIRServiceProxy(isCpsPSValid(cpsPS));
			}
			AttributedURIType messageId = getMessageId();
			String emetteur = getEmetteur(cpsPS, tlsAuthType);
			ContexteBAM contexteBAM = getContexteBAM(null, emetteur, utcTime, localeTime);
			ContexteLPS contexteLPS = getContexteLPS(emetteur, utcTime);
			TypeSecurity security = getTypeSecurity(cpsPS, tlsAuthType, null, utcTime);
			Resultat res = null;
			// Si on a des prenoms, on essaye avec chacun d'eux separement et
			// si ça ne fonctionne pas, on essaye avec tous les prenoms
			// concatenes
			if ((RECSANSVITALE != null) && (RECSANSVITALE.getPrenom() != null)
					&& (RECSANSVITALE.getPrenom().length > 0)) {
				ObjectFactory fact = new ObjectFactory();
				// Works on a copy holding a one-slot prénom array, so the caller's request keeps
				// all its first names. The birthplace is copied only when it is non-empty.
				TraitsDIdentite traits = fact.createTraitsDIdentite();
				traits.setDateNaissance(RECSANSVITALE.getDateNaissance());
				if (!StringUtility.isEmpty(RECSANSVITALE.getLieuNaissance())) {
					traits.setLieuNaissance(RECSANSVITALE.getLieuNaissance());
				}
				traits.setNomNaissance(RECSANSVITALE.getNomNaissance());
				traits.setSexe(RECSANSVITALE.getSexe());
				String[] prenoms = new String[1];
				traits.setPrenom(prenoms);
				boolean found = false;
				StringBuilder buff = new StringBuilder();
				// Tries each prénom alone, in order, and stops at the first CodeCR "00". With
				// prénoms JEAN and PIERRE, the call order is JEAN, then PIERRE, then "JEAN PIERRE"
				// if neither matched.
				for (int i = 0; (i < RECSANSVITALE.getPrenomLength()) && !found; i++) {
					traits.setPrenom(0, RECSANSVITALE.getPrenom(i));
					// Comme il est probable que l'on appele plusieurs fois le
					// service, beacoup des valeurs passees en parametre
					// doivent etre regenerees a chaque fois
					if (i > 0) {
						contexteLPS.setId(UUID.randomUUID().toString());
						contexteBAM.setId(UUID.randomUUID().toString());
						messageId.setValue("uuid:" + UUID.randomUUID().toString());
					}
					log4j.info("\trechercherInsAvecTraitsIdentite avec le prenom:[" + RECSANSVITALE.getPrenom(i)
							+ "] (" + i + ")");
					res = icirServiceProxy.rechercherInsAvecTraitsIdentite(cpsPS, tlsAuthType, utcTime, traits,
							security, contexteLPS, messageId, contexteBAM);
					// A null response stops the loop, and because of the res != null test below,
					// it also prevents the combined-name attempt.
					if (res == null) {
						break;
					} else if ("00".equals(res.getCR().getCodeCR())) {
						found = true;
					}
					// The separator is added only between names, so buff never ends with a space.
					// After an early match buff holds only part of the names, but it is then
					// unused.
					buff.append(RECSANSVITALE.getPrenom(i));
					if (i < RECSANSVITALE.getPrenomLength() - 1) {
						buff.append(" ");
					}
					// En mode test (cas 2.07-CAS1), l'injection est reinitialisee
					// apres le premier appel
					if (i == 0 && InsiTest.isTestActive() && "2.07-CAS1".equals(InsiTest.getInstance().getTestId())) {
						InsiTest.getInstance().setInjection(null);
					}
				}
				if (!found) {
					// The combined attempt needs more than one prénom, because with a single one
					// it would repeat the call already made.
					if ((res != null) && (RECSANSVITALE.getPrenomLength() > 1)) {
						// Appel no 2 avec le prenom complet
						traits.setPrenom(0, buff.toString());
						contexteLPS.setId(UUID.randomUUID().toString());
						contexteBAM.setId(UUID.randomUUID().toString());
						messageId.setValue("uuid:" + UUID.randomUUID().toString());
						log4j.info("\trechercherInsAvecTraitsIdentite avec tous les prenoms:[" + buff + "]");
						res = icirServiceProxy.rechercherInsAvecTraitsIdentite(cpsPS, tlsAuthType, utcTime, traits,
								security, contexteLPS, messageId, contexteBAM);
					}
				}
			} else {
				res = icirServiceProxy.rechercherInsAvecTraitsIdentite(cpsPS, tlsAuthType, utcTime, RECSANSVITALE,
						security, contexteLPS, messageId, contexteBAM);
			}
			// The last response is returned, or null when the proxy returned null.
			return res;
		}
	}

	public synchronized ResultatRecherche rechercherInsAvecTraitsIdentite(
			zenvizo.port.insi.bean.TraitsDIdentite traitIdentite, CpsProfessionnelDeSante cpsPS, String tlsAuthType)
			throws Exception {
		log4j.debug("==== ICIRServiceProxy:rechercherInsAvecTraitsIdentite 1 ======");
		// The converted request is also what decides the first-name strategy in the private
		// overload.
		TraitsDIdentite ti = zenvizo.port.insi.bean.TraitsDIdentite.toAnsReq(traitIdentite);
		Resultat res = rechercherInsAvecTraitsIdentite(ti, cpsPS, tlsAuthType);
		return ResultatRecherche.fromAnsRes(res);
	}

	private void initIDIRServiceProxy(boolean useCps) {
		// Same lazy creation and per-call URL switch as the ICIR proxy, guarded by idirMutex.
		if (idirServiceProxy == null) {
			idirServiceProxy = new IDIRServiceProxy(this);
			idirServiceProxy.setWsdlLocation(getWsdlLocation(IDIR));
		}
		if (useCps) {
			idirServiceProxy.setUrl(getUrl());
		} else {
			idirServiceProxy.setUrl(getUrlMutuel());
		}
	}

	// IDIR
	private synchronized fr.ixneria.insilot2.repunitaire.Resultat verifierInsAvecTraitsIdentite(Requete RequeteUnitaire,
			CpsProfessionnelDeSante cpsPS, String tlsAuthType) throws Exception {
		// Unlike the ICIR searches, this takes no globalMutex; the method's own lock on the
		// instance is what serialises it. The BAM context has no beneficiary, and the security
		// header stays empty because no numSerieVitale is passed.
		log4j.debug("==== ICIRServiceProxy:verifierInsAvecTraitsIdentite 2 ======");
		Date now = new Date();
		XMLGregorianCalendar utcTime = getTime(now, TimeZone.getTimeZone("UTC"));
		XMLGregorianCalendar localeTime = getTime(now, TimeZone.getDefault());

		synchronized (idirMutex) {
			initIDIRServiceProxy(isCpsPSValid(cpsPS));
		}
		AttributedURIType messageId = getMessageId();
		String emetteur = getEmetteur(cpsPS, tlsAuthType);
		ContexteBAM contexteBAM = getContexteBAM(null, emetteur, utcTime, localeTime);
		ContexteLPS contexteLPS = getContexteLPS(emetteur, utcTime);
		TypeSecurity security = getTypeSecurity(cpsPS, tlsAuthType, null, utcTime);
		return idirServiceProxy.verifierInsAvecTraitsIdentite(cpsPS, tlsAuthType, utcTime, RequeteUnitaire,
				security, contexteLPS, messageId, contexteBAM);
	}

	public synchronized ResultatVerification verifierInsAvecTraitsIdentite(zenvizo.port.insi.bean.Requete requete,
			CpsProfessionnelDeSante cpsPS, String tlsAuthType) throws Exception {
		log4j.debug("==== ICIRServiceProxy:verifierInsAvecTraitsIdentite 1 ======");
		log4j.debug("CpsProfessionnelDeSante:" + cpsPS);
		log4j.debug("tlsAuthType:[" + tlsAuthType + "]");
		Requete RequeteUnitaire = zenvizo.port.insi.bean.Requete.toAnsReq(requete);
		// The private overload returns the batch package's Resultat type, which is distinct from
		// the ICIR Resultat used above.
		fr.ixneria.insilot2.repunitaire.Resultat res = verifierInsAvecTraitsIdentite(RequeteUnitaire, cpsPS, tlsAuthType);
		return ResultatVerification.fromAnsRes(res);
	}

	private void initIVIRServiceProxy(boolean useCps) {
		// Shared by the deposit and withdrawal calls, both under ivirMutex.
		if (ivirServiceProxy == null) {
			ivirServiceProxy = new IVIRServiceProxy(this);
			ivirServiceProxy.setWsdlLocation(getWsdlLocation(IVIR));
		}
		if (useCps) {
			ivirServiceProxy.setUrl(getUrl());
		} else {
			ivirServiceProxy.setUrl(getUrlMutuel());
		}
	}

	// IVIR
	private synchronized ArlLot verifierInsLotDepot(LotDemandesReq LotDeRequetes, CpsProfessionnelDeSante cpsPS,
			String tlsAuthType) throws Exception {
		// The lot's timestamp is overwritten with the current UTC time before sending, so any
		// timestamp the caller set is lost. The batch requests carry no BAM context.
		log4j.debug("==== ICIRServiceProxy:verifierInsLotDepot 2 ======");
		Date now = new Date();
		XMLGregorianCalendar utcTime = getTime(now, TimeZone.getTimeZone("UTC"));
		LotDeRequetes.setHorodatageLotReq(utcTime);

		synchronized (ivirMutex) {
			initIVIRServiceProxy(isCpsPSValid(cpsPS));
		}
		AttributedURIType messageId = getMessageId();
		String emetteur = getEmetteur(cpsPS, tlsAuthType);
		ContexteLPS contexteLPS = getContexteLPS(emetteur, utcTime);
		TypeSecurity security = getTypeSecurity(cpsPS, tlsAuthType, null, utcTime);

		return ivirServiceProxy.verifierInsLotDepot(cpsPS, tlsAuthType, utcTime, LotDeRequetes, security, contexteLPS,
				messageId);
	}

	public synchronized ResultatDepot verifierInsLotDepot(zenvizo.port.insi.bean.LotDemandesReq lotRequetes,
			CpsProfessionnelDeSante cpsPS, String tlsAuthType) throws Exception {
		log4j.debug("==== ICIRServiceProxy:verifierInsLotDepot 1 ======");
		LotDemandesReq LotDeRequetes = zenvizo.port.insi.bean.LotDemandesReq.toAnsReq(lotRequetes);
		ArlLot res = verifierInsLotDepot(LotDeRequetes, cpsPS, tlsAuthType);
		return ResultatDepot.fromAnsRep(res);
	}

	private synchronized ResultatGlobal verifierInsLotRetrait(LotDemandes RappelIdLot, CpsProfessionnelDeSante cpsPS,
			String tlsAuthType) throws Exception {
		// Same headers as the deposit, but the lot reference is sent as received, with no
		// timestamp added.
		log4j.debug("==== ICIRServiceProxy:verifierInsLotRetrait 1 ======");
		Date now = new Date();
		XMLGregorianCalendar utcTime = getTime(now, TimeZone.getTimeZone("UTC"));
		synchronized (ivirMutex) {
			initIVIRServiceProxy(isCpsPSValid(cpsPS));
		}
		AttributedURIType messageId = getMessageId();
		String emetteur = getEmetteur(cpsPS, tlsAuthType);
		ContexteLPS contexteLPS = getContexteLPS(emetteur, utcTime);
		TypeSecurity security = getTypeSecurity(cpsPS, tlsAuthType, null, utcTime);
		return ivirServiceProxy.verifierInsLotRetrait(cpsPS, tlsAuthType, utcTime, RappelIdLot, security, contexteLPS,
				messageId);
	}

	public synchronized ResultatRetrait verifierInsLotRetrait(zenvizo.port.insi.bean.LotDemandes idLot,
			CpsProfessionnelDeSante cpsPS, String tlsAuthType) throws Exception {
		log4j.debug("==== ICIRServiceProxy:verifierInsLotRetrait 1 ======");
		// The lot id is converted with toAnsMra rather than toAnsReq, into the shared lot type
		// used by the withdrawal service.
		LotDemandes RappelIdLot = zenvizo.port.insi.bean.LotDemandes.toAnsMra(idLot);
		ResultatGlobal res = verifierInsLotRetrait(RappelIdLot, cpsPS, tlsAuthType);
		return ResultatRetrait.fromAnsRes(res);
	}

	private TypeSecurity getTypeSecurity(CpsProfessionnelDeSante cpsPS, String tlsAuthType, String numSerieVitale,
			XMLGregorianCalendar utcTime) throws Exception {
		// Builds an empty WS-Security header unless numSerieVitale is non-null, in which case it
		// holds exactly one assertion, the Vitale one. The PS assertion from getAssertionPS is
		// never added here.
		org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory securityFactory = new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.ObjectFactory();
		TypeSecurity security = securityFactory.createTypeSecurity();
		if (numSerieVitale != null) {
			// Seule l'assertion Vitale est ajoutee
			AssertionType[] ats = null;
			ats = new AssertionType[1];
			ats[0] = getAssertionVitale(cpsPS, tlsAuthType, numSerieVitale, utcTime);
			security.setAssertion(ats);
		}

		return security;
	}

	@MethodInvisible({ "true" })
	static public boolean isCpsPSValid(CpsProfessionnelDeSante cpsPS) {
		// All three are required: codePorteur is what buildAssertionNode passes to getPrivateKeys,
		// and the signing certificate feeds the emitter CN and the assertion. A card lacking
		// either switches the call to the mutual TLS path.
		return ((cpsPS != null) && (cpsPS.getCodePorteur() != null) && (cpsPS.getSignCertificate() != null));
	}

	@MethodInvisible({ "true" })
	static public Node getAssertionNode(CpsProfessionnelDeSante cpsPS, XMLGregorianCalendar utcTime)
			throws Exception {
		// Returns the signed assertion element, built in two steps that can also be called
		// separately.
		AssertionType assertion = getAssertionPS(cpsPS, utcTime);
		return buildAssertionNode(cpsPS, assertion);
	}

	@MethodInvisible({ "true" })
	static public AssertionType getAssertionPS(CpsProfessionnelDeSante cpsPS, XMLGregorianCalendar utcTime)
			throws Exception {
		oasis.names.tc.saml._2_0.assertion.ObjectFactory assFactory = new oasis.names.tc.saml._2_0.assertion.ObjectFactory();
		AssertionType assertion = assFactory.createAssertionType();
		assertion.setVersion(assertionVersion);

		// The underscore prefix keeps the ID a valid XML NCName, because a random UUID may start
		// with a digit.
		String assertionId = "_" + UUID.randomUUID().toString();
		assertion.setID(assertionId);
		assertion.setIssueInstant(utcTime);

		// ---------------------------------------------------------------------
		NameIDType issuerPS = assFactory.createNameIDType();
		issuerPS.setFormat(assertionIssuerFormat);

		X509Certificate certificate = cpsPS.getSignCertificate();
		// The issuer value is the certificate's subject name in RFC1779 form. With no certificate,
		// the issuer keeps its format but has no value.
		if ((certificate != null) && (certificate.getIssuerDN() != null)) {
			String issuer = certificate.getSubjectX500Principal().getName("RFC1779");
			issuerPS.setValue(issuer);
			log4j.debug("issuer value:" + issuer);
		}

		assertion.setIssuer(issuerPS);
		// ---------------------------------------------------------------------
		SubjectType subjectType = assFactory.createSubjectType();
		NameIDType nameIdPS = assFactory.createNameIDType();
		// The name qualifier is set only when typeCarte is known; the CN of the signing subject is
		// always used as the subject value.
		if (cpsPS.getTypeCarte() != null) {
			nameIdPS.setNameQualifier(cpsPS.getTypeCarte());
		}
		String cn = CpsProfessionnelDeSante.getPrincipalField(cpsPS.getSignSubjectDN(), "CN");
		nameIdPS.setValue(cn);
		log4j.debug("nameIdPS.setValue:" + cn);
		subjectType.getContent().add(assFactory.createNameID(nameIdPS));
		assertion.setSubject(subjectType);

		// ---------------------------------------------------------------------
		AttributeStatementType[] attributeStatements = new AttributeStatementType[1];
		attributeStatements[0] = assFactory.createAttributeStatementType();
		ArrayList<AttributeType> attList = new ArrayList<AttributeType>();

		String idFact = null;
		// Only the first billing situation is used. A null or empty list, or any other failure,
		// leaves idFact null, and the attribute is then omitted.
		try {
			idFact = cpsPS.getSituationFacturation().get(0).getIdFacturation();
		} catch (Exception e) {
		}
		if (idFact != null) {
			AttributeType attribute = assFactory.createAttributeType();
			attribute.setName("identifiantFacturation");
			String[] value = new String[1];
			value[0] = idFact;
			attribute.setAttributeValue(value);
			attList.add(attribute);
		}

		// The specialty is sent only for these two fonctionPS values, and only when a specialty
		// code is present.
		if (("MEDECIN".equals(cpsPS.getFonctionPS()) || "CHIRURGIEN_DENTISTE".equals(cpsPS.getFonctionPS()))
				&& (cpsPS.getCodeSpecialite() != null)) {
			AttributeType attribute = assFactory.createAttributeType();
			attribute.setName("codeSpecialite");
			String[] value = new String[1];
			value[0] = cpsPS.getCodeSpecialite();
			attribute.setAttributeValue(value);
			attList.add(attribute);
		}

		String secteur = null;
		try {
			// Same pattern as the billing id: only the first activity sector is used, and a
			// failure drops the attribute.
			secteur = cpsPS.getSecteurActivite().get(0).getCodeActivite();
		} catch (Exception e) {
		}
		if (secteur != null) {
			AttributeType attribute = assFactory.createAttributeType();
			attribute.setName("secteurActivite");
			String[] value = new String[1];
			value[0] = secteur;
			attribute.setAttributeValue(value);
			attList.add(attribute);
		}

		// Attribute order is billing id, specialty, sector, each optional, so the statement may
		// hold an empty array.
		attributeStatements[0].setAttributeOrEncryptedAttribute(attList.toArray(new Object[attList.size()]));
		assertion.setStatementOrAuthnStatementOrAuthzDecisionStatement(attributeStatements);

		return assertion;
	}

	@MethodInvisible({ "true" })
	static public Node buildAssertionNode(CpsProfessionnelDeSante cpsPS, AssertionType assertionType) throws Exception {
		// Makes the card's provider the top-priority JCA provider, takes its first private key,
		// marshals the assertion into a new DOM and signs it in place. The finally block removes
		// the provider again, whether signing succeeds or fails.
		Provider securityProvider = null;
		try {
			// Recuperation du bon provider (signature) et de sa cle privee
			CpsTool cpsTool = CpsTool.getInstance();
			securityProvider = cpsTool.getSecurityProvider(cpsPS.getSlot());

			// Suppression du provider s'il est deja enregistre
			if (Security.getProvider(securityProvider.getName()) != null) {
				Security.removeProvider(securityProvider.getName());
			}

			Security.insertProviderAt(securityProvider, 1);
			String pinCode = cpsPS.getCodePorteur();
			PrivateKey[] pks = cpsTool.getPrivateKeys(securityProvider, pinCode);
			// Only the first key returned for the card is used; an empty array throws
			// ArrayIndexOutOfBoundsException.
			PrivateKey privateKey = pks[0];

			// Génération de l'assertion
			oasis.names.tc.saml._2_0.assertion.ObjectFactory assFactory = new oasis.names.tc.saml._2_0.assertion.ObjectFactory();
			JAXBElement<AssertionType> assertion = assFactory.createAssertion(assertionType);

			// Marshaling dans un document DOM
			JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
			Marshaller m = jc.createMarshaller();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS to find NameID later.
			dbf.setNamespaceAware(true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			doc.normalize();
			m.marshal(assertion, doc);
			// Preparation du contexte
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance();
			List<Transform> transforms = new ArrayList<Transform>();
			Transform transform = fac.newTransform(transformAlgorithm[0], (TransformParameterSpec) null);
			transforms.add(transform);
			transform = fac.newTransform(transformAlgorithm[1], (TransformParameterSpec) null);
			transforms.add(transform);

			String id = assertionType.getID();

			// The reference "#" + id points at the assertion's own ID attribute, so the signature
			// covers the whole assertion apart from itself.
			Reference ref = fac.newReference("#" + id,
					fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null), transforms, null, null);
			CanonicalizationMethod canoMethod = fac.newCanonicalizationMethod(canonicalizationAlgorithm,
					(C14NMethodParameterSpec) null);
			SignatureMethod signMethod = fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null);

			SignedInfo signedInfo = fac.newSignedInfo(canoMethod,
					// Algorithme de signature
					signMethod,
					// Référence non vide
					Collections.singletonList(ref));

			KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();
			// KeyInfo embeds the card's signing certificate, so a verifier can check the signature
			// without looking up the key.
			X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(cpsPS.getSignCertificate()));
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
			// La signature est inseree avant l'element Subject
			NodeList nodeList = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
			Element elNameID = (Element) nodeList.item(0);
			log4j.debug("Security Providers List:");
			Provider[] pp = Security.getProviders();
			if (pp != null) {
				for (int i = 0; i < pp.length; ++i) {
					log4j.debug("\t\t" + i + ":" + pp[i]);
				}
			} else {
				log4j.debug("NULL");
			}
			// The signature is appended to the root and placed before Subject, which puts it right
			// after Issuer, as the SAML assertion schema requires.
			DOMSignContext valContext = new DOMSignContext(privateKey, doc.getDocumentElement(),
					elNameID.getParentNode());
			// L'attribut ID de l'assertion sert de cible a la reference
			valContext.setIdAttributeNS((Element) elNameID.getParentNode().getParentNode(), null, "ID");
			XMLSignature sig = fac.newXMLSignature(signedInfo, keyInfo);
			sig.sign(valContext);
			// The first child of the new document is the signed Assertion element.
			return doc.getFirstChild();
		} finally {
			if (securityProvider != null) {
				Security.removeProvider(securityProvider.getName());
			}
		}
	}

	private AssertionType getAssertionVitale(CpsProfessionnelDeSante cpsPS, String tlsAuthType, String numSerieVitale,
			XMLGregorianCalendar utcTime) throws Exception {
		// Builds the unsigned Vitale assertion. The issuer has an empty format and its value comes
		// from getEmetteur, which in mutual mode reloads the client certificate.
		oasis.names.tc.saml._2_0.assertion.ObjectFactory assFactory = new oasis.names.tc.saml._2_0.assertion.ObjectFactory();
		AssertionType assertion = assFactory.createAssertionType();
		assertion.setVersion(assertionVersion);
		String assertionId = "_" + UUID.randomUUID().toString();
		assertion.setID(assertionId);
		assertion.setIssueInstant(utcTime);
		// ---------------------------------------------------------------------
		NameIDType issuerVitale = assFactory.createNameIDType();
		issuerVitale.setFormat("");
		issuerVitale.setValue(getEmetteur(cpsPS, tlsAuthType));
		assertion.setIssuer(issuerVitale);
		// ---------------------------------------------------------------------
		SubjectType subjectType = assFactory.createSubjectType();
		NameIDType nameIdVitale = assFactory.createNameIDType();
		nameIdVitale.setNameQualifier(assertionVitaleNameQualifier);
		// The serial number is left-padded with zeros to 12 characters; for example, 12345 becomes
		// 000000012345. Longer values pass unchanged.
		StringBuilder buff = new StringBuilder(numSerieVitale);
		while (buff.length() < 12) {
			buff.insert(0, "0");
		}
		nameIdVitale.setValue(buff.toString());
		subjectType.getContent().add(assFactory.createNameID(nameIdVitale));
		assertion.setSubject(subjectType);
		return assertion;
	}

	private ContexteLPS getContexteLPS(String emetteur, XMLGregorianCalendar utcTime) throws Exception {
		// A new context with a fresh id is built on every call, while the LOGICIEL it carries is
		// the shared static one.
		evdeza.lps.ctxlps.ObjectFactory lpsFactory = new evdeza.lps.ctxlps.ObjectFactory();
		ContexteLPS contexteLPS = lpsFactory.createContexteLPS();
		contexteLPS.setNature(contexteLpsNature);
		contexteLPS.setVersion(contexteLpsVersion);
		contexteLPS.setId(UUID.randomUUID().toString());
		contexteLPS.setTemps(utcTime);
		contexteLPS.setEmetteur(emetteur);
		if (logiciel == null) {
			initLogiciel(lpsFactory);
		}

		// ---------------------------------------------------------------------
		String name = StringUtility.isEmpty(getLpsName()) ? defaultLpsName : getLpsName();
		String version = StringUtility.isEmpty(getLpsVersion()) ? defaultLpsVersion : getLpsVersion();
		logiciel.setNom("urn:lps:" + name + ":" + version);
		logiciel.setVersion(version);
		// ---------------------------------------------------------------------
		contexteLPS.setLPS(logiciel);

		return contexteLPS;
	}

	private AttributedURIType getMessageId() {
		// The message id has the form uuid: followed by a random UUID, and every call gets a new
		// one.
		org.w3._2005._08.addressing.ObjectFactory addressingFactory = new org.w3._2005._08.addressing.ObjectFactory();
		AttributedURIType messageId = addressingFactory.createAttributedURIType();
		messageId.setValue("uuid:" + UUID.randomUUID().toString());
		return messageId;
	}

	private ContexteBAM getContexteBAM(Beneficiaire RECVITALE, String emetteur, XMLGregorianCalendar utcTime,
			XMLGregorianCalendar localeTime) throws Exception {
		// COUVERTURE is always set, but with a null RECVITALE it stays empty.
		evdeza.bam.ctxbam.ObjectFactory bamFactory = new evdeza.bam.ctxbam.ObjectFactory();
		ContexteBAM contexteBAM = bamFactory.createContexteBAM();
		contexteBAM.setNature(contexteBamNature);
		contexteBAM.setVersion(contexteBamVersion);
		contexteBAM.setId(UUID.randomUUID().toString());
		contexteBAM.setTemps(utcTime);
		contexteBAM.setEmetteur(emetteur);
		// ---------------------------------------------------------------------
		Couverture couverture = bamFactory.createCouverture();
		if (RECVITALE != null) {
			evdeza.bam.ctxbam.Beneficiaire beneficiaire = null;
			NIRCertifie nirCertifie = null;
			// The certified NIR is built only if the individual's number or key is present, and
			// the beneficiary only if the NIR, the birth date or the rank exists.
			if ((RECVITALE.getMatriculeIndividu() != null)) {
				if (RECVITALE.getMatriculeIndividu().getNumIdentifiant() != null) {
					if (nirCertifie == null) {
						nirCertifie = bamFactory.createNIRCertifie();
					}
					nirCertifie.setNum(RECVITALE.getMatriculeIndividu().getNumIdentifiant());
				}
				if (RECVITALE.getMatriculeIndividu().getCle() != null) {
					if (nirCertifie == null) {
						nirCertifie = bamFactory.createNIRCertifie();
					}
					nirCertifie.setCle(RECVITALE.getMatriculeIndividu().getCle());
				}
				if (nirCertifie != null) {
					if (beneficiaire == null) {
						beneficiaire = bamFactory.createBeneficiaire();
					}
					beneficiaire.setNir(nirCertifie);
				}
			}
			if (RECVITALE.getDateNaissance() != null) {
				if (beneficiaire == null) {
					beneficiaire = bamFactory.createBeneficiaire();
				}
				beneficiaire.setDateNai(RECVITALE.getDateNaissance());
			}

			// The rank is parsed as a decimal integer; for example, "1" gives 1. A null or
			// non-numeric value throws, the exception is swallowed, and the rank is omitted.
			BigInteger rang = null;
			try {
				rang = new BigInteger(RECVITALE.getRangNaissance());
			} catch (Exception e) {
			}
			if (rang != null) {
				if (beneficiaire == null) {
					beneficiaire = bamFactory.createBeneficiaire();
				}
				beneficiaire.setRang(rang);
			}

			if (beneficiaire != null) {
				couverture.setBENEFICIAIRE(beneficiaire);
			}

			Assure assure = null;
			NIR nir = null;
			// The insured party is built from matriculeOD in the same way, but as a plain NIR
			// rather than a certified one.
			if ((RECVITALE.getMatriculeOD() != null)) {
				if (RECVITALE.getMatriculeOD().getNumIdentifiant() != null) {
					if (nir == null) {
						nir = bamFactory.createNIR();
					}
					nir.setNum(RECVITALE.getMatriculeOD().getNumIdentifiant());
				}
				if (RECVITALE.getMatriculeOD().getCle() != null) {
					if (nir == null) {
						nir = bamFactory.createNIR();
					}
					nir.setCle(RECVITALE.getMatriculeOD().getCle());
				}
				if (nir != null) {
					if (assure == null) {
						assure = bamFactory.createAssure();
					}
					assure.setId(nir);
				}
			}
			if (assure != null) {
				couverture.setASSURE(assure);
			}
		}
		contexteBAM.setCOUVERTURE(couverture);
		return contexteBAM;
	}

	@MethodInvisible({ "true" })
	static public XMLGregorianCalendar getTime(Date date, TimeZone tz) throws Exception {
		// Formatting and re-parsing truncates the instant to milliseconds, and the literal Z makes
		// the parsed calendar carry a zero offset.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setTimeZone(tz);
		String dateString = sdf.format(date);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(dateString);
	}

	private void initLogiciel(evdeza.lps.ctxlps.ObjectFactory lpsFactory) {
		// Accepts a null factory by creating one. The IDAM value comes from numAutorisation, its R
		// attribute from typeAutorisation, and the instance from lpsInstance.
		if (lpsFactory == null) {
			lpsFactory = new evdeza.lps.ctxlps.ObjectFactory();
		}
		logiciel = lpsFactory.createLOGICIEL();
		IdentiteStringRef id = lpsFactory.createIdentiteStringRef();
		id.setValue(getNumAutorisation());
		id.setR(getTypeAutorisation());
		logiciel.setIDAM(id);
		logiciel.setInstance(getLpsInstance());
	}

	@MethodInvisible({ "true" })
	public static void test() {
		try {
			// Takes the first card listed by CpsTool for the literal argument and writes its
			// authentication and signing certificates, in base64, to files in the working
			// directory. Any exception is only printed.
			CpsTool cpsTool = CpsTool.getInstance();

			CpsInfo[] cpsInfos = cpsTool.getCpsList("1234");

			CpsProfessionnelDeSante cpsPS = cpsInfos[0].getProfessionnelDeSante();

			// Certificat d'authentification
			String authBase64Certificate = cpsPS.getAuthBase64Certificate();
			FileUtility.WriteFile((new File("cps-auth.crt")), authBase64Certificate);

			// Certificat de signature
			String signBase64Certificate = cpsPS.getSignBase64Certificate();
			FileUtility.WriteFile((new File("cps-sign.crt")), signBase64Certificate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@MethodInvisible({ "true" })
	public static void main(String[] args) {
		// Runs test twice; the second run overwrites the two files written by the first.
		test();
		test();
	}

}
