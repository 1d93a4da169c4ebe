/*
 * Runs one SMTP conversation over an accepted socket, or hands the whole connection to a TCP proxy
 * when a redirect is configured. Otherwise it answers the client line by line and tracks the last
 * accepted command in lastCommand to enforce the order greeting, MAIL, RCPT, DATA. AUTH LOGIN and
 * AUTH PLAIN check credentials against the activation spec, and RCPT decides relaying from an
 * allowed-domain list and the auth state. DATA spools the body to a temp file, which processMail
 * optionally backs up and passes to onRequest; the result becomes the reply line.
 */
package zenvizo.port.smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.connector.in.InboundProcessorBase;
import zenvizo.jms.MailMessage;
import zenvizo.tools.TcpProxy;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

@ClassVersion(date={"21/11/2014","14/11/2017","24/11/2017"},reason={"processMail called before DATA command response","bug fixed in handleData : see RFC 821 section 4.5.2 - 2)","redirect + backup"})
public class SmtpInboundProcessor extends InboundProcessorBase{

	// socket and activationSpec are assigned at the start of process and then read by processMail,
	// authUser and acceptRcptAddress.
	Socket socket;	
	SmtpActivationSpec activationSpec;	
	// Directory where DATA bodies are spooled; when null, the system default temp directory is
	// used.
	File tempDirectory;
	// A value of 0 or less means no limit: SIZE is not advertised in EHLO and the byte check in
	// DATA is skipped.
	int maxMailSize;

	// debug
	PrintWriter debugWriter;
	// Gates all printDebug output; debugWriter must be set whenever this is true, because
	// printDebug writes to it without a null check.
	boolean debug;	

	public PrintWriter getDebugWriter() {
		return debugWriter;
	}
	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	protected void printDebug(String msg) {
		printDebug(msg,null);
	}
	protected void printDebug(String msg, Throwable t) {
		if (!debug) return;
		debugWriter.println(sdf.format(new Date()) + " : " + msg);
		if (t!=null) t.printStackTrace(debugWriter);
	}
	
