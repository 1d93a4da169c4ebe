package zenvizo.mssante.smtp;

import zenvizo.mssante.CertificateChecker;
import zenvizo.tools.SmtpServer;
import zenvizo.util.StringUtility;

/**
 * The MSSante SMTP proxy: the SMTP server run with its "mss-proxy" server option, which splits
 * the recipients of a mail between the MSSante space and the others, and the certificate checker
 * of the MSSante certificates (crlPath, trustedCertificatePath), loaded when the proxy starts.
 */
public class SmtpProxy extends SmtpServer {

	protected final CertificateChecker certificateChecker = new CertificateChecker();

	public CertificateChecker getCertificateChecker() {
		return certificateChecker;
	}

	public void setCrlPath(String s) {
		certificateChecker.setCrlPath(StringUtility.parseSystemProperty(s));
	}

	public void setTrustedCertificatePath(String s) {
		certificateChecker.setTrustedCertificatePath(StringUtility.parseSystemProperty(s));
	}

	@Override
	protected void initialize() {
		if (getServerOption("mss-proxy") == null) {
			setServerOptions(StringUtility.isEmpty(getServerOptions()) ? "mss-proxy=true" : getServerOptions() + ";mss-proxy=true");
		}
		try {
			certificateChecker.load();
		} catch (Exception e) {
			System.err.println("SmtpProxy: can't load the certificate checker: " + e);
		}
	}
}
