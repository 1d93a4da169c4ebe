/*
 * Sends one mail message synchronously and returns an SMTP status. sendMail takes either separate
 * fields or a MailMessage and then follows one of two paths. With useSmtpClient, the message is
 * written to a temporary .eml file and sent by SmtpClient, which yields the DATA command response
 * and records the last command, response and error. Otherwise a javax.mail Session is built from
 * the host settings, or taken from Manager when no host is set, and Transport.send returns "OK".
 * Extra switches come from the comma-separated options string through getOption.
 */
package zenvizo.port.smtp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.port.AbstractPort;
import zenvizo.server.Manager;
import zenvizo.server.resource.ContainerAuthenticator;
import zenvizo.tools.SmtpClient;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.ZenvizoSecurityProvider;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

@ClassVersion(date={"21/11/2014","14/06/2019","26/10/2021"}, 
              reason={"useSmtpClient + sendMail returns smtp data command response (if useSmtpClient)",
                      "mail.smtp.sendpartial=true when use javax.mail + getSmtpMessageError()",
                      "TLS"})
public class SyncMailSender extends AbstractPort
{
    String host;
    int port = 25;
    String user;
    String password;
    String security;
    boolean useSmtpClient;
    String keystore;
    String keypass;
    String truststore;
    String trustpass;
    // Comma-separated key=value pairs, for example tls=TLSv1.2,cliAuth=true, read through
    // getOption.
    String options;
    String backupDir;
    // These three are set only by the SmtpClient path, after sendRemote returns; the javax.mail
    // path leaves whatever an earlier send stored.
    String lastCommand;
    String lastResponse;
    Throwable smtpError;
    
	@MethodInvisible("true")
    public void setHost(String host)
    {
    	this.host = host;
    }
	@MethodInvisible("true")
    public String getHost()
    {
    	return host;
    }
	@MethodInvisible("true")
    public void setPort(int port)
    {
    	this.port = port;
    }
	@MethodInvisible("true")
    public int getPort()
    {
    	return port;
    }
	@MethodInvisible("true")
    public void setUser(String user)
    {
    	this.user = user;
    }
	@MethodInvisible("true")
    public String getUser()
    {
    	return user;
    }
	@MethodInvisible("true")
    public void setPassword(String password)
    {
    	this.password = password;
    }
	@MethodInvisible("true")
    public String getPassword()
    {
    	return password;
    }
	@MethodInvisible("true")
    public String getSecurity()
    {
    	return security;
    }
	@MethodInvisible("true")
    public void setSecurity(String security)
    {
    	this.security = security;
    }
	@MethodInvisible("true")
    public boolean isUseSmtpClient()
    {
    	return useSmtpClient;
    }
	@MethodInvisible("true")
    public void setUseSmtpClient(boolean useSmtpClient)
    {
    	this.useSmtpClient = useSmtpClient;
    }
    @MethodInvisible("true")
    public String getKeystore()
    {
    	return keystore;
    }
    @MethodInvisible("true")
    public void setKeystore(String ks)
    {
    	this.keystore = ks;
    }
    @MethodInvisible("true")
    public String getKeypass()
    {
    	return keypass;
    }
    @MethodInvisible("true")
    public void setKeypass(String kp)
    {
    	this.keypass = kp;
    }
    @MethodInvisible("true")
    public String getTruststore()
    {
    	return truststore;
    }
    @MethodInvisible("true")
    public void setTruststore(String ks)
    {
    	this.truststore = ks;
    }
    @MethodInvisible("true")
    public String getTrustpass()
    {
    	return trustpass;
    }
    @MethodInvisible("true")
    public void setTrustpass(String kp)
    {
    	this.trustpass = kp;
    }
    @MethodInvisible("true")
    public String getOptions()
    {
        return options;
    }
    @MethodInvisible("true")
    public void setOptions(String options)
    {
        this.options = options;
    }
    @MethodInvisible("true")
    public String getBackupDir()
    {
        return backupDir;
    }
    @MethodInvisible("true")
    public void setBackupDir(String backupDir)
    {
        this.backupDir = backupDir;
    }    

