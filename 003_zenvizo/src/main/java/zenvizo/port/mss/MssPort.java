/*
 * Talks to the MSSanté directory services. It downloads and checks the signed whitelist, downloads
 * the directory and identity extracts over client-certificate TLS, and calls two SOAP services:
 * one sends a mailbox-account feed built from a directory record and returns a ticket, the other
 * fetches the zipped report for a ticket. The three download methods call init(), setProperties()
 * and updateTrustStore(), then build an Https downloader and an Http client carrying the key and
 * trust stores. The two SOAP methods go through initialize(), which loads the PKCS#12 identity
 * (setAuth), then creates one CXF proxy per service and caches it in providerPorts, attaching the
 * VIHF handler and a shared TLS configuration. Results of the last calls stay in instance fields
 * read by getters, and main drives the same operations from a command line or an interactive
 * console.
 */
package zenvizo.port.mss;

import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;
import com.dmp.kit_editeur.util.SSLKeyManagers;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import zenvizo.license.LicenseException;
import zenvizo.mssante.CertificateChecker;
import zenvizo.mssante.ConfigurationManager;
import zenvizo.mssante.smtp.SmtpProxy;
import zenvizo.port.dmp.CRLTrustManager;
import zenvizo.port.dmp.PropertiesSetter;
import zenvizo.port.dmp.Utilities;
import zenvizo.port.mss.vihf.VIHFMssImpl;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Manager;
import zenvizo.tools.Http;
import zenvizo.tools.MD5Sum;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileContent;
import zenvizo.util.HexaBytes;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

import mss.annuaire.alim.AlimentationMSS;
import mss.annuaire.alim.AlimentationMSSResponse;
import mss.annuaire.alim.CompteMSS;
import mss.annuaire.alim.CorpsMessageAlimentationMSS;
import mss.annuaire.alim.CorpsMessageAlimentationMSSReponse;
import mss.annuaire.alim.Dematerialisation;
import mss.annuaire.alim.DomaineMSS;
import mss.annuaire.alim.ListeRouge;
import mss.annuaire.alim.ObjectFactory;
import mss.annuaire.alim.StructureNomenclature;
import mss.annuaire.alim.StructureNomenclaturePM;
import mss.annuaire.alim.StructureNomenclaturePP;
import mss.annuaire.alim.TypeBAL;
import mss.annuaire.alim.WSAlimentationMSS;
import mss.annuaire.alim.WSAlimentationMSSImplService;
import mss.annuaire.cr.CorpsMessageCompteRenduAlimMSS;
import mss.annuaire.cr.CorpsMessageCompteRenduAlimMSSReponse;
import mss.annuaire.cr.WSCompteRenduAlimMSS;
import mss.annuaire.cr.WSCompteRenduAlimMSSImplService;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Extends PropertiesSetter, which supplies init(), setProperties(), logDebug(), debug, debugWriter
 * and maxLogSize as used here; configuration values reach this class through the public setters
 * further down.
 */
@ClassVersion(date={"01/09/2014","26/02/2015","12/03/2015","23/04/2015","07/05/2015","14/09/2015","21/03/2016","25/03/2016",
                    "06/12/2016","15/02/2017","31/03/2017","26/09/2018","21/03/2019","26/03/2019","08/10/2019","28/01/2020",
                    "27/07/2021","24/08/2021","07/12/2021","03/03/2022"},
                reason={"certificatDownloadUrl","ajout downloadIdentities() pour T2.1.4A et appel de updateTrustStore() pour download...()",
                        "Rajout checksum pour T1.1.1G (compte rendu alimentation)","Http.setConfirm(false) in updateTrustStore()",
                        "Changed 'URL' to 'Url', 'CRL' to 'Crl' for setters and getters of certificatDownloadUrl, checkCrl, crlUrl, getTrustedCertificatesUrl.",
                        "remove @zenvizo.util.MethodInvisible('true') in several methods for multi-domain",
                        "For globalUpdateDirectory(), the domain is computed from the first e-mail address and not from the domain global property to accommodate multi-domains. Same problem for TypeIdentifiantPM and IdentifiantPM, which were ours.",
                        "Add log4j alimLogger for alimentation + cr_alim + change log file name DMP_xxx to MSS_xxx",
                        "IdentifiantPM always set (idPM forced to true), as long as it has a value","support of V 1.1.0",
                        "bug fixed : in setAuth() : setIdNatStructure was set only in debug mode",
                        "PropertiesSetter extends AbstractPort",
                        "globalUpdateDirectory: add domain name in ticket file name",
                        "bug fixed : write error in logger",
                        "checkSignCert can be false",
                        "downloadMssDirectory() + downloadIdentites() : use of zenvizo.tools.Http client",
                        "record domainLastAlimentation attribute in LDAP",
                        "lastRequestMd5sum",
                        "disable checkCrl",
                        "previousTicket + previousDate in domainLastAlimentation attribute"}
                )
public class MssPort extends PropertiesSetter {

    // The three static maps are keyed by the same strings, "alim" for the feed service and "cr"
    // for the report service, and createPort reads all three with the key it is given, so a new
    // service needs an entry in each map.
    static Map<String, URL> portWsdl = new HashMap<String, URL>();
    static Map<String, QName> portNames;
    static Map<String, Class> portClasses;
    // Declaration written at the head of every ticket file produced by globalUpdateDirectory.
    static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>";
    static SimpleDateFormat frDate = new SimpleDateFormat("dd/MM/yyyy");
    // Platform line separator used between the lines of the ticket file.
    static final String NL = System.getProperty("line.separator");

    static {
        portWsdl.put("alim", WSAlimentationMSSImplService.WSDL_LOCATION);
        portWsdl.put("cr", WSCompteRenduAlimMSSImplService.WSDL_LOCATION);
        portNames = new HashMap<String, QName>();
        portNames.put("alim", WSAlimentationMSSImplService.SERVICE);
        portNames.put("cr", WSCompteRenduAlimMSSImplService.SERVICE);
        portClasses = new HashMap<String, Class>();
        portClasses.put("alim", WSAlimentationMSS.class);
        portClasses.put("cr", WSCompteRenduAlimMSS.class);
    }

    // Proxy most recently selected by initialize(); createPort() returns it instead of building a
    // new one when its class passes the assignability test there.
    BindingProvider provider;
    // When false, initialize() stops before creating any proxy, and globalUpdateDirectory() builds
    // and hashes the request but returns null with status "no request" instead of sending it.
    boolean useWebService = true;
    // Seconds; setTLS multiplies by 1000 for both the connect and the receive timeout, and
    // setTimeout raises any value below 60 to 60.
    int timeout = 120;
    String domain;
    String mailContact;
    // Only the exact string "false" disables the chain check of the whitelist signer in
    // updateListeBlanche(); null or any other value keeps it.
    String checkSignCert;
    // Raw configured value; code reads it through getCheckCrl(), which turns only "force" into
    // "true" unless a dynamic property overrides it.
    String checkCrl;
    // Semicolon-separated list of CRL locations, passed to Https and, when CRL checking is on, to
    // CRLTrustManager in getServerTrustManager().
    String crlUrl = "http://annuaire.asipsante.fr/crl/GIP-CPS%20STRUCTURE.crl;http://annuaire.asipsante.fr/crl/GIP-CPS%20PROFESSIONNEL.crl;http://annuaire.asipsante.fr/crl/AC-CLASSE-4.crl;http://annuaire.asipsante.fr/crl/test/AC-CLASSE-4-TEST.crl";
    // The ${...} placeholders in this and the other path fields are resolved by
    // StringUtility.parseSystemProperty at the point of use, not when set.
    String crlDirectory = "${zenvizo.base}${/}certificates${/}CRL";
    String trustedCertificatesUrl = "http://integrateurs-cps.asipsante.fr/fichiers/cert-cps2bis-test.p7b";

    // PKCS#12 file and its PIN used for both client TLS and the VIHF handler; empty values fall
    // back to ConfigurationManager in their getters.
    String authKeyFile;
    String authPin;

    String keystoreAlias;

    String proxyHost;
    String proxyPort;
    String trustStore;
    String trustStorePwd;
    String trustStoreAlias;
    // Stored decrypted by setCpsStorePwd when the value carries the encrypted form.
    String cpsStorePwd = "changeit";

    // PROD
    String serverUrl = "https://annuaire.mssante.fr/webservices/V1011";
    // Defaults for the whitelist, directory extract and identity extract downloads; their setters
    // ignore empty values so these stay in effect.
    String listeBlancheUrl = "https://listeblanche.mssante.fr/listeblanchemssante.xml";
    String annuaireUrl = "https://annuaire.mssante.fr/webservices/V1011/extractionMSSante/?format=xml";
    String identiteUrl = "https://annuaire.mssante.fr/webservices/V1011/extractionIdentitePS/?format=csv";

    // Filled by setAuth() from the OU of the authentication certificate when nothing was
    // configured.
    String idNatStructure;
    String codeSecteurActivite;
    String idNatPM;
    String typeIdNatPM;
    String prenomUtilisateur;
    String nomUtilisateur;

    // Target directories for the downloaded files, report files and ticket files; the placeholders
    // are resolved each time a method writes there.
    String dirListeBlanche = "${zenvizo.base}${/}conf";
    String dirExtractAnnuaire = "${jeefs.home}${/}MSSExtractAnnuaire";
    String dirExtractIdentite = "${jeefs.home}${/}MSSExtractIdentite";
    String dirCompteRendu = "${jeefs.home}${/}MSSCompteRendu";
    String dirTicketAlim = "${jeefs.home}${/}MSSTicketAlim";

    // Source of the JKS truststore that updateTrustStore() replaces at most once every six hours.
    String certificatDownloadUrl = "https://mssante-certificates.example/truststore-mssante.jks";

    String pssiUri;
    // LPS identity values with defaults; setLpsNom and setLpsVersion keep the current value when
    // given an empty string.
    String lpsNom = "VENDOR_MSS";
    String lpsVersion = "1.1";
    String lpsId = "LPS-ID-PLACEHOLDER";

    // Loaded once by setAuth() and reused until close() logs it out and clears it.
    Pkcs12Impl authPkcs12;

    // Built on the first setTLS() call and then shared by every conduit this instance configures,
    // so later changes to serverUrl, the key or the truststore do not reach it until a new
    // instance is made.
    TLSClientParameters tlsClientParameters = null;

    // Proxies keyed by "alim" or "cr"; initialize() creates one only when its key is absent, so
    // each service is set up once per instance.
    Map providerPorts = new HashMap();
    // Conduit of the last proxy passed to setTLS(); close() closes it.
    HTTPConduit conduit = null;
    // SOAP handler created by addVIHF(); its presence also turns on the WS-Addressing headers in
    // both SOAP methods.
    VIHFMssHandler handler;
    // VIHF token rebuilt from this port's properties on each addVIHF() call and handed to the
    // handler.
    VIHFMssImpl uniqueVIHF;

    int sequenceNumber;

