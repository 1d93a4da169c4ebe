/*
 * Holds the settings of an inbound SMTP listener as a bean, most values kept as strings. The
 * constructor fixes the listener class, setMailFormat limits the format to the two constants, and
 * validate accepts only a GenericResourceAdapter with the RequestReply listener type. The ra and
 * messagelistenerType fields read by validate come from the base class.
 */
package zenvizo.port.smtp;

import javax.resource.spi.InvalidPropertyException;

import zenvizo.connector.in.ActivationSpecBase;
import zenvizo.connector.in.GenericResourceAdapter;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;

@ClassVersion(date="24/11/2017", reason="redirect + backup")
public class SmtpActivationSpec extends ActivationSpecBase
{
  /**
   * setMailFormat accepts exactly these two literal values, compared case-sensitively.
   */
  public static final String MAIL_FORMAT = "mailMessage";
  public static final String FILE_FORMAT = "file";
  /**
   * Kept as a String, default "25", like the timeout and size settings.
   */
  String port = "25";
  String bindAddress;
  String timeout;
  String smtpIdentity;
  String user;
  String password;
  String maxMailSize;
  String ipAuthorized;
  String allowedRcptDomain;
  /**
   * Defaults to the file format; setMailFormat can change it only to one of the two constants.
   */
  String mailFormat = "file";
  String traceOn;
  String welcomeMessage;
  String redirect;
  /**
   * The only boolean setting; the backup directory and period stay strings.
   */
  boolean backup;
  String backupdir;
  String backupPeriod;

  public SmtpActivationSpec()
  {
    // The listener is named by class-name string, set once here for every instance.
    setListenerClass("zenvizo.port.smtp.SmtpListener");
  }

  public String getPort()
  {
    return this.port;
  }

  public void setPort(String port)
  {
    this.port = port;
  }

  public void setBindAddress(String bindAddress)
  {
    this.bindAddress = bindAddress;
  }

  public String getBindAddress()
  {
    return this.bindAddress;
  }

  public String getTimeout()
  {
    return this.timeout;
  }

  public void setTimeout(String timeout)
  {
    this.timeout = timeout;
  }

  public void setUser(String x)
  {
    this.user = x;
  }

  public String getUser() {
    return this.user; }

  public void setPassword(String x) {
    this.password = x; }

  public String getPassword() {
    return this.password; }

  public String getMaxMailSize() {
    return this.maxMailSize; }

  public void setMaxMailSize(String maxMailSize) {
    this.maxMailSize = maxMailSize; }

  public String getIpAuthorized() {
    return this.ipAuthorized; }

  public void setIpAuthorized(String ipAuthorized) {
    this.ipAuthorized = ipAuthorized; }

  public String getAllowedRcptDomain() {
    return this.allowedRcptDomain; }

  public void setAllowedRcptDomain(String allowedRcptDomain) {
    this.allowedRcptDomain = allowedRcptDomain; }

  public String getSmtpIdentity() {
    return this.smtpIdentity; }

  public void setSmtpIdentity(String smtpIdentity) {
    this.smtpIdentity = smtpIdentity;
  }

  public String getMailFormat()
  {
    return this.mailFormat;
  }
  public void setMailFormat(String mailFormat) {
    // A null argument is ignored and keeps the previous value rather than clearing it.
    if (mailFormat == null) return;
    // Case matters: "File" or "MAILMESSAGE" throws IllegalArgumentException, and the field keeps
    // its old value.
    if (!("file".equals(mailFormat)) && 
      (!("mailMessage".equals(mailFormat)))) {
      throw new IllegalArgumentException(mailFormat + ": format not supported");
    }
    this.mailFormat = mailFormat;
  }

  public String getTraceOn() {
    return this.traceOn; }

  public void setTraceOn(String traceOn) {
    this.traceOn = traceOn; }

  public String getWelcomeMessage() {
    return this.welcomeMessage; }

  public void setWelcomeMessage(String welcomeMessage) {
    this.welcomeMessage = welcomeMessage; }

  public String getRedirect() {
    return this.redirect; }

  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

  public boolean isBackup() {
    return this.backup; }

  public void setBackup(boolean backup) {
    this.backup = backup;
  }

  public String getBackupdir() {
    return this.backupdir; }

  public void setBackupdir(String backupdir) {
    this.backupdir = backupdir;
  }

  public String getBackupPeriod() {
    return this.backupPeriod; }

  public void setBackupPeriod(String backupPeriod) {
    this.backupPeriod = backupPeriod;
  }

  @MethodInvisible("")
  public void validate()
    throws InvalidPropertyException
  {
    // The first failing check decides the exception; a non-generic adapter is reported by its
    // class name.
    if (!(this.ra instanceof GenericResourceAdapter))
    {
      throw new InvalidPropertyException(this.ra.getClass().getName());
    }

    if (this.messagelistenerType == null)
    {
      throw new InvalidPropertyException("Unknown MessageListenerType");
    }

    // Returns normally only for the exact string zenvizo.connector.cci.RequestReply; any other
    // listener type is thrown back as the exception message.
    if ("zenvizo.connector.cci.RequestReply".equals(this.messagelistenerType))
      return;
    throw new InvalidPropertyException(this.messagelistenerType);
  }
}
