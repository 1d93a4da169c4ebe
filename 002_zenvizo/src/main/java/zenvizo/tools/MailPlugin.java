/*
 * Plugin contract: receives an SMTP server, then processes an attachment with properties.
 */
package zenvizo.tools;

import java.io.File;
import java.util.Properties;

public interface MailPlugin
{
  public void setSmtpServer(SmtpServer smtpServer);
  public void process(File attachment, Properties properties) throws Exception;
}