    // Only the string "true" makes createPort() ask ConfigPolicy for WSS4J settings in that
    // direction.
    String wssPolicyOut;
    String wssPolicyIn;

    // Guards the shared licenceClient so checks from several instances run one at a time.
    static final Object licenceMutex = new Object();
    static boolean standalone;
    static int mssLicence = 0;
    static MssLicenceChecker licenceClient;
    // Indexed by the bit mask passed to checkLicense, so LICENSE_WS (1) names the license "RA.MSS"
    // in the exception.
    static final String[] licenseName = new String[]{"SKIP", "RA.MSS"};
    static final int LICENSE_WS = 0x01;

    // Stored by setPortName and setActivityName for this port instance.
    String processPortName;
    String processActivityName;

    // Optional feed logger set up by initLogger(); it receives every sent feed, the service
    // responses, the reports and the errors.
    Logger alimLogger;
    String alimLoggerName;
    String alimLoggerDir;
    // When true, updateListeBlanche() first tries to reuse the CertificateChecker of the running
    // SmtpProxy.
    boolean userServerCertificateChecker;

    // maxLogSize is inherited; this instance sets it to 5.
    public MssPort() {
	    maxLogSize =5;
	    }

    // True by default: getUpdateReport() then returns "ERROR : <root message>" for failures
    // instead of throwing them.
    boolean disableErrorOnGetUpdateReport=true;
    // MD5 of the last sent feed, set from configuration; a new request with the same sum is not
    // sent and gets status "NO CHANGE".
    String lastRequestMd5sum;
    // Request text, its MD5, status and response text of the last globalUpdateDirectory() call,
    // plus the last report text; the getters below expose them and they stay null until a call
    // sets them.
    private String GUDRequest;
    private String GUDRequestMD5Sum;
    private String GUDRequestStatus;
    private String GUDResponse;
    private String GURResponse;

    // Downloads the signed whitelist into ${zenvizo.home}/tmp, validates its XML signature, checks
    // who signed it, then copies it into dirListeBlanche and deletes the temporary copy; returns
    // the permanent path, and any exception is logged and rethrown unchanged.
    @MethodReturnName(value="fileName")
    public String updateListeBlanche() throws Exception {
        init();
        try {
            setProperties();
            // The truststore is refreshed first because both Https and the Http client below open
            // that file.
            updateTrustStore();
            // Proxy settings are JVM-wide system properties, so once set they apply to every later
            // HTTP connection in the process, not just this download.
            if (proxyHost != null && proxyHost.length() > 0) {
                System.setProperty("https.proxyHost", proxyHost);
                System.setProperty("http.proxyHost", proxyHost);
            } // if
            if (proxyPort != null && proxyPort.length() > 0) {
                System.setProperty("https.proxyPort", proxyPort);
                System.setProperty("http.proxyPort", proxyPort);
            } // if
            // Https performs the download and the CRL handling; the Http client is only used to
            // produce the HttpURLConnection that carries the key and trust stores.
            Https https = new Https();
            https.setKeyStore(getAuthKeyFile(), getAuthPin());
            https.setTrustStore(trustStore, trustStorePwd);
            logDebug(null);
            https.setDebugWriter(debugWriter);
            https.setDebug(debug);
            https.setCrlUrl(crlUrl);
            https.setCrlDirectory(StringUtility.parseSystemProperty(crlDirectory));
            // The local file name is the last path segment of the URL, e.g. ".../dir/list.xml"
            // gives "list.xml"; a URL ending with "/" gives an empty name.
            int slash = listeBlancheUrl.lastIndexOf("/");
            String listName = listeBlancheUrl.substring(slash + 1);

            Http client = new Http();
            // A relative key file that does not exist as given is looked up under
            // ${zenvizo.base}/certificates instead; an existing relative path is kept as it is.
            if (!StringUtility.isEmpty(getAuthKeyFile())) {
                File kf = new File(StringUtility.parseSystemProperty(getAuthKeyFile()));
                if (!kf.exists() && !kf.isAbsolute()) {
                    kf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), getAuthKeyFile());
                }
                client.setKeystore(kf.getAbsolutePath());
            }
            client.setKeypass(getAuthPin());
            // Same lookup rule as for the key file, applied to the truststore.
            if (!StringUtility.isEmpty(trustStore)) {
                File tf = new File(StringUtility.parseSystemProperty(trustStore));
                if (!tf.exists() && !tf.isAbsolute()) {
                    tf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), trustStore);
                }
                client.setTruststore(tf.getAbsolutePath());
            }
            client.setTrustpass(trustStorePwd);
            client.setUrl(listeBlancheUrl);

            String file = https.download(listeBlancheUrl,
                    StringUtility.parseSystemProperty("${zenvizo.home}${/}tmp"), listName,
                    client.getHttpURLConnection());
            DigitalSignature dsig = new DigitalSignature();
            dsig.validate(file);
            // The certificate that signed the file is the one checked below, not the TLS server
            // certificate.
            X509Certificate sigCert = dsig.getSignatureCertificate();
            CertificateChecker cc = null;
            try {
                // Any failure to reach the SmtpProxy is swallowed, leaving cc null so a local
                // checker is built from crlDirectory.
                if (userServerCertificateChecker) {
                    SmtpProxy smtpProxy = (SmtpProxy) Manager.getInstance().getExternalSystemThread(SmtpProxy.class);
                    cc = smtpProxy.getCertificateChecker();
                    System.err.println("MSS-PORT uses SmtpProxy CertificateChecker");
                }
            } catch (Exception exc) {
            }
            if (cc == null) {
                cc = new CertificateChecker();
                cc.setCrlPath(StringUtility.parseSystemProperty(crlDirectory));
                cc.setDebug(debug);
            }
            // The signer CN must contain one of the three listed suffixes; a certificate with no
            // CN is rejected the same way.
            String val = CertificateChecker.getPrincipalField(sigCert.getSubjectX500Principal(), "CN");
            if (val == null || (val.indexOf(".mssante.fr") == -1 && val.indexOf("@mssante.fr") == -1 && val.indexOf(".asipsante.fr") == -1)) {
                throw new CertificateException("Le certificat n'appartient pas à ASIP Santé : CN=" + val);
            }

            // The issuer organisation must contain one of the two listed names, so a valid
            // signature from another authority still fails here.
            val = CertificateChecker.getPrincipalField(sigCert.getIssuerX500Principal(), "O");
            if (val == null || (val.indexOf("GIP-CPS") == -1 && val.indexOf("ASIP-SANTE") == -1)) {
                throw new CertificateException("Le certificat n'a pas été émis par l'IGC CPS ni par l'ASIP-SANTE : O=" + val);
            }
            // Loads the checker's trust material before the chain and revocation checks that use
            // it.
            cc.load();
            // Runs when checkSignCert is null or anything other than "false".
            if (!"false".equals(checkSignCert)) {
                cc.checkCertificate(sigCert);
            }
            // Revocation is checked only when getCheckCrl() yields "true", which by default needs
            // checkCrl set to "force".
            if ("true".equals(getCheckCrl())) {
                cc.checkRevoked(sigCert);
            }
// le fichier est valide, on le copi dans le répertoire permanent
            String okFile = StringUtility.parseSystemProperty(dirListeBlanche + "${/}" + listName);
            FileContent.copyContent(file, okFile);
