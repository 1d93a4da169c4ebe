/*
 * Implements an X509 trust manager that can check each certificate's validity dates on every
 * handshake. For server chains, once setCertificateAuthority has loaded a certificate store, at
 * least one chain certificate must match an entry in that store. Each signature is then verified
 * from the leaf up to the first matching certificate. The last server chain received is kept for
 * getServerChain until resetServerChain clears it. When recordCertificate is set, each received
 * certificate is also written to a temporary PEM file, and debug output goes to debugWriter, which
 * is standard error unless replaced.
 */
package zenvizo.util;

import java.io.File;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.x509.X509CertStoreSelector;
import org.bouncycastle.x509.X509Store;

/**
 * Trust manager checking certificate validity and, if a certificate authority
 * store is set, that the server certificate is found in it.
 */
public class ZenvizoTrustManager implements X509TrustManager {

  /**
   * When true, each received certificate is saved to a temporary PEM file once the checks have
   * passed.
   */
  boolean recordCertificate;
  boolean checkClientValidity;
  boolean checkServerValidity;
  /**
   * Path string exactly as given to setCertificateAuthority; the store loaded from it is held in
   * x509Store.
   */
  String certificateAuthority;
  boolean debug;
  PrintWriter debugWriter = new PrintWriter(System.err, true);
  /**
   * Last chain passed to checkServerTrusted; it is shared across all handshakes that use this
   * instance.
   */
  X509Certificate[] serverChain;
  /**
   * Stays null until setCertificateAuthority loads a store; while it is null, no store lookup or
   * chain signature check is done.
   */
  private X509Store x509Store;

  /**
   * Constructor for ZenvizoTrustManager.
   */
  public ZenvizoTrustManager() {
  }

  /**
   * The one flag sets validity checking for both client and server chains.
   */
  public ZenvizoTrustManager(boolean checkValidity) {
    this.checkClientValidity = checkValidity;
    this.checkServerValidity = checkValidity;
  }

  public ZenvizoTrustManager(boolean checkValidity, boolean debug) {
    this.checkClientValidity = checkValidity;
    this.checkServerValidity = checkValidity;
    this.debug = debug;
  }

  /*
   * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
   */
  public X509Certificate[] getAcceptedIssuers() {
    if (debug) {
        debugWriter.println("ZenvizoTrustManager.getAcceptedIssuers");
    }
    // Returns an empty array rather than the certificates held in x509Store.
    return new X509Certificate[0];
  }

  /*
   * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],
   * String)
   */
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (debug) {
      debugWriter.println("ZenvizoTrustManager.checkClientTrusted - authType=[" + authType + "]");
    }

    if (chain != null) {
      for (int i = 0; i < chain.length; i++) {
        if (debug) {
          debugWriter.println("Client certificate (" + (i + 1) + ") information:");
          debugWriter.println(CertificateUtility.viewCertificate(chain[i], false, false));
        }

        // checkValidity throws CertificateExpiredException or CertificateNotYetValidException
        // against the current time, which stops the loop and rejects the chain.
        if (checkClientValidity) {
          chain[i].checkValidity();
        }
      }
    }

