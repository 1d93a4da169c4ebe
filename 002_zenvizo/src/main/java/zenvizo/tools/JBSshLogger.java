package zenvizo.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SSH logger of the server-side tunnels and SFTP transfers: an SshLogger whose lines carry the
 * customer domain, that can be switched off, and that logs an exception with its stack trace.
 */
public class JBSshLogger extends SshLogger {

	private String customerDomain;
	private boolean disabled;

	public JBSshLogger(SshClient sshClient) {
		super(sshClient);
	}

	public void log(int level, String message) {
		if (disabled && level < ERROR) return;
		super.log(level, customerDomain == null ? message : "[" + customerDomain + "] " + message);
	}

	/** The message followed by the stack trace of the exception. */
	public void log(int level, String message, Throwable t) {
		if (t == null) {
			log(level, message);
			return;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		log(level, message + " : " + sw);
	}

	public String getCustomerDomain() { return customerDomain; }
	public void setCustomerDomain(String customerDomain) { this.customerDomain = customerDomain; }
	public boolean isDisabled() { return disabled; }
	/** Disabled, only the errors are written. */
	public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
