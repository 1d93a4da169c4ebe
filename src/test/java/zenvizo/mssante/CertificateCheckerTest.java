package zenvizo.mssante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MSSante certificate checks (list signatures in MssPort): chain to a trusted CA, CRL of the issuer. */
public class CertificateCheckerTest {

    static final String CA = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBozCCAUmgAwIBAgIUNAsVcsVUVdhu58/XQV4Wb9GUm9UwCgYIKoZIzj0EAwIw\n"
            + "JzETMBEGA1UECgwKQVNJUC1TQU5URTEQMA4GA1UEAwwHVGVzdCBDQTAeFw0yNjEy\n"
            + "MTIxNjM4MDVaFw0zNjEyMDkxNjM4MDVaMCcxEzARBgNVBAoMCkFTSVAtU0FOVEUx\n"
            + "EDAOBgNVBAMMB1Rlc3QgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQvrGhU\n"
            + "RnABYjtIA7ww8GWvsSNlUffDKClINovxfAYQXjhKrookb8CD13IalDDbqBjfbaDW\n"
            + "h/ZoXJ94YamjCQyio1MwUTAdBgNVHQ4EFgQUnUXmxdZGFZ51PWJvbu5agnrdSPAw\n"
            + "HwYDVR0jBBgwFoAUnUXmxdZGFZ51PWJvbu5agnrdSPAwDwYDVR0TAQH/BAUwAwEB\n"
            + "/zAKBggqhkjOPQQDAgNIADBFAiBBNOyeTzYO9X7KukNwfN727AvgSz73u5ObNNMz\n"
            + "BJc59wIhAOQNIGaTBCK0kqOCYl5HODpVpTO/amHNAapsMdFSsJnI\n"
            + "-----END CERTIFICATE-----\n";
    static final String CRL = "-----BEGIN X509 CRL-----\n"
            + "MIHVMHwCAQEwCgYIKoZIzj0EAwIwJzETMBEGA1UECgwKQVNJUC1TQU5URTEQMA4G\n"
            + "A1UEAwwHVGVzdCBDQRcNMjYxMjEyMTYzODA1WhcNMzYxMjA5MTYzODA1WjAUMBIC\n"
            + "AQIXDTI2MTIxMjE2MzgwNVqgDjAMMAoGA1UdFAQDAgEBMAoGCCqGSM49BAMCA0kA\n"
            + "MEYCIQDcHao3qSlFxkgX+/bYY25yNYeYU3m/CgjXQFjvd7qjCgIhAMrOhoF8Klba\n"
            + "eZPKG/lCVEnM9DlI54L6atRrIGUXK12s\n"
            + "-----END X509 CRL-----\n";
    static final String LEAF = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBKDCBzwIBATAKBggqhkjOPQQDAjAnMRMwEQYDVQQKDApBU0lQLVNBTlRFMRAw\n"
            + "DgYDVQQDDAdUZXN0IENBMB4XDTI2MTIxMjE2MzgwNVoXDTM2MTIwOTE2MzgwNVow\n"
            + "GjEYMBYGA1UEAwwPbGVhZi5tc3NhbnRlLmZyMFkwEwYHKoZIzj0CAQYIKoZIzj0D\n"
            + "AQcDQgAEZtpq0zzMiELv1HI2F94ZMoNa3sEYNRYGDPD6CnGsURpQ4FovjOO2xUPS\n"
            + "L05gcuqFE9QGbk3qGY9RDhfDUsIDXDAKBggqhkjOPQQDAgNIADBFAiBMZ/mxT8jy\n"
            + "ZDbZxAVstyaaitk80Quv/yjLP0lrOx3qGQIhAP7HtzbjOwKtFFA7SA+i9WkmY1Tu\n"
            + "+3ibYrcHqOSdFt1S\n"
            + "-----END CERTIFICATE-----\n";
    static final String REVOKED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBKDCB0AIBAjAKBggqhkjOPQQDAjAnMRMwEQYDVQQKDApBU0lQLVNBTlRFMRAw\n"
            + "DgYDVQQDDAdUZXN0IENBMB4XDTI2MTIxMjE2MzgwNVoXDTM2MTIwOTE2MzgwNVow\n"
            + "GzEZMBcGA1UEAwwQb3RoZXIubXNzYW50ZS5mcjBZMBMGByqGSM49AgEGCCqGSM49\n"
            + "AwEHA0IABJx/0A8ruDlPjL0tJy/tUhCZXNAwSL2lt8FtRubwg8ngkwKndwrKa3lB\n"
            + "K5rykZeUNMrUNEjm5XgRUpXri0dok4UwCgYIKoZIzj0EAwIDRwAwRAIgDfc3ek6B\n"
            + "9mhKWJeROzLqHTPPAeyaCfLeSdjuknlVUoECIA0iNeQQDmOlzPpgM16G2JY+Wc48\n"
            + "E+Qjj2fF6I431GAG\n"
            + "-----END CERTIFICATE-----\n";
    static final String SELF = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBiTCCAS+gAwIBAgIUAnhbMwbBHx7QUGYIiCREP4l3bwswCgYIKoZIzj0EAwIw\n"
            + "GjEYMBYGA1UEAwwPc2VsZi5tc3NhbnRlLmZyMB4XDTI2MTIxMjE2MzgwNVoXDTM2\n"
            + "MTIwOTE2MzgwNVowGjEYMBYGA1UEAwwPc2VsZi5tc3NhbnRlLmZyMFkwEwYHKoZI\n"
            + "zj0CAQYIKoZIzj0DAQcDQgAExQ83S5rJGxdhcnNw3iqsGU1hLWgyuzNn22liUykJ\n"
            + "PiryEJrGda4uhdRrEB9dis2LBBHU1nkooXnqRUI2HbvYFKNTMFEwHQYDVR0OBBYE\n"
            + "FEqbqOvmywY4sWlaM5sR47PDQWieMB8GA1UdIwQYMBaAFEqbqOvmywY4sWlaM5sR\n"
            + "47PDQWieMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgU6ku+Hlm\n"
            + "vgLyq/+3yLlYyo1BrCYMuzABo3wL7iJjqQECIQDnieQCVAD7be8pIS8TwGZDBN6S\n"
            + "r22J9WljjRAcum/Hog==\n"
            + "-----END CERTIFICATE-----\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static X509Certificate cert(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void trustedChainPassesRevokedAndUnknownFail() throws Exception {
        File trusted = tmp.newFolder("trusted"), crl = tmp.newFolder("crl");
        Files.write(new File(trusted, "ca.pem").toPath(), CA.getBytes(StandardCharsets.US_ASCII));
        CertificateChecker cc = new CertificateChecker();
        cc.setTrustedCertificatePath(trusted.getPath());
        cc.setCrlPath(crl.getPath());
        cc.load();
        X509Certificate leaf = cert(LEAF);
        assertEquals("leaf.mssante.fr", CertificateChecker.getPrincipalField(leaf.getSubjectX500Principal(), "CN"));
        assertEquals("ASIP-SANTE", CertificateChecker.getPrincipalField(leaf.getIssuerX500Principal(), "O"));
        cc.checkCertificate(leaf);
        try {
            cc.checkRevoked(leaf);
            fail("no CRL of the issuer loaded yet");
        } catch (CertificateException expected) {
        }
        Files.write(new File(crl, "ca.crl").toPath(), CRL.getBytes(StandardCharsets.US_ASCII));
        cc.load();
        cc.checkRevoked(leaf);
        try {
            cc.checkRevoked(cert(REVOKED));
            fail("revoked certificate accepted");
        } catch (CertificateException expected) {
        }
        try {
            cc.checkCertificate(cert(SELF));
            fail("certificate of an unknown issuer accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void ocspDateTrustManagerRefusesALeafThatTheNextCertificateDidNotSign() throws Exception {
        zenvizo.util.OcspDateTrustManager tm = new zenvizo.util.OcspDateTrustManager();
        tm.setOcspUrl(null);
        tm.checkClientTrusted(new X509Certificate[] {cert(LEAF), cert(CA)}, "EC");
        try {
            tm.checkClientTrusted(new X509Certificate[] {cert(LEAF), cert(SELF)}, "EC");
            fail("a leaf that the next certificate did not sign accepted");
        } catch (CertificateException expected) {
        }
    }
}
