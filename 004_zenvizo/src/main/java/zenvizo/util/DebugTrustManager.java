/*
 * Wraps another trust manager so that each certificate check writes the certificates it sees to a
 * debug writer before handing the decision on. Both check methods print the chain entry by entry
 * through CertificateUtility.viewCertificate, then call the wrapped manager, cast to
 * X509TrustManager at each call. A CertificateException is logged and rethrown, so the trust
 * outcome stays that of the wrapped manager. A failed server check also dumps the wrapped
 * manager's accepted issuers, and the writer, stderr by default, can be replaced at any time with
 * setDebugWriter.
 */
package zenvizo.util;

import java.io.PrintWriter;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@ClassVersion( date="16/06/2020", reason="new")

public class DebugTrustManager implements X509TrustManager
{

	TrustManager trustManager;
	/**
	 * Autoflush is on, so each println reaches stderr at once.
	 */
	PrintWriter debugWriter = new PrintWriter(System.err,true);
	
	public DebugTrustManager(TrustManager trustManager)
	{
		this.trustManager = trustManager;
	}

	public void setDebugWriter(PrintWriter debugWriter)
	{
		this.debugWriter = debugWriter;
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) 
		throws CertificateException
	{
		debugWriter.println("DebugTrustManager.checkClientTrusted : authType="+authType);
		if (chain != null)
		{
			for (int i=0;i<chain.length;i++)
			{
				debugWriter.println("DebugTrustManager: client certificate ("+(i+1)+") :");
				debugWriter.println(CertificateUtility.viewCertificate(chain[i],false,false));
			}
		}
		// The wrapped manager alone decides; this method only adds output around its verdict.
		try
		{	
			((X509TrustManager)trustManager).checkClientTrusted(chain,authType);
		}
		catch (CertificateException e)
		{
			debugWriter.println("DebugTrustManager.checkClientTrusted : authType="+authType+" got CertificateException "+e.getMessage());
			throw e;
		}
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) 
		throws CertificateException
	{
		debugWriter.println("DebugTrustManager.checkServerTrusted : authType="+authType);
		if (chain != null)
		{
			for (int i=0;i<chain.length;i++)
			{
				debugWriter.println("DebugTrustManager: server certificate ("+(i+1)+") :");
				debugWriter.println(CertificateUtility.viewCertificate(chain[i],false,false));
			}
		}

		try
		{	
			((X509TrustManager)trustManager).checkServerTrusted(chain,authType);
		}
		catch (CertificateException e)
		{
			debugWriter.println("DebugTrustManager.checkServerTrusted : authType="+authType+" got CertificateException "+e.getMessage());
			// Listing the trusted certificates next to the rejected chain shows which issuers the
			// chain was compared against; the same exception is then rethrown unchanged.
			X509Certificate[] tchain = ((X509TrustManager)trustManager).getAcceptedIssuers();
			if (tchain != null)
			{
				for (int i=0;i<tchain.length;i++)
				{
					debugWriter.println("DebugTrustManager: trusted certificate ("+(i+1)+") :");
					debugWriter.println(CertificateUtility.viewCertificate(tchain[i],false,false));
				}
			}
			throw e;
		}
	}

	/**
	 * Each call prints every accepted issuer before returning the array, so frequent calls repeat
	 * the whole listing.
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		X509Certificate[] accepted = ((X509TrustManager)trustManager).getAcceptedIssuers();
		if (accepted != null)
			for (int i=0;i<accepted.length;i++)
			{
				debugWriter.println("DebugTrustManager: Accepted certificate ("+(i+1)+") :");
				debugWriter.println(CertificateUtility.viewCertificate(accepted[i],false,false));
			}
		return accepted;
	}



}