	// Millisecond timestamp prefixed to every debug line.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	
	// Reply texts carry their SMTP status codes; the %s placeholders are filled with replaceAll.
	// The command verbs are compared with the upper-cased first word of each client line.
	private static final String 
		WELCOME_MESSAGE      		= "Welcome to Zenvizo SMTP Server.",
		MESSAGE_DISCONNECT   		= "221 SMTP server signing off.",
		MESSAGE_OK           		= "250 OK",
		MESSAGE_COMMAND_ORDER_INVALID = "503 Command not allowed here.",
		MESSAGE_INVALID_FROM_ADDRESS  = "504 <%s>: Sender address rejected: need fully-qualified address",
		MESSAGE_INVALID_RCPT_ADDRESS  = "504 <%s>: Recipient address rejected: need fully-qualified address",
		MESSAGE_RELAYING_DENIED       = "550 Relaying denied.",
		MESSAGE_USER_NOT_AUTH         = "554 %s Recipient address rejected: Missing Authentication.",
		MESSAGE_SEND_DATA    		= "354 Start mail input; end with <CRLF>.<CRLF>",
		MESSAGE_INVALID_COMMAND		= "500 Command Unrecognized: ",
		MESSAGE_MESSAGE_TOO_LARGE	= "552 Message size exceeds fixed maximum message size.",
		MESSAGE_AUTH_OK             = "235 2.7.0 Accepted",
		MESSAGE_AUTH_KO             = "535 Error: authentication failed", 
		MESSAGE_AUTH_BAD            = "501 Error: malformed authentication response",
		MESSAGE_TRANSACTION_FAILED  = "554 Transaction failed",
		COMMAND_HELO		= "HELO",
		COMMAND_EHLO        = "EHLO",
		COMMAND_RSET		= "RSET",
		COMMAND_NOOP		= "NOOP",
		COMMAND_QUIT		= "QUIT",
		COMMAND_MAIL_FROM	= "MAIL",
		COMMAND_RCPT_TO		= "RCPT",
		COMMAND_DATA		= "DATA",
		COMMAND_AUTH_LOGIN  = "AUTH";
// States stored in lastCommand. RSET also marks the state after a successful AUTH or a finished
// DATA, and means a new MAIL may start.
private static final int
	NONE		= 0,
	HELO		= 1,
	MAIL_FROM	= 2,
	RCPT_TO		= 3,
	RSET		= 4,
	EHLO        = 5;
	
	
	public void process(Object target) throws Exception
	{
		socket=(Socket)target;
		activationSpec=(SmtpActivationSpec)as;
		try {
			// A missing or non-numeric size is ignored, leaving maxMailSize at its current value,
			// which is 0 unless set elsewhere.
			maxMailSize=Integer.parseInt(activationSpec.getMaxMailSize());
		}catch(Exception ex){}
		int lastCommand=NONE;
		String fromAddress=null,toAddress=null;
		boolean isAuth=false;
		String username="", userpassord="";
		try
		{
			// The redirect value is split at its first colon, so "relay:2525" gives host "relay"
			// and port 2525; with no colon, substring throws and the runtime handler below just
			// closes the socket.
			if(!StringUtility.isEmpty(activationSpec.getRedirect())) {
				int sep=activationSpec.getRedirect().indexOf(':');
				String host=activationSpec.getRedirect().substring(0,sep);
				int port=Integer.parseInt(activationSpec.getRedirect().substring(sep+1));
				TcpProxy proxy=new TcpProxy();			
				proxy.redirect(socket,host,port,"421 server not available");
				return;
			} else {
				PrintWriter out=new PrintWriter(socket.getOutputStream(),true);           
				BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));           
				String welcome=WELCOME_MESSAGE;
				if (!StringUtility.isEmpty(activationSpec.getWelcomeMessage())) welcome = activationSpec.getWelcomeMessage();			
				write(out,"220 " + welcome);
				
				while(true) 
				{	
					// Null means the client closed the stream; the exception leaves the loop and
					// goes to the RuntimeException handler, which only logs it.
					String inputString=read(in);
					if(inputString==null) {
						throw new RuntimeException("read null string");
					}
					
					// Verbs are matched case-insensitively, because only the first word is taken
					// and upper-cased: "mail FROM:<a@b>" yields "MAIL".
					String command = parseCommand(inputString);
					parseArgument(inputString);
	
					if(command.equals(COMMAND_QUIT)) 
					{
						write(out,MESSAGE_DISCONNECT);
						printDebug("Processor: smtp dialog ended");
						break;
					} 
					else if(command.equals(COMMAND_HELO)) 
					{
						String me = activationSpec.getSmtpIdentity();
						// Without a configured identity, the greeting reply carries the local IP
						// address of the socket.
						if (me == null) me = socket.getLocalAddress().getHostAddress();
						write(out,"250 " + me);
						lastCommand=HELO;
					}
					else if(command.equals(COMMAND_EHLO)) 
					{
						String me = activationSpec.getSmtpIdentity();
						if (me == null) me = socket.getLocalAddress().getHostAddress();
						// In a multi-line EHLO reply, every line but the last uses "250-", and the
						// final "250 " line ends the reply.
						write(out,"250-" + me);
						if (maxMailSize > 0) write(out,"250-SIZE " + maxMailSize);
						// AUTH is only advertised when a user is configured.
						if (!StringUtility.isEmpty(activationSpec.getUser()))
						{
							write(out,"250-AUTH PLAIN LOGIN");	
							write(out,"250-AUTH=PLAIN LOGIN");
						}
						write(out,"250 JB");
						lastCommand=EHLO;
					}
					else if(command.equals(COMMAND_AUTH_LOGIN) && inputString.toUpperCase().startsWith("AUTH LOGIN"))
					{
						// AUTH is only accepted right after HELO or EHLO; a successful login sets
						// the state to RSET, so a second AUTH needs a new greeting.
						if (lastCommand!=HELO && lastCommand!=EHLO) {
							write(out,MESSAGE_COMMAND_ORDER_INVALID);
						} else {
							boolean userok=false;
							// AUTH LOGIN prompts are base64 encoded, as the mechanism requires.
							write(out,"334 " + Base64Coder.encode("Username:"));
							username=read(in);
							try {
								username=Base64Coder.decode(username);
								userok=true;
							}
							catch(Exception ex) {								
								write(out,MESSAGE_AUTH_BAD);
								username="";
							}
							if (userok)
							{
								write(out,"334 " + Base64Coder.encode("Password:"));
								// keep the password out of the debug log
								boolean olddebug=debug;
								debug=false;
								userpassord=read(in);
								debug=olddebug;
								try {
									userpassord=Base64Coder.decode(userpassord);
								}
								catch(Exception ex) {	
									write(out,MESSAGE_AUTH_BAD);
									userpassord="";
									userok=false;
								}
								if (userok)
								{
									if (authUser(username,userpassord)) {
										isAuth = true;
										write(out,MESSAGE_AUTH_OK);
										lastCommand=RSET;
									} else {
										write(out,MESSAGE_AUTH_KO);
									}
								}
							}
						}
					}
					else if(command.equals(COMMAND_AUTH_LOGIN) && inputString.toUpperCase().startsWith("AUTH PLAIN"))
					{
						if (lastCommand!=HELO && lastCommand!=EHLO) {
							write(out,MESSAGE_COMMAND_ORDER_INVALID);
						} else {							
							String s=null;
							// Without an initial response, the server sends a bare 334 and reads
							// one line; "*" from the client cancels the exchange.
							if (inputString.toUpperCase().equals("AUTH PLAIN")) {
								write(out,"334");
								// keep the credentials out of the debug log
								boolean olddebug=debug;
								debug=false;
								s=read(in);
								debug=olddebug;
								if ("*".equals(s)) {
									write(out,"501 Authentication cancelled");
									s=null;
								}
							} else
								s=inputString.substring(11);
							try {
								if (s!=null) {
									// A decoded PLAIN response is authzid NUL authcid NUL
									// password, so "\0bob\0pw" splits into ["", "bob", "pw"] and
									// "bob\0pw" into two parts; any other count leaves username
									// and userpassord as they were.
									String[] usernameandpassword=Base64Coder.decode(s).split("\0");
									if (usernameandpassword.length==3) {
										username=usernameandpassword[1];
										userpassord=usernameandpassword[2];
									} else
									if (usernameandpassword.length==2) {
										username=usernameandpassword[0];
										userpassord=usernameandpassword[1];
									}
								}
								if (authUser(username,userpassord)) {
									isAuth = true;
									write(out,MESSAGE_AUTH_OK);
									lastCommand=RSET;
								} else {
									write(out,MESSAGE_AUTH_KO);
								}
							}
							catch(Exception ex) {								
								write(out,MESSAGE_AUTH_BAD);
								username="";
							}
						}
					}
					else if(command.equals(COMMAND_NOOP))
					{
						write(out,MESSAGE_OK);
					}
					else if(command.equals(COMMAND_RSET))
					{
						// Clears the envelope and allows a new MAIL.
						write(out,MESSAGE_OK);
						lastCommand=RSET;
						fromAddress=null;
						toAddress=null;
					}
					
					else if(command.equals(COMMAND_MAIL_FROM)&& inputString.toUpperCase().startsWith("MAIL FROM:"))
					{
						// MAIL is allowed after a greeting, before any greeting (NONE) or in the
						// RSET state, but not right after another MAIL or a RCPT.
						if (lastCommand!=HELO && lastCommand!=EHLO && lastCommand!=NONE && lastCommand!=RSET) {
							write(out,MESSAGE_COMMAND_ORDER_INVALID);
						} else {
							// substring(10) drops "MAIL FROM:". An empty reverse-path "<>" yields
							// "", which passes the '@' check, so null senders are accepted.
							fromAddress =parseAddress(inputString.substring(10));
							int at=fromAddress.indexOf('@');
							if (at==-1 && fromAddress.length()>0) 
							{
								String s=MESSAGE_INVALID_FROM_ADDRESS.replaceAll("%s",fromAddress.trim());
								write(out,s);
							} else {
								write(out,MESSAGE_OK);
								lastCommand=MAIL_FROM;
							}
						}
					}
					
					else if(command.equals(COMMAND_RCPT_TO) && inputString.toUpperCase().startsWith("RCPT TO:"))
					{
						// RCPT may repeat, but toAddress only keeps the most recent recipient.
						if (lastCommand!=MAIL_FROM && lastCommand!=RCPT_TO) {
							write(out,MESSAGE_COMMAND_ORDER_INVALID);
						} else {
							toAddress = parseAddress(inputString.substring(8));
							int at=toAddress.indexOf('@');
							if (at==-1)
							{
								String s=MESSAGE_INVALID_RCPT_ADDRESS.replaceAll("%s",toAddress.trim());
								write(out,s);
							} else {
								// 1 means a local domain. Other domains are accepted only when a
								// user is configured and the session has authenticated.
								int ret=acceptRcptAddress(toAddress);
								if (ret==1) {
									write(out,MESSAGE_OK);
									lastCommand=RCPT_TO;
								} else {
									if (!StringUtility.isEmpty(activationSpec.getUser())) {
										if (!isAuth) {
											String s=MESSAGE_USER_NOT_AUTH.replaceAll("%s",toAddress);
											write(out,s);
										} else {
											write(out,MESSAGE_OK);
											lastCommand=RCPT_TO;
										}
									} else {
										write(out,MESSAGE_RELAYING_DENIED);
									}
								}	
							}
						}
					}
					
					else if(command.equals(COMMAND_DATA))
					{
						// DATA is only accepted after at least one accepted RCPT.
						if (lastCommand==RCPT_TO)
						{
							write(out,MESSAGE_SEND_DATA); 
							File file=null;
							if (tempDirectory!=null) {
								if (!tempDirectory.exists()) tempDirectory.mkdirs();
								// Each body gets a unique smtp_*.msg file; its name is reused as
								// the default reply id and as the backup file name.
								file=File.createTempFile("smtp_",".msg",tempDirectory);
							} else {
								file=File.createTempFile("smtp_",".msg");
							}
							PrintWriter pw=new PrintWriter(new FileOutputStream(file),true);
							int bytes=0;
							boolean error=false;
							String line;	
							boolean olddebug=debug;
							// debug is off while the body is read so that message lines are not
							// logged.
							debug=false;
							while(((line = read(in)) != null) && !(".".equals(line)))
							{
								// Dot-unstuffing: a body line "..x" is stored as ".x", while a
								// lone "." ends the body.
								if (line.startsWith(".")) line=line.substring(1);
								// Counts characters after unstuffing, without line breaks. With
								// maxMailSize 10, lines "hello" and "world!" bring bytes to 5 and
								// then 11, so error is set and the remaining lines are read but
								// not stored.
								bytes+=line.length();
								if (error || (maxMailSize>0 && bytes>maxMailSize)) {
									// keep reading up to the terminating "." so the rest of the
									// body is not taken as commands
									error=true;
								} else {
									pw.println(line);
								}								
							}
							pw.close();							
							debug=olddebug;
							// The connection dropped mid-body, so the partial file is removed
							// before the session ends.
							if (line==null) {
								file.delete();
								throw new RuntimeException("read null string");
							}
							printDebug("Processor: "+bytes+" bytes received");
							
							if(error) {
								file.delete();
								printDebug("Processor: message refused because max size reached");
								write(out,MESSAGE_MESSAGE_TOO_LARGE);
							} else {
								printDebug("Processor: "+bytes+" bytes message wrote in "+file.getAbsolutePath());
								try 
								{
									String response=processMail(file);
									// null or empty gives "250 OK smtp_123.msg". A reply starting
									// with a digit is sent as-is. Text containing "error" or
									// "exception" becomes a 554 reply, and any other text is
									// prefixed with "250 OK".
									if (response==null || response.length()==0) {
										response=MESSAGE_OK+" "+file.getName();
									} else {
										if (!Character.isDigit(response.charAt(0))) {
											if (response.toLowerCase().indexOf("exception")!=-1 || response.toLowerCase().indexOf("error")!=-1) {
												response=MESSAGE_TRANSACTION_FAILED+" : "+response;
											} else {
												response=MESSAGE_OK+" "+response;
											}
										}
									}
									write(out,response);
								}
								catch(Exception e)
								{
									write(out,MESSAGE_TRANSACTION_FAILED+" : error occured while processing mail"+(e.getMessage()!=null?" : "+e.getMessage():"")); 
								}
							}
							// After a DATA attempt the state returns to RSET so the client can
							// send the next MAIL.
							lastCommand=RSET;
						} else {
							write(out,MESSAGE_COMMAND_ORDER_INVALID);
						}
					}
						else
					{
						// Also reached by lines whose verb matched but whose prefix did not, such
						// as "MAIL" without "FROM:" or an AUTH mechanism other than LOGIN or
						// PLAIN.
						write(out,MESSAGE_INVALID_COMMAND + command);
					}
	
				}
			}
		} catch (RuntimeException e) {
			// End of stream arrives here, logged without a stack trace.
			printDebug("Processor: runtime error : "+e.toString());
		}
		catch (SocketTimeoutException e)
		{
			printDebug("Processor: socket timeout error "+e.getMessage());
		}
		catch (Exception e)
		{
			printDebug("Processor: general error",e);			
		}
		finally {
			try 
				{ 
					// Runs on every exit path from the dialog.
					socket.close();	printDebug("Processor: connection closed ;-)"); 
				} 
			catch (Exception ignored) {
				;
			}
		}
		printDebug("Processor: end process");
	}
	// Optionally copies the spool file to the backup directory, then passes either a MailMessage
	// built from it or the raw File to onRequest, depending on mailFormat. It deletes the spool
	// file and returns the toString of the result, or null.
	public String processMail(File mail) throws Exception
	{
		if (activationSpec.isBackup()) {
			try
			{
				// The default backup path is stored back into the spec so later mails reuse it;
				// its ${...} placeholders are expanded by parseSystemProperty.
				if (StringUtility.isEmpty(activationSpec.getBackupDir())) activationSpec.setBackupDir("${jeefs.home}${/}" + activationSpec.getProcessName()+"${/}smtp-in-save");
				File backup = new File(StringUtility.parseSystemProperty(activationSpec.getBackupDir()));
				if (!backup.exists()) backup.mkdirs();				
				File dest=new File(backup,mail.getName());
				FileUtility.CopyFile(mail,dest);							
				printDebug("input mail backed up in "+dest.getAbsolutePath());
			}
			catch(Exception e)
			{
				// A backup failure is only logged, and delivery to onRequest still goes ahead.
				printDebug("error while backing up input mail "+mail.getName(),e);
			}
		}
		
		Object obj=null;	
		long startTime=System.currentTimeMillis();
		if ("mailMessage".equals(activationSpec.getMailFormat())) 	
		{
			MailMessage mailMessage=new MailMessage(mail);
			obj = onRequest(mailMessage);
		}
		else 
			obj = onRequest(mail);					
		
		printDebug("Processor: onRequest() returns object "+(obj==null?"null":"("+obj.getClass().getName()+") '"+obj)+"' in "+(System.currentTimeMillis()-startTime)+" ms.");
		// The file is deleted once onRequest returns, so onRequest must finish with the file
		// before returning.
		mail.delete();
		return obj == null?null:obj.toString();
	}
	private void write(PrintWriter out,String message) throws IOException
	{
		printDebug("--> ["+message+"]");
		// SMTP lines must end in CRLF, so the terminator is written explicitly instead of the
		// platform line separator println would add.
		out.print(message+"\r\n");
		out.flush();
	}
	private String read(BufferedReader in) throws IOException
	{
		// readLine strips the CR/LF, so the "." terminator and commands compare without line
		// endings.
		String inputLine=in.readLine();
		// inline AUTH PLAIN credentials are masked in the debug log
		if (inputLine!=null && inputLine.toUpperCase().startsWith("AUTH PLAIN ")) printDebug("<-- [AUTH PLAIN ****]");
		else printDebug("<-- ["+inputLine+"]");
		return inputLine;
	}
	private String parseCommand(String inputString)
	{
		int index=inputString.indexOf(" ");
		if (index==-1) return inputString.toUpperCase();
		return inputString.substring(0,index).toUpperCase();
	}
	private String parseArgument(String inputString)
	{
		int index=inputString.indexOf(" ");
		if (index==-1) return "";
		return inputString.substring(index+1);
	}
	private String parseAddress(String address)
	{
		int index=address.indexOf("<");
		if (index!=-1) address=address.substring(index+1);
		index=address.indexOf(">");
		if (index!=-1) address=address.substring(0,index);
		return address;
	}
	
	boolean authUser(String user, String pass)
	{
		// If either the user or the password is not configured, any credentials pass; otherwise
		// both must match exactly and case-sensitively.
		if (StringUtility.isEmpty(activationSpec.getUser()) || StringUtility.isEmpty(activationSpec.getPassword())) return true;
		if (activationSpec.getUser().equals(user) && activationSpec.getPassword().equals(pass)) return true;
		return false;
	}
	
	int acceptRcptAddress(String toAddress)
	{
		int at=toAddress.indexOf('@');
		String domain=toAddress.substring(at+1);
		if (!StringUtility.isEmpty(activationSpec.getAllowedRcptDomain()))
		{
			String[] domains=StringUtility.toArray(activationSpec.getAllowedRcptDomain(),",");
			for(int i=0;i<domains.length;i++)
			{
				if (domains[i].equals(domain)) return 1;
			}
			return 0;
		}
		// Without an allowed-domain list, every recipient domain is treated as local.
		return 1;
	}
}
