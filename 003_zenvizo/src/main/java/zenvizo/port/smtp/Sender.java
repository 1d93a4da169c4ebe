/*
 * Sends one mail message through JavaMail by building a session from a property set, converting
 * the caller's object into a MimeMessage, and handing it to Transport.send. Settings come from
 * system properties, overlaid by SMTP entries from one of three sources in order: this bean's host
 * fields, else the first Smtp resource known to Manager, else the smtp-host and smtp-port system
 * properties. The security field then adds SSL or STARTTLS entries on top of whichever source won.
 * Setters fill the fields before send reads them.
 */
package zenvizo.port.smtp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Smtp;
import zenvizo.server.resource.ContainerAuthenticator;
import zenvizo.util.ZenvizoSecurityProvider;
import zenvizo.util.MethodInvisible;
import zenvizo.util.StringUtility;

public class Sender
{
  /**
   * When non-null, this host and the other fields of this bean win over the Manager resource and
   * the system-property fallback.
   */
  String host;
  /**
   * Written as mail.smtp.port only when positive; also the SSL socket port when no port was
   * chosen.
   */
  int port = 25;
  String user;
  String password;
  /**
   * Matched case-insensitively against ssl, tls and try_tls; any other value, null included, adds
   * no security entries.
   */
  String security;

  public void send(Object message) throws Exception
  {
    Properties props = getProperties();

    ContainerAuthenticator authenticator = null;

    // Reads the merged properties, so user and password set as system properties also produce an
    // authenticator.
    if (props.getProperty("mail.smtp.user") != null && props.getProperty("mail.smtp.password") != null)
    {
      authenticator = new ContainerAuthenticator(props.getProperty("mail.smtp.user"), props.getProperty("mail.smtp.password"));
    }

    // Session.getInstance builds a fresh session each call, so settings changed between sends take
    // effect.
    Session session = Session.getInstance(props, authenticator);

    MimeMessage msg = null;

    if ((message instanceof MailMessage))
    {
      MailMessage mm = (MailMessage)message;
      msg = mm.getMimeMessage(session);
    }
    else if ((message instanceof File))
    {
      // A file is parsed as a raw RFC 822 message; the MimeMessage constructor reads the whole
      // stream, so closing it afterwards is fine.
      FileInputStream in = new FileInputStream((File)message);
      try
      {
        msg = new MimeMessage(session, in);
      }
      finally
      {
        in.close();
      }
    }
    else if ((message instanceof byte[]))
    {
      msg = new MimeMessage(session, new ByteArrayInputStream((byte[])message));
    }
    else if ((message instanceof String))
    {
      // getBytes uses the platform default charset, so non-ASCII text is encoded by whatever
      // charset the JVM runs with.
      msg = new MimeMessage(session, new ByteArrayInputStream(((String)message).getBytes()));
    }

    Transport.send(msg);
  }

  @MethodInvisible("true")
  public String getHost()
  {
    return this.host;
  }

  @MethodInvisible("true")
  public void setHost(String host)
  {
    this.host = host;
  }

  @MethodInvisible("true")
  public int getPort()
  {
    return this.port;
  }

  @MethodInvisible("true")
  public void setPort(int port)
  {
    this.port = port;
  }

  @MethodInvisible("true")
  public String getUser()
  {
    return this.user;
  }

  @MethodInvisible("true")
  public void setUser(String user)
  {
    this.user = user;
  }

  @MethodInvisible("true")
  public String getPassword()
  {
    return this.password;
  }

  @MethodInvisible("true")
  public void setPassword(String password)
  {
    this.password = password;
  }

  @MethodInvisible("true")
  public String getSecurity()
  {
    return this.security;
  }

  @MethodInvisible("true")
  public void setSecurity(String security)
  {
    this.security = security;
  }

  /**
   * Overlays the SMTP entries onto a copy of the system properties, so on a shared key the SMTP
   * value wins; for example, a system mail.smtp.host of a and a host field of b yields b.
   */
  private Properties getProperties()
  {
    Properties props = StringUtility.cloneProperties(System.getProperties());

    Properties smtp = getSmtpProperties();
    Enumeration en = smtp.propertyNames();

    while (en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      props.put(key, smtp.getProperty(key));
    }
    return props;
  }

  private Properties getSmtpProperties() {
    Properties props = new Properties();

    if (this.host != null)
    {
      props.put("mail.smtp.host", this.host);
      // A port of 0 or below is left out, so JavaMail falls back to its default SMTP port.
      if (this.port > 0)
      {
        props.put("mail.smtp.port", this.port+"");
      }

      if (this.user != null && this.password != null)
      {
        props.put("mail.smtp.user", this.user);
        props.put("mail.smtp.password", this.password);

        // Authentication is requested only when both user and password are set.
        props.put("mail.smtp.auth", "true");
      }

    }
    else if (Manager.getInstance().getResources().getSmtp() != null)
    {
      // Only the first configured Smtp resource is consulted.
      Smtp smtp = Manager.getInstance().getResources().getSmtp()[0];
      props.put("mail.smtp.host", smtp.getHost());

      if (smtp.getPort() > 0)
      {
        props.put("mail.smtp.port", smtp.getPort()+"");
      }
      if (smtp.getUser() != null && smtp.getPassword() != null)
      {
        props.put("mail.smtp.user", smtp.getUser());
        props.put("mail.smtp.password", smtp.getPassword());
        props.put("mail.smtp.auth", "true");
      }
    }
    else if (System.getProperty("smtp-host") != null)
    {
      // This fallback sets no user, password or auth entries.
      props.put("mail.smtp.host", System.getProperty("smtp-host"));
      if (System.getProperty("smtp-port") != null)
      {
        props.put("mail.smtp.port", System.getProperty("smtp-port"));
      }
    }

    // Security applies whichever host source won; the SSL socket port follows the chosen port, or
    // this bean's port field, 25 unless set, when none was chosen.
    if ("ssl".equalsIgnoreCase(this.security))
    {
      // Security.addProvider returns -1 and adds nothing when a provider with the same name is
      // already installed, so repeated SSL sends register it once.
      Security.addProvider(new ZenvizoSecurityProvider().getSecurityProvider());

      props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

      // With fallback off, a failed SSL socket is not retried as a plain socket.
      props.put("mail.smtp.socketFactory.fallback", "false");

      props.put("mail.smtp.auth", "true");

      props.put("mail.smtp.ssl.enable", "true");

      // Stored as a String like the other values.
      props.put("mail.smtp.socketFactory.port", props.getProperty("mail.smtp.port") != null ? props.getProperty("mail.smtp.port") : this.port+"");
    }
    else if ("tls".equalsIgnoreCase(this.security))
    {
      // Without mail.smtp.starttls.required, JavaMail upgrades when the server offers STARTTLS and
      // otherwise continues unencrypted.
      props.put("mail.smtp.starttls.enable", "true");
    }
    else if ("try_tls".equalsIgnoreCase(this.security))
    {
      // Sets starttls.enable without starttls.required.
      props.put("mail.smtp.starttls.enable", "true");
    }

    return props;
  }
}
