package zenvizo.port.dmp;
import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;
import com.dmp.security.vihf.VIHFImpl;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import zenvizo.im.util.InscGenerator;
import zenvizo.license.License;
import zenvizo.license.LicenseException;
import zenvizo.license.server.LicenseManager;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.StringUtility;

/**
 * Base class for using the DMP functions
 */
@ClassVersion(date={"21/12/2011","24/05/2012","25/10/2012","24/04/2014","08/11/2016","13/04/2017","28/08/2017","20/09/2017","15/01/2018","26/09/2018","19/03/2019","17/05/2019","25/07/2019","30/10/2019","27/11/2019","11/02/2020","01/10/2020","13/10/2020","02/11/2020","02/12/2020","09/12/2020","17/12/2020","12/08/2021"},
              reason = {"first release",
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
                        "handle config error for RetourDmp",
                        "csvLog" })
public class DmpPort extends PropertiesSetter
{
    // Defaults used until configuration overrides them. timeout is clamped to at least 60 by its
    // setter.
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

    /**
     * Root OID value<br>
     * Example: 1.2.250.1.268.687780
     */
    String rootOid = "1.2.250.1.268.687780";
    String nomOrganisation;
    /**
     * Adress part 1 (ex: 2, ALLEE DE LA REPUBLIQUE)<br>
     * It's better to use {@link #orgRue}, {@link #orgNumImmeuble} and {@link #orgZip}
     */
    String orgAdr;
    String orgRue;
    String orgNumImmeuble;
    String orgVille;
    String orgZip;
    String idNatStructure;
    Submitter submitter;
    /**
     * DMP id of the submitter (null in general except for a doctor)
     */
    String idNatUtilisateur;
    String codeSecteurActivite;
    String cadreExercice = "ETABLISSEMENT";
    String orgEmail;

    /**
     * original CDA file
     */
    String cdaFilePath;

    /**
     * generated CDA files<br>
     * 0 = source file<br>
     * 1 = TRANSFORMEE DMP CP : file transformed in Java<br>
     * 2 = TRANSFORMEE DMP XSL : file transformed using an XSLT template
     */
    String[] generatedCdaFilePath;

    /**
     * INS-C
     */
    String patientINS;
    /**
     * LPS name
     */
    String lpsNom = "ZENVIZO SANTE";
    /**
     * LPS version
     */
    String lpsVersion = "4";
    /**
     * LPS ID from the Homologation name
     */
    String lpsIdHomologationDmp = "LPS-HOMOLOGATION-ID";

    /**
     * LPS ID
     */
    String lpsId;
    String defDocCode;

    String activityType;

    String accessParamUrl = "http://www.dmp.gouv.fr/web/dmp/documents/param-formulaire-patient";

    Pkcs12Impl signPkcs12;
    Pkcs12Impl authPkcs12;

    VIHFImpl uniqueVIHF;

    // Set through the overridden setSequenceNumber.
    int sequenceNumber;
    
    // Static state below is shared by every port in the process: the licence lock, the standalone
    // mode, the counted licence bits and the serial number.
    static final Object licenceMutex;
    
    static boolean standalone;
    
    static int dmpLicence;
    
    DmpLicenceChecker licenceClient;
    
    static final String[] licenseName;
    
    // Used by getInstallSN only when lpsId is null.
    static String globalInstallSN;
    
    String cdaXsdValidationErrors;
       
    String[] cdaSchematronValidationErrors;

    String cdaSchematronReport;
    
    String cdaValidationErrors;
    
    boolean abortOnError = true;
    
    boolean validateCda = true;
    /**
     * True if lpsId was read from the certificate
     */
    private boolean lpsIdReadFromCert;       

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

            String ok = System.getProperty("zenvizo.okLic");
            // When zenvizo.okLic contains "dmp", the customer id is returned at once and no licence
            // bits are counted and no checker is created.
            if (ok != null && ok.indexOf("dmp") != -1) {
                return sn;
            }
            