    if (recordCertificate) {
      try {
        for (int i = 0; i < chain.length; i++) {
          File file = File.createTempFile("cli_cert" + (i + 1) + "_", ".pem");
          CertificateUtility.savePEMCertificate(chain[i], file);
          System.err.println("client certificate " + (i + 1) + " saves in " + file.getAbsolutePath());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /*
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],
   * String)
   */
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (debug) {
        debugWriter.println("ZenvizoTrustManager.checkServerTrusted - authType=[" + authType + "] - checkServerValidity=" + checkServerValidity);
    }

    if (chain != null) {
      // Stored before any check runs, so a chain that later fails is still returned by
      // getServerChain.
      this.serverChain = chain;

      boolean foundInX509Store = false;
      // Index of the first chain certificate found in the store; it stays -1 when nothing matches
      // or no store is set, and then the signature loop below does nothing.
      int trustedIndex = -1;

      for (int i = 0; i < chain.length; i++) {
        if (debug) {
            debugWriter.println("Server certificate (" + (i + 1) + ") information:");
            debugWriter.println(CertificateUtility.viewCertificate(chain[i], false, false));
        }

        if (checkServerValidity) {
          chain[i].checkValidity();
        }

        if (x509Store != null) {
          Collection<X509Certificate> coll = checkCertificate(chain[i]);
          if (coll != null && !coll.isEmpty()) {
            // Only the first match is kept, so the signature walk stops at the lowest trusted
            // certificate. Example: for the chain [leaf, intermediate, root] with both
            // intermediate and root in the store, trustedIndex becomes 1.
            if (!foundInX509Store) {
              trustedIndex = i;
            }
            foundInX509Store = true;
            int j = 1;
            for (Iterator<X509Certificate> it = coll.iterator(); it.hasNext();) {
              X509Certificate c = it.next();
              debugWriter.println("found in truststore (" + j + ") for server certificate " + (i + 1) + " :");
              debugWriter.println(CertificateUtility.viewCertificate(c, false, false, '*'));
              j++;
            }
          }
        }
      }

      if (x509Store != null && !foundInX509Store) {
        // Names only chain[0], the server's own certificate, in the message.
        throw new CertificateException("server certificate not found in truststore :"
                + "\n\tsubject : "
                + chain[0].getSubjectDN().toString() + "\n\tissuer  : "
                + chain[0].getIssuerDN().toString());
      }

      // Each certificate must be signed by the key of the one after it. With trustedIndex 2, this
      // verifies chain[0] against chain[1] and chain[1] against chain[2]; certificates above the
      // trusted one are not verified. trustedIndex is at most chain.length - 1, so k + 1 stays in
      // range.
      for (int k = 0; k < trustedIndex; k++) {
        try {
          chain[k].verify(chain[k + 1].getPublicKey());
        } catch (GeneralSecurityException e) {
          throw new CertificateException("server certificate chain is not signed up to the truststore certificate", e);
        }
      }

    }

    // Reached only when no check above threw. Errors while saving are printed and do not reject
    // the chain.
    if (recordCertificate) {
      try {
        for (int i = 0; i < chain.length; i++) {
          File file = File.createTempFile("srv_cert" + (i + 1) + "_", ".pem");
          CertificateUtility.savePEMCertificate(chain[i], file, true);
          System.err.println("server certificate " + (i + 1) + " saves in " + file.getAbsolutePath());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Check that the certificate exists in the truststore.
   * 
   * @param cert certificate to check
   * @return certificates found in truststore
   */
  private Collection<X509Certificate> checkCertificate(X509Certificate cert) {
    X509CertSelector selector = new X509CertSelector();
    // setCertificate selects only certificates equal to the given one, so an exact copy must be in
    // the store; a matching subject name alone is not enough.
    selector.setCertificate(cert);

    // Search in the truststore / keystore for the certificate
    return x509Store.getMatches(X509CertStoreSelector.getInstance(selector));
  }

  /**
   * @return the checkClientValidity
   */
  public boolean isCheckClientValidity() {
    return checkClientValidity;
  }

  /**
   * @param checkClientValidity the checkClientValidity to set
   */
  public void setCheckClientValidity(boolean checkClientValidity) {
    this.checkClientValidity = checkClientValidity;
  }

  /**
   * @return the checkServerValidity
   */
  public boolean isCheckServerValidity() {
    return checkServerValidity;
  }

  /**
   * @param checkServerValidity the checkServerValidity to set
   */
  public void setCheckServerValidity(boolean checkServerValidity) {
    this.checkServerValidity = checkServerValidity;
  }

  /**
   * @return the certificateAuthority
   */
  public String getCertificateAuthority() {
    return certificateAuthority;
  }

  /**
   * @param certificateAuthority the certificateAuthority to set
   */
  public void setCertificateAuthority(String certificateAuthority) {
    this.certificateAuthority = certificateAuthority;

    try {
      if (certificateAuthority != null) {
        // parseSystemProperty is applied to the path before loading. Any load failure becomes an
        // IllegalArgumentException that keeps the cause. A null argument leaves a store loaded
        // earlier in place.
        this.x509Store = CertificateUtility.loadCertificateStore(new File(StringUtility.parseSystemProperty(certificateAuthority)));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot load certificate authority store: " + certificateAuthority, e);
    }
  }

  /**
   * @return the debug
   */
  public boolean isDebug() {
    return debug;
  }

  /**
   * @param debug the debug to set
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Return debug writer. 
   * 
   * @return debug writer
   */
  public PrintWriter getDebugWriter() {
      return this.debugWriter;
  }

  /**
   * Set debug writer. 
   * 
   * @param debugWriter debug writer 
   */
  public void setDebugWriter(PrintWriter debugWriter) {
      this.debugWriter = debugWriter;
  }

  /**
   * @return the recordCertificate
   */
  public boolean isRecordCertificate() {
    return recordCertificate;
  }

  /**
   * @param recordCertificate the recordCertificate to set
   */
  public void setRecordCertificate(boolean recordCertificate) {
    this.recordCertificate = recordCertificate;
  }

  /**
   * @return the serverChain
   */
  public X509Certificate[] getServerChain() {
    return serverChain;
  }

  /**
   * Reset server chain.
   * 
   */
  public void resetServerChain() {
    // Clearing the chain lets a caller tell whether a later handshake delivered a new server
    // chain.
    this.serverChain = null;
  }

}
