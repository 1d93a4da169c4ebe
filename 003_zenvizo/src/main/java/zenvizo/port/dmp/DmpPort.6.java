package zenvizo.port.dmp;
import com.dmp.iheprofiles.hl7v3.NE2009.GDPPortType;
import com.dmp.iheprofiles.xdsb.DocumentRegistryPortType;
import com.dmp.iheprofiles.xdsb.DocumentRepositoryPortType;
import com.dmp.kit_editeur.examples.habilitations.HabilitationsEndPoint;
import com.dmp.kit_editeur.examples.patients.source.PatientSpecificEndPoint;
import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;
import com.dmp.kit_editeur.soapService.PatientPDQService;
import com.dmp.kit_editeur.util.SSLKeyManagers;
import com.dmp.security.vihf.VIHFImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

import org.apache.commons.validator.EmailValidator;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

@ClassVersion(date = { "21/12/2011", "24/05/2012", "25/10/2012", "24/04/2014", "08/11/2016", "13/04/2017", "28/08/2017",
		"20/09/2017", "15/01/2018", "26/09/2018", "19/03/2019", "17/05/2019", "25/07/2019", "30/10/2019","27/11/2019",
		"11/02/2020", "01/10/2020", "13/10/2020", "02/11/2020", "02/12/2020", "09/12/2020", "17/12/2020", "12/08/2021" }, 
	reason = {"first release", "webAccessCreate + webAccessReset set PatientAccessBean.pdf (base64 string)", "checkIns",	
	"The cda files weren't deleted on Windows as a FileInputStream wasn't closed",
	"For SaaS mode, where several clients use the sane process, the lpsId must be provided in the configuration file to be used instead installationSN to compute the OID",
	"dmpRead + errors are logged in debug + webAccessRest with email/sms + status / code are stored in cause exception", 
	"Added checkIdentity to compare the DMP identity with the CDA one", 
	"Added checkCachedIdentity", "checkIdentity with handleNames flag", "PropertiesSetter extends AbstractPort", 
	"checkRegistryResponse() : erreur enrichie", "cdaProvideAndRegisterDocumentSet() displays CDA on error", 
	"bug fixed webAccessReset() with email and sms", "read submitter from CDA if sub is null + cdaProvide...() without submitter parameter",
	"getTraitsStrictsFromTestAutorisation()", "idNatStructure and lpsId are read from certificate (OU) if empty",
	"add response.getRequestId in exception in checkRegistryResponse()", "setProperties() throws IOException if no cert found",
	"vihfAsString + lastRequest + responseAsString + lastCdaSent + identifiers + getRetour", 
	"improve error handle when uuid not found in cdaProvideAndReplaceDocument",
	"dmpTestAutorisation from CDA uses 'standard' submitter if no idNatUtilisateur found",
	"handle config error for RetourDmp", "csvLog"  })
public class DmpPort extends PropertiesSetter {

	static Map<String, QName> portNames = new HashMap<>();
	static Map<String, Class> portClasses;
	static Map<String, URL> portWsdl;

	// defaults
	boolean useDmp = true;
	int timeout = 120; // seconds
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
	String serverUrl = "https://lps-igc-sante.dmp.gouv.fr/si-dmp-server/v1/services/";

	// pkcs12
	Pkcs12Impl signPkcs12;
	Pkcs12Impl authPkcs12;

