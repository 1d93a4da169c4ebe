/*
 * Trust manager that accepts a chain only if each certificate is signed by the next, the leaf is
 * not reported revoked by the OCSP responder, and, when enabled, the leaf is within its validity
 * dates. Client and server checks share checkChain. An empty responder URL skips the OCSP query,
 * and date checking stays off until setCheckCertDate(true).
 */
package zenvizo.util;

import java.net.URI;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

import sun.security.provider.certpath.OCSP;

/**
 * An implementation of X509TrustManager adapted to ensure that the client's certificate is still valid (using OCSP or local checking)
 */
@ClassVersion(date="05/10/2021",reason="new")
public class OcspDateTrustManager implements X509TrustManager 
{
  String ocspUrl="http://ocsp.esante.gouv.fr";
  boolean checkCertDate;
  
  public String getOcspUrl()
  {
    return ocspUrl;
  }
  
  public void setOcspUrl(String ocspUrl)
  {
    this.ocspUrl=ocspUrl;
  }
  
  public boolean isCheckCertDate()
  {
    return checkCertDate;
  }
  
  public void setCheckCertDate(boolean checkCertDate)
  {
    this.checkCertDate=checkCertDate;
  }
  
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
  {
    checkChain(chain,false);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
  {
    checkChain(chain,true);
  }
  
  /**
   * Checks run in order signature, revocation, dates, and the first failure throws
   * CertificateException. The chain is read leaf first, and a one-element chain has no issuer, so
   * the signature loop and OCSP query do nothing for it.
   */
  private void checkChain(X509Certificate[] chain,boolean server) throws CertificateException
  {
    if ((chain==null) || (chain.length==0))
      throw new CertificateException("OcspDateTrustManager: no chain certificate found");
    X509Certificate cert=chain[0];
    for (int i=0;i<chain.length-1;i++)
    {
      try
      {
        chain[i].verify(chain[i+1].getPublicKey());
      }
      catch (Exception e)
      {
        throw new CertificateException("OcspDateTrustManager: certificate "+i+" of the chain is not signed by the next one",e);
      }
    }
    if (!StringUtility.isEmpty(getOcspUrl()))
    {
      if (chain.length>1)
      {
        X509Certificate caCert=null;
        try 
        {
          caCert=chain[1];
          long t0=System.currentTimeMillis();
          // The second certificate is passed both as issuer and as responder certificate; only
          // REVOKED fails, so other statuses are accepted.
          OCSP.RevocationStatus ocsp=OCSP.check(cert,caCert,URI.create(getOcspUrl()),caCert,new Date());
          OCSP.RevocationStatus.CertStatus certStatus=ocsp.getCertStatus();
          System.err.println("checking certificate thru OSCP "+getOcspUrl()+" returns status ["+certStatus+"] (in "+(System.currentTimeMillis()-t0)+" ms.)");
          if (certStatus==OCSP.RevocationStatus.CertStatus.REVOKED)
            throw new CertificateException("certificate is revoked");
        }
        catch (CertPathValidatorException e)
        {
          throw new CertificateException("error checking OSCP using URL "+getOcspUrl(),e);
        }
        catch (Exception e)
        {
          // This also catches the "certificate is revoked" exception thrown above, so a revoked
          // certificate surfaces wrapped in this message with it as the cause.
          throw new CertificateException("error checking OSCP using URL "+getOcspUrl(),e);
        }        
      }
    }
    if (isCheckCertDate() && (cert!=null))
    {
      try
      {
        Date now=new Date();
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
        X509Certificate userCert=chain[0];
        if (userCert.getNotAfter().before(now))
          throw new CertificateException("certificate is expired ("+sdf.format(userCert.getNotAfter())+")");
        else if (userCert.getNotBefore().after(now))
          throw new CertificateException("certificate is not valid yet ("+sdf.format(userCert.getNotBefore())+")");
      }
      catch (CertificateException ce)
      {
        // Rethrown unchanged so expiry messages are not wrapped by the generic catch below.
        throw ce;
      }
      catch (Exception e)
      {
        throw new CertificateException("checking certificate date",e);
      }
    }
  }
  
  @Override
  public X509Certificate[] getAcceptedIssuers() 
  {
    // An empty array advertises no acceptable issuers to the peer.
    return new X509Certificate[0];
  }  
  
}
