package zenvizo.port.dmp;

/**
 * Result of a patient web access creation or reset on the DMP: the patient's INS and identity,
 * the login and one-time password sent back by the DMP, the access letter (PDF, base64) and the
 * warning left when an OTP channel (e-mail, SMS) could not be added.
 */
public class PatientAccessBean {
	String ins;
	String identity;
	String login;
	String password;
	String pdf;
	String otpWarning;

	public String getIns() { return ins; }
	public void setIns(String val) { this.ins = val; }

	public String getIdentity() { return identity; }
	public void setIdentity(String val) { this.identity = val; }

	public String getLogin() { return login; }
	public void setLogin(String val) { this.login = val; }

	public String getPassword() { return password; }
	public void setPassword(String val) { this.password = val; }

	public String getPdf() { return pdf; }
	public void setPdf(String val) { this.pdf = val; }

	public String getOtpWarning() { return otpWarning; }
	public void setOtpWarning(String val) { this.otpWarning = val; }
}
