/*
 * Subclasses CertPathValidatorUtilities so that code in this package can reach its CRL
 * distribution points OID and getExtensionValue(), which CRLTrustManager uses to read a
 * certificate's CRL distribution point extension.
 */
package zenvizo.port.dmp;

import java.security.cert.X509Extension;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.jce.provider.CertPathValidatorUtilities;

/**
 * Rend accessibles CRL_DISTRIBUTION_POINTS et getExtensionValue() de CertPathValidatorUtilities.
 */
public class CRLUtilities extends CertPathValidatorUtilities {
    static String CRL_DISTRIBUTION_POINTS = CertPathValidatorUtilities.CRL_DISTRIBUTION_POINTS;

    public static DERObject getExtensionValue(X509Extension ext, String oid) throws AnnotatedException {
        return CertPathValidatorUtilities.getExtensionValue(ext, oid);
    }
}
