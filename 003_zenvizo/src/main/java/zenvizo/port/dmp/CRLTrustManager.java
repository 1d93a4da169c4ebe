package zenvizo.port.dmp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.AnnotatedException;

/**
 * Check Server Certificates against Certificate Revocation List
 *
 */
@ClassVersion(date={"11/12/2020", "14/12/2020", "19/01/2021"}, reason={
        "getDistributionPoints() : quand on utilise bcprov-jdk15to18-167.jar (pour SMBJ) on a une IllegalAccessError- on ignore l'erreur pour le moment",
        "toutes les erreurs de getDistributionPoints() sont ignorées",
        "updateCRLs : les erreurs sont ignorées"
})
public class CRLTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTM;
    // Per instance, while the CRL map is static; each new instance runs updateCRLs once, which
    // skips cached CRLs whose nextUpdate is still ahead.
    private boolean first = true;
    private String serverUrl;
    private String crlDirectory;
    private String urls;
    private boolean check = false;
    private boolean debug = false;
    // Shared by every instance and keyed by the last path segment of the CRL URL, so two URLs
    // ending in the same file name share one entry.
    static Map crls = new HashMap();
    // Static and only ever set to true, so once any instance has loaded a CRL, every instance
    // checks against the shared map.
    static boolean doCheck = false;
    // 24 h = 24 * 60 * 60 * 1000 = 86400000 ms, compared with the CRL file's modification time.
    static final int expires = 86400000;/// 24 hours in millis
    static final String[] trustedOrganization = {"GIP-CPS", "ASIP-SANTE"};
    DmpPort port;

    /**
     * Create a new CRLTrustManager for server certificate which doesn't contains a CRL DP Extension.
     *
     * @param def    Default TrustManager used for authentication of server communication
     * @param srvUrl Server URL path
     * @param urls   Default List of CRLs URLs separated by ; also alternative CRLs URLs
     */
    public CRLTrustManager(TrustManager def, String srvUrl, String urls) {
        defaultTM = (X509TrustManager) def;
        this.urls = urls;
        serverUrl = srvUrl;
    }

    /**
     * Create a new CRLTrustManager for Client certificate (which is assume to have a CRL DP Extension).
     *
     * @param def  Default TrustManager used for authentication of server communication
     * @param urls List of CRLs URLs separated by ; also alternative CRLs URLs
     */
    public CRLTrustManager(TrustManager def, String urls) {
        defaultTM = (X509TrustManager) def;
        this.urls = urls;
    }

    /**
     * Show debug information
     *
     * @param how Flag to indicate debug output
     */
    public void setDebug(boolean how) {
        debug = how;
    }

    /**
     * Use a DmpPort to log the output
     *
     * @param port Port to use for logDebug()
     */
    public void setDmpPort(DmpPort port) {
        this.port = port;
    }

    /**
     * Allow to define a permanent directory for storing CRL lists (.crl files)
     *
     * @param val Full directory name
     */
    public void setCrlDirectory(String val) {
        crlDirectory = val;
    }

    /**
     * Check that Subject FQDN and Server FQDN are aligned and then calls the
     * default trust manager checkServerTrusted().  After that call, the
     * CRLs are validated against the the server certificate.
     *
     * @param certs    Server certificate(s)
     * @param authType Authentication type
     * @throws CertificateException Raised throwed by parent with additional
     *                              details if server certificate is revoked
     */
    public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
        try {
            // Check that serverName and subject FQDN are matching
            if (serverUrl != null) {
                // A malformed server URL is caught below and skips the host check entirely.
                URL url = new URL(serverUrl); // throws exception for unknown protocol
                String host = url.getHost();
                String[] cn = getAttribute(certs[0].getSubjectDN().toString(), "CN");
                // Only the first CN value is compared, exactly and case-sensitively, with the URL
                // host.
                if (!host.equals(cn[0])) {
                    if (port != null)
                        port.logDebug("CRLTrustManager ERROR : Subject CN (" + cn[0] + ") and server FQDN (" + host
                                + ") don't match - SubjectDN=[ " + certs[0].getSubjectDN().toString() + " ]");
                    else
                        System.err.println("CRLTrustManager ERROR : Subject CN (" + cn[0] + ") and server FQDN (" + host
                                + ") don't match - SubjectDN=[ " + certs[0].getSubjectDN().toString() + " ]");

                    throw new CertificateException("Subject CN (" + cn[0] + ") and server FQDN (" + host
                            + ") don't match!");
                }
            }
        } catch (MalformedURLException ignored) {
        }

        // With no default trust manager, only the host check above runs and no CRL lookup happens.
        if (defaultTM != null) {
            try {
                // The chain is validated first, so CRLs are consulted only for certificates the
                // default manager accepts.
                defaultTM.checkServerTrusted(certs, authType);
                // if your certificate passes previous validation, then it is
                // still necessary to verify the status of the certificate against the CRLs

                checkCRLs(certs[0]);

                if (debug) {
                    if (port != null)
                        port.logDebug("CRLTrustManager: Certificate valid type " + authType);
                    else
                        System.err.println("CRLTrustManager: Certificate valid type " + authType);
                }
            } catch (CertificateException ex) {
                if (debug) {
                    if (port != null)
                        port.logDebug("CRLTrustManager: Certificate invalid: " + ex.getMessage());
                    else
                        System.err.println("CRLTrustManager: Certificate invalid: " + ex.getMessage());
                }
                // Rethrown unchanged so the handshake fails; the block above only logs.
                throw ex;
            }
        }
    }

    /**
     * Call default trust manager checkClientTrusted().
     *
     * @param chain    Client Certificate chain
     * @param authType Authentication type
     * @throws CertificateException Raised throwed by parent
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        defaultTM.checkClientTrusted(chain, authType);
    }

    /**
     * Retrieve accepted issuers from parent trust manager
     *
     * @return Accepted issuers
     */
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTM.getAcceptedIssuers();
    }

    /**
     * @param cer certificat (client ou serveur)
     * @throws CertificateException Exception avec les détails de l'erreur
     */
    private void checkCRLs(X509Certificate cer) throws CertificateException {
        // Stays null only on the early return below, so the final debug log always sees a built
        // builder.
        StringBuilder sb = null;
        // Locks the static map, so downloads and lookups are serialized across all instances.
        synchronized (crls) {
            // updateCRLs clears this flag even when every download failed, so this instance never
            // retries.
            if (first) try {
                // CRLs are loaded on first call only
                updateCRLs(urls, cer);
            } catch (CertificateException x) {
                throw x;
            } catch (InvalidAlgorithmParameterException x) {
                // Checked exceptions are wrapped in CertificateException with the original as
                // cause, so callers handle one type.
                CertificateException cx = new CertificateException(x.toString());
                cx.initCause(x);
                throw cx;
            } catch (CRLException x) {
                CertificateException cx = new CertificateException(x.toString());
                cx.initCause(x);
                throw cx;
            } catch (NoSuchAlgorithmException x) {
                CertificateException cx = new CertificateException(x.toString());
                cx.initCause(x);
                throw cx;
            } catch (IOException x) {
                CertificateException cx = new CertificateException(x.toString());
                cx.initCause(x);
                throw cx;
            }

            // With no CRL ever loaded, the certificate passes on chain validation alone.
            if (!doCheck) return;

            if (debug)
                if (port != null)
                    port.logDebug("CRLTrustManager: Checking revoked on " + crls.size() + " CRLs for SerialNumber " + cer.getSerialNumber());
                else
                    System.err.println("CRLTrustManager: Checking revoked on " + crls.size() + " CRLs for SerialNumber " + cer.getSerialNumber());

            sb = new StringBuilder();
            Iterator it = crls.keySet().iterator();

            while (it.hasNext()) {
                String fn = (String) it.next();
                X509CRL crl = (X509CRL) crls.get(fn);
                if (debug) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(fn).append(':').append(crl.getIssuerDN());
                }
                // Matched by serial number only; the CRL issuer is not compared with the
                // certificate issuer, so a hit in any loaded CRL rejects.
                X509CRLEntry entry = crl.getRevokedCertificate(cer.getSerialNumber());
                if (entry != null) {
                    throw new CertificateException("Certificate revoked at " + entry.getRevocationDate());
                }
            }
        }
        if (debug)
            if (port != null)
                port.logDebug("CRLTrustManager: Revoked checked against " + sb);
            else
                System.err.println("CRLTrustManager: Revoked checked against " + sb);
    }

    /**
     * Load the CRLs from the certificate distribution points and the default urls.
     *
     * @param urls Default CRLs urls separated by ;
     * @param cert Client ou serveur cert.
     * @throws CertificateException                 Exception
     * @throws InvalidAlgorithmParameterException   Exception
     * @throws CRLException                         Exception
     * @throws NoSuchAlgorithmException             Exception
     * @throws IOException                          Exception
     */

    private void updateCRLs(String urls, X509Certificate cert)
            throws CertificateException, InvalidAlgorithmParameterException,
            CRLException, NoSuchAlgorithmException, IOException {

        // Distribution-point URLs come first, then the configured ones; repeats end up in the same
        // map entry.
        ArrayList<String> crlUrls = getDistributionPoints(cert);
        if (urls != null) {
            // StringTokenizer skips empty tokens, so "a;;b" yields two URLs.
            StringTokenizer st = new StringTokenizer(urls, ";");
            while (st.hasMoreTokens()) {
                crlUrls.add(st.nextToken());
            }
        }
        if (debug) {
            if (port != null)
                port.logDebug("CRLTrustManager: updating CRLs from " + crlUrls);
            else
                System.err.println("CRLTrustManager: updating CRLs from " + crlUrls);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        File rf = null;

        synchronized (crls) {
            for (String url : crlUrls) {
                try {
                    // URLs containing the excluded organization marker, in any case, are never
                    // loaded.
                    if (url.toLowerCase().contains("gip-cps")) continue; // ignorer les organisations
                } catch (Exception e) {
                    // suppressed
                }
                boolean doItAnyway = false;
                int sep = url.lastIndexOf("/");
                String fn = url.substring(sep + 1);
                X509CRL crl = (X509CRL) crls.get(fn);
                if (crl != null) {
                    if (crl.getNextUpdate().getTime() > System.currentTimeMillis()) continue;
                    // An expired cached CRL forces a download even when the local file is younger
                    // than expires.
                    doItAnyway = true;
                }
                try {
                    StringBuilder sb = new StringBuilder();
                    if (crlDirectory == null) {
                        // Default location is <zenvizo.home>/classes/dmp.
                        sb.append(System.getProperty("zenvizo.home"));
                        sb.append(File.separatorChar).append("classes");
                        sb.append(File.separatorChar).append("dmp");
                    } else {
                        // use a permanent but configurable place.
                        sb.append(crlDirectory);
                    }

                    sb.append(File.separatorChar).append(fn);
                    rf = new File(sb.toString());

                    // Downloads when forced, when the file is missing, or when it was last written
                    // more than 24 hours ago.
                    if (doItAnyway || !rf.exists() || ((System.currentTimeMillis() - rf.lastModified()) > CRLTrustManager.expires)) {
                        // refresh CRL file not seen for CRLTrustManager.expires
                        byte[] content = Utilities.download(url);
                        FileUtility.WriteFile(rf, content);
                    }

                    BufferedInputStream icrl = new BufferedInputStream(new FileInputStream(rf));
                    X509CRL newCrl = (X509CRL) cf.generateCRL(icrl);
                    icrl.close();
                    // Replaces any earlier CRL under the same file name.
                    crls.put(fn, newCrl);
                } catch (Exception x) {
                    // A failure is logged and the loop moves on, so one bad URL does not stop the
                    // others; the map keeps its previous entry for that name.
                    System.err.println("DMP Crl file error " + x + " : " + rf);
                }
            }

            // Checking turns on once any CRL is present, whether from this call or an earlier one.
            if (crls.size() > 0) doCheck = true;
            first = false;  // avoid further downloads
        }

        if (debug)
            if (port != null)
                port.logDebug("CRLTrustManager: updateCRL has " + crls.size() + " CRLs");
            else
                System.err.println("CRLTrustManager: updateCRL has " + crls.size() + " CRLs");
    }


    /**
     * Extract CRL Distribution Point URL's (non LDAP URIs of the fullName).
     * Any error is ignored and yields the URLs found so far.
     *
     * @param cert Server or Client certificate
     * @return A list of CRL DP URLs
     * @throws CRLException                 Exception with details
     * @throws CertificateParsingException  Exception with details
     * @throws IOException                  Exception
     */
    private ArrayList<String> getDistributionPoints(X509Certificate cert)
            throws CRLException, CertificateParsingException, IOException {
        ArrayList<String> crlUrls = new ArrayList<>();
        try {
            CRLDistPoint distPoint = null;
            // When the BouncyCastle build raises IllegalAccessError, distPoint stays null and the
            // result is an empty list.
            try {
                // IllegalAccessError (when used bcprov-jdk15to18-167.jar)
                distPoint = CRLDistPoint.getInstance(CRLUtilities.getExtensionValue(cert, CRLUtilities.CRL_DISTRIBUTION_POINTS));
            } catch (IllegalAccessError ignored) {
                // ignorée
            } catch (AnnotatedException ax) {
                CRLException cx = new CRLException(ax.toString());
                cx.initCause(ax);
                throw cx;
            }

            if (distPoint == null) return crlUrls;

            for (DistributionPoint dp : distPoint.getDistributionPoints()) {
                DistributionPointName dpn = dp.getDistributionPoint();
                // Look for URIs in fullName (which can also include LDAP URIs, for instance)
                if (dpn != null) {
                    if (dpn.getType() == DistributionPointName.FULL_NAME) {
                        GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                        for (int j = 0; j < genNames.length; j++) {
                            if (genNames[j].getTagNo() == 6) {  // uniformResourceIdentifier (IA5String)
                                String url = DERIA5String.getInstance(genNames[j].getName()).getString();
                                if (!url.startsWith("ldap")) crlUrls.add(url);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return crlUrls;
    }

    // Returns every value of attribute name in a DN string, or null if it is absent. Example:
    // "CN=a.b.org, O=X" with "CN" gives ["a.b.org"]; values run up to the next comma and are not
    // trimmed.
    private String[] getAttribute(String cn, String name) {
        ArrayList<String> attrs = new ArrayList<>();
        String search = name + "=";
        int idx = 0;
        do {
            // The search restarts after the previous comma, so repeated attributes are all
            // collected.
            idx = cn.indexOf(search, idx);
            if (idx != -1) {
                idx = cn.indexOf('=', idx) + 1;
                int end = cn.indexOf(',', idx);
                if (end <= 0) {
                    attrs.add(cn.substring(idx));
                    break;
                } else {
                    attrs.add(cn.substring(idx, end));
                    idx = end;
                }
            }
        } while (idx > 0);
        // Null rather than an empty array when nothing matched.
        if (attrs.size() == 0) return null;
        else return attrs.toArray(new String[attrs.size()]);
    }
}