	// cxf config
	BindingProvider provider;	
	GDPPortType patientProvider;
	HabilitationsEndPoint habilitationProvider;
	DocumentRegistryPortType registryProvider;
	PatientSpecificEndPoint specificProvider;
	TLSClientParameters tlsClientParameters = null;	
	Map<String, BindingProvider> providerPorts = new HashMap<>();
	HTTPConduit conduit = null;

	
	VIHFHandler handler;
	VIHFImpl uniqueVIHF;
	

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
		init();
		PatientAccessBean pa = webAccessReset(sub, ins);
		// "nop" for both channels leaves the OTP channels untouched; if only one is "nop", that
		// value is then handled like an address or number.
		if ("nop".equals(email) && "nop".equals(sms)) {
			return pa;
		}
		// An empty or null value, or "delete" in any case, removes the SMS channel; a deletion
		// failure is only reported in the warning, not thrown.
		if (StringUtility.isEmpty(sms) || "delete".equalsIgnoreCase(sms)) {
			try {				
				webAccessDeleteSmsOTP(sub, ins);
				logDebug("webAccessReset webAccessDeleteSmsOTP OK for ins=" + ins);
				pa.setOtpWarning("Canal OTP SMS supprimé");
			} catch (Exception e) {
				logDebug("DMP error in webAccessReset (webAccessDeleteSmsOTP) for ins=" + ins, e);
				String m = e.getMessage();
				// Strips the leading "<ins> :" prefix from the error message, so only the cause
				// remains before the channel tag is added.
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
					// Any failure of the update is taken to mean no such channel exists yet, so
					// the value is added; a failure of the add is thrown to the caller.
					webAccessAddOTP(sub, ins, sms);
					pa.setOtpWarning("Canal OTP SMS ajouté (" + sms+")");
					logDebug("webAccessReset webAccessAddOTP(" + sms + ") OK for ins=" + ins);
				}
			}
		}
		// The email channel is handled after SMS, and its messages are appended to the SMS warning
		// with a " / " separator.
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
		if (cd instanceof DomMappedRecord) {
			DomMappedRecord rec = (DomMappedRecord) cd;
			// Keeps only the OBX elements whose result type code is FIC and puts them back in
			// place of the whole OBX list.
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
		String xmlFactory = System.getProperty("javax.xml.stream.XMLInputFactory");
		// Forces the Woodstox StAX factories for the whole JVM, as system properties, before any
		// port is created.
		if (!"com.ctc.wstx.stax.WstxInputFactory".equals(xmlFactory)) {
			System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
			System.setProperty("javax.xml.stream.XMLOutputFactory", "com.ctc.wstx.stax.WstxOutputFactory");
		}
		// Properties must be set before setAuth, which reads the key file paths and PINs from
		// them.
		setProperties();
		setAuth();
		// With useDmp off, the certificates are still loaded but no port is created and provider
		// keeps its previous value.
		if (!useDmp) {
			return;
		}
		// Each port type is created, given the VIHF handler and TLS setup once, then reused from
		// providerPorts on later calls.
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

	// Index 0 holds the authentication PKCS12 and index 1 the signature one, matching getAuth.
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
		// Keys are loaded only once; setAuth(Pkcs12Impl[]) or an earlier call stops a reload.
		if (authPkcs12 != null) {
			return;
		}
		authPkcs12 = (Pkcs12Impl) Utilities.loadPkcs12(authKeyFile, authPin);
		// The structure identifier is taken from the certificate subject only in debug mode.
		if (debug) {
			logDebug("AuthPKCS12 File " + authKeyFile);
			logDebug(Utilities.cert2String("Auth PKCS12 Cert: ", authPkcs12.getCertificate()));
			X509Certificate cert = (X509Certificate) authPkcs12.getCertificate();
			String subj = cert.getSubjectX500Principal().getName();
			// Takes the text after the first ",OU=" up to the next comma, e.g. "CN=x,OU=123,O=y"
			// gives "123"; with no comma left, substring throws.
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
		if (signKeyFile != null) {
			signPkcs12 = (Pkcs12Impl) Utilities.loadPkcs12(signKeyFile, signPin);
			// A signature file without a key or chain borrows the authentication key and uses its
			// own certificate as a one-element chain.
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
			// Without a separate signature file, the signature uses the authentication key and the
			// first certificate in the authentication chain whose subject contains "-CLASSE-4"; if
			// none matches, no certificate is set.
			signPkcs12 = new Pkcs12Impl();
			authPkcs12.getCaKs();
			signPkcs12.setKey(authPkcs12.getKey());
			// Recherche du certificat de classe 4 dans la chaîne d'authentification
			for (Certificate c : authPkcs12.getCertificateChain()) {
				X509Certificate xc = (X509Certificate) c;
				String p = xc.getSubjectX500Principal().toString();
				if (p.indexOf("-CLASSE-4") != -1) {
					signPkcs12.setCertificate((X509Certificate) xc);
					signPkcs12.setCertificateChain(authPkcs12.getCertificateChain());
					break;
				}

			}
			return;
		}
	}

	void addVIHF(BindingProvider bp, boolean pkcs12) throws Exception {
		boolean add = false;
		// An existing handler is added to the binding only if not already in its chain, so
		// repeated calls do not stack it.
		if (handler != null) {
			add = true;
			for (Object o : ((SOAPBinding) ((BindingProvider) bp).getBinding()).getHandlerChain()) {
				if (((Handler) o) == handler) {
					add = false;
					break;
				}
			}
		} else {
			// A handler is created only when pkcs12 is true; with no handler at all, the calls
			// after the add block would fail.
			if (pkcs12) {
				handler = new PortVIHFHandler(signPkcs12);
				add = true;
			}
		}
		if (add) {
			SOAPBinding sb = (SOAPBinding) bp.getBinding();
			// Setting a singleton list replaces any other handlers already on the binding.
			sb.setHandlerChain(Collections.<Handler> singletonList(handler));
		}
		// A new VIHF is built on every call and shared by the single handler for all ports.
		uniqueVIHF = (VIHFImpl)Utilities.buildVIHF(handler, this);
		handler.setVIHF(uniqueVIHF);
		handler.setDebug(debug);
		handler.setParent(this);		
	}

	/**
	 * Création du port d'interrogation du DMP
	 */
	BindingProvider createPort(String type) {
		logDebug("DmpPort.createPort() " + type);
		// Returns the current provider when its class fits the requested type instead of building
		// a new service.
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
			port = (DocumentRepositoryPortType) service.getPort(DocumentRepositoryPortType.class);
			bp = (BindingProvider) port;
		} else if ("habilitations".equals(type)) {
			habilitationProvider = (HabilitationsEndPoint) service.getPort(HabilitationsEndPoint.class);
			bp = (BindingProvider) habilitationProvider;
		} else if ("patientsPDQ".equals(type)) {
			PatientPDQService port = (PatientPDQService) service.getPort(PatientPDQService.class);
			bp = (BindingProvider) port;
		} else if ("patients".equals(type)) {
			patientProvider = (GDPPortType) service.getPort(GDPPortType.class);
			bp = (BindingProvider) patientProvider;
		} else if ("patientsSpecific".equals(type)) {
			specificProvider = (PatientSpecificEndPoint) service.getPort(PatientSpecificEndPoint.class);
			bp = (BindingProvider) specificProvider;
		} else if ("registry".equals(type)) {
			registryProvider = (DocumentRegistryPortType) service.getPort(DocumentRegistryPortType.class);
			bp = (BindingProvider) registryProvider;
		}
		// bp stays null for an unknown type, and the following lines then fail.
		providerPorts.put(type, bp);
		// The endpoint is the server URL plus "/" and the port type; the default URL already ends
		// in "/", giving a double slash.
		bp.getRequestContext().put("javax.xml.ws.service.endpoint.address", serverUrl + "/" + type);
		SOAPBinding sb = (SOAPBinding) bp.getBinding();
		// MTOM is enabled on every port so binary content can be sent as attachments.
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
		logDebug("setTLS()");
		// The key and trust managers are built once and then shared by all ports of this instance.
		if (tlsClientParameters == null) {
			KeyManager[] managers = null;
			X509Certificate[] certificatesChain = new X509Certificate[1];
			managers = new KeyManager[1];
			certificatesChain[0] = authPkcs12.getCertificate();
			managers[0] = new SSLKeyManagers(certificatesChain, authPkcs12.getKey());
			logDebug("SSLKeyManagers " + managers[0]);
			// Proxy settings are JVM-wide system properties, so they affect all HTTP connections
			// in the process.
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
			sslContext.init(managers, trustManager, null);
			tlsClientParameters = new TLSClientParameters();
			// With no trust store, the TLS parameters keep their default trust managers.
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
		// The timeout is in seconds and the policy takes milliseconds: the default 120 gives
		// 120000 ms for both connecting and receiving.
		policy.setConnectionTimeout(timeout * 1000);
		policy.setReceiveTimeout(timeout * 1000);
		conduit.setClient(policy);
		if (debug) {
			logDebug("TlsClientParameters " + tlsClientParameters);
			logDebug("HTTPConduit " + conduit);
		}
	}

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
			// Any load failure, including a missing file, property or password, gives null trust
			// managers and falls back to the defaults.
			return null; // no trustore or password
		}
		PKIXParameters pkixParams = new PKIXBuilderParameters(keyStore, new X509CertSelector());
		logDebug("Server certificate checkCrl " + checkCrl + " crlUrl " + crlUrl);
		// Built-in revocation checking is off; CRL checking is done only by the CRLTrustManager
		// when checkCrl is "true".
		pkixParams.setRevocationEnabled(false);
		ManagerFactoryParameters trustParams = new CertPathTrustManagerParameters(pkixParams);
		TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
		factory.init(trustParams);
		TrustManager[] tm = factory.getTrustManagers();
		if ("true".equals(checkCrl)) {
			// Wraps only the first trust manager returned by the PKIX factory.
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
		init();
		// Dropping the handler makes the next addVIHF create a new one from the new signature key.
		handler = null;
		// Each release step has its own catch so a logout failure still lets the conduit be
		// closed.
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
}
