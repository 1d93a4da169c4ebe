package zenvizo.jms.gw.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.KeyManagerUtils;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * The FTPS client (explicit or implicit TLS/SSL) of the gateways and ports, over Apache
 * commons-net; with the protocol "ftp" it is a plain FTP client.
 * Parameters: trustManager ("all" accepts any server certificate, "validate" checks the dates
 * only, else the truststore or the JVM's), forceProtP (default true), plus those of FTPClient.
 */
public class FTPSWrapper extends FTPClient
{
	String protocol = "TLS";
	boolean implicitSecurityMode;
	String keystoreFile;
	String keystorePass;
	String truststoreFile;
	String truststorePass;

	public void setProtocol(String protocol) { this.protocol = protocol; }
	public void setImplicitSecurityMode(boolean b) { implicitSecurityMode = b; }
	public void setKeystoreFile(String f) { keystoreFile = f; }
	public void setKeystorePass(String p) { keystorePass = p; }
	public void setTruststoreFile(String f) { truststoreFile = f; }
	public void setTruststorePass(String p) { truststorePass = p; }

	boolean isPlain() {
		return protocol == null || "ftp".equalsIgnoreCase(protocol);
	}

	@Override
	protected org.apache.commons.net.ftp.FTPClient createClient() throws FTPException {
		if (isPlain())
			return super.createClient();
		String p = "SSL".equalsIgnoreCase(protocol) ? "SSL" : "TLS";
		FTPSClient c = new FTPSClient(p, implicitSecurityMode);
		try {
			if (keystoreFile != null && keystoreFile.length() > 0 && !"-".equals(keystoreFile))
				c.setKeyManager(KeyManagerUtils.createClientKeyManager(new java.io.File(keystoreFile), keystorePass));
			String tm = parameters.getProperty("trustManager");
			if (!"all".equalsIgnoreCase(tm) && !"none".equalsIgnoreCase(tm) && !"validate".equalsIgnoreCase(tm))
				c.setEndpointCheckingEnabled(true);
			if ("all".equalsIgnoreCase(tm) || "none".equalsIgnoreCase(tm))
				c.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
			else if ("validate".equalsIgnoreCase(tm))
				c.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
			else if (truststoreFile != null && truststoreFile.length() > 0) {
				java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
				java.io.InputStream is = new java.io.FileInputStream(truststoreFile);
				try {
					ks.load(is, truststorePass == null ? null : truststorePass.toCharArray());
				}
				finally {
					is.close();
				}
				c.setTrustManager(TrustManagerUtils.getDefaultTrustManager(ks));
			}
		}
		catch (Exception e) {
			throw new FTPException("FTPS key or trust store : " + e.getMessage(), e);
		}
		return c;
	}

	@Override
	public void login(String user, String pass) throws FTPException {
		super.login(user, pass);
		if (ftp instanceof FTPSClient && !"false".equals(parameters.getProperty("forceProtP"))) {
			try {
				((FTPSClient) ftp).execPBSZ(0);
				((FTPSClient) ftp).execPROT("P");
			}
			catch (IOException e) {
				throw new FTPException(e);
			}
		}
	}

	@Override
	public String getUrl() {
		return (isPlain() ? "ftp" : "ftps") + "://" + user + "@" + host + ":" + port;
	}
}