	@MethodParameterNames("from rcpt subject text attachment")
    @MethodReturnName("SmtpStatus")
	public String sendMail(String from,String rcpt,String subject,String text,Object attachment) throws Exception
	{
    	init();
	    printDebug("sendMail(" + from + "," + rcpt + "," + subject + "," + text + "," + attachment + ")");
		MailMessage mm = new MailMessage();
		mm.setFromAddress(from);
		mm.setToAddress(rcpt);
		mm.setSubject(subject);
		mm.setText(text);
		if (attachment != null)
		{
			// The attachment object is converted by getInternalFile before it is added; the other
			// fields are copied as given.
			mm.addAttachment(getInternalFile(attachment));
		}
		return sendMail(mm);
	}
	
	@MethodParameterNames("mail")
    @MethodReturnName("SmtpStatus")
	public String sendMail(MailMessage mm) throws Exception
	{
    	init();
        try
        {
	    	if (useSmtpClient)
	    	{
	            // A fresh SmtpClient is configured on each call, so no client settings carry over
	            // between sends on this path.
	            SmtpClient smtp = new SmtpClient();
	            smtp.setClientMode(true);
	            smtp.setDebug(debug);
	            smtp.setVerbose(debug);
	            smtp.setDebugWriter(debugWriter);
	            smtp.setSmtpHost(host);
	            // A port of 0 or below falls back to 25.
	            smtp.setSmtpPort(port>0?port:25);
	            smtp.setSmtpUser(user);
	            if (!StringUtility.isEmpty(password))
	            {
            		String pass = password;
	            	try
					{
						// Stored secrets may be plain or encrypted. If Cipher.decrypt with the
						// argument "WL" yields text starting with WL, the rest of that text is
						// used; any other result, or an exception, keeps the stored value. The
						// same step repeats for the key and trust passwords below.
						String decrypted = Cipher.decrypt("WL",pass);
						if (decrypted.startsWith("WL"))
							pass = decrypted.substring(2);
					}
					catch (Exception ignored)
					{
					}
	            	smtp.setSmtpPassword(pass);
	            }
	            smtp.setSecurityMode(security);
	            smtp.setKeystore(keystore);
	            if (!StringUtility.isEmpty(keypass))
	            {
            		String pass = keypass;
	            	try
					{
						String decrypted = Cipher.decrypt("WL",pass);
						if (decrypted.startsWith("WL"))
							pass = decrypted.substring(2);
					}
					catch (Exception ignored)
					{
					}
	            	smtp.setKeystorePassword(pass);
	            }
	            smtp.setTruststore(truststore);
				if (!StringUtility.isEmpty(trustpass))
				{
            		String pass = trustpass;
	            	try
					{
						String decrypted = Cipher.decrypt("WL",pass);
						if (decrypted.startsWith("WL"))
							pass = decrypted.substring(2);
					}
					catch (Exception ignored)
					{
					}
	            	smtp.setTruststorePassword(pass);
				}
	            // Each option below applies only when it is present; checkCertDate and cliAuth
	            // become true only for the exact text true.
	            if (!StringUtility.isEmpty(getOption("tls")))
	            {
	            	smtp.setTlsProtocol(getOption("tls"));
	            }
	            if (!StringUtility.isEmpty(getOption("cipher")))
	            {
	            	smtp.setEnabledCipherSuites(getOption("cipher"));
	            }
	            if (!StringUtility.isEmpty(getOption("ocsp")))
	            {
	            	smtp.setOcspUrl(getOption("ocsp"));
	            }
	            if (!StringUtility.isEmpty(getOption("checkCertDate")))
	            {
	            	smtp.setCheckCertDate("true".equals(getOption("checkCertDate")));
	            }
	            if (!StringUtility.isEmpty(getOption("cliAuth")))
	            {
	            	smtp.setNeedClientAuth("true".equals(getOption("cliAuth")));
	            }
	            // This is applied after the individual options, so the mssante option overrides
	            // any tls, cipher, ocsp, checkCertDate and cliAuth values set above.
	            if ("true".equals(getOption("mssante")))
	            {
	            	// mode MSSante
	            	smtp.setTlsProtocol("TLSv1.2");
	            	smtp.setEnabledCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
	            	smtp.setCheckCertDate(true);
	            	smtp.setOcspUrl("http://ocsp.esante.gouv.fr");
	            	smtp.setNeedClientAuth(true);
	            	// A configured truststore has priority; the bundled one under
	            	// zenvizo.base/certificates is used only when none is set and the file exists.
	            	if (StringUtility.isEmpty(truststore))
				    {
				    	File ts = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}igc-sante-truststore.jks"));
				    	if (ts.exists())
				    	{
				    		smtp.setTruststore(ts.getAbsolutePath());
		            		// A built-in default password is used for the bundled truststore
		            		// unless trustpass is set.
		            		String pass = "secret";
		            		if (!StringUtility.isEmpty(trustpass))
		            		{
			            		pass = trustpass;
				            	try
								{
									String decrypted = Cipher.decrypt("WL",pass);
									if (decrypted.startsWith("WL"))
										pass = decrypted.substring(2);
								}
								catch (Exception ignored)
								{
								}
		            		}
				    		smtp.setTruststorePassword(pass);				    		
				    	}
				    }
	            }
	            printDebug("mail will be sent using SmtpClient :\n" + smtp.toString());
	            String response = null;
	            File tmp = null;
	            try
	            {
	            	// The message is written to a temp file because sendRemote takes a File. The
	            	// finally block deletes that file, so any backup copy has to be made before
	            	// returning or rethrowing.
	            	tmp = File.createTempFile("smtp_",".eml");
	            	mm.writeTo(tmp);
		            long t0 = System.currentTimeMillis();
		            boolean sent = smtp.sendRemote(tmp);
		            // These are captured before the sent check, so the getters expose them even
		            // when the send fails.
		            lastCommand = smtp.getLastCommand();
		            lastResponse = smtp.getLastResponse();
		            smtpError = smtp.getError();
		            if (!sent)
		            	throw (Exception)smtp.getError();
		            response = smtp.getDataCommandResponse();
		            printDebug("sent in " + (System.currentTimeMillis() - t0) + " ms - response=[" + response + "]");
		            // On success a copy goes to backupDir, which is created if needed. The copy is
		            // named after the message name or, when that is empty, after the temp file,
		            // such as smtp_123.eml.
		            if (!StringUtility.isEmpty(backupDir))
		            {
		                File dir = new File(StringUtility.parseSystemProperty(backupDir));
		                if (!dir.exists()) dir.mkdirs();
		                File f = null;
		                if (!StringUtility.isEmpty(mm.getName()))
		                	f = new File(dir,mm.getName());
		                else
		                	f = new File(dir,tmp.getName());
		                FileUtility.CopyFile(tmp,f);
		                printDebug("mail backed-up in " + f);
		            }
		            return response;
	            }
	            catch (Exception e)
	            {
		            // A failed message is backed up only when the backupOnError option is true and
		            // backupDir is set, under the same name with an Error_ prefix; the original
		            // exception is then rethrown.
		            if ("true".equals(getOption("backupOnError")) && !StringUtility.isEmpty(backupDir))
		            {
		                File dir = new File(StringUtility.parseSystemProperty(backupDir));
		                if (!dir.exists()) dir.mkdirs();
		                File f = null;
		                if (!StringUtility.isEmpty(mm.getName()))
		                	f = new File(dir,"Error_" + mm.getName());
		                else
		                	f = new File(dir,"Error_" + tmp.getName());
		                FileUtility.CopyFile(tmp,f);
		                printDebug("mail (error) backed-up in " + f);
		            }
	            	throw e;
	            }
	            finally
	            {
	            	if (tmp != null)
	            		tmp.delete();
	            }
	    	}
			Session session = null;
			// Without a host, the mail session held by Manager is used and none of the properties
			// below apply.
			if (!StringUtility.isEmpty(host))
			{
				Properties props = new Properties();
				ContainerAuthenticator authenticator = null;
				props.put("mail.smtp.host",host);
				if (port > 0)
					props.put("mail.smtp.port",""+port);
				// Authentication and the ssl, tls and try_tls modes are configured only when both
				// user and password are set; if either is missing, the connection is
				// unauthenticated and no security property is added.
				if (!StringUtility.isEmpty(user) && !StringUtility.isEmpty(password))
				{
					props.put("mail.smtp.user",user);
            		String pass = password;
	            	try
					{
						String decrypted = Cipher.decrypt("WL",pass);
						if (decrypted.startsWith("WL"))
							pass = decrypted.substring(2);
					}
					catch (Exception ignored)
					{
					}
					props.put("mail.smtp.password",pass);
					props.put("mail.smtp.auth", "true");
					authenticator = new ContainerAuthenticator(user,pass);
					// ssl opens an SSL socket directly on the port. tls makes STARTTLS mandatory,
					// while try_tls only enables it, so the send goes on unencrypted if the server
					// does not offer it.
					if ("ssl".equalsIgnoreCase(security))
					{
						Security.addProvider(new ZenvizoSecurityProvider().getSecurityProvider());
						props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			        	props.put("mail.smtp.socketFactory.fallback", "false");
			        	props.put("mail.smtp.auth", "true");
			        	props.put("mail.smtp.ssl.enable", "true");
						props.put("mail.smtp.socketFactory.port",port);
					}
					else if ("tls".equalsIgnoreCase(security))
					{
		            	props.put("mail.smtp.starttls.required", "true");
					}
					else if ("try_tls".equalsIgnoreCase(security))
					{
		            	props.put("mail.smtp.starttls.enable","true");
					}
				}
				// Properties from the domain proxy mapping are copied last, so they override
				// same-named settings above, such as host or port.
				Properties smtp = getDomainProxyMappingSmtpParameters(props);
				if (smtp != null)
				{
					Enumeration en = smtp.propertyNames();
					while (en.hasMoreElements())
					{
						String key = (String)en.nextElement();
						props.put(key,smtp.getProperty(key));
					}
				}
				// With sendpartial, javax.mail still delivers to the valid recipients when some
				// addresses are rejected, then reports the failed ones in a SendFailedException.
				props.put("mail.smtp.sendpartial", "true"); // for send with error
				session = Session.getInstance(props,authenticator);
			}
			else
			{
				// server mail object
				session = Manager.getInstance().getMailSession();
			}
			File smtpTraceFile = null;
			FileOutputStream smtpTrace = null;
			// In debug mode the javax.mail protocol dialog goes to a temp file deleted at JVM
			// exit, and its path is printed after the send; if the file cannot be created, the
			// send goes on without it.
			if (debug)
			{
				try
				{
					smtpTraceFile = File.createTempFile("smtp_",".eml");
	                smtpTraceFile.deleteOnExit();
					smtpTrace = new FileOutputStream(smtpTraceFile);
					session.setDebugOut(new PrintStream(smtpTrace));
					session.setDebug(true);
				}
				catch (Exception ignored)
				{
				}
			}
			// The session flag is set from debug in both cases, so a session obtained from Manager
			// has its debug flag matched to this sender's setting.
			session.setDebug(debug);
			JMimeMessage msg = new JMimeMessage(session);
			// The MailMessage identifier is carried over before formatMessage fills the MIME
			// message from it.
			msg.setMessageIdentifier(mm.getMessageIdentifier());
			MailMessage.formatMessage(mm,msg);
			long t0 = System.currentTimeMillis();
			Transport.send(msg);
	        printDebug("sent in " + (System.currentTimeMillis() - t0) + " ms" + 
	        		   (smtpTraceFile != null?" - SMTP traces wrote in " + smtpTraceFile.getAbsolutePath():""));
			return "OK";
        }
        catch (Exception e)
        {
        	throw e;
        }
        finally
        {
        	// flushDebug runs after both paths, on success and on failure.
        	flushDebug();
        }
	}

	// Splits options on commas and returns the text after the first = of the first entry whose key
	// matches exactly. Entries with no key before = are skipped, and empty options or no match
	// give null. With tls=TLSv1.2,cliAuth=true, getOption("cliAuth") returns true.
	private String getOption(String key)
	{
		if (StringUtility.isEmpty(options))
			return null;
		String ret = null;
		try
		{
			String[] serverOptionsArray = StringUtility.toArray(options,",",true);
			for (int i=0;i<serverOptionsArray.length;i++)
			{
				int eq = serverOptionsArray[i].indexOf('=');
				if (eq > 0)
				{
					String okey = serverOptionsArray[i].substring(0, eq);
					String val = serverOptionsArray[i].substring(eq+1);
					if (okey.equals(key))
					{
						ret = val;
						break;
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
		return ret;
	}

	// Reports the error recorded by the last SmtpClient send: its message, or its toString when
	// the message is empty, and null when no error was recorded.
	public String getSmtpMessageError()
	{
		if (smtpError == null)
			return null;
    	if (StringUtility.isEmpty(smtpError.getMessage()))
    		return smtpError.toString();
		return smtpError.getMessage();
	}
	
	public String getLastCommand()
	{
		return lastCommand;
	}
	
	public String getLastResponse()
	{
		return lastResponse;
	}
	
	@Override
	protected String getPortSignature()
	{
		return "sync-mail-sender";
	}

	@Override
	protected void setProperties(String filename)
	{
	}
	
}