// on supprime le fichier temporaire
            new File(file).delete();
            return (okFile);
        } catch (Exception x) {
            logDebug("error in updateListeBlanche()", x);
            throw x;
        }
    }

    // Same connection setup as updateListeBlanche() but in zip mode and with no signature check or
    // error logging; the extract is written as extractionMSSante.xml in dirExtractAnnuaire and the
    // path from Https.download is returned.
    @MethodReturnName(value="fileName")
    public String downloadMssDirectory() throws Exception {
        init();
        setProperties();
        updateTrustStore();
        if (proxyHost != null && proxyHost.length() > 0) {
            System.setProperty("https.proxyHost", proxyHost);
            System.setProperty("http.proxyHost", proxyHost);
        } // if
        if (proxyPort != null && proxyPort.length() > 0) {
            System.setProperty("https.proxyPort", proxyPort);
            System.setProperty("http.proxyPort", proxyPort);
        } // if
        Https https = new Https();
        https.setKeyStore(getAuthKeyFile(), getAuthPin());
        https.setTrustStore(trustStore, trustStorePwd);
        https.setDebug(debug);
        logDebug(null);
        https.setDebugWriter(debugWriter);
        https.setCrlUrl(crlUrl);
        https.setCrlDirectory(StringUtility.parseSystemProperty(crlDirectory));
        https.setZip(true);
        Http client = new Http();
        if (!StringUtility.isEmpty(getAuthKeyFile())) {
            File kf = new File(StringUtility.parseSystemProperty(getAuthKeyFile()));
            if (!kf.exists() && !kf.isAbsolute()) {
                kf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), getAuthKeyFile());
            }
            client.setKeystore(kf.getAbsolutePath());
        }
        client.setKeypass(getAuthPin());
        if (!StringUtility.isEmpty(trustStore)) {
            File tf = new File(StringUtility.parseSystemProperty(trustStore));
            if (!tf.exists() && !tf.isAbsolute()) {
                tf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), trustStore);
            }
            client.setTruststore(tf.getAbsolutePath());
        }
        client.setTrustpass(trustStorePwd);
        client.setUrl(annuaireUrl);
        String file = https.download(annuaireUrl,
                StringUtility.parseSystemProperty(dirExtractAnnuaire), "extractionMSSante.xml",
                client.getHttpURLConnection());
        return file;
    }

    // Downloads the identity extract in zip mode into dirExtractIdentite and returns that
    // directory rather than a file name; errors are logged and rethrown.
    @MethodReturnName(value="directory")
    public String downloadIdentites() throws Exception {
        init();
        try {
            setProperties();
            updateTrustStore();
            if (proxyHost != null && proxyHost.length() > 0) {
                System.setProperty("https.proxyHost", proxyHost);
                System.setProperty("http.proxyHost", proxyHost);
            } // if
            if (proxyPort != null && proxyPort.length() > 0) {
                System.setProperty("https.proxyPort", proxyPort);
                System.setProperty("http.proxyPort", proxyPort);
            } // if
            Https https = new Https();
            https.setKeyStore(getAuthKeyFile(), getAuthPin());
            https.setTrustStore(trustStore, trustStorePwd);
            https.setDebug(debug);
            logDebug(null);
            https.setDebugWriter(debugWriter);
            https.setCrlUrl(crlUrl);
            https.setCrlDirectory(StringUtility.parseSystemProperty(crlDirectory));
            https.setZip(true);
            String dir = StringUtility.parseSystemProperty(dirExtractIdentite);

            Http client = new Http();
            if (!StringUtility.isEmpty(getAuthKeyFile())) {
                File kf = new File(StringUtility.parseSystemProperty(getAuthKeyFile()));
                if (!kf.exists() && !kf.isAbsolute()) {
                    kf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), getAuthKeyFile());
                }
                client.setKeystore(kf.getAbsolutePath());
            }
            client.setKeypass(getAuthPin());
            if (!StringUtility.isEmpty(trustStore)) {
                File tf = new File(StringUtility.parseSystemProperty(trustStore));
                if (!tf.exists() && !tf.isAbsolute()) {
                    tf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates"), trustStore);
                }
                client.setTruststore(tf.getAbsolutePath());
            }
            client.setTrustpass(trustStorePwd);
            client.setUrl(identiteUrl);
            // downloadZip writes into dir itself, so callers find the extracted files by listing
            // the returned directory.
            https.downloadZip(identiteUrl, dir, client.getHttpURLConnection());
            return (dir);
        } catch (Exception x) {
            logDebug("error in downloadIdentites", x);
            throw x;
        }
    }

    // Builds one feed request from the "entry" elements of rec, with one account per entry in a
    // single domain, sends it unless sending is disabled or the request is unchanged, writes a
    // ticket file named ticket-<domain>-<ticket>.xml and records the ticket in LDAP; returns the
    // ticket file path or null.
    @MethodParameterNames("ldapRecord processId")
    @MethodReturnName(value="ticketFilePath")
    public String globalUpdateDirectory(DomMappedRecord rec, String sessId) throws Exception {
        init();
        // Set once the send failure is written to alimLogger, so the outer catch does not log it a
        // second time.
        boolean errorLogged = false;
        try {
            // A null record still loads properties and the authentication key, so a bad key or PIN
            // shows up even though nothing is sent.
            if (rec == null) {
                setProperties();
                setAuth();
                GUDRequestStatus = "no record";
                return null;
            }
            // Creates or reuses the "alim" proxy; with useWebService false no proxy is created, so
            // port stays null until the useWebService check below returns.
            initialize("alim");
            WSAlimentationMSS port = (WSAlimentationMSS) providerPorts.get("alim");

            Map<String, Object> requestContext = null;

            // Constant true, so WS-Addressing headers depend only on whether a VIHF handler
            // exists.
            boolean wsaddressing = true;
            if (handler != null) {
                logDebug("globalUpdateDirectory VIHF=" + handler.getVIHFMss());
                if (alimLogger != null) {
                    alimLogger.info("VIHF (globalUpdateDirectory)=" + handler.getVIHFMss());
                }
            }
            if (handler != null && wsaddressing) {
                requestContext = addWsaddresing((BindingProvider) port, sessId);
            }

            // AlimentationMSS
            ObjectFactory factory = new ObjectFactory();
            AlimentationMSS alim = factory.createAlimentationMSS();
            CorpsMessageAlimentationMSS corps = factory.createCorpsMessageAlimentationMSS();

            alim.setCorpsMessage(corps);
            // rec must hold an "entry" array of DomMappedRecord elements; each one becomes one
            // CompteMSS in the single DomaineMSS created next.
            DomElement[] elems = (DomElement[]) rec.get("entry");
            DomaineMSS dom = factory.createDomaineMSS();
            corps.getDomaine().add(dom);
            List<CompteMSS> comptes = dom.getCompteMSS();

            for (DomElement de : elems) {
                DomMappedRecord br = (DomMappedRecord) de;
                CompteMSS cmss = factory.createCompteMSS();
                comptes.add(cmss);

                // TypeBAL drives the flags below: "PER" marks a personal mailbox, and any other
                // type skips the personal identifier block.
                String val = (String) br.getFirstValue("TypeBAL");

                cmss.setTypeBAL(TypeBAL.fromValue(val));
                boolean idPM=true;
                boolean personnelle = false;
                boolean idInterne = false;
                // For "PER", TypeIdentifiantPP "10" sets idInterne and replaces IdentifiantPP by
                // the mail address; any other code clears idPM, which is reset to true further
                // down.
                if ("PER".equals(val)) {
                    personnelle = true;
                    val = (String) br.getFirstValue("TypeIdentifiantPP");
                    StructureNomenclaturePP sn = factory.createStructureNomenclaturePP();
                    sn.setCode(val);
                    if (!"10".equals(val)) {
                        idPM = false;
                    } else {
                        idInterne = true;
                    } // if
                    val = (String) br.getFirstValue("IdentifiantPP");
                    if (idInterne) {
                        val = (String) br.getFirstValue("mail");
                    } // if
                    cmss.setIdentifiantPP(val);
                    // The code system and display name for the identifier type are looked up in
                    // table G08 from the code just set.
                    sn.setCodeSystemName("G08");
                    sn.setCodeSystem(TabFiles.getCodeSystem("G08", sn.getCode()));
                    sn.setDisplayName(TabFiles.getDisplayName("G08", sn.getCode()));
                    cmss.setTypeIdentifiantPP(sn);
                } // if
                // mail is read with no null check: it becomes the mailbox address and, for the
                // first entry, the domain name.
                val = (String) br.getFirstValue("mail");
                cmss.setAdresseBAL(val);
                // the domain is taken from the first e-mail address
                if (dom.getNomDomaine() == null) {
                    // For "x@y" the domain is "y"; without "@" indexOf returns -1 and the whole
                    // string is used; later entries never change it, even with another domain.
                    int sep = val.indexOf("@");
                    dom.setNomDomaine(val.substring(sep + 1));
                } // if
                // Forces the legal-entity block for every entry, whatever the personal branch
                // decided.
                idPM=true;
                if (idPM) {
                    StructureNomenclaturePM sn = factory.createStructureNomenclaturePM();
                    // An empty or missing TypeIdentifiantPM or IdentifiantPM falls back to the
                    // configured values, which themselves fall back to ConfigurationManager.
                    val = (String) br.getFirstValue("TypeIdentifiantPM");
                    if (val == null || val.trim().length() == 0) {
                        val = getTypeIdNatPM();
                    } // if
                    sn.setCode(val);
                    sn.setCodeSystemName("G07");
                    sn.setCodeSystem(TabFiles.getCodeSystem("G07", sn.getCode()));
                    sn.setDisplayName(TabFiles.getDisplayName("G07", sn.getCode()));
                    cmss.setTypeIdentifiantPM(sn);

                    val = (String) br.getFirstValue("IdentifiantPM");
                    if (val == null || val.trim().length() == 0) {
                        val = getIdNatPM();
                    } // if
                    cmss.setIdentifiantPM(val);
                } // if
                val = (String) br.getFirstValue("ServiceRattachement");
                if (val != null) {
                    cmss.setServiceRattachement(val);
                } // if
                // Optional title, coded against table R11.
                val = (String) br.getFirstValue("title");
                if (val != null) {
                    StructureNomenclature sn = factory.createStructureNomenclature();
                    sn.setCode(val);
                    sn.setCodeSystemName("R11");
                    sn.setCodeSystem(TabFiles.getCodeSystem("R11", val));
                    sn.setDisplayName(TabFiles.getDisplayName("R11", val));
                    cmss.setCiviliteExercice(sn);
                } // if
                // Surname and given name are sent only for personal mailboxes.
                val = (String) br.getFirstValue("sn");
                if (val != null && personnelle) {
                    cmss.setNomExercice(val);
                } // if
                val = (String) br.getFirstValue("givenName");
                if (val != null && personnelle) {
                    cmss.setPrenomExercice(val);
                } // if
                // Category, profession and specialty are sent only when idInterne is set, i.e. a
                // "PER" entry with identifier type "10".
                val = (String) br.getFirstValue("CategorieProfession");
                if (val != null && idInterne) {
                    StructureNomenclature sn = factory.createStructureNomenclature();
                    sn.setCode(val);
                    sn.setCodeSystemName("R37");
                    sn.setCodeSystem(TabFiles.getCodeSystem("R37", val));
                    sn.setDisplayName(TabFiles.getDisplayName("R37", val));
                    cmss.setCategorieProfession(sn);
                } // if
                val = (String) br.getFirstValue("Profession");
                if (val != null && idInterne) {
                    StructureNomenclature sn = factory.createStructureNomenclature();
                    sn.setCode(val);
                    sn.setCodeSystemName("G15");
                    sn.setCodeSystem(TabFiles.getCodeSystem("G15", val));
                    sn.setDisplayName(TabFiles.getDisplayName("G15", val));
                    cmss.setProfession(sn);
                }
                val = (String) br.getFirstValue("Specialite");
                if (val != null && idInterne) {
                    StructureNomenclature sn = factory.createStructureNomenclature();
                    sn.setCode(val);
                    sn.setCodeSystemName("R38");
                    sn.setCodeSystem(TabFiles.getCodeSystem("R38", val));
                    sn.setDisplayName(TabFiles.getDisplayName("R38", val));
                    cmss.setSpecialite(sn);
                } // if
                // Responsable is sent only for non-personal mailboxes.
                val = (String) br.getFirstValue("Responsable");
                if (val != null && !personnelle) {
                    cmss.setResponsable(val);
                } // if
                val = (String) br.getFirstValue("description");
                if (val != null) {
                    cmss.setDescription(val);
                } // if
                val = (String) br.getFirstValue("telephoneNumber");
                if (val != null) {
                    cmss.setTelephone(val);
                } // if
                // The JAXB-generated fromValue rejects values outside the enumeration, so a bad
                // Dematerialisation or ListeRouge value aborts the whole request.
                val = (String) br.getFirstValue("Dematerialisation");
                if (val != null) {
                    cmss.setDematerialisation(Dematerialisation.fromValue(val));
                } // if
                val = (String) br.getFirstValue("ListeRouge");
                if (val != null) {
                    cmss.setListeRouge(ListeRouge.fromValue(val));
                } // if
            } // for

            // The request is serialized without a root element and trimmed before hashing, so the
            // MD5 compared with lastRequestMd5sum is taken over exactly this text.
            GUDRequest = Utilities.jaxbNoRoot2String(alim).trim();
            GUDRequestMD5Sum = MD5Sum.md5Sum(GUDRequest);
            
            logDebug("alimentation \n" + GUDRequest);
            if (!useWebService) {
                GUDRequestStatus = "no request";
                return null;
            }
            // Skips the call only when a previous sum is configured and equals the new one; an
            // empty or null lastRequestMd5sum always sends.
            if(!StringUtility.isEmpty(lastRequestMd5sum) && lastRequestMd5sum.equals(GUDRequestMD5Sum)) {
            	logDebug("same lastRequestMd5sum ("+lastRequestMd5sum+") - skipped");
            	GUDRequestStatus = "NO CHANGE";
            	return null;
            }else {
            if (alimLogger != null) {
                alimLogger.info("ENVOI :");
                alimLogger.info(GUDRequest);
            } // if

            CorpsMessageAlimentationMSSReponse response = null;
            AlimentationMSSResponse alimRet = null;
            GUDRequestStatus = "OK";
            try {
                alimRet = port.alimentationMSS(alim);
            } catch (Exception e) {
                // The error text is decomposed with NFD and its combining marks removed, e.g. "é"
                // becomes "e", before it goes to the logs; failures while logging are ignored and
                // the original exception is rethrown.
                try {
                    String err1 = e.toString();
                    String err2 = Normalizer.normalize(err1, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
                    if (alimLogger != null) {
                        alimLogger.error("ERROR in alimentationMSS : " + err2, e);
                    } // if
                    errorLogged = true;
                    System.err.println();
                    System.err.println("ERROR in alimentationMSS : " + err2);
                    System.err.println();
                } catch (Exception ignored) {
                }
                throw e;
            } // try
            // Kept for getGUDResponse().
            GUDResponse = Utilities.jaxbNoRoot2String(alimRet).trim();

            response = alimRet.getCorpsMessageReponse();

            // The addressing properties stay in the cached proxy's request context, so they are
            // removed here to keep this call's message ID out of the next call.
            if (requestContext != null) {
				requestContext.remove(org.apache.cxf.ws.addressing.JAXWSAConstants.CLIENT_ADDRESSING_PROPERTIES);
				logDebug("ResponseContext "+((BindingProvider)port).getResponseContext());
            } // if
            logDebug("alimentation reponse\n" + Utilities.jaxbNoRoot2String(response));
            if (alimLogger != null) {
                alimLogger.info("REPONSE :");
                alimLogger.info(Utilities.jaxbNoRoot2String(response).trim());
            } // if
            // The ticket file records the ticket and the local send time in the "yyyy/MM/dd
            // HH:mm:ss" format; the same timestamp goes into LDAP below.
            String ticket = response.getTicket();
            StringBuilder sb = new StringBuilder(xmlHeader);
            sb.append(NL);
            sb.append("<alimentationMSSResponse>").append(NL);
            sb.append(" <ticket>").append(ticket).append("</ticket>").append(NL);
            SimpleDateFormat fd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String timestamp=fd.format(new Date());
            sb.append(" <timestamp>").append(timestamp).append("</timestamp>").append(NL);
            sb.append("</alimentationMSSResponse>");
            String dir = StringUtility.parseSystemProperty(dirTicketAlim);
            // The domain is part of the name, so tickets from different domains land in separate
            // files.
            File tck = new File(dir, "ticket-" + dom.getNomDomaine() + "-" + ticket + ".xml");
            // Creates the ticket directory on first use.
            if (tck.getParentFile() != null && !tck.getParentFile().exists()) {
                tck.getParentFile().mkdirs();
            } // if
            FileWriter out = new FileWriter(tck);
            out.write(sb.toString(), 0, sb.length());
            out.close();
// mise à jour de la date de la dernière alimentation dans l'annuaire
	    try {
		    ConfigurationManager cm = new ConfigurationManager();
		    String previousTicket=null,previousDate=null;
		    try {
			    // The existing attribute is read before it is overwritten so the new value can
			    // keep the previous ticket and date; a missing, empty or unparsable value leaves
			    // both null.
			    Properties old=cm.searchLdap("", "(dc="+escapeLdapFilter(dom.getNomDomaine())+")", "domainLastAlimentation");
			    String s = old.getProperty("domainLastAlimentation", "");
			    if(!StringUtility.isEmpty(s)) {
				    JsonObject json = (JsonObject) Json.parse(s);
				    previousTicket = json.getString("ticket", null);
				    previousDate = json.getString("date", null);
			    }
		    }catch(Exception ignore) {
		    }
		    
		String dn="dc="+dom.getNomDomaine()+","+cm.getLdapBaseDN();
		    Properties p=new Properties();
		    // The stored JSON holds date, md5sum and ticket, plus previousTicket and previousDate
		    // only when they were found, so the attribute keeps the current feed and one earlier
		    // one.
		    JsonObject json=new JsonObject();
		    json.add("date", timestamp);
		    json.add("md5sum", GUDRequestMD5Sum);
		    json.add("ticket", ticket);
		    if(!StringUtility.isEmpty(previousTicket)) {
			    json.add("previousTicket", previousTicket);
		    }
		    if(!StringUtility.isEmpty(previousDate)) {
			    json.add("previousDate", previousDate);
		    }
		    p.put("domainLastAlimentation",json.toString());
		    // "addOrReplace" creates the attribute on the domain entry if it does not exist yet.
		    cm.updateLdapAttributes("addOrReplace", dn, p);
		    logDebug("LDAP: attribut 'domainLastAlimentation' de '"+dn+"' mis à jour avec la valeur '"+p.getProperty("domainLastAlimentation"));
	    }catch(Exception ignore) {
		    logDebug("erreur lors de la mise à jour LDAP",ignore);
	    }
            return tck.getAbsolutePath();
            }
        } catch (Exception ex) {
            // Walks the cause chain down to the deepest Exception and throws that, so callers see
            // the root error instead of the wrapper; the walk stops at a cause that is not an
            // Exception.
            Exception exc = ex;
            if (alimLogger != null && !errorLogged) {
                alimLogger.error("ERROR in globalUpdateDirectory", ex);
            }
            logDebug("error in globalUpdateDirectory", ex);
            while (exc.getCause() != null && exc.getCause() instanceof Exception) {
                exc = (Exception) exc.getCause();
            } // while
            throw exc;
        }
    }

    // escapes the special characters of a value used in an LDAP search filter
    private static String escapeLdapFilter(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash and two hex digits, e.g. "a*b(c)" becomes
        // "a\2ab\28c\29"; other characters are copied.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Values from the most recent calls on this instance; they are null until the corresponding
    // method has run.
    public String getGUDRequest() {
        return GUDRequest;
    }

    public String getGUDResponse() {
        return GUDResponse;
    }

    public String getGURResponse() {
        return GURResponse;
    }


    public String getGUDRequestMD5Sum() {
        return GUDRequestMD5Sum;
    }

    public String getGUDRequestStatus() {
        return GUDRequestStatus;
    }

    // Sends a feed ticket to the report service and gets back a zip attachment whose first entry
    // is the report and whose optional second entry is its SHA-256; the report is rewritten for
    // local use, saved under dirCompteRendu with the entry name, and its path returned. With
    // disableErrorOnGetUpdateReport true, failures come back as "ERROR : ..." strings instead of
    // exceptions.
    @MethodParameterNames("ticketAlimmentation processId")
    @MethodReturnName(value="reportFilePath")
    public String getUpdateReport(String ticket, String sessId) throws Exception {
        init();
        try {
            initialize("cr");

            // The proxy was created or reused by initialize("cr") just above.
            WSCompteRenduAlimMSS port = (WSCompteRenduAlimMSS) providerPorts.get("cr");
            Map<String, Object> requestContext = null;
            boolean wsaddressing = true;

            if (handler != null && wsaddressing) {
                requestContext = addWsaddresing((BindingProvider) port, sessId);
            }
            if (handler != null) {
                logDebug("getUpdateReport VIHF=" + handler.getVIHFMss());
            }
            CorpsMessageCompteRenduAlimMSS corps;

            mss.annuaire.cr.ObjectFactory factory = new mss.annuaire.cr.ObjectFactory();
            corps = factory.createCorpsMessageCompteRenduAlimMSS();
            corps.setTicket(ticket);

            logDebug("getUpdateReport CorpsMessageCompteRenduAlimMSS=\n" + Utilities.jaxbNoRoot2String(corps));

            CorpsMessageCompteRenduAlimMSSReponse response = null;
            try {
                logDebug("getUpdateReport call compteRenduAlimMSS : ");
                response = port.compteRenduAlimMSS(corps);
                logDebug("getUpdateReport got response");
            } catch (SOAPFaultException sx) {
                logDebug("getUpdateReport got SOAPFaultException");
		if(disableErrorOnGetUpdateReport) {
			Throwable t=sx;
			while(t.getCause()!=null)t=t.getCause();
			String msg="ERROR : "+t.getMessage();
			logDebug("getUpdateReport returns "+msg);
			return(msg);
			}
                // Reached only with the flag false, so here only the dynamic property
                // "mss.port.handle-pending-error" enables this branch; the message is compared
                // after conversion to ASCII.
                if((disableErrorOnGetUpdateReport || "true".equals(DynamicConfigProperties.getProperty("mss.port.handle-pending-error")) ) && sx.getMessage() != null) {
                    String msg = StringUtility.toAscii(sx.getMessage());
                    // A fault saying processing has not started or is still running returns null
                    // instead of throwing.
                    if (msg.startsWith("Le traitement n'est pas demarre ou est en cours")) {
                        logDebug("getUpdateReport response error : " + sx.getMessage());
                        if(disableErrorOnGetUpdateReport) {
                            return(sx.getMessage());
                        }
                        return null;
                    }
                }
                throw sx;
            } catch (Exception ex) {
                logDebug("getUpdateReport got error", ex);
                throw ex;
            }
            // Removed for the same reason as in globalUpdateDirectory: the context belongs to the
            // cached proxy.
            if (requestContext != null) {
                requestContext.remove(org.apache.cxf.ws.addressing.JAXWSAConstants.CLIENT_ADDRESSING_PROPERTIES);
            }
            String xml = Utilities.jaxbNoRoot2String(response);
            logDebug("getUpdateReport reponse=\n" + xml);
            String dir = StringUtility.parseSystemProperty(dirCompteRendu);
            // The attachment is read fully into memory; an empty attachment is rejected before
            // unzipping.
            InputStream in = response.getFichier().getInputStream();
            ByteArrayOutputStream cout = new ByteArrayOutputStream();
            byte[] cbuf = new byte[4096];
            int n;
            while ((n = in.read(cbuf)) != -1) {
                cout.write(cbuf, 0, n);
            }
            in.close();
            byte[] content = cout.toByteArray();
            logDebug("compteRendu '" + response.getFichier().getName() + "' is " + content.length + " bytes");
            if (content.length == 0) {
                throw new RuntimeException("error : '" + response.getFichier().getName() + "' is 0 byte length");
            }
            ByteArrayInputStream bin = new ByteArrayInputStream(content);
            ZipInputStream zin = new ZipInputStream(bin);
            // The first zip entry is taken as the report and its name becomes the local file name.
            ZipEntry zent = zin.getNextEntry();
            String fileName = zent.getName();
            byte[] buff = new byte[4096];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int rd = 0;
            while ((rd = zin.read(buff, 0, 4096)) != -1) {
                bout.write(buff, 0, rd);
            }
            // A second entry holds the expected SHA-256 as hex text, read with one read of at most
            // 4096 bytes and compared with the hex digest of the report bytes; a mismatch is
            // logged as "CHECKSUM test BAD".
            zent = zin.getNextEntry();
            if (zent != null) {
                logDebug("CHECKSUM [" + zent.getName() + "] size " + zent.getSize());
                rd = zin.read(buff, 0, 4096);
                String check = new String(buff, 0, rd);
                logDebug("\tRead " + rd+"\n\t\t["+check+"]");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bh = digest.digest(bout.toByteArray());
                String hash = HexaBytes.toHexa(bh);
                logDebug("SHA-256\t["+hash+"]");
                if (!hash.equals(check)) {
                    logDebug("CHECKSUM test BAD");
                    bout.close();
                    zin.close();
                    bin.close();
                }
            }
            // The report bytes are decoded as UTF-8 before the text edits below.
            String fichier = new String(bout.toByteArray(), "UTF-8");
            bout.close();
            zin.close();
            bin.close();
            // the "UTF-8" encoding of the XML declaration is replaced by the default charset,
            // and the second term of xsi:schemaLocation is replaced by a local xsd when it is not a valid URL
            String utf8 = "\"UTF-8\"";
            // index > 0 means the quoted "UTF-8" must appear after the first character, as in an
            // XML declaration.
            int index = fichier.indexOf(utf8);
            String defCharset = Charset.defaultCharset().displayName();
            if (index > 0 && !defCharset.equals(utf8)) {
                StringBuilder sb = new StringBuilder(fichier.substring(0, index));
                sb.append("\"").append(defCharset).append("\"");
                index += utf8.length();
                sb.append(fichier.substring(index));
                fichier = sb.toString();
            }
            // schemaLocation holds two whitespace-separated tokens: the namespace is kept, and the
            // location is kept only if URLParser accepts it, otherwise it becomes the local path
            // "file:xsd/alimentation/mss/fichierCompteRenduAlimMSS.xsd".
            String location = "xsi:schemaLocation=\"";
            index = fichier.indexOf(location);
            if (index > 0) {
                index += location.length();
                StringBuilder sb = new StringBuilder(fichier.substring(0, index));
                // Searching from index + 1 finds the closing quote of the attribute value.
                int end = fichier.indexOf("\"", index + 1);
                String val = fichier.substring(index, end);
                StringTokenizer st = new StringTokenizer(val);
                sb.append(st.nextToken()).append(" ");
                String bad = st.nextToken();
                try {
                    new URLParser(bad);
                    sb.append(bad);
                } catch (Exception ignored) {
                    sb.append("file:xsd/alimentation/mss/fichierCompteRenduAlimMSS.xsd");
                } // try
                sb.append(fichier.substring(end));
                fichier = sb.toString();
            }
            try {
                GURResponse=fichier;
            } catch (Exception ignored) {
            }
            logDebug("FICHIER [" + fichier + "]");
            // The file name comes from inside the zip, so it is resolved against dir and rejected
            // when its canonical path leaves that directory, e.g. "../x.xml".
            File tck = new File(dir, fileName);
            File reportBase = new File(dir, ".").getCanonicalFile();
            if (!tck.getCanonicalFile().toPath().startsWith(reportBase.toPath())) {
                throw new IOException("invalid report file name '" + fileName + "'");
            }
            // FileWriter uses the platform default charset, which matches the encoding name
            // written into the declaration above.
            FileWriter out = new FileWriter(tck);
            out.write(fichier, 0, fichier.length());
            out.close();
            logDebug("compteRendu fichier\n" + tck);
            logDebug("compteRendu content\n" + fichier);
            // For the feed log, the XML declaration and leading comment lines are copied as they
            // are, then the parsed record is reassembled with an indent of 2; if parsing fails the
            // raw text is logged.
            if (alimLogger != null) {
                alimLogger.info("COMPTE RENDU " + tck.getName() + " :");
                StringBuilder sb = new StringBuilder();
                BufferedReader br = null;
                try {
                    String line;
                    String nl = System.getProperty("line.separator");                    
                    DomMappedRecord record = DelegateRec.createMappedRecord();
                    XmlParser parser = new XmlParser();
                    parser.parse(fichier, record, new Properties());

                    record.setMetaData(new DomMetaDataImpl());
                    record.getMetaData().putProperty("header", "false");
                    record.getMetaData().putProperty("cdata-encoding", "true");
                    record.getMetaData().putProperty("xml-text-encoding", "false");
                    record.getMetaData().putProperty("indent", "true");
                    record.getMetaData().putProperty("tab", "2");

                    br = new BufferedReader(new StringReader(fichier));
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("<?xml")) {
                            sb.append(line).append(nl);
                        } else if (line.startsWith("<!--")) {
                            sb.append(line).append(nl);
                        } else {
                            break;
                        } // if
                    } // while                    
                    br.close();
                    sb.append(record.assemble());
                } catch (Exception ignored) {
                    sb.append(fichier);
                } // try
                alimLogger.info(sb.toString().trim());
            } // if
            return (tck.getAbsolutePath());
        } catch(Throwable e) {
            if(disableErrorOnGetUpdateReport) {
                try {
                    Throwable t=e;
                    while(t.getCause()!=null)t=t.getCause();
                    if(!StringUtility.isEmpty(t.getMessage())) {
                        return("ERROR : "+t.getMessage());
                    }
                } catch (Exception ignored) {}
            } // if
            logDebug("error in getUpdateReport(" + ticket + ", " + sessId + ")", e);
            if (alimLogger != null) {
                alimLogger.error("error in getUpdateReport(" + ticket + ", " + sessId + ")", e);
            } // if
            throw e;
        }
    }

    // Prepares a service proxy: selects the Woodstox StAX factories JVM-wide, loads properties,
    // the key and the feed logger, and then, unless web services are off, either builds the proxy
    // with its VIHF handler and TLS or reuses the cached one.
    private void initialize(String port) throws Exception {
        String xmlFactory = System.getProperty("javax.xml.stream.XMLInputFactory");
        // The factories are system properties, so this choice also affects any other StAX user in
        // the same JVM.
        if (!"com.ctc.wstx.stax.WstxInputFactory".equals(xmlFactory)) {
            System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
            System.setProperty("javax.xml.stream.XMLOutputFactory", "com.ctc.wstx.stax.WstxOutputFactory");
        }
        setProperties();
        setAuth();
        initLogger();
        if (!useWebService) {
            return;
        }
        // A cached proxy is reused as is: the VIHF token and TLS settings from its creation are
        // not reapplied.
        if (providerPorts.get(port) == null) {
            this.provider = createPort(port);
            addVIHF(this.provider);
            setTLS(this.provider);
        } else {
            logDebug("Initialize : nothing to do, provider " + port + " exists");
            this.provider = (BindingProvider) providerPorts.get(port);
        } // if
    }

    // Creates the feed logger named alimLoggerName; with no name nothing is logged to it.
    private void initLogger() {
        if (StringUtility.isEmpty(getAlimLoggerName())) {
            return;
        }
        try {
            alimLogger = Logger.getLogger(getAlimLoggerName());
            // The appender carries the logger's name, so it is added only once even when
            // initLogger() runs before every SOAP call.
            if (alimLogger.getAppender(getAlimLoggerName()) == null) {
                // An empty directory defaults to ${zenvizo.base}/logs/ and that default is stored
                // in the field.
                if (StringUtility.isEmpty(getAlimLoggerDir())) {
                    setAlimLoggerDir("${zenvizo.base}${/}logs${/}");
                }
                String logFilename = StringUtility.parseSystemProperty(getAlimLoggerDir() + getAlimLoggerName() + ".log");
                File f = new File(logFilename);
                f.getParentFile().mkdirs();
                DailyRollingFileAppender fa = new DailyRollingFileAppender();
                fa.setName(getAlimLoggerName());
                fa.setFile(logFilename);
                fa.setLayout(new PatternLayout("%d %m%n"));
                // The "'.'yyyy-MM" pattern rolls the file once a month.
                fa.setDatePattern("'.'yyyy-MM");
                fa.setThreshold(Level.INFO);
                fa.setAppend(true);
                // activateOptions() opens the file; any failure in this block is swallowed and the
                // logger is left without this appender.
                fa.activateOptions();
                alimLogger.addAppender(fa);
                alimLogger.setLevel(Level.INFO);
                    System.err.println("MssPort: alimLogger '" + getAlimLoggerName() + "' did not found appender '" + getAlimLoggerName() + "' - creating with INFO level and file "+fa.getFile());
            } // if
        } catch (Exception ignored) {
        } // try
    }

    // Puts WS-Addressing properties into the proxy's request context and returns that context so
    // the caller can remove them after the call.
    private Map<String, Object> addWsaddresing(BindingProvider port, String id) {
        Map<String, Object> requestContext = port.getRequestContext();

        // CXF 3 has no AddressingBuilder: the properties are made directly.
        AddressingProperties maps = new AddressingProperties();
        org.apache.cxf.ws.addressing.ObjectFactory WSA_OBJECT_FACTORY = new org.apache.cxf.ws.addressing.ObjectFactory();
        // With an id, the message ID becomes "urn:uuid:" plus that id; with null no message ID is
        // set.
        if (id != null) {
            AttributedURIType messageID = WSA_OBJECT_FACTORY.createAttributedURIType();
            messageID.setValue("urn:uuid:" + id);
            maps.setMessageID(messageID);
        }

        AttributedURIType action = WSA_OBJECT_FACTORY.createAttributedURIType();
        action.setValue("javax.xml.ws.soap.http.soapaction.uri");
        EndpointReferenceType ref = new EndpointReferenceType();
        AttributedURIType add = WSA_OBJECT_FACTORY.createAttributedURIType();
        add.setValue("http://www.w3.org/2005/08/addressing/anonymous");
        ref.setAddress(add);
        AttributedURIType to = WSA_OBJECT_FACTORY.createAttributedURIType();
        // The To header is a fixed address, whatever serverUrl points to.
        to.setValue("https://rec.annuaire.mssante.fr/webservices/V1011/Alimentation/WSALIMENTATIONMSS?wsdl");

        maps.setTo(to);
        ref = new EndpointReferenceType();
        add = WSA_OBJECT_FACTORY.createAttributedURIType();

        add.setValue("http://" + getDomain() + "/MSSanteProxy");
        ref.setAddress(add);
        requestContext.put(org.apache.cxf.ws.addressing.JAXWSAConstants.CLIENT_ADDRESSING_PROPERTIES, maps);
        return requestContext;
    }

    // Loads the authentication PKCS#12 once per instance; later calls return at once until close()
    // clears it.
    void setAuth() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        if (authPkcs12 != null) {
            return;
        } // if
        authPkcs12 = (Pkcs12Impl) Utilities.loadPkcs12(getAuthKeyFile(), getAuthPin());
        if (debug) {
            logDebug("AuthPKCS12 File " + getAuthKeyFile());
            logDebug(Utilities.cert2String("Auth PKCS12 Cert: ", authPkcs12.getCertificate()));
        }
        // idNatStructure defaults to the text after the first ",OU=" up to the next comma, e.g.
        // "CN=a,OU=123,O=b" gives "123"; without ",OU=" it is the first RDN, e.g. "CN=a", and a
        // subject with no comma left throws StringIndexOutOfBoundsException.
        X509Certificate cert = authPkcs12.getCertificate();
        String subj = cert.getSubjectX500Principal().getName();
        int idx = subj.indexOf(",OU=");
        if (idx != -1) {
            subj = subj.substring(idx + 4);
        } // if
        idx = subj.indexOf(',');
        subj = subj.substring(0, idx);
        if (getIdNatStructure() == null) {
            setIdNatStructure(subj);
        } // if
    }

    // Needs authPkcs12 loaded, since the handler is created from it; the handler is made once per
    // instance and then reused for every proxy.
    void addVIHF(BindingProvider bp) throws Exception {
        boolean add = false;
        if (handler != null) {
            add = true;
            // An existing handler is added only when this binding does not already have it.
            for (Handler h : ((SOAPBinding) bp.getBinding()).getHandlerChain()) {
                if (h == handler) {
                    add = false;
                    break;
                }
            }
        } else {
            handler = new VIHFMssHandler(authPkcs12);
            add = true;
        }
        if (add) {
            SOAPBinding sb = (SOAPBinding) bp.getBinding();
            // setHandlerChain replaces the binding's chain, so the VIHF handler becomes its only
            // handler.
            sb.setHandlerChain(Collections.<Handler>singletonList(handler));
        } // if
        // The VIHF token is rebuilt from this port's current properties on each call and shared
        // with the handler.
        uniqueVIHF = (VIHFMssImpl) VIHFMssImpl.buildVIHF(handler, this);
        handler.setVIHFMss(uniqueVIHF);
        handler.setDebug(debug);

    }

    // Builds the proxy for "alim" or "cr" from the static maps, points it at serverUrl plus the
    // service path, and adds the CXF interceptors; any other type leaves bp null and fails at
    // ClientProxy.getClient.
    BindingProvider createPort(String type) {
        logDebug("MssPort.createPort() " + type);
        // Returns the current provider when its runtime class is assignable from the requested
        // port interface.
        if (provider != null && provider.getClass().isAssignableFrom(portClasses.get(type))) {
            logDebug("Port existing " + provider);
            return (provider);
        } // if
        QName serviceName = portNames.get(type);
        URL wsdlURL = portWsdl.get(type);
        logDebug("MssPort createService " + serviceName + " portWsdl " + wsdlURL);
        Service service = Service.create(wsdlURL, serviceName);
        logDebug("MssPort serviceCreated " + service);
        BindingProvider bp = null;
        if ("alim".equals(type)) {
            WSAlimentationMSS port = service.getPort(WSAlimentationMSS.class);
            bp = (BindingProvider) port;
            providerPorts.put(type, port);
            // The endpoint from serverUrl overrides the address in the WSDL.
            bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serverUrl + "/Alimentation/WSALIMENTATIONMSS");
        } else if ("cr".equals(type)) {
            WSCompteRenduAlimMSS port = service.getPort(WSCompteRenduAlimMSS.class);
            providerPorts.put(type, port);
            bp = (BindingProvider) port;
            bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serverUrl + "/CR/WSCRALIMENTATIONMSS");
        }
        Client cxfClient = ClientProxy.getClient(bp);
        ConfigPolicy conf = new ConfigPolicy(this);
        Map<String,Object> props = null;
        // WSS4J output security is added only when wssPolicyOut is "true" and ConfigPolicy returns
        // settings.
        if ("true".equals(getWssPolicyOut())) {
            props = conf.configureOut();
        } // if
        if (props != null) {
            WSS4JOutInterceptor wssOut = new WSS4JOutInterceptor(props);
            cxfClient.getOutInterceptors().add(wssOut);
        } // if
        // Added to every proxy, whatever the WSS4J settings.
        WsEditPolicyInterceptor wsi = new WsEditPolicyInterceptor();
        cxfClient.getOutInterceptors().add(wsi);
        props = null;
        if ("true".equals(getWssPolicyIn())) {
            props = conf.configureIn();
        } // if
        if (props != null) {
            WSS4JInInterceptor wssIn = new WSS4JInInterceptor(props);
            cxfClient.getInInterceptors().add(wssIn);
        } // if
        logDebug("Interceptors in  " + cxfClient.getInInterceptors());
        logDebug("Interceptors out " + cxfClient.getOutInterceptors());

        SOAPBinding sb = (SOAPBinding) bp.getBinding();
        // MTOM is enabled so the report zip arrives as a binary attachment read through
        // getFichier().
        sb.setMTOMEnabled(true);
        logDebug("Port created " + bp);
        return (bp);
    }

    // Gives the proxy's HTTP conduit client-certificate TLS with SNI and the configured timeouts;
    // the TLS parameters are built on the first call and reused afterwards.
    void setTLS(BindingProvider bp) throws
            NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            InvalidAlgorithmParameterException, CRLException, CertificateException,
            IOException {
        logDebug("setTLS()");
        if (tlsClientParameters == null) {
            // The chain sent to the server holds only the end-entity certificate of the PKCS#12.
            X509Certificate[] certificatesChain = new X509Certificate[1];
            KeyManager[] managers = new KeyManager[1];
            certificatesChain[0] = authPkcs12.getCertificate();
            managers[0] = new SSLKeyManagers(certificatesChain, authPkcs12.getKey());
            logDebug("SSLKeyManagers " + managers[0]);
            if (proxyHost != null && proxyHost.length() > 0) {
                System.setProperty("https.proxyHost", proxyHost);
                System.setProperty("http.proxyHost", proxyHost);
            } // if
            if (proxyPort != null && proxyPort.length() > 0) {
                System.setProperty("https.proxyPort", proxyPort);
                System.setProperty("http.proxyPort", proxyPort);
            } // if

            SSLContext sslContext = SSLContext.getInstance("TLS");
            logDebug("SSLContext " + sslContext);
            // A null result, when the truststore cannot be loaded, makes SSLContext.init use the
            // JSSE default trust managers, and no trust managers are set on the parameters.
            TrustManager[] trustManager = getServerTrustManager();
            if (debug) {
                if (trustManager != null) {
                    for (int i = 0; i < trustManager.length; i++) {
                        logDebug("TrustManager " + trustManager[i]);
                    } // for
                } else {
                    logDebug("TrustManager null");
                }
            } // if
            sslContext.init(managers, trustManager, null);

            tlsClientParameters = new TLSClientParameters();
            if (trustManager != null) {
                tlsClientParameters.setTrustManagers(trustManager);
            } // if
            tlsClientParameters.setKeyManagers(managers);
            SSLSocketFactory sockFact = sslContext.getSocketFactory();
            // The SNI name is the host of serverUrl, applied by wrapping the socket factory.
            URL url = new URL(serverUrl);
            SSLParameters sslParameters = new SSLParameters();
            List sniHostNames = new ArrayList<SNIHostName>(1);
            sniHostNames.add(new SNIHostName(url.getHost()));
            sslParameters.setServerNames(sniHostNames);
            SSLSocketFactory sniSockFact = new SniSSLSocketFactory(sockFact, sslParameters);
            tlsClientParameters.setSSLSocketFactory(sniSockFact);
        } // if
        Client client = ClientProxy.getClient(bp);
        conduit = (HTTPConduit) client.getConduit();

        conduit.setTlsClientParameters(tlsClientParameters);
        HTTPClientPolicy policy = new HTTPClientPolicy();
        // For example the default 120 seconds gives 120000 ms for both timeouts.
        policy.setConnectionTimeout(timeout * 1000);
        policy.setReceiveTimeout(timeout * 1000);
        conduit.setClient(policy);

        if (debug) {
            logDebug("TlsClientParameters " + tlsClientParameters);
            logDebug("HTTPConduit " + conduit);
        }
    }

    // Replaces the truststore file from certificatDownloadUrl when it is missing or at least six
    // hours old; failures are printed and not thrown, so callers go on with the file already
    // there.
    private void updateTrustStore() {
        try {
            String output = StringUtility.parseSystemProperty(trustStore);
            File ts = new File(output);
            // Unlike the download methods, a relative truststore path is always placed under
            // ${zenvizo.base}/certificates here, even when it exists relative to the working
            // directory.
            if (!ts.isAbsolute()) {
                output = StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}" + trustStore);
            } // if
            File cur = new File(output);
            if (cur.exists()) {
                // Integer hours: a file 5 h 59 min old gives 5 and is kept, one 6 h old gives 6
                // and is downloaded again.
                if ((System.currentTimeMillis() - cur.lastModified()) / 3600000 < 6) {
                    if (debug) {
                        logDebug("updateTrustStore no update needed, the file is less than 6 h");
                    } // if
                    return;
                } // if
            } // if
            Http http = new Http();
            http.setUrl(certificatDownloadUrl);
            http.setConfirm(false);
            if (debug) {
                logDebug("updateTrustStore " + output);
            } // if
            // The download goes to a ".part" file and replaces the current one only when it is
            // non-empty, so a failed download leaves the old truststore in place.
            File newts = new File(output + ".part");
            http.setOutputFile(newts.getAbsolutePath());
            http.get();
            if (newts.exists() && newts.length() > 0) {
                cur.delete();
                newts.renameTo(cur);
            }

        } catch (Exception exc) {
            System.err.println("can't download trustStore from URL " + certificatDownloadUrl + " : " + exc.toString());
        }
    }

    // Builds PKIX trust managers from the JKS truststore; returns null when the store cannot be
    // loaded, and setTLS then falls back to the JSSE defaults.
    private TrustManager[] getServerTrustManager() throws NoSuchAlgorithmException,
            KeyStoreException, InvalidAlgorithmParameterException, CertificateException,
            CRLException, IOException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try {
            File f = new File(StringUtility.parseSystemProperty(trustStore));
            // Same lookup as the download methods: a missing relative path is tried under
            // ${zenvizo.base}/certificates.
            if (!f.exists() && !f.isAbsolute()) {
                StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                sb.append(File.separatorChar).append("certificates");
                sb.append(File.separatorChar).append(trustStore);
                f = new File(sb.toString());
            }
            keyStore.load(new FileInputStream(f), (trustStorePwd != null) ? trustStorePwd.toCharArray() : null);
        } catch (Exception exc) {
            logDebug("error getServerTrustManager", exc);
            System.err.println("getServerTrustManager "+exc);
            exc.printStackTrace();
            return null;
        }
        // PKIXBuilderParameters throws InvalidAlgorithmParameterException when the store holds no
        // trusted certificate entry.
        PKIXParameters pkixParams =
                new PKIXBuilderParameters(keyStore, new X509CertSelector());
        logDebug("Server certificate checkCrl=" + getCheckCrl() + " crlUrl=" + crlUrl);
        // Built-in PKIX revocation checking is on only when CRL checking is "true" and no crlUrl
        // is set; with a crlUrl the CRLTrustManager below handles revocation instead.
        if("true".equals(getCheckCrl()) && (crlUrl==null || crlUrl.trim().length() == 0)) {
            pkixParams.setRevocationEnabled(true);
        }else {
            pkixParams.setRevocationEnabled(false);
        } // if
        ManagerFactoryParameters trustParams =
                new CertPathTrustManagerParameters(pkixParams);
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance("PKIX");
        factory.init(trustParams);
        TrustManager[] tm = factory.getTrustManagers();
        // The first trust manager is wrapped so that certificate checks also consult the CRLs from
        // crlUrl, cached in crlDirectory.
        if("true".equals(getCheckCrl()) && crlUrl != null && crlUrl.trim().length() > 0) {
            CRLTrustManager crlTm = new CRLTrustManager(tm[0], crlUrl);
            crlTm.setDebug(debug);
            crlTm.setCrlDirectory(StringUtility.parseSystemProperty(crlDirectory));
            tm[0] = crlTm;
        } // if
        return tm;
    }

    // Drops the handler, logs out and clears the PKCS#12, and closes the last conduit; each step
    // catches its own errors so the next still runs; providerPorts and tlsClientParameters are
    // kept.
    @MethodInvisible(value="true")
    public void close() {
        handler = null;
        try {
            if (authPkcs12 != null) {
                authPkcs12.logout();
            } // if
            authPkcs12 = null;
        } catch (Throwable x) {
            logDebug("MssPort.close() : ", x);
            System.err.println("MssPort.close() : " + x);
        } // try
        try {
            if (conduit != null) {
                conduit.close();
            }
        } catch (Throwable x) {
            logDebug("MssPort.close() : ", x);
            System.err.println("MssPort.close() : " + x);
        } // try
    }

    // Passes when the system property zenvizo.okLic contains "mss"; in standalone mode the mask is
    // tested against mssLicence, e.g. mask 1 with mssLicence 1 passes and with 0 throws
    // LicenseException("RA.MSS"); otherwise the shared client checks it under the lock.
    private void checkLicense(int mask) throws Exception {
        String ok = System.getProperty("zenvizo.okLic");
        logDebug("checkLicense " + ok + " standalone " + standalone);
        System.err.println("checkLicense " + ok + " standalone " + standalone);
        if (ok != null && ok.indexOf("mss") != -1) {
            return;
        } // if
        if (standalone) {
            if ((mssLicence & mask) != 0) {
                return;
            } // if
            throw new LicenseException(licenseName[mask]);
        }

        synchronized (licenceMutex) {
            licenceClient.setDebug(debug);
            licenceClient.check(mask);
        } // synchronized
    }

    @MethodInvisibleInUI(value="true")
    public void setTypeIdNatPM(String val) {
        typeIdNatPM = val;
    }

    // An empty field falls back to ConfigurationManager; if that fails the stored value is
    // returned, null or empty. The identity getters below follow the same rule.
    @MethodInvisibleInUI(value="true")
    public String getTypeIdNatPM() {
        if (typeIdNatPM == null || typeIdNatPM.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                return (cm.getTypeIdNatPM());
            } catch (Exception ignored) {
            }
        } // if
        return (typeIdNatPM);
    }

    @MethodInvisibleInUI(value="true")
    public void setIdNatPM(String val) {
        idNatPM = val;
    }

    @MethodInvisibleInUI(value="true")
    public String getIdNatPM() {
        if (idNatPM == null || idNatPM.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                return (cm.getIdNatPM());
            } catch (Exception ignored) {
            }
        } // if
        return (idNatPM);
    }

    @MethodInvisibleInUI(value="true")
    public void setIdNatStructure(String val) {
        idNatStructure = val;
    }

    @MethodInvisibleInUI(value="true")
    public String getIdNatStructure() {
        return idNatStructure;
    }

    @MethodInvisibleInUI(value="true")
    public void setCodeSecteurActivite(String val) {
        codeSecteurActivite = val;
    }

    @MethodInvisibleInUI(value="true")
    public String getCodeSecteurActivite() {
        if (codeSecteurActivite == null || codeSecteurActivite.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                return (cm.getCodeSecteurActivite());
            } catch (Exception ignored) {
            }
        } // if
        return (codeSecteurActivite);
    }

    @MethodInvisibleInUI(value="true")
    public void setPrenomUtilisateur(String val) {
        prenomUtilisateur = val;
    }

    @MethodInvisibleInUI(value="true")
    public String getPrenomUtilisateur() {
        if (prenomUtilisateur == null || prenomUtilisateur.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                return (cm.getPrenomUtilisateur());
            } catch (Exception ignored) {
            }
        } // if
        return (prenomUtilisateur);
    }

    @MethodInvisibleInUI(value="true")
    public void setNomUtilisateur(String val) {
        nomUtilisateur = val;
    }

    @MethodInvisibleInUI(value="true")
    public String getNomUtilisateur() {
        if (nomUtilisateur == null || nomUtilisateur.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                return (cm.getNomUtilisateur());
            } catch (Exception ignored) {
            }
        } // if
        return (nomUtilisateur);
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDomain(String val) {
        domain = val;
    }
    
    // An empty field falls back to the first domain of ConfigurationManager's comma-separated
    // list, e.g. "a.fr,b.fr" gives "a.fr"; addWsaddresing uses this value.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getDomain() {
        if (domain == null || domain.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                String dom = cm.getDomains();
                int c = dom.indexOf(',');
                if (c > 0) {
                    dom = dom.substring(0, c);
                } // if
                return dom;
            } catch (Exception ignored) {
            }
        } // if
        return domain;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setMailContact(String val) {
        mailContact = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getMailContact() {
        return mailContact;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDirListeBlanche(String val) {
        dirListeBlanche = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getDirListeBlanche() {
        return dirListeBlanche;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDirExtractAnnuaire(String val) {
        dirExtractAnnuaire = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getDirExtractAnnuaire() {
        return dirExtractAnnuaire;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDirExtractIdentite(String val) {
        dirExtractIdentite = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getDirExtractIdentite() {
        return dirExtractIdentite;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDirCompteRendu(String val) {
        dirCompteRendu = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getDirCompteRendu() {
        return dirCompteRendu;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDirTicketAlim(String val) {
        dirTicketAlim = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getDirTicketAlim() {
        return dirTicketAlim;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setLpsId(String val) {
        lpsId = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getLpsId() {
        if (lpsId != null) {
            return lpsId;
        } // if
        return lpsId;
    }
    
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setPssiUri(String val) {
        // Empty values are ignored, so the current value stays; the other setters that test
        // isEmpty work the same way.
        if (!StringUtility.isEmpty(val)) {
            pssiUri = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getPssiUri() {
        return pssiUri;
    }
    
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setLpsNom(String val) {
        if (!StringUtility.isEmpty(val)) {
            lpsNom = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getLpsNom() {
        return lpsNom;
    }
    
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setLpsVersion(String val) {
        if (!StringUtility.isEmpty(val)) {
            lpsVersion = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getLpsVersion() {
        return lpsVersion;
    }
    
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setCheckCrl(String val) {
        checkCrl = val;
    }

    // A dynamic property "mssante.port.checkCrl" wins and is returned as it is; otherwise only
    // "force" gives "true", so a configured "true" gives "false".
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getCheckCrl() {
        if (DynamicConfigProperties.getProperty("mssante.port.checkCrl") != null) {
            return DynamicConfigProperties.getProperty("mssante.port.checkCrl");
        }
        if ("force".equals(checkCrl)) {
            return "true";
        }
        return "false";
    }
    
    @MethodInvisibleInUI(value="true")
    public String getCheckSignCert() {
        return checkSignCert;
    }

    @MethodInvisibleInUI(value="true")
    public void setCheckSignCert(String checkSignCert) {
        this.checkSignCert = checkSignCert;
    }

    
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setCrlUrl(String val) {
        if (!StringUtility.isEmpty(val)) {
            crlUrl = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getCrlUrl() {
        return crlUrl;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setCrlDirectory(String val) {
        if (!StringUtility.isEmpty(val)) {
            crlDirectory = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getCrlDirectory() {
        return crlDirectory;
    }
    
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setTrustedCertificatesUrl(String val) {
        if (!StringUtility.isEmpty(val)) {
            trustedCertificatesUrl = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getTrustedCertificatesUrl() {
        return trustedCertificatesUrl;
    }

    // Only "false" turns web services off; null or any other value turns them on.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setUseWebService(String val) {
        if ("false".equals(val)) {
            useWebService = false;
        } else {
            useWebService = true;
        }
    }

    // Only "true" turns debug on.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDebug(String val) {
        if ("true".equals(val)) {
            debug = true;
        } else {
            debug = false;
        }
    }

    @Override
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setDebug(boolean b) {
        debug = b;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getDebug() {
        return (debug) ? "true" : "false";
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setAuthKeyFile(String val) {
        authKeyFile = val;
    }

    // The ConfigurationManager fallback is returned with placeholders resolved, while a configured
    // value is returned raw and resolved by callers.
    @MethodInvisible(value="true")
    public String getAuthKeyFile() {
        if (authKeyFile == null || authKeyFile.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                return (StringUtility.parseSystemProperty(cm.getKeystore()));
            } catch (Exception ignored) {
            }
        } // if
        return authKeyFile;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setKeystoreAlias(String val) {
        keystoreAlias = val;
    }

    @MethodInvisible(value="true")
    public String getKeystoreAlias() {
        if (keystoreAlias == null || keystoreAlias.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                return (StringUtility.parseSystemProperty(cm.getKeystoreAlias()));
            } catch (Exception ignored) {
            }
        } // if
        return keystoreAlias;
    }

    // A relative name is prefixed with the zenvizo.base system property and "certificates", e.g.
    // "auth.p12" with base "/opt/z" gives "/opt/z/certificates/auth.p12"; existence is not checked
    // and placeholders are not resolved.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getAbsoluteAuthKeyFile() {
        String file = getAuthKeyFile();
        File f = new File(file);
        if (!f.isAbsolute()) {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("certificates");
            sb.append(File.separatorChar).append(file);
            file = sb.toString();
        }
        return file;
    }

    // Keeps the value as given unless Cipher.decrypt with key "WL" succeeds and yields text
    // starting with "WL", in which case that prefix is stripped; a plain PIN therefore passes
    // through unchanged.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setAuthPin(String val) {
        authPin = val;
        try {
            String clear = Cipher.decrypt("WL", val);
            if (clear.startsWith("WL")) {
                authPin = clear.substring(2);
            }
        } catch (Exception ignored) {
        }
    }

    // The fallback password from ConfigurationManager goes through the same decrypt-and-strip rule
    // as setAuthPin.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getAuthPin() {
        if (authPin == null || authPin.length() == 0) {
            try {
                ConfigurationManager cm = new ConfigurationManager();
                String pass = cm.getKeystorePassword();
                try {
                    String clear = Cipher.decrypt("WL", pass);
                    if (clear.startsWith("WL")) {
                        pass = clear.substring(2);
                    }
                } catch (Exception ignored) {
                }
                return (pass);
            } catch (Exception ignored) {
            }
        } // if
        return authPin;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setProxyHost(String val) {
        proxyHost = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getProxyHost() {
        return (proxyHost);
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setProxyPort(String val) {
        proxyPort = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getProxyPort() {
        return proxyPort;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setTrustStore(String val) {
        trustStore = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getTrustStore() {
        return trustStore;
    }

    @MethodInvisible(value="true")
    public String getAbsoluteTrustStore() {
        String file = trustStore;
        File f = new File(file);
        if (!f.isAbsolute()) {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("certificates");
            sb.append(File.separatorChar).append(file);
            file = sb.toString();
        }
        return file;
    }

    // Same decrypt-and-strip rule as setAuthPin.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setTrustStorePwd(String val) {
        trustStorePwd = val;
        try {
            String clear = Cipher.decrypt("WL", val);
            if (clear.startsWith("WL")) {
                trustStorePwd = clear.substring(2);
            }
        } catch (Exception ignored) {
        }
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getTrustStorePwd() {
        return trustStorePwd;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setTrustStoreAlias(String val) {
        trustStoreAlias = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    // Same decrypt-and-strip rule as setAuthPin.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setCpsStorePwd(String val) {
        cpsStorePwd = val;
        try {
            String clear = Cipher.decrypt("WL", val);
            if (clear.startsWith("WL")) {
                cpsStorePwd = clear.substring(2);
            }
        } catch (Exception ignored) {
        }
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getCpsStorePwd() {
        return cpsStorePwd;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setWssPolicyOut(String val) {
        wssPolicyOut = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getWssPolicyOut() {
        return wssPolicyOut;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setWssPolicyIn(String val) {
        wssPolicyIn = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getWssPolicyIn() {
        return wssPolicyIn;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setServerUrl(String val) {
        if (!StringUtility.isEmpty(val)) {
            serverUrl = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getServerUrl() {
        return serverUrl;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setListeBlancheUrl(String val) {
        if (!StringUtility.isEmpty(val)) {
            listeBlancheUrl = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getListeBlancheUrl() {
        return listeBlancheUrl;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setAnnuaireUrl(String val) {
        if (!StringUtility.isEmpty(val)) {
            annuaireUrl = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getAnnuaireUrl() {
        return annuaireUrl;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setIdentiteUrl(String val) {
        if (!StringUtility.isEmpty(val)) {
            identiteUrl = val;
        } // if
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public String getIdentiteUrl() {
        return identiteUrl;
    }

    // Null until setAuth() has loaded the PKCS#12, and again after close().
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public X509Certificate getAuthCertificate() {
        if (authPkcs12 != null) {
            return (authPkcs12.getCertificate());
        } // if
        return (null);
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public PrivateKey getAuthPrivateKey() {
        if (authPkcs12 != null) {
            return (authPkcs12.getKey());
        } // if
        return (null);
    }

    @Override
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setSequenceNumber(int val) {
        sequenceNumber = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    // Values below 60 become 60, e.g. 30 gives a 60-second timeout.
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setTimeout(int val) {
        if (val < 60) {
            val = 60;
        } // if
        timeout = val;
    }

    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public int getTimeout() {
        return timeout;
    }

    @Override
    protected String getPortSignature() {
        return ("MSS");
    }

    @Override
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setPortName(String s) {
        processPortName = s;
    }

    @Override
    @MethodInvisible(value="true")
    @MethodInvisibleInUI(value="true")
    public void setActivityName(String s) {
        processActivityName = s;
    }

    public String getCertificatDownloadUrl() {
        return certificatDownloadUrl;
    }

    public void setCertificatDownloadUrl(String certificatDownloadUrl) {
        this.certificatDownloadUrl = certificatDownloadUrl;
    }

    public String getAlimLoggerName() {
        return alimLoggerName;
    }

    public void setAlimLoggerName(String alimLoggerName) {
        this.alimLoggerName = alimLoggerName;
    }

    public String getAlimLoggerDir() {
        return alimLoggerDir;
    }

    public void setAlimLoggerDir(String alimLoggerDir) {
        this.alimLoggerDir = alimLoggerDir;
    }

        public boolean isUserServerCertificateChecker() {
            return userServerCertificateChecker;
        }

        public void setUserServerCertificateChecker(boolean userServerCertificateChecker) {
            this.userServerCertificateChecker = userServerCertificateChecker;
        }

    public boolean isDisableErrorOnGetUpdateReport() {
        return disableErrorOnGetUpdateReport;
    }

    public void setDisableErrorOnGetUpdateReport(boolean disableErrorOnGetUpdateReport) {
        this.disableErrorOnGetUpdateReport = disableErrorOnGetUpdateReport;
    }


    public String getLastRequestMd5sum() {
        return lastRequestMd5sum;
    }

    public void setLastRequestMd5sum(String lastRequestMd5sum) {
        this.lastRequestMd5sum = lastRequestMd5sum;
    }

	
    public VIHFMssHandler getHandler() {
        return handler;
    }

    


        // Command-line driver: -c picks ulb (default), gud, gur, di, dmd or console; -prop, -id,
        // -ticket and -rec supply the properties file, session id, ticket and XML record; -v
        // prints stack traces and -new makes a fresh port for each console command.
        @MethodInvisible(value="true")
	public static void main(String[] args) throws Exception {

        DomMappedRecord rec = null;
        String sessId = null;

        String cmd = "ulb";
        String ticket = null;
        boolean verbose = false;
        boolean newport = false;
        // The anonymous subclass sends all debug output to stderr with a "> " prefix instead of
        // the inherited log handling.
        MssPort port = new MssPort() {

            @Override
            protected void logDebug(String msg){
                logDebug(msg,null);
            }

            @Override
            protected void logDebug(String msg,Throwable t){
                printDebug(msg,t);
            }

            @Override
            public void printDebug(String msg){
                printDebug(msg,null);
            }

            @Override
            @MethodInvisible(value="true")
            public void printDebug(String msg,Throwable t){
                System.err.println("> "+msg);
                if(t!=null)t.printStackTrace();
            }
        };

        File f = null;
        boolean propertiesSets = false;
        for (int i = 0; i < args.length; i++) {
            // An option takes its value only when another argument follows, so a trailing "-c" is
            // ignored.
            if ("-c".equals(args[i]) && i < args.length - 1) {
                cmd = args[++i];
            } else if ("-prop".equals(args[i]) && i < args.length - 1) {
                // A -prop file that does not exist is ignored, and the default file is tried
                // below.
                f = new File(StringUtility.parseSystemProperty(args[++i]));
                if (f.exists()) {
                    port.setProperties(f.getAbsolutePath());
                    propertiesSets = true;
                }
            } else if ("-id".equals(args[i]) && i < args.length - 1) {
                sessId = args[++i];
            } else if ("-ticket".equals(args[i]) && i < args.length - 1) {
                ticket = args[++i];
            } else if ("-rec".equals(args[i]) && i < args.length - 1) {
                rec = DelegateRec.createMappedRecord();
                XmlParser p = new XmlParser();
                p.parse(FileContent.getContentAsString(args[++i]), rec, new Properties());
            } else if ("-v".equals(args[i])) {
                verbose = true;
            } else if ("-new".equals(args[i])) {
                newport = true;
            } // if
        } // for

        if (!propertiesSets) {
            // Default properties file used when no existing -prop file was given; f is set here,
            // so the console's -new path has a file to reload.
            f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}mss-port.properties"));
            if (f.exists()) {
                port.setProperties(f.getAbsolutePath());
            }
        }
         // Debug is forced on in single-command mode whatever the properties say.
         port.setDebug(true);

        // Runs one command and exits; an unknown command does nothing.
        if (!"console".equalsIgnoreCase(cmd)) {
            try {
                if ("ulb".equalsIgnoreCase(cmd)) {
                    port.updateListeBlanche();
                    System.out.println("updateListeBlanche done.");
                } else if ("gud".equalsIgnoreCase(cmd)) {
                    String ret = port.globalUpdateDirectory(rec, sessId);
                    System.out.println("Retour globalUpdateDirectory="+ret);
                }else if("gur".equalsIgnoreCase(cmd)){
			String ret = port.getUpdateReport(ticket,sessId);
			System.out.println("Retour getUpdateReport="+ret);
			}
                else if ("di".equalsIgnoreCase(cmd)) {
                    String ret = port.downloadIdentites();
                    System.out.println("Retour downloadIdentites="+ret);
                } else if ("dmd".equalsIgnoreCase(cmd)) {
                    String ret = port.downloadMssDirectory();
                    System.out.println("Retour downloadMssDirectory="+ret);
                } // if
            } catch (Exception x) {
                System.err.println("Erreur : " + x.toString());
                if (verbose) {
                    x.printStackTrace();
                } // if
            } // try
        } else {
            // Each console line is "command [on|off] [ticket=value]", and "q" ends the loop; a
            // ticket given once is remembered for later "gur" lines.
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            cmd = null;
            String line = null;
            System.out.print("MSS> ");
            boolean debug = true;
            while ((line = in.readLine()) != null) {
                if ("q".equalsIgnoreCase(line)) {
                    break;
                }
                String[] tab = line.split(" ");
                cmd = tab[0];
                for (int i = 1; i < tab.length; i++) {
                    // on/off only reach ports created with -new, since the initial port keeps the
                    // debug setting forced above.
                    if ("off".equals(tab[i])) {
                        debug = false;
                    } else if ("on".equals(tab[i])) {
                        debug = true;
                    } else if (tab[i].startsWith("ticket=")) {
                        ticket = tab[i].substring(7);
                    } // if
                } // for
                try {
                    if ("ulb".equalsIgnoreCase(cmd)) {
                        // With -new, a plain MssPort replaces the stderr-logging one and its
                        // properties are reloaded from f, so no state carries over between
                        // commands.
                        if (newport) {
                            port = new MssPort();
                            port.setProperties(f.getAbsolutePath());
                            port.setDebug(debug);
                        }
                        port.updateListeBlanche();
                        System.out.println("updateListeBlanche done.");
                    } else if ("gud".equalsIgnoreCase(cmd)) {
                        if (newport) {
                            port = new MssPort();
                            port.setProperties(f.getAbsolutePath());
                            port.setDebug(debug);
                        }
                        String ret = port.globalUpdateDirectory(rec, sessId);
                        System.out.println("Retour globalUpdateDirectory="+ret);
                    } else if ("gur".equalsIgnoreCase(cmd)) {
                        if (newport) {
                            port = new MssPort();
                            port.setProperties(f.getAbsolutePath());
                            port.setDebug(debug);
                        }
                        String ret = port.getUpdateReport(ticket, sessId);
                        System.out.println("Retour getUpdateReport="+ret);
                    } else if ("di".equalsIgnoreCase(cmd)) {
                        if (newport) {
                            port = new MssPort();
                            port.setProperties(f.getAbsolutePath());
                            port.setDebug(debug);
                        }
                        String ret = port.downloadIdentites();
                        System.out.println("Retour downloadIdentites="+ret);
                    } else if ("dmd".equalsIgnoreCase(cmd)) {
                        if (newport) {
                            port = new MssPort();
                            port.setProperties(f.getAbsolutePath());
                            port.setDebug(debug);
                        }
                        String ret = port.downloadMssDirectory();
                        System.out.println("Retour downloadMssDirectory="+ret);
                    } // if
                } catch (Exception x) {
                    System.err.println("Erreur : " + x.toString());
                    if (verbose) {
                        x.printStackTrace();
                    } // if
                } // try
                System.out.print("MSS> ");
            } // while
        } // if
    }
}