            if (standalone)
            {
                long now = System.currentTimeMillis();
                License lic = lm.getLicenseServerConfig().get(licenseName[1]);
                if (lic != null)
                {
                    // A licence counts when its date is the "--/--/--" marker or its validity time
                    // is still in the future.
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
                // The lock is static and shared by all instances, so checker creation and checks
                // are serialized across ports.
                synchronized (licenceMutex)
                {
                    if (licenceClient == null)
                        licenceClient = new DmpLicenceChecker(this);
                }
            }
        }
        catch (Exception x)
        {
            System.err.println("DmpPort: RA.DMP-PUB / RA.DMP-CRE not found");
        }
        return sn;
    }

    String getInstallSN()
    {
        // A non-null lpsId always takes precedence over the process-wide serial number. With
        // neither set, this throws IllegalArgumentException.
        if (lpsId != null)
        {
            return lpsId;
        }
        if (globalInstallSN == null)
                throw new IllegalArgumentException("Serial number undefined");
        
        return globalInstallSN;
    }
    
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
            // type is both a bit mask and an index into licenseName, so only 1 or 2 match the bits
            // counted in computeInstallSN.
            if ((dmpLicence & type) == 0)
                throw new LicenseException(licenseName[type]);
            logDebug("checkLicense dmpLicence=" + dmpLicence);
        }
        else
            synchronized (licenceMutex)
            {
                // Requires licenceClient to have been created by computeInstallSN in
                // non-standalone mode.
                licenceClient.check(type);
            }
    }
    
    // Null is ignored. Otherwise the submitter is stored first, because getIdNatUtilisateur reads
    // this.submitter. The submitter's id is then overwritten with the completed form.
    private void normalizeSubmitter(Submitter sub)
    {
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
        // Ids with a '/' at index 9 or later are returned unchanged. A 9-character id gets a
        // leading "0" and an 11-character id a leading "8". Any other id is prefixed with
        // idNatStructure, its first digit remapped, plus '/'. Example: structure "2123456789" and
        // id "/abc" give "4123456789/abc". idNatStructure must be non-null whenever a prefix is
        // built. Without a submitter id, a placeholder string is returned instead of null.
        init();
        String idNat = null;
        if (submitter != null && !StringUtility.isEmpty(submitter.getIdNatUtilisateur()))
            idNat = submitter.getIdNatUtilisateur();
        String sz = idNat == null ? "" : " (" + idNat.length() + " char(s))";
        logDebug("getIdNatUtilisateur: idNat=" + idNat + sz + " - idNatStructure=" + idNatStructure);
        if (idNat != null)
        {
            if (idNat.indexOf("/") >= 9) {
                logDebug("getIdNatUtilisateur returns ["+ idNat + "]");
                return idNat;
            }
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
                if (idNat.length() == 9)
                    idNat = 0 + idNat;
                else if (idNat.length() == 11)
                    idNat = 8 + idNat;
                else
                {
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
        // The placeholder is a value the caller can see, not an error; callers cannot tell it from
        // a real id by nullness.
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
        // The same placeholder convention is used for the other submitter fields below.
        // getAuthorSpeciality is the exception and returns null.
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
        // A 20-character INS-C is completed with its key, padded to two characters with a leading
        // "0". The result is 22 characters. Other lengths, or null, are stored as given.
        if (val != null && val.length() == 20) {
            String key = InscGenerator.getClef( val.substring(0, 20) );
            if ( key.length() == 1)
                val = val + "0";
            val += key;
        }
        
        patientINS = val;

        // The VIHF patient id is refreshed only if the VIHF already exists; it is built from the
        // completed value.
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
        // Empty values are ignored so the default "ETABLISSEMENT" is kept. The other setters that
        // test isEmpty behave the same way.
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
        // Remaps the first digit the same way as getIdNatUtilisateur. Example: "2123456789"
        // becomes "4123456789". The structure id must be set, or init() must fill it, before this
        // call.
        if (idNat.startsWith("0"))
            idNat = "1" + idNat.substring(1);
        if (idNat.startsWith("1"))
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
        lpsId = val;
    }

    public String getLpsId()
    {
        // Both branches return the same field; the flag only records where the value came from.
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
        // Example: with the default root and lpsId "42", this gives "1.2.250.1.268.687780.42". A
        // null lpsId is appended as the text "null".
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
        // Only the exact string "false" disables DMP; null or any other value enables it.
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
        cdaFilePath = val;
        // A given CDA path forces keepCdaFile on. A later setKeepCdaFile call can still turn it
        // off, so the order of property setting matters.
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
        // Only the exact string "true" enables debug; anything else, including null, disables it.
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
        signPin = val;
        try
        {
            // The value is kept as given unless it decrypts to text carrying the same prefix, in
            // which case the prefix is stripped. Decryption failures are ignored, so plain values
            // pass through unchanged. setAuthPin, setTrustStorePwd and setCpsStorePwd follow the
            // same rule.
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
        // These four accessors return null until the matching PKCS#12 store has been loaded.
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
        // Values below 60 are raised to 60; for example, 30 becomes 60.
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

}
