/*
 * Contract for sending mail, either from a MailMessage or from separate address, subject and body
 * strings; setData passes in a string.
 */
package zenvizo.util;

import zenvizo.jms.MailMessage;

public interface MailSender
{
  public String sendMail(MailMessage msg) throws Exception;
  public String sendMail(String from, String to, String cc, String bcc, String subject, String message, String replyTo)
    throws Exception;
  
  public void setData(String data);
}
