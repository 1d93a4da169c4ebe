/*
 * Runs one SMTP server session per thread. It reads command lines from a client socket, dispatches
 * each by its first word to a handler, and writes numeric replies ended by CRLF. Built with a
 * Socket, it serves that one connection; built with a ServerSocket, it loops accepting connections
 * while running is true, and the same object serves them one after another. Per-session state
 * (sender, recipients, credentials, TLS, lastCommand) lives in fields that resetCommands clears,
 * and lastCommand enforces the HELO/EHLO, MAIL FROM, RCPT TO, DATA order unless pipelining is on.
 * DATA spools the message to a temporary file and hands it to the configured SmtpProcessor.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.IDN;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.cert.CertificateException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import zenvizo.mssante.MssanteEmailAccepter;
import zenvizo.util.LazyTrustManager;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.StringUtility;

import sun.security.provider.certpath.OCSP;

/**
 * Each connection is a Thread, and most behaviour is in protected methods, so a subclass can
 * replace a single step such as recipient acceptance, sender validation, deferred IP blocking or
 * bad-auth handling. Examples are acceptEmailAddress, mailFromValidation, isDifferBlockIpToEhlo
 * and registerBadAuth. The parent SmtpServer, when set through setParent, supplies options,
 * logging, user lookups and the pause flag. Without a parent, most checks fall back to the local
 * fields.
 */
@ClassVersion (date={"28/09/2011", "30/11/2012", "23/01/2013", "10/01/2014",
                  "28/02/2014", "25/11/2014", "28/01/2015", "27/05/2016",
                  "07/09/2017", "14/11/2017", "22/03/2018", "23/05/2019",
                  "27/06/2019", "18/09/2020", "13/04/2021", "19/04/2021", "27/07/2021",
                  "04/08/2021", "09/08/2021", "22/09/2021", "11/10/2021", "18/12/2021",
                  "12/01/2022"},
              	reason={"bug fixed : handling several RCPT-TO",
		        "email address interdit@xxx is never allowed if usersTab is empty",
                        "jdbc repository",
                        "processor mode : accept done in run()",
                        "smtp server refuse connection when paused",
                        "addSmtpHeaders",
                        "MAIL FROM resets previous RCPT",
                        "MAX_RSET_WITHOUT_DATA",
                        "enableIdn",
                        "bug fixed in handleData : see RFC 821 section 4.5.2 - 2)",
														 "handle username in auth-login parameter",
														 "handleEhlo() : login disabled before starttls if security==SmtpClient.SECURITY_TLS",
														 "handleMailFrom() : add SMTP Service Extension for Message Size Declaration (RFC1870) + handleData : add CRLF in msg size calculation",
														 "using auth command if disabled in strict mode causes communication interuption with a 'i can break the rules to' message",
														 "handleStartTLS : remove use of TLSv1 + -DSMTP_SERVER_TLS_PROTO can be used to force TLS protocol",
														 "check email address format in mail-from and rcpt-to",
														 "write subject header in log",
														 "mandatory header",
														 "sanitizeString for all incoming string",
                                                                                              "dns (mail-from + rcpt-to)",
                                                                                              "password removed from traces",
                                                                                      		"ADDR_NO_APICRYPT_REFUSED",
                                                                                				"processPreData + useSecondaryMtaAgent"}	)
public class SmtpConnection extends Thread {
   
   // These are the values held in lastCommand, which the handlers test before accepting a command.
   // RSET is also stored after a successful AUTH and after any DATA, so that it means "ready for a
   // new MAIL FROM" rather than only "an RSET was received".
   protected int NONE = 0;
   protected int HELO = 1;
   protected int MAIL_FROM = 2;
   protected int RCPT_TO = 3;
   protected int RSET = 4;
   protected int EHLO = 5;
   protected int QUIT = 6;
   
   // These are the results of acceptEmailAddress and of the parent's acceptRcpt. ADDR_DONO (-1)
   // means the parent has no opinion, so the local checks run. handleRcpt treats ADDR_ACCEPTED and
   // ADDR_TEMPORARY_ACCEPTED as accepted and maps each other code to its own refusal reply.
   public static int ADDR_DONO = -1;
   public static int ADDR_REFUSED = 0;
   public static int ADDR_ACCEPTED = 1;
   public static int ADDR_RELAY_REFUSED = 2;
   public static int ADDR_NO_MSS_REFUSED = 3;
   public static int USER_QUOTA_EXCEEDED = 4;
   public static int ADDR_MSS_REFUSED = 5;
   public static int ADDR_TEMPORARY_ACCEPTED = 6;
   public static int ADDR_REFUSED_EXTERNAL = 7;
   public static int ADDR_NO_MSS_REFUSED_NOTIFICATION = 8;
   public static int ADDR_SUSPENDED = 9;
   public static int ADDR_DELETED = 10;
   public static int ADDR_NO_APICRYPT_REFUSED = 11;
   
   // The connection's socket and its text streams. handleStartTLS replaces all three with the TLS
   // layer, so every handler must use these fields rather than keep its own copies.
   protected Socket socket;
   protected PrintWriter out;
   protected BufferedReader in;
   
   // fromAddress is the envelope sender from MAIL FROM. An empty string stands for the null sender
   // written as "<>".
   protected String fromAddress;
   // This holds the whole option text after the sender when it starts with RET=, for example
   // "RET=HDRS".
   protected String fromDsn;
   protected String toAddress;
   // Each entry is {address, option text}, where the option is whatever followed "> " on the RCPT
   // line, or "" when nothing did.
   protected ArrayList<String[]> rcptToAddresses = new ArrayList();
   
   protected int lastCommand = NONE;
   protected String tlsProtocolUsed;
   protected String tlsCipherUsed;
   
   // This is set only when a refused recipient is swallowed in black-hole mode. It is cleared at
   // each RCPT, so the last RCPT of a transaction decides whether handleData deletes the stored
   // message instead of processing it.
   protected boolean ignored;
   protected boolean isAuth;
   
   protected boolean tlsStarted;
   
   protected File directory;

   // This is a single configured account. When user is non-empty, authUser compares credentials
   // against these two fields (unless the parent is JDBC-driven), and getUserPassword returns
   // password for any name asked.
   protected String user;
   protected String password;

   // A value above 0 makes EHLO advertise STARTTLS. The value SmtpClient.SECURITY_TLS also makes
   // AUTH, MAIL, RCPT and DATA refuse with 530 until TLS has started.
   protected int security;
   protected boolean mustAuth;
   protected boolean enableCramMd5;
   
   // This is the delay in milliseconds slept before reading each command. 0 or less means no
   // delay.
   protected int pause;

   protected boolean debug;
   protected PrintWriter debugWriter = new PrintWriter(System.err, true);
   protected boolean useLog4j;
   
   // This is the message size limit in bytes. 0 or less disables both the SIZE advertisement in
   // EHLO and every size check.
   protected long maxSize;

   // This is the maximum number of recipients per transaction. 0 or less means no limit, and 1
   // makes any second recipient get MESSAGE_MULTIPLE_RCPT_DENIED.
   protected int maxRcptTo;
   // "try" or "check" selects how VRFY answers, compared without case. Any other value, null
   // included, makes VRFY reply 502.
   protected String handleVrfy;
   protected String handleExpn;
   
   protected String myIdentity;

   protected String[] ipAuthTab;
   // This is used only when usersTab is null or empty. When it is non-null, a recipient domain
   // must equal one entry, ignoring case, or the address gets ADDR_RELAY_REFUSED.
   protected String[] domainAuthTab;
   // This maps a domain to its allowed local parts. An entry "*" accepts any local part of that
   // domain. A null or empty map switches acceptEmailAddress to the domain-list and parent-based
   // checks.
   protected HashMap<String, ArrayList<String>> usersTab;
   
   // In black-hole mode, a recipient refused without a configured single account is still answered
   // 250, and the message is later deleted unread.
   protected boolean blackHole;
   
   protected SmtpProcessor processor;
   
   protected String clientIp;
   protected String clientDomainName;
   protected String welcomeMessage;
   
   // These are set by the IPADDR command. When non-empty, they replace the socket's peer address
   // and name in the added headers and in the processor call.
   protected String origClientIp;
   protected String origClientName;
   
   protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   
   protected SmtpServer smtpServer;
   
   // Which of these is set decides which factory getTLSSocketFactory builds: both null gives the
   // platform default, a LazyTrustManager first gives LazyTLSSocketFactory, and anything else
   // gives an SSLContext initialised with them.
   protected KeyManager[] keyManager = null;
   protected TrustManager[] trustManager = null;
   protected boolean clientMode;
   protected boolean needClientAuth;
   protected boolean wantClientAuth;
   
   // addSmtpHeaders writes the standard-named headers below, and addZenvizoSmtpHeaders writes
   // headers named with smtpHeaderPrefix. Either one triggers the header block at the top of the
   // stored message. An empty header name skips that standard header.
   protected boolean addSmtpHeaders;
   protected boolean addZenvizoSmtpHeaders;
   protected String smtpHeaderPrefix;
   protected String delivredToHeader = "Delivered-To";
   protected String returnPathHeader = "Return-Path";
   protected String receivedHeader = "Received";
   
   // When true, getUserPassword does not ask the parent for a password, and authUser skips the
   // parent's authenticate unless the server option auth-plugin is set.
   protected boolean disableZenvizoUser;
   
   protected boolean acceptAllUsers;
   
   // These fields are for the accept-loop mode only. index gives the thread its name suffix, and
   // running is cleared by shutdown to stop the loop.
   protected ServerSocket serverSocket;
   protected int index;
   protected boolean running;
   
   protected boolean connected;
   // inData is true while message body lines are read. It stops write and read from logging each
   // line (unless verbose) and stops forcedResponse from replacing replies.
   protected boolean inData;
   
   protected String inputString;
   
   // These are the credentials from the last AUTH exchange. resetCommands(true) resets them to "",
   // and handleData passes them on when the parent forwards authentication.
   protected String username;
   protected String userpassword;
   
   protected String tlsError;
   protected long connectionTime;
   
   // smtpErrors gathers the text of failed RCPT and DATA steps, and refusedRcpt maps each refused
   // recipient to the reply it got. Both are cleared by resetRcpts and by endConnection.
   protected ArrayList<String> smtpErrors = new ArrayList();
   protected HashMap<String, String> refusedRcpt = new HashMap();
   protected HashMap<String, ArrayList<String>> allRcpt = new HashMap();

   // This is set once a DATA transaction has reached a final result: the message was processed, or
   // the processor reported an error.
   protected boolean dataCommandProcessed;
   
   // With pipelining on, MAIL and RCPT replies are not written at once. Each is queued as {command
   // line, reply} in pipeline, the order checks are skipped, and handleData writes the queue
   // before its own reply.
   protected boolean pipeliningMode;
   protected ArrayList<String[]> pipeline = new ArrayList();
   
   // When true, EHLO omits the AUTH line, and every AUTH command is refused with 550, or ends the
   // session in strict mode.
   protected boolean authDisabled;
   
   protected String heloParameter;
   
   // This is the reply used for ADDR_REFUSED_EXTERNAL. When it is empty, handleRcpt falls back to
   // MESSAGE_EHLO_ERROR.
   protected String externalResponse;
   
   protected boolean dataCommandReceived;
   // This holds the last reply produced by DATA handling, so that callers can read the outcome of
   // the transaction.
   protected String dataCommandResponse;
   
   // When non-null, write replaces every reply with this text, except during the message body,
   // after QUIT, or when the reply already equals it. handleCommand clears it at the start of each
   // connection.
   protected String forcedResponse;
   
   protected String displayName;
   
   // This is the text of the refused command or mechanism. Strict-mode logging uses it, and failed
   // AUTH replies append it to MESSAGE_AUTH_KO.
   protected String errorCause;
   
   // This is static, so the value read from the system property MAX_RSET_WITHOUT_DATA in any
   // constructor applies to every connection. 0 disables the limit, and an unparsable value leaves
   // the previous one.
   protected static int MAX_RSET_WITHOUT_DATA = 0;
   protected boolean dataCommandSent;
   // This counts RSET commands since the connection started or since the last DATA, which sets it
   // back to 0.
   protected int numberOfRsetCommand;
   
   // This is set by every command except IPADDR and cleared by endConnection, so it tells whether
   // the client sent any real SMTP command.
   protected boolean gotPertinentCmd;
   
   protected String jeeboxClientIdentity;
   
   protected boolean relayingDenied;
   
   protected boolean verbose;
   
   protected boolean addMissingHeaders;

   // This is set when an IP that would be refused is let through until HELO/EHLO. Either of those
   // commands then sends the refusal and closes the socket. endConnection clears it.
   protected boolean blockIpToEhlo;
   
   // This fills the %n placeholder of MESSAGE_DOMAIN_NOT_MSS_NOTIFICATION. A null value is
   // replaced by "" before the substitution.
   protected String notificationAddress;

   protected boolean enableDsn;
   
   // This is true while a password or SASL response is being read, so that read logs a placeholder
   // instead of the line.
   protected boolean inPassword;
   
   // processPreData sets this when every recipient is accepted by the parent's mail checker. It is
   // passed to the SmtpServer processor, and handleData clears it before each DATA.
   protected boolean useSecondaryMtaAgent;

   // The %s, %S, %f and %n placeholders in these replies are filled by the handlers with
   // String.replaceAll, not with String.format.
   public static final String WELCOME_MESSAGE = "Welcome to SMTP Server.";
   public static final String MESSAGE_DISCONNECT = "221 SMTP server signing off.";
   public static final String MESSAGE_OK = "250 OK";
   public static final String MESSAGE_COMMAND_NOT_RECOGNIZED = "502 Command not recognized.";
   public static final String MESSAGE_COMMAND_ORDER_INVALID = "503 Command not allowed here.";
   public static final String MESSAGE_INVALID_FROM_ADDRESS = "504 <%s>: Sender address rejected: need fully-qualified address";
   public static final String MESSAGE_INVALID_RCPT_ADDRESS = "504 <%s>: Recipient address rejected: need fully-qualified address";
   public static final String MESSAGE_USER_NOT_LOCAL = "550 User does not exist.";
   public static final String MESSAGE_RELAYING_DENIED = "550 Relaying denied.";
   public static final String MESSAGE_RELAYING_DENIED_DETAIL = "550 Relaying denied (domain %s does not exists on this server)";
   public static final String MESSAGE_MAILBOX_QUOTA_EXCEEDED = "550 Mailbox quota exceeded";
   public static final String MESSAGE_DOMAIN_NOT_MSS = "550 <%s>: Adresse du destinataire rejetee : son domaine n'appartient pas a l'espace MSSante";
   public static final String MESSAGE_DOMAIN_NOT_APICRYPT = "550 <%s>: Adresse du destinataire rejetee : son domaine n'appartient pas a l'espace Apicrypt";
   public static final String MESSAGE_DOMAIN_NOT_MSS_NOTIFICATION = "550 <%s>: Adresse du destinataire rejetee : son domaine n'appartient pas a l'espace MSSante [contacter %n]";
   public static final String MESSAGE_DOMAIN_MSS_NOT_ALLOWED = "550 <%s>: Adresse du destinataire rejetee : son domaine appartient a l'espace MSSante, alors que l'adresse de l'expediteur n'y appartient pas (%f)";
   public static final String MESSAGE_USER_NOT_AUTH = "554 %s Recipient address rejected: Missing Authentication.";
   public static final String MESSAGE_SEND_DATA = "354 Start mail input; end with <CRLF>.<CRLF>";
   public static final String MESSAGE_INVALID_COMMAND = "500 Command Unrecognized: ";
   public static final String MESSAGE_COMMAND_NOT_SUPPORTED = "500 Command not supported";
   public static final String MESSAGE_MESSAGE_TOO_LARGE = "552 Message size exceeds fixed maximum message size.";
   public static final String MESSAGE_MESSAGE_TOO_LARGE_DETAIL = "552 Message size (%s) exceeds fixed maximum message size (%S)";
   public static final String MESSAGE_IO_ERROR = "552 Requested mail actions aborted - storage allocation failure (%s)";
   public static final String MESSAGE_AUTH_OK = "235 2.7.0 Accepted";
   public static final String MESSAGE_AUTH_KO = "535 Error: authentication failed";
   public static final String MESSAGE_AUTH_BAD = "501 Error: malformed authentication response";
   public static final String MESSAGE_SYNTAX_ERROR = "501 Syntax error: ";
   public static final String MESSAGE_GREY_LISTED = "451 : Please try again later (in few seconds)";
   public static final String MESSAGE_MULTIPLE_RCPT_DENIED = "550 Multiple recipient address denied";
   public static final String MESSAGE_MAX_MULTIPLE_RCPT_REACHED = "550 maximum number of allowed recipient address (%s) reached";

   public static final String MESSAGE_READY_START_TLS = "220 Ready to start TLS";

   public static final String MESSAGE_TLS_UNAVAILABLE = "454 TLS temporarily unavailable";
   public static final String MESSAGE_STARTTLS_FIRST = "530 Must issue a STARTTLS command first";
   public static final String MESSAGE_AUTH_REQUIERED = "550 Authentication Required.";
   public static final String MESSAGE_AUTH_NOT_AVAILABLE = "550 Authentication not available.";
   public static final String MESSAGE_TRY_VERIFY = "252 Send some mail, I'll try my best.";
   public static final String MESSAGE_VERIFY_KO = "550 No such user %s";
   public static final String MESSAGE_VERIFY_AMBIGOUS = "553- Ambiguous; Possibilities are";
   public static final String MESSAGE_NO_VALID_RCPT_GIVEN = "554 no valid recipients given";
   public static final String MESSAGE_SERVICE_NOT_AVAILABLE = "421 Service not available, closing transmission channel";
   public static final String MESSAGE_SERVER_PAUSED = "432 Connection refused - Please try again later";
   public static final String MESSAGE_EHLO_ERROR = "554 Recipient address rejected : client helo name doesn't match client certificate CN";
   public static final String MESSAGE_INVALID_SPF = "530 <%s> Sender address rejected due to SPF check : %S";
   public static final String MESSAGE_MAX_RSET_WITHOUT_DATA = "535 Error: max number of rset command reached - get out !";
   // The two strict-mode texts are also used as RuntimeException messages, which handleCommand
   // compares to tell these deliberate disconnections apart from real errors.
   public static final String MESSAGE_INVALID_COMMAND_STRICT = "501 2.7.0 Error: I can break rules, too. Goodbye.";
   public static final String MESSAGE_INVALID_AUTH_COMMAND_STRICT = "501 Authentication not available : I can break rules, too. Goodbye.";
   public static final String MESSAGE_DATA_FAILED = "554 Transaction failed : internal server error";
   public static final String MESSAGE_ADDRESS_SUSPENDED = "521 : Mailbox disabled, not accepting message";
   public static final String MESSAGE_ADDRESS_DELETED = "521 : Mailbox deleted, not accepting message";
   public static final String MESSAGE_ADDRESS_ERROR = "550 Adresse rejetee";
   public static final String MESSAGE_MANDATORY_HEADER_MISSING = "550 L'en-tete obligatoire <%s> est manquante";
   
   // These are compared with the uppercased first word that parseCommand extracts.
   // COMMAND_AUTH_LOGIN matches every AUTH verb, and the mechanism is told apart by a further
   // prefix test in handleCommand.
   protected static final String COMMAND_HELO = "HELO";
   protected static final String COMMAND_EHLO = "EHLO";
   protected static final String COMMAND_RSET = "RSET";
   protected static final String COMMAND_NOOP = "NOOP";
   protected static final String COMMAND_QUIT = "QUIT";
   protected static final String COMMAND_MAIL_FROM = "MAIL";
   protected static final String COMMAND_RCPT_TO = "RCPT";
   protected static final String COMMAND_DATA = "DATA";
   protected static final String COMMAND_AUTH_LOGIN = "AUTH";
   protected static final String COMMAND_STLS = "STARTTLS";
   protected static final String VRFY = "VRFY";
   protected static final String EXPN = "EXPN";
   // This is the message of the RuntimeException thrown by handleRset when the RSET limit is
   // reached. handleCommand matches it and calls registerBadAuth instead of logging an error.
   protected static final String MAX_RSET_WITHOUT_DATA_CODE = "RSET WITHOUT DATA";

   // This constructor is for single-connection mode: run serves only this socket. getHostName may
   // do a reverse DNS lookup, and any failure leaves clientIp and clientDomainName null.
   public SmtpConnection (Socket s){
      socket = s;
      try {
         clientIp = s.getInetAddress().getHostAddress();
         clientDomainName = s.getInetAddress().getHostName();
      }
      catch (Exception e) {e.printStackTrace();}
      
      try {
         if (System.getProperty("MAX_RSET_WITHOUT_DATA") != null)
            MAX_RSET_WITHOUT_DATA = Integer.parseInt(System.getProperty("MAX_RSET_WITHOUT_DATA"));
      }
      catch (Exception e) {}
   }

   public boolean isEnableCramMd5() {
      return enableCramMd5;
   }

   public void setEnableCramMd5(boolean enableCramMd5) {
      this.enableCramMd5 = enableCramMd5;
   }

   public boolean isEnableDsn() {
      return enableDsn;
   }

   public void setEnableDsn(boolean enableDsn) {
      this.enableDsn = enableDsn;
   }
   
   // This constructor is for accept-loop mode. The socket is obtained later by serverSocket.accept
   // in run, and running starts true so the loop runs until shutdown.
   public SmtpConnection (ServerSocket s, int index){
      serverSocket = s;
      this.index = index;
      running = true;
      
      try {
         if (System.getProperty("MAX_RSET_WITHOUT_DATA") != null)
            MAX_RSET_WITHOUT_DATA = Integer.parseInt(System.getProperty("MAX_RSET_WITHOUT_DATA"));
      }
      catch (Exception e) {}
   }
   
   // This only clears the flag. A thread blocked in accept or in a session keeps going until that
   // call returns, and then the loop stops.
   public void shutdown(){
      try {
         running = false;
      }
      catch (Exception e){}
   }
   
   public boolean isConnected(){
      return connected;
   }
   
   // Names the running thread "SMTP-" plus a suffix, with the parent's server name in front when
   // it is set and not "SMTP". In accept-loop mode the suffix is index, for example "MX-SMTP-3".
   // In single mode it is the last three digits of the current time in milliseconds, so a time
   // ending in ...123 gives "SMTP-123". Names are not unique in that mode.
   protected void setMyThreadName(){
      String headerName = "SMTP-";
      if (smtpServer != null){
         if (!StringUtility.isEmpty(smtpServer.getServerName()) && !"SMTP".equals(smtpServer.getServerName())){
            headerName = smtpServer.getServerName()+"-SMTP-";
         }
      }
      if (serverSocket == null){
         try {
            String x = ""+System.currentTimeMillis();
            Thread.currentThread().setName(headerName + x.substring(x.length()-3));
         }
         catch (Exception e){}
      }
      else {
         try {
            Thread.currentThread().setName(headerName + index);
         }
         catch (Exception e){}
      }
   }
   
   @Override
   public void run(){
      // In single mode a paused server answers 432 and closes without a greeting. Otherwise the
      // one session runs on the calling thread.
      setMyThreadName();
      if (serverSocket == null){
         if (isServerPaused()){
            log(2, "server paused - connection refused (432) from " + socket.getInetAddress().getHostAddress());
            try {
               out = new PrintWriter(socket.getOutputStream(), true);
               out.print(MESSAGE_SERVER_PAUSED);
               out.flush();
               socket.close();
            }
            catch (Exception e){}
         }
         else
            handleCommand();
      }
      else {
         // Each pass accepts one client and serves it fully before accepting the next, so each
         // loop object handles one connection at a time.
         while (running){
         	PrintWriter out = null;
            try {
               // When the server socket has a timeout, accept throws an InterruptedIOException,
               // which only clears connected and returns to the top of the loop.
               socket = serverSocket.accept();
               if (isServerPaused()){
                  try {
                     out = new PrintWriter(socket.getOutputStream(), true);
                     write(out, MESSAGE_SERVER_PAUSED);
                     out.flush();
                     socket.close();
                  }
                  catch (Exception e){}
                  log(2, "server paused - connection refused (432) from " + socket.getInetAddress().getHostAddress());
                  continue;
               }
               // A refused IP is let through when isDifferBlockIpToEhlo returns true.
               // blockIpToEhlo then makes the next HELO or EHLO send the refusal, so the client
               // gets the normal greeting first.
               boolean accepted = acceptInetAddress(socket.getInetAddress());
               if (!accepted && isDifferBlockIpToEhlo()){
            		log (2, "connection on " + serverSocket.getLocalPort() + " refused from " + socket.getInetAddress().getHostAddress()+" - differed to EHLO response");
        			accepted = true;
        			blockIpToEhlo = true;
               }
               if (accepted){
                  if (smtpServer != null){
                     // The parent's timeout is in seconds and SO_TIMEOUT in milliseconds, so a
                     // timeout of 60 gives 60000. A read that stalls longer throws a
                     // SocketTimeoutException, which handleCommand logs before closing.
                     socket.setSoTimeout(smtpServer.timeout * 1000); // for read timeout
                  }
                  
                  logAcceptConnection("", serverSocket.getLocalPort(), socket.getInetAddress());

                  clientIp = socket.getInetAddress().getHostAddress();
                  clientDomainName = socket.getInetAddress().getHostName();
                  
                  out = new PrintWriter(socket.getOutputStream(), true);
                  connected = true;
                  handleCommand();
               }
               else {
                  // With the parent option use521 set to "true", the refusal is a "220-" greeting
                  // line followed by a 421 naming the client IP. Otherwise it is the plain 421
                  // MESSAGE_SERVICE_NOT_AVAILABLE.
                  boolean use521 = false;
                  if (smtpServer != null)
                     use521 = "true".equals(smtpServer.getSmtpOption("use521"));
                  
                  try {
                     out = new PrintWriter(socket.getOutputStream(), true);
                     if (!use521)
                        write(out, MESSAGE_SERVICE_NOT_AVAILABLE);
                     else
                        sendBlockedIpMessage(out, false);
                     out.flush();
                     out.close();
                  }
                  catch (Exception e){}
                  finally {
                     try {socket.close();} catch (Exception e){}
                  }
                  log(2, "connection on " + serverSocket.getLocalPort() + " refused (" + (use521?"521":"421") + ") from " + socket.getInetAddress().getHostAddress());
               }
            }
            catch (InterruptedIOException e){
               connected = false;
            }
            catch (Exception e){
               if (running)
                  log(1, "Error running SmtpConnection", e);
               
               connected = false;
               try {
                  if (socket != null){
                     try {
                        write(out, MESSAGE_DISCONNECT);
                     }
                     catch (Exception e1){
                        if (running)
                           log(3, "Error sending disconnect message", e1);
                     }
                     socket.close();
                  }
               }
               catch(Throwable t2){
                  if (running)
                     log(3, "Error disconnecting", t2);
               }
            }
         }
      }
   }
   
	// This is a hook that returns false here, so a refused IP is always turned away at connection
	// time unless a subclass overrides it.
	protected boolean isDifferBlockIpToEhlo(){
		return false;
	}
   
   // When called from the accept loop, no greeting has been sent yet, so a "220-" line goes first
   // to make a valid multi-line reply. When called from HELO/EHLO, the greeting was already sent
   // and only the 421 line is written.
   protected void sendBlockedIpMessage(PrintWriter out, boolean fromEhlo) throws IOException {
   	if (!fromEhlo){
   		String welcome = WELCOME_MESSAGE;
         if (!StringUtility.isEmpty(welcomeMessage))
            welcome = welcomeMessage;
         write(out, "220-"+welcome);
   	}
      write(out, "421 Service unavailable : client ["+socket.getInetAddress().getHostAddress()+"] blocked");
   }

   // With no parent server, the connection is never paused.
   protected boolean isServerPaused(){
      if (smtpServer != null)
         return smtpServer.isServerPaused();
      return false;
   }
   
   protected void logAcceptConnection(String header, int localport, InetAddress addr){
      log (0, header+"port " + localport + " : connection accepted from " + addr.getHostAddress());
   }
   
   // With no parent server, every client address is accepted.
   protected boolean acceptInetAddress(InetAddress addr){
      if (smtpServer != null)
         return smtpServer.acceptInetAddress(addr);
      return true;
   }
   
   public void setSecurity(int s){
      security = s;
   }
   
   public void setPause (int p){
      pause = p;
   }
   
   public void setDebug(boolean b){
      debug = b;
   }
   
   public boolean isDebug(){
      return debug;
   }
   
   public boolean isVerbose(){
      return verbose;
   }
   
   public void setVerbose(boolean verbose){
      this.verbose = verbose;
   }
   
   public void setDebugWriter(PrintWriter p){
      debugWriter = p;
   }
   
   public PrintWriter getDebugWriter(){
      return debugWriter;
   }
   
   public void setMaxSize(long s){
      maxSize = s;
   }
   
   public long getMaxSize(){
      return maxSize;
   }
   
   public int getMaxRcptTo(){
      return maxRcptTo;
   }

   public void setMaxRcptTo(int maxRcptTo){
      this.maxRcptTo = maxRcptTo;
   }
   
   public void setDirectory(File s){
      directory = s;
   }
   
   public void setUser(String user) {
      this.user = user;
   }
   
   public void setPassword(String password) {
   	this.password = password;
   }

   public void setMustAuth(boolean mustAuth) {
   	this.mustAuth = mustAuth;
   }

   public void setIpAuthTab(String[] ipAuth){
      this.ipAuthTab = ipAuth;
   }
   
   public void setDomainAuthTab(String[] tab){
      this.domainAuthTab = tab;
   }
   
   public void setHandleVrfy(String handleVrfy){
      this.handleVrfy = handleVrfy;
   }
   
   public void setHandleExpn(String handleExpn){
      this.handleExpn = handleExpn;
   }
   
   public void setUsersTab(HashMap<String, ArrayList<String>> usersTab){
      this.usersTab = usersTab;
   }
   
   public void setMyIdentity(String myIdentity){
      this.myIdentity = myIdentity;
   }
   
   public void setWelcomeMessage(String welcomeMessage){
      this.welcomeMessage = welcomeMessage;
   }

   public String getWelcomeMessage(){
      return welcomeMessage;
   }
   
   public void setBlackHole(boolean blackHole){
      this.blackHole = blackHole;
   }
   
   public void setProcessor(SmtpProcessor processor){
      this.processor = processor;
   }
   
   public void setParent(SmtpServer smtpServer){
      this.smtpServer = smtpServer;
   }
   
   public SmtpServer getSmtpServer(){
      return smtpServer;
   }
   
   public KeyManager[] getKeyManager() {
      return keyManager;
   }

   public void setKeyManager(KeyManager[] keyManager) {
      this.keyManager = keyManager;
   }

   public TrustManager[] getTrustManager() {
      return trustManager;
   }

   public void setTrustManager(TrustManager[] trustManager) {
      this.trustManager = trustManager;
   }
   
   public boolean isClientMode() {
      return clientMode;
   }

   public void setClientMode(boolean clientMode) {
      this.clientMode = clientMode;
   }

   public boolean isNeedClientAuth() {
      return needClientAuth;
   }

   public void setNeedClientAuth(boolean needClientAuth) {
      this.needClientAuth = needClientAuth;
   }

   public boolean isWantClientAuth() {
      return wantClientAuth;
   }

   public void setWantClientAuth(boolean wantClientAuth) {
      this.wantClientAuth = wantClientAuth;
   }
   
   public boolean isAddSmtpHeaders() {
      return addSmtpHeaders;
   }

   public void setAddSmtpHeaders(boolean addSmtpHeaders) {
      this.addSmtpHeaders = addSmtpHeaders;
   }
   
   public boolean isAddZenvizoSmtpHeaders() {
      return addZenvizoSmtpHeaders;
   }

   public void setAddZenvizoSmtpHeaders(boolean addZenvizoSmtpHeaders) {
      this.addZenvizoSmtpHeaders = addZenvizoSmtpHeaders;
   }
   
   public String getSmtpHeaderPrefix() {
      return smtpHeaderPrefix;
   }

   public void setSmtpHeaderPrefix(String smtpHeaderPrefix) {
      this.smtpHeaderPrefix = smtpHeaderPrefix;
   }
   
   public String getDelivredToHeader() {
      return delivredToHeader;
   }

   public void setDelivredToHeader(String delivredToHeader) {
      this.delivredToHeader = delivredToHeader;
   }
   
   public String getReturnPathHeader() {
      return returnPathHeader;
   }

   public void setReturnPathHeader(String returnPathHeader) {
      this.returnPathHeader = returnPathHeader;
   }
   
   public String getReceivedHeader() {
      return receivedHeader;
   }

   public void setReceivedHeader(String receivedHeader) {
      this.receivedHeader = receivedHeader;
   }
   
   public boolean isDisableZenvizoUser() {
      return disableZenvizoUser;
   }

   public void setDisableZenvizoUser(boolean disableZenvizoUser) {
      this.disableZenvizoUser = disableZenvizoUser;
   }
   
   public boolean isAcceptAllUsers() {
      return acceptAllUsers;
   }

   public void setAcceptAllUsers(boolean acceptAllUsers) {
      this.acceptAllUsers = acceptAllUsers;
   }

   public void setUseLog4j(boolean useLog4j){
      this.useLog4j = useLog4j;
   }
   
   public long getConnectionTime(){
      return connectionTime;
   }
   
   public boolean isDataCommandProcessed(){
      return dataCommandProcessed;
   }
   
   public boolean isDataCommandReceived(){
      return dataCommandReceived;
   }
   
   public String getDataCommandResponse(){
      return dataCommandResponse;
   }
   
   public void setPipeliningMode(boolean b){
      pipeliningMode = b;
   }
   
   public String getDisplayName(){
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }
   
   public boolean isAddMissingHeaders(){
      return addMissingHeaders;
   }
   
   public void setAddMissingHeaders(boolean b){
      addMissingHeaders = b;
   }
   
   // Drives one session: it greets the client, then reads and dispatches lines until QUIT, end of
   // stream or an exception. Every exit path goes through the finally block, which closes the
   // socket and calls endConnection. Handlers signal a fatal condition by throwing a
   // RuntimeException whose message tells handleCommand how to log it.
   private void handleCommand(){
   	
      forcedResponse = null;

      // A full reset is needed because in accept-loop mode this object is reused, and state from
      // the previous client (auth, TLS, HELO name) must not carry over.
      resetCommands(true);
      
      try{
         startConnection();
         while (true){
            if (pause > 0)
               Thread.sleep(pause);
            // readLine returns null when the client closes the stream. Turning that into an
            // exception leaves the loop through the same cleanup path as an error.
            inputString = read(in);
            if (inputString == null){
               throw new RuntimeException("read null string"); 
            }
            String command = parseCommand(inputString);
            
            if (command.equals(COMMAND_QUIT)){
               handleQuit();
               break;
            }
            else if (command.equals(COMMAND_HELO)){
               gotPertinentCmd = true;
               handleHelo();
            }
            else if (command.equals(COMMAND_EHLO)){
               gotPertinentCmd = true;
               handleEhlo();
            }
            else if (command.equals(COMMAND_AUTH_LOGIN)&& inputString.toUpperCase().startsWith("AUTH LOGIN")){
               gotPertinentCmd = true;
               handleAuthLogin();
            }
            else if (command.equals(COMMAND_AUTH_LOGIN) && inputString.toUpperCase().startsWith("AUTH PLAIN")){
               gotPertinentCmd = true;
               handleAuthPlain();
            }
            else if (command.equals(COMMAND_AUTH_LOGIN) && inputString.toUpperCase().startsWith("AUTH CRAM-MD5")&&enableCramMd5){
                gotPertinentCmd = true;
                handleAuthCramMd5();
             }
            else if (command.equals(COMMAND_NOOP)){
               gotPertinentCmd = true;
               handleNoop();
            }
            else if (command.equals(COMMAND_RSET)){
               gotPertinentCmd = true;
               handleRset();
            }
            else if (command.equals(COMMAND_MAIL_FROM) && inputString.toUpperCase().startsWith("MAIL FROM:")){
               gotPertinentCmd = true;
               handleMailFrom();
            }
            else if (command.equals(COMMAND_RCPT_TO) && inputString.toUpperCase().startsWith("RCPT TO:")){
               gotPertinentCmd = true;
               while (inputString.endsWith("\\")){
                  String s = read(in);
                  if (s == null){
                     throw new RuntimeException("read null string");
                  }
                  inputString = inputString.substring(0, inputString.length()-1) + s;
               }
               handleRcpt();
            }
            else if (command.equals(COMMAND_DATA)){
               gotPertinentCmd = true;
               handleData();
            }
            else if (command.equals(COMMAND_STLS)){
               gotPertinentCmd = true;
               handleStartTLS();
            }
            else if (command.equals(VRFY)){
               gotPertinentCmd = true;
               handleVrfy();
            } 
            else if (command.equals(EXPN)){
               gotPertinentCmd = true;
               handleExpn();
            }
            else if (inputString.toUpperCase().startsWith("IPADDR:")){
               handleIpaddr();
            }
            else {
               gotPertinentCmd = true;
               handleUnknownCommand(command);
            }
         }
      }
      catch (CertificateException e){
      }
      catch (RuntimeException e){
      	// Strict-mode messages get a one-line log naming the sanitized offending command. Other
      	// runtime errors get a full stack trace only when the parent is verbose, or when the
      	// exception has no message.
      	inData = false;
      	if (MAX_RSET_WITHOUT_DATA_CODE.equals(e.getMessage()))
      		registerBadAuth();
      	else {
            if (e.getMessage() != null){
               if (MESSAGE_INVALID_COMMAND_STRICT.equals(e.getMessage()))
                  log(2, "unknown command [" + sanitizeString(errorCause) + "] from " + clientIp + " causes communication breakdown (in strict mode)");
               else if (MESSAGE_INVALID_AUTH_COMMAND_STRICT.equals(e.getMessage()))
                  log(2, "disabled auth command [" + sanitizeString(errorCause) + "] from " + clientIp + " causes communication breakdown (in strict mode)");
               else {
                  if (smtpServer != null && smtpServer.isVerbose())
                     log(3, "handleCommand runtime error", e);
                  else
                     log(3, "handleCommand runtime error : " + e.getMessage());
               }
            }
            else {
               log(3, "handleCommand runtime error", e);
            }
      	}
      }
      catch (SocketTimeoutException e){
         inData = false;
         log(2, "handleCommand socket timeout");
      }
      catch (SocketException e){
         inData = false;
         // A peer reset is logged at level 2. Other socket errors are logged at level 1.
         if ("Connection reset".equalsIgnoreCase(e.getMessage()))
            log(2, "handleCommand socket "+e.getMessage());
         else
            log(1, "handleCommand socket error : " + e.getMessage());
      }
      catch (Exception e){
         inData = false;
         log(1, "handleCommand general error", e);
      }
      finally{
         inData = false;
         try {socket.close();}catch(Exception e){}
         endConnection();
      }
   }
   
   // Clears the per-connection error records and the deferred-block flag. It runs once per session
   // from the finally block of handleCommand.
   protected void endConnection(){
      smtpErrors.clear();
      refusedRcpt.clear();
      gotPertinentCmd = false;
      blockIpToEhlo = false;
   }
   
   // full=false is used by RSET and drops only the current transaction: sender, recipients,
   // pipeline queue and DATA flags. Authentication, TLS, the HELO name and the IPADDR data stay in
   // place.
   protected void resetCommands(boolean full){
      fromAddress = null;
      fromDsn = null;
      externalResponse = null;
      pipeline.clear();
      
      resetRcpts();
      dataCommandReceived = false;
      dataCommandSent = false;
      errorCause = null;
      notificationAddress = null;
      
      if (full){
         lastCommand = NONE;
         inputString = null;
         isAuth = false;
         username = "";
         userpassword = "";
         ignored = false;
         tlsStarted = false;
         heloParameter = null;
         tlsProtocolUsed = null;
         tlsCipherUsed = null;
         numberOfRsetCommand = 0;
         origClientIp = null;
         origClientName = null;
         jeeboxClientIdentity = null;
      }
   }
   
   // Drops the recipients and their error records. MAIL FROM calls this too, so a new sender
   // always starts with no recipients.
   protected void resetRcpts(){
      toAddress = null;
      rcptToAddresses.clear();
      smtpErrors.clear();
      refusedRcpt.clear();
   }
   
   protected void startConnection () throws IOException {
      startConnection(true);
   }
   
   // Records the connection start time, opens the text streams on the current socket and sends the
   // 220 greeting, using welcomeMessage when it is non-empty. The reader uses the platform default
   // charset.
   protected void startConnection (boolean dolog) throws IOException {
      if (dolog && !StringUtility.isEmpty(displayName)){
         log(3, "startConnection " + displayName);
      }
      connectionTime = System.currentTimeMillis();
      out = new PrintWriter(socket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      
      String welcome = WELCOME_MESSAGE;
      if (!StringUtility.isEmpty(welcomeMessage))
         welcome = welcomeMessage;
      write(out, "220 " + welcome);
   }
   
   // Only replies 221. handleCommand breaks out of its loop after this, and its finally block
   // closes the socket.
   protected void handleQuit () throws IOException {
      lastCommand = QUIT;
      write(out, MESSAGE_DISCONNECT);
   }
   
   // For a deferred-blocked client, sends the refusal, closes the socket and leaves lastCommand
   // unchanged. The next read then fails and ends the session. Otherwise it answers with
   // myIdentity, or the local IP address when none is set, and allows AUTH or MAIL next.
   protected void handleHelo () throws IOException {
      if (blockIpToEhlo){
         boolean use521 = false;
         if (smtpServer != null)
            use521 = "true".equals(smtpServer.getSmtpOption("use521"));
         
         try {
            if (!use521)
               write(out, MESSAGE_SERVICE_NOT_AVAILABLE);
            else
               sendBlockedIpMessage(out, true);
            out.flush();
            out.close();
         }
         catch (Exception e){}
         finally {
            try {socket.close();} catch (Exception e){}
         }
         return;
      }
      
      String me = myIdentity;
      if (me == null)
         me = socket.getLocalAddress().getHostAddress();
      
      write(out, "250 " + me);
      lastCommand = HELO;
   }
   
   protected void handleEhlo () throws IOException {
   	// The HELO argument is kept even for a blocked client, so it is available to whatever runs
   	// after the session ends.
   	heloParameter = parseArgument(inputString);
   	if (blockIpToEhlo){
   		boolean use521 = false;
   		if (smtpServer != null)
   			use521 = "true".equals(smtpServer.getSmtpOption("use521"));

   		try {
   			if (!use521)
   				write(out, MESSAGE_SERVICE_NOT_AVAILABLE);
   			else
   				sendBlockedIpMessage(out, true);
   			out.flush();
   			out.close();
   		}
   		catch (Exception e){}
   		finally {
   			try {socket.close();} catch (Exception e){}
   		}
   		return;
   	}

   	String me = myIdentity;
   	if (me == null)
   		me = socket.getLocalAddress().getHostAddress();

   	// Each capability line uses "250-" and the final line "250 ". With maxSize 1048576, an
   	// extension list "8BITMIME", security 1 before TLS and a security value other than
   	// SECURITY_TLS, the lines are 250-host, 250-SIZE 1048576, 250-8BITMIME, 250-STARTTLS, 250-AUTH
   	// PLAIN LOGIN and 250 OK.
   	write(out, "250-" + me);
   	if (maxSize > 0)
   		write(out, "250-SIZE "+maxSize);
   	
   	// Extension names come from the parent's comma-separated header option and are echoed as
   	// given. Listing DSN there also sets enableDsn on this object, and addDsn stops DSN from being
   	// advertised twice.
   	boolean addDsn = false;
   	if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getSmtpHeader())){
   		String[] t = StringUtility.toArray(smtpServer.getSmtpHeader(), ",", true);
   		for (int i=0; i<t.length; i++){
   			write(out, "250-"+t[i]);
   			if (t[i].equalsIgnoreCase("DSN")){
   				addDsn = true;
   				if (!isEnableDsn())
   					setEnableDsn(true);
   			}
   		}
   	}
   	if (!addDsn && isEnableDsn())
   		write(out, "250-DSN");
   	
   	// STARTTLS is offered only while TLS has not started, because a second STARTTLS on a TLS
   	// socket is not meaningful.
   	if (security > 0 && !tlsStarted){
   		write(out, "250-STARTTLS");
   	}
      if (!authDisabled && (security != SmtpClient.SECURITY_TLS || tlsStarted)) { // with SECURITY_TLS, AUTH is only offered once TLS is started
      	write(out, "250-AUTH PLAIN LOGIN"+(enableCramMd5?" CRAM-MD5":""));
      }
      // The last line is "250 PIPELINING" in pipelining mode, so that capability doubles as the
      // end of the reply.
      String cmd = "OK";
      if (pipeliningMode)
         cmd = "PIPELINING";
      write(out, "250 "+cmd);
      lastCommand = EHLO;
   }
   
   // This is a hook that is empty here. It is called when AUTH is refused because it is disabled,
   // and when the RSET limit ends a session.
   protected void registerBadAuth(){
   	
   }
   
   // Runs the LOGIN exchange. Without an initial response, it prompts for the user name and then
   // the password, each as base64 in a 334 line. A valid initial response after "AUTH LOGIN" skips
   // the user-name prompt. Both values are base64-decoded before authUser checks them. On success,
   // lastCommand becomes RSET so MAIL FROM is accepted next. This also means a second AUTH needs a
   // new HELO or EHLO.
   protected void handleAuthLogin () throws IOException {
   	if (authDisabled){
   		errorCause = "AUTH LOGIN";
   		if (smtpServer!=null && smtpServer.isStrictMode()){
   			write(out, MESSAGE_INVALID_AUTH_COMMAND_STRICT);
   			throw new RuntimeException(MESSAGE_INVALID_AUTH_COMMAND_STRICT);
   		}
   		write(out, MESSAGE_AUTH_NOT_AVAILABLE);
   		registerBadAuth();
   		return;
   	}
   	
      if (security == SmtpClient.SECURITY_TLS && !tlsStarted){
         write(out, MESSAGE_STARTTLS_FIRST);
         return;
      }
      // AUTH is accepted only right after HELO or EHLO, which puts it before any transaction
      // starts.
      if (!(lastCommand == HELO || lastCommand == EHLO)){
         write(out, MESSAGE_COMMAND_ORDER_INVALID);
         return;
      }
      boolean userok = false;
      int length = 0;
      try {
      	// The text after the 10 characters of "AUTH LOGIN", trimmed, is the optional initial user
      	// name.
      	length = "AUTH LOGIN".length();
      	String parameter = inputString.substring(length).trim();
      	if (parameter.length() > 0) {
         	username = parameter;
         	// Response
         	try {
         		username = Base64Coder.decode(username);
         		userok = true;
         	}
         	catch (Exception ex) {
         		write(out, MESSAGE_AUTH_BAD);
         		username = "";
         	}
      	}
      }
      catch (Exception e){
      	log(1, "in auth-login for input-string [ "+inputString+" ]", e);
      }
      // This is reached when there was no initial response or it failed to decode. In the second
      // case the client has already received a 501 before the prompt.
      if (!userok) {
	      // Username
	      write(out, "334 " + Base64Coder.encode("Username:"));
	      username = read(in);
	      
	      // Response
	      try {
	         username = Base64Coder.decode(username);
	         userok = true;
	      }
	      catch (Exception ex) {
	         write(out, MESSAGE_AUTH_BAD);
	         username = "";
	      }
      }
      
      if (userok) {
         // Password
         write(out, "334 " + Base64Coder.encode("Password:"));
         // inPassword makes read log a placeholder instead of the password line.
         inPassword = true;
         userpassword = read(in);
         inPassword = false;
         
         // Response
         try {
            userpassword = Base64Coder.decode(userpassword);
         }
         catch (Exception ex) {
            write(out, MESSAGE_AUTH_BAD);
            userpassword = "";
            userok = false;
         }
         if (userok) {
	         if (authUser(username, userpassword)){
	            isAuth = true;
	            write(out, MESSAGE_AUTH_OK);
	            lastCommand = RSET;
	         }
	         else
	         	{
	            	// errorCause is appended directly after the 535 text. It can be filled by an
	            	// overriding authUser or left over from an earlier refused AUTH.
	            	String msg = MESSAGE_AUTH_KO;
	            	if (!StringUtility.isEmpty(errorCause))
	            		msg = msg + errorCause;
	           	write(out, msg); 
	          }
         }
      }
   }
   
   // Handles PLAIN with the credentials either on the command line or after an empty "334" prompt.
   // A client can cancel with "*". The decoded value is split on NUL bytes: three parts
   // (authorization id, user, password) use the last two, and two parts use both. Any other count
   // leaves username and userpassword as they were before this command.
   protected void handleAuthPlain () throws IOException {
   	if (authDisabled){
   		errorCause = "AUTH PLAIN";
   		if (smtpServer!=null && smtpServer.isStrictMode()){
   			write(out, MESSAGE_INVALID_AUTH_COMMAND_STRICT);
   			throw new RuntimeException(MESSAGE_INVALID_AUTH_COMMAND_STRICT);
   		}
   		write(out, MESSAGE_AUTH_NOT_AVAILABLE);
   		registerBadAuth();
   		return;
   	}
   	
      if (security == SmtpClient.SECURITY_TLS && !tlsStarted){
         write(out, MESSAGE_STARTTLS_FIRST);
         return;
      }
      if (!(lastCommand == HELO || lastCommand == EHLO)){
         write(out, MESSAGE_COMMAND_ORDER_INVALID);
         return;
      }
      String s = null;
      if (inputString.toUpperCase().equals("AUTH PLAIN")){
         write(out, "334");
         inPassword = true;
         s = read(in);
         inPassword = false;
         if ("*".equals(s)){
            write(out, "501 Authentication cancelled");
            s = null;
         }
      }
      else 
         s = inputString.substring(11);
      
      try {
         if (s != null){
            // split drops trailing empty strings but keeps a leading one, so "\0alice\0secret"
            // gives ["", "alice", "secret"] and the three-part branch picks alice and secret.
            String[] usernameandpassword = Base64Coder.decode(s).split("\0");
            if (usernameandpassword.length == 3) {
               username = usernameandpassword[1];
               userpassword = usernameandpassword[2];
            }
            else if (usernameandpassword.length == 2) {
               username = usernameandpassword[0];
               userpassword = usernameandpassword[1];
            }
         }
         if (authUser(username, userpassword)) {
            isAuth = true;
            write(out, MESSAGE_AUTH_OK);
            lastCommand = RSET;
         }
         else {
         	String msg = MESSAGE_AUTH_KO;
         	if (!StringUtility.isEmpty(errorCause))
         		msg = msg + errorCause;
         	write(out, msg); 
         }
      }
      catch (Exception ex) {
         write(out, MESSAGE_AUTH_BAD);
         username = "";
      }
   }
   
   // Runs CRAM-MD5 through the platform SASL server. The challenge from the first evaluateResponse
   // is sent base64-encoded. The client's base64 reply is decoded and evaluated, and ServerHandler
   // supplies the stored password for the user name the client sent. A mismatch makes
   // evaluateResponse throw or stay incomplete, and both give 535.
   protected void handleAuthCramMd5 () throws IOException {
   	if (authDisabled){
   		errorCause = "AUTH CRAM-MD5";
   		if (smtpServer!=null && smtpServer.isStrictMode()){
   			write(out, MESSAGE_INVALID_AUTH_COMMAND_STRICT);
   			throw new RuntimeException(MESSAGE_INVALID_AUTH_COMMAND_STRICT);
   		}
   		write(out, MESSAGE_AUTH_NOT_AVAILABLE);
   		registerBadAuth();
   		return;
   	}
   	
      if (security == SmtpClient.SECURITY_TLS && !tlsStarted){
         write(out, MESSAGE_STARTTLS_FIRST);
         return;
      }
      // The command must be exactly "AUTH CRAM-MD5", because this mechanism takes no initial
      // response.
      if (!(lastCommand == HELO || lastCommand == EHLO) || !inputString.toUpperCase().equals("AUTH CRAM-MD5")){
         write(out, MESSAGE_COMMAND_ORDER_INVALID);
         return;
      }
      String s = null;
      try {
    	  	ServerHandler serverHandler=new ServerHandler(this);
      		SaslServer ss = Sasl.createSaslServer("CRAM-MD5", "smtp", "JBSMTP", null, serverHandler);
      		byte[] challenge = ss.evaluateResponse(new byte[0]);
      		write(out, "334 " + new String(Base64Coder.encode(challenge)));
      		inPassword = true;
            s= read(in);
            inPassword = false;
            if ("*".equals(s)){
                write(out, "501 Authentication cancelled");
                s = null;
                return;
            }
            byte[] response = Base64Coder.decode(s.toCharArray());
      		try{
      			ss.evaluateResponse(response);
      			if (ss.isComplete()) {
      				isAuth = true;
      				write(out, MESSAGE_AUTH_OK);
      				lastCommand = RSET;
      			}
      			else {
      				String msg = MESSAGE_AUTH_KO;
                	if (!StringUtility.isEmpty(errorCause))
                		msg = msg + errorCause;
                	write(out, msg);
      			}
      		}
      		catch(Exception e){
      			String msg = MESSAGE_AUTH_KO;
      			if (!StringUtility.isEmpty(errorCause))
              		msg = msg + errorCause;
      			write(out, msg);
      		} 	
      }
      catch (Exception ex) {
    	  // Setup or decoding failures, including a null read at end of stream, are answered 501.
    	  ex.printStackTrace();
         write(out, MESSAGE_AUTH_BAD);
         username = "";
      }
   }
   // Answers the callbacks of the SASL server. Every authorization request is approved. The user
   // name is taken from the name the client sent, or from the default name. The password is looked
   // up through getUserPassword. When no password is found, the password callback is left unset.
   private static class ServerHandler implements CallbackHandler {
		SmtpConnection connection;
	    ServerHandler(SmtpConnection connection) { this.connection = connection; }
	    
		@Override
		public void handle(Callback[] cbs) throws IOException, UnsupportedCallbackException {
			 String clientuser=null;
	         PasswordCallback pc = null;
	         for(Callback cb:cbs){
	        	 if(cb instanceof AuthorizeCallback){
	            	AuthorizeCallback ac = (AuthorizeCallback) cb;
	            	ac.setAuthorized(true);
	        	 }else if(cb instanceof NameCallback){
	            	NameCallback nc = (NameCallback) cb;
	               if(!StringUtility.isEmpty(nc.getName())) {
	                  clientuser = nc.getName();
	               } else if(!StringUtility.isEmpty(nc.getDefaultName())) {
	                  clientuser = nc.getDefaultName();
	               }
	        	 }else if(cb instanceof PasswordCallback) {
	            	pc = (PasswordCallback) cb;
	         	}    
			}
			if(pc!=null&&clientuser!=null) {
            	String pwd = connection.getUserPassword(clientuser);
            	if(pwd!=null)
            		pc.setPassword(pwd.toCharArray());
         	}
		}
	}
   // A configured single account takes precedence, and its password is returned whatever name is
   // asked. Next comes the parent's own user store, unless disableZenvizoUser is set. Otherwise
   // the result is null.
   protected String getUserPassword(String user) {
      if (!StringUtility.isEmpty(this.user))
   		return password;
   	else if (smtpServer != null && !disableZenvizoUser)
   	   return smtpServer.getZenvizoUserPassword(user);

   	return null;
   }
   protected void handleNoop () throws IOException {
         write(out, MESSAGE_OK);
   }
   
   // Counts RSETs since the last DATA. With MAX_RSET_WITHOUT_DATA = 3, a third RSET in a row gets
   // 535 and the thrown exception ends the session. A DATA resets the count to 0 and sets
   // dataCommandSent, so the RSET straight after a DATA is never refused. That RSET then clears
   // dataCommandSent through resetCommands.
   protected void handleRset () throws IOException {

      numberOfRsetCommand++;
      if (MAX_RSET_WITHOUT_DATA > 0 && !dataCommandSent && numberOfRsetCommand >= MAX_RSET_WITHOUT_DATA){
          log(2, "535 Error: max number of rset command reached - get out ! [from "+clientIp+"]");
          write(out, MESSAGE_MAX_RSET_WITHOUT_DATA);
          throw new RuntimeException("RSET WITHOUT DATA");
      }
         
      resetCommands(false);
      write(out, MESSAGE_OK);
      lastCommand = RSET;
   }

   // In strict mode an unknown command ends the session after the reply. Otherwise the client gets
   // 500 with the command echoed and the session continues.
   protected void handleUnknownCommand(String command) throws IOException {
   	if (smtpServer!=null && smtpServer.isStrictMode()){
   		write(out, MESSAGE_INVALID_COMMAND_STRICT);
   		errorCause = command;
   		throw new RuntimeException(MESSAGE_INVALID_COMMAND_STRICT);
   	}
      write(out, MESSAGE_INVALID_COMMAND + command);
   }

   // Returns the TLS protocols to enable. The system property SMTP_SERVER_TLS_PROTO
   // (comma-separated, for example "TLSv1.2,TLSv1.3") wins over the server option tls-version
   // (semicolon-separated). null leaves the socket's own defaults.
   protected String[] getEnabledProtocols() {
   	if (System.getProperty("SMTP_SERVER_TLS_PROTO") != null){
         String[] protos = StringUtility.toArray(System.getProperty("SMTP_SERVER_TLS_PROTO"), ",", true);
         log(3, "SMTP_SERVER_TLS_PROTO="+StringUtility.ToString(protos, " - "));
         return protos;
   	}
   	else if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getServerOption("tls-version"))){
   		String[] protos = StringUtility.toArray(smtpServer.getServerOption("tls-version"), ";", true);
         log(3, "TLS_PROTO="+StringUtility.ToString(protos, " - "));
         return protos;
   	}
   	return null;
   }
   
   // Returns the cipher suites to enable, with the same precedence and separators as
   // getEnabledProtocols. null makes handleStartTLS fall back to the factory's default suites.
   protected String[] getEnabledCipherSuites() {
      if (System.getProperty("SMTP_SERVER_TLS_CIPHER_SUITES") != null){
         String[] suites = StringUtility.toArray(System.getProperty("SMTP_SERVER_TLS_CIPHER_SUITES"), ",", true);
         log(3, "SMTP_SERVER_TLS_CIPHER_SUITES="+StringUtility.ToString(suites, " - "));
         return suites;
      }
      else if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getServerOption("cipher-suites"))){
         String[] suites = StringUtility.toArray(smtpServer.getServerOption("cipher-suites"), ";", true);
         log(3, "CIPHER_SUITES="+StringUtility.ToString(suites, " - "));
         return suites;
      }
      return null;
   }
   // TLS debugging is turned on for this client when the configured list holds "all", ignoring
   // case, or the client's exact IP address.
   protected boolean isDebugTls(){
   	boolean debugTls = false;
    String[] dbg = DynamicConfigProperties.getQualifiedProperty("smtp.server.debug-tls-for-ip");
 	if (dbg != null){
 		for (int i=0; i<dbg.length; i++){
 			if ("all".equalsIgnoreCase(dbg[i]) || dbg[i].equals(clientIp)){
 				debugTls = true;
 				break;
 			}
 		}
 	}
 	return debugTls;
   }
   
   // Upgrades the live connection to TLS. It wraps the current socket in an SSLSocket, replies
   // 220, runs the handshake, then swaps in the new socket and streams and checks any client
   // certificate. A handshake or setup failure replies 454 and leaves the session on the plain
   // socket. A certificate rejected by processCertificates closes the connection unless client
   // authentication is only wanted. Every path first clears the TLS details of any earlier
   // attempt.
   protected void handleStartTLS () throws IOException, CertificateException {
   	tlsError = null;
   	tlsProtocolUsed = null;
   	tlsCipherUsed = null;
      try {
      	boolean debugTls = isDebugTls();
      	// With STARTTLS disabled on the parent, the command is refused and tlsStarted stays false.
      	if (smtpServer!=null && smtpServer.isStartTlsDisabled()){
         	write(out, "454 TLS temporarily unavailable due to internal reason");
    	 		return;
         }
         log(3, "Start TLS : clientMode=" + clientMode + " - needClientAuth=" + needClientAuth
               + " - wantClientAuth=" + wantClientAuth);
         log(3, "--> Sending certificate : "+smtpServer.getCertificateInfo(false));
         SSLSocketFactory sfact = getTLSSocketFactory();
         // The true flag means closing the SSLSocket also closes the plain socket underneath, so
         // later closes of socket release both.
         SSLSocket securedSocket = (SSLSocket) sfact.createSocket(socket, 
                                           socket.getInetAddress().getHostName(), 
                                           socket.getPort(), true);
         
         if (debugTls)
        	 log(3, "TLS supported cipher-suites : "+StringUtility.ToString(securedSocket.getSupportedCipherSuites(), " - "));
         
         String[] suites = getEnabledCipherSuites();
         if (suites != null && suites.length > 0)
            securedSocket.setEnabledCipherSuites(suites);
         else
            securedSocket.setEnabledCipherSuites(sfact.getDefaultCipherSuites());

         if (debugTls)
        	 log(3, "TLS enabled cipher-suites : " + StringUtility
        			 .ToString(securedSocket.getEnabledCipherSuites(), " - "));
         
         String[] protos = getEnabledProtocols();
         if (protos != null && protos.length > 0)
            securedSocket.setEnabledProtocols(protos);
         
         // clientMode true would make this end play the TLS client role during the handshake.
         securedSocket.setUseClientMode(clientMode);
         // In JSSE, setWantClientAuth and setNeedClientAuth override each other, so only one is
         // called: "want" takes precedence, and otherwise "need" follows needClientAuth.
         if (wantClientAuth)
            securedSocket.setWantClientAuth(true);
         else
            securedSocket.setNeedClientAuth(needClientAuth);
         
         // The 220 must go out on the plain stream before the handshake, because the client starts
         // negotiating only after reading it.
         write(out, MESSAGE_READY_START_TLS);
         log(3, "starting TLS handshake using TLS enabled protocols : " + StringUtility.ToString(securedSocket.getEnabledProtocols(), " - "));
         securedSocket.startHandshake();

         tlsProtocolUsed = securedSocket.getSession().getProtocol();
         tlsCipherUsed = securedSocket.getSession().getCipherSuite();
         
         log(3, "TLS handshake OK : version="+tlsProtocolUsed+" cipher="+tlsCipherUsed);
         
         // New streams are required after the swap. The old reader may hold bytes received before
         // the handshake, and reading through it would mix plain text into the TLS session.
         socket = securedSocket;
         out = new PrintWriter(socket.getOutputStream(), true);
         in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

         X509Certificate[] certs = null;
         try {
            try {
               // getPeerCertificates throws when the client sent no certificate. That is only
               // logged, and certs stays null, so the date and OCSP checks are skipped.
               certs = (X509Certificate[])
                  securedSocket.getSession().getPeerCertificates();
            }
            catch (Exception e){
              log(3, "getPeerCertificates error : " + e.toString());
            }
            if (certs != null)
               processCertificates(certs);
         }
         catch (RuntimeException e){
            if (!wantClientAuth){
               write(out, "454 TLS temporarily unavailable (" + e.getMessage() + ")");
               socket.close();
               throw new CertificateException(e.getMessage());
            }
            log (3, "want-client-auth but got "+e.getMessage()+" - continue");
         }
         // Once set, EHLO stops offering STARTTLS and offers AUTH, and startTlsFirst lets
         // transactions proceed.
         tlsStarted = true;
         log (3, "TLS connection started");
      }
      catch (CertificateException e){
         throw e;
      }
      catch (SSLHandshakeException e){
         tlsStarted = false;
         log (1, "TLS Handshake error : " + e.getMessage());
         tlsError = e.getMessage();
         write(out, MESSAGE_TLS_UNAVAILABLE);
      }
      catch (Exception e){
         tlsStarted = false;
         log (1, "TLS error", e);
         String msg = "";
         if (e.getCause()!=null && e.getCause() instanceof CertificateException){
         	msg = " ("+e.getCause().getMessage()+")";
         	tlsError = e.getCause().getMessage();
         }
         else
         	tlsError = e.getMessage();
         write(out, MESSAGE_TLS_UNAVAILABLE + msg);
      }
   }
   
   // Builds the socket factory used by handleStartTLS. With neither manager array set, the
   // platform default factory is used. A LazyTrustManager in the first trust slot selects
   // LazyTLSSocketFactory with the key managers. Otherwise a fresh "TLS" SSLContext is built from
   // the configured arrays.
   protected SSLSocketFactory getTLSSocketFactory() throws Exception {
   	SSLSocketFactory sfact;
      if (keyManager == null && trustManager == null) {
         sfact = (SSLSocketFactory) SSLSocketFactory.getDefault();
         log (3, "SSLSocketFactory = " + sfact.getClass().getName());
      }
      else if (trustManager != null && trustManager[0] instanceof LazyTrustManager) {
      	sfact = new LazyTLSSocketFactory(keyManager, debug);
      	log (3, "SSLSocketFactory = " + sfact.getClass().getName());
      }
      else {
         SSLContext sslcontext = SSLContext.getInstance("TLS");
         sslcontext.init(keyManager, trustManager, null);
         sfact = sslcontext.getSocketFactory();
      }
      return sfact;
   }
   
   // Checks the client's certificate chain after the handshake, with the leaf certificate at index
   // 0. It logs the chain, then optionally checks the validity dates and revocation. Any rejection
   // is thrown as a RuntimeException for handleStartTLS to handle.
   protected void processCertificates(X509Certificate[] certificates) {
   	
   	log(3, "SmtpConnection.processCertificates - certificates="+certificates);
   	boolean debugTls = isDebugTls();
      if (certificates != null && certificates.length > 0){
         if (!debugTls)
            log(3, "Received certificate : '" + certificates[0].getSubjectDN().getName()+"'");
         else {
         	for (int i=0 ;i<certificates.length; i++)
         	   log(3, "cert[" + i + "]=\n" + 
               CertificateUtility.viewCertificate(certificates[i], false, false));
         }
      }
      // This runs only when the server option checkCertDate is "true". A notAfter in the past or a
      // notBefore in the future is rejected, and the message gives the date as dd/MM/yyyy, for
      // example "certificate is expired (31/12/2020)".
      if (smtpServer != null && "true".equals(smtpServer.getServerOption("checkCertDate"))) {
         try {
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            X509Certificate userCert = certificates[0];
            if (userCert.getNotAfter().before(now)) {
               log(1, "certificate is expired (" + sdf.format(userCert.getNotAfter()) + ")");
               throw new RuntimeException("certificate is expired (" + sdf.format(userCert.getNotAfter()) + ")");
            }
            if (userCert.getNotBefore().after(now)) {
               log(1, "certificate is not valid yet (" + sdf.format(userCert.getNotBefore()) + ")");
               throw new RuntimeException("certificate is not valid yet (" + sdf.format(userCert.getNotBefore()) + ")");
            }
            log(3, "certificate is valid (not-before " + sdf.format(userCert.getNotBefore()) + " / not-after " + sdf.format(userCert.getNotAfter()) + ")");
         }
         catch (RuntimeException e) {
            throw e;
         }
         catch (Exception e) {
            throw new RuntimeException("checking certificate date", e);
         }
      }
      if (smtpServer != null &&!StringUtility.isEmpty(smtpServer.getServerOption("ocsp"))) {
         String ocspUrl = smtpServer.getServerOption("ocsp");
         X509Certificate userCert = certificates[0];
         // The issuer is the second certificate of the presented chain. When the client sent only
         // its own certificate, the matching trusted issuer is used instead. Both are passed to
         // OCSP.check, as issuer and as responder certificate.
         X509Certificate caCert = certificates.length > 1 ? certificates[1] : getTrustedIssuer(userCert);
         try {
            long t0 = System.currentTimeMillis();
            OCSP.RevocationStatus ocsp = OCSP.check(userCert, caCert, URI.create(ocspUrl), caCert, new Date());
            OCSP.RevocationStatus.CertStatus certStatus = ocsp.getCertStatus();
            log(3, "checking certificate thru OSCP " + ocspUrl + " returns status ["+certStatus+"] (in " + (System.currentTimeMillis() - t0) + " ms.)");
            // Only a REVOKED status rejects the certificate. GOOD and UNKNOWN both pass.
            if (certStatus == OCSP.RevocationStatus.CertStatus.REVOKED)
               throw new RuntimeException("certificate is revoked");
         }
         catch (CertPathValidatorException e) {
            log(1, "error checking OSCP using URL " + ocspUrl+" : "+e.getMessage());
            if (e.getMessage() != null && !e.getMessage().contains("INTERNAL_ERROR")) {
               log(3, "userCert=\n" + CertificateUtility.viewCertificate(userCert, false, false));
               log(3, "caCert=\n" + CertificateUtility.viewCertificate(caCert, false, false));
            }
            if (e.getMessage() != null && e.getMessage().contains("INTERNAL_ERROR"))
               return;
            throw new RuntimeException("error checking OSCP using URL " + ocspUrl, e);
         }
         catch (Exception e) {
            log(1, "error checking OSCP using URL " + ocspUrl+" : "+e.getMessage());
            if (e.getMessage() != null && !e.getMessage().contains("INTERNAL_ERROR")) {
               log(3, "userCert=\n" + CertificateUtility.viewCertificate(userCert, false, false));
               log(3, "caCert=\n" + CertificateUtility.viewCertificate(caCert, false, false));
            }
            if (e.getMessage() != null && e.getMessage().contains("INTERNAL_ERROR"))
               return;
            throw new RuntimeException("error checking OSCP using URL " + ocspUrl, e);
         }
      }
   }
   
   /**
    * The certificate of the issuer of cert among those that the trust managers of the TLS handshake
    * accept (the platform's when none is set), for a client that presents only its own certificate;
    * null if none matches.
    */
   protected X509Certificate getTrustedIssuer(X509Certificate cert) {
      TrustManager[] managers = trustManager;
      try {
         // A null KeyStore makes the factory load the platform's default trust store, so the
         // issuer is looked up among the default trusted roots when no managers were configured.
         if (managers == null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            managers = tmf.getTrustManagers();
         }
      }
      catch (GeneralSecurityException e) {
         throw new RuntimeException("reading the trusted certificates", e);
      }
      for (int i = 0; i < managers.length; i++) {
         if (managers[i] instanceof X509TrustManager) {
            X509Certificate[] issuers = ((X509TrustManager) managers[i]).getAcceptedIssuers();
            // Certificates are matched by comparing the trusted certificate's subject with the
            // client certificate's issuer name. The first match is returned.
            for (int j = 0; j < issuers.length; j++)
               if (issuers[j].getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
                  return issuers[j];
         }
      }
      return null;
   }
   
   // Starts a transaction. It checks the TLS and authentication requirements and the command
   // order, then parses the sender and an optional SIZE or RET option. It normalizes an IDN
   // domain, validates the address format, drops earlier recipients, and finally replies or queues
   // the reply for pipelining.
   protected void handleMailFrom () throws IOException {
      if (startTlsFirst("mailFrom")) {
         write(out, MESSAGE_STARTTLS_FIRST);
         return;
      }
      if (mustAuth && !isAuth) {
         write(out, MESSAGE_AUTH_REQUIERED);
         return;
      }
      
      // NONE is allowed, so MAIL FROM works even without a prior HELO or EHLO.
      if (!pipeliningMode && !(lastCommand == HELO || lastCommand == EHLO || lastCommand == NONE || lastCommand == RSET)) {
         write(out, MESSAGE_COMMAND_ORDER_INVALID);
         return;
      }
      
      fromAddress = parseAddress(inputString.substring(10)).trim();
      int fromSize = 0;
      try {
      	// SMTP service extension for message size declaration (RFC 1870) : mail from:<sender> SIZE=<size>
      	int sep = inputString.substring(10).indexOf("> ");
      	if (sep > 0){
      		String fromOptions = inputString.substring(10).substring(sep+2).trim();
      		if (fromOptions.toUpperCase().startsWith("SIZE=")){
      			String size = fromOptions.substring(5);
      			int sp = size.indexOf(' ');
      			if (sp > 0)
      				size = size.substring(0, sp);
					fromSize = Integer.parseInt(size);
      		} 
      		else if (fromOptions.toUpperCase().startsWith("RET="))
      			fromDsn = fromOptions;
      	}
      } catch (Exception e){
    	  log(2, "MSD parse error for '"+inputString.substring(10)+"'", e);
      }
      
      // With IDN enabled, the domain is converted to Unicode, decomposed, and stripped of
      // combining marks. A domain written "café.example" becomes "cafe.example". The local part is
      // kept as is. A failure keeps the address unchanged.
      if (smtpServer != null && smtpServer.isEnableIdn()) {
         int at = fromAddress.indexOf('@');
         if (at > 0) {
            try {
               String adname = fromAddress.substring(0, at);
               String addom = fromAddress.substring(at + 1);
               addom = java.text.Normalizer.normalize(IDN.toUnicode(addom), java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
               fromAddress = adname + "@" + addom;
            }
            catch (Exception e) {
               log(1, "IDN normalization for '" + fromAddress + "'", e);
            }
         }
      }
      
      // The null sender is not format-checked. Any other address must parse as an InternetAddress,
      // or it gets 550 with the parser's message.
      if (!StringUtility.isEmpty(fromAddress)) {
         String parseError = checkAddress(fromAddress);
         if (parseError != null) {
            log(1, "address format error : " + parseError);
            write(out, "550 Adresse rejetee : " + parseError);
            return;
         }
      }
      
      // Recipients are dropped before validation, so a refused MAIL FROM also leaves no recipients
      // from an earlier transaction.
      resetRcpts();
      
      String rep = mailFromValidation(true);
      if (rep == null) {
      	// A declared size larger than maxSize is refused up front, for example SIZE=20000000
      	// against maxSize 10485760. lastCommand is not advanced, so RCPT is then refused as out of
      	// order.
      	if (fromSize > 0 && maxSize > 0 && fromSize > maxSize){
      		write(out, MESSAGE_MESSAGE_TOO_LARGE);
      		return;
      	}
      	  
         lastCommand = MAIL_FROM;
         if (!pipeliningMode) {
            write(out, MESSAGE_OK);
         }
         else {
            String[] x = new String[2];
            x[0] = inputString;
            x[1] = MESSAGE_OK;
            pipeline.add(x);
         }
      }
      else {
         if (!pipeliningMode) {
            write(out, rep);
         }
         else {
            String[] x = new String[2];
            x[0] = inputString;
            x[1] = rep;
            pipeline.add(x);
         }
      }
   }
   
   // Returns null to accept the sender or the reply text to refuse it. Here only a non-empty
   // address without '@' is refused: "bob" gets "504 <bob>: Sender address rejected: need
   // fully-qualified address".
   protected String mailFromValidation (boolean fromMailFrom) {
      int at = fromAddress.indexOf('@');
      if (at == -1 && fromAddress.length() > 0)
         return MESSAGE_INVALID_FROM_ADDRESS.replaceAll("%s", fromAddress.trim());
      return null;
   }
   
   // Adds one recipient. It checks TLS, authentication and order, parses the address and its
   // option, normalizes and validates it, and asks acceptEmailAddress for a code. A refusal gets
   // the reply for that code. An acceptance is checked for greylisting, mapped through aliases,
   // and counted against maxRcptTo. Refusals are recorded in refusedRcpt with their reply, except
   // the relay-denied default, which goes to smtpErrors.
   protected void handleRcpt () throws IOException {
      if (startTlsFirst("rcpt")) {
         smtpErrors.add("RCPT-TO : " + MESSAGE_STARTTLS_FIRST);
         write(out, MESSAGE_STARTTLS_FIRST);
         return;
      }
      if (mustAuth && !isAuth) {
         smtpErrors.add("RCPT-TO : " +  MESSAGE_AUTH_REQUIERED);
         write(out, MESSAGE_AUTH_REQUIERED);
         return;
      }
      
      ignored = false;
      
      // RCPT is allowed only after MAIL FROM or another RCPT, unless pipelining defers all order
      // checks.
      if (!pipeliningMode && !(lastCommand == MAIL_FROM || lastCommand == RCPT_TO)) {
         smtpErrors.add("RCPT-TO : " + MESSAGE_COMMAND_ORDER_INVALID);
         write(out, MESSAGE_COMMAND_ORDER_INVALID);
         return;
      }
      String rcptTo = parseAddress(inputString.substring(8)).trim();
      String rcptToOption = getRcpToOption(inputString.substring(8));
      
      int at = rcptTo.indexOf('@');
      // An address without '@' is refused before acceptEmailAddress is called, which relies on '@'
      // being present.
      if (at == -1) {
         String s = MESSAGE_INVALID_RCPT_ADDRESS.replaceAll("%s", rcptTo);
         refusedRcpt.put(rcptTo, s);
         if (!pipeliningMode) {
            write(out, s);
         }
         else {
            String[] x = new String[2];
            x[0] = inputString;
            x[1] = s;
            pipeline.add(x);
         }
         return;
      }
      
      if (smtpServer != null && smtpServer.isEnableIdn()) {
         try {
            String adname = rcptTo.substring(0, at);
            String addom = rcptTo.substring(at + 1);
            addom = java.text.Normalizer.normalize(IDN.toUnicode(addom), java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
            rcptTo = adname + "@" + addom;
         }
         catch (Exception e) {
            log(1, "IDN normalization for '" + rcptTo + "'", e);
         }
      }
      
      String parseError = checkAddress(rcptTo);
      if (parseError != null) {
         log(1, "address format error : " + parseError);
         write(out, "550 Adresse rejetee : " + parseError);
         return;
      }
      
      int ret = acceptEmailAddress(rcptTo, true);
      if (ret != ADDR_ACCEPTED && ret != ADDR_TEMPORARY_ACCEPTED) {
         // This branch applies when a single account is configured. A refused recipient gets the
         // 554 authentication reply when authentication is required and missing. Otherwise it gets
         // the reply for its code. A code not listed here, such as ADDR_RELAY_REFUSED, is answered
         // 250 and the recipient is added.
         if (user != null) {
            if (!isAuth && mustAuth) {
               String s = MESSAGE_USER_NOT_AUTH.replaceAll("%s", rcptTo);
               refusedRcpt.put(rcptTo, s);
               write(out, s);
            }
            else if (ret == ADDR_REFUSED) {
               refusedRcpt.put(rcptTo, MESSAGE_USER_NOT_LOCAL);
               if (!pipeliningMode) {
                  write(out, MESSAGE_USER_NOT_LOCAL);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_USER_NOT_LOCAL;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_SUSPENDED) {
               refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_SUSPENDED);
               if (!pipeliningMode) {
                  write(out, MESSAGE_ADDRESS_SUSPENDED);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_ADDRESS_SUSPENDED;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_DELETED) {
               refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_DELETED);
               if (!pipeliningMode) {
                  write(out, MESSAGE_ADDRESS_DELETED);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_ADDRESS_DELETED;
                  pipeline.add(x);
               }
            }
            else if (ret == USER_QUOTA_EXCEEDED) {
               refusedRcpt.put(rcptTo, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
               if (!pipeliningMode) {
                  write(out, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_MAILBOX_QUOTA_EXCEEDED;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_NO_MSS_REFUSED) {
               String domain = rcptTo.substring(at + 1);
               String answer = MESSAGE_DOMAIN_NOT_MSS.replaceAll("%s", domain);
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_NO_APICRYPT_REFUSED) {
                String domain = rcptTo.substring(at + 1);
                String answer = MESSAGE_DOMAIN_NOT_APICRYPT.replaceAll("%s", domain);
                refusedRcpt.put(rcptTo, answer);
                if (!pipeliningMode) {
                   write(out, answer);
                }
                else {
                   String[] x = new String[2];
                   x[0] = inputString;
                   x[1] = answer;
                   pipeline.add(x);
                }
             }
            else if (ret == ADDR_NO_MSS_REFUSED_NOTIFICATION) {
            	String domain = rcptTo.substring(at + 1);
            	if (notificationAddress == null) notificationAddress="";
               String answer = MESSAGE_DOMAIN_NOT_MSS_NOTIFICATION.replaceAll("%s", domain).replaceAll("%n", notificationAddress);
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_MSS_REFUSED) {
               String domain = rcptTo.substring(at + 1);
               String fromDomain = fromAddress;
               at = fromAddress.indexOf('@');
               if (at > 0)
                  fromDomain = fromAddress.substring(at + 1);
               String answer = MESSAGE_DOMAIN_MSS_NOT_ALLOWED.replaceAll("%s", domain).replaceAll("%f", fromDomain);
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_REFUSED_EXTERNAL) {
               String answer = externalResponse;
               if (StringUtility.isEmpty(answer))
                  answer = MESSAGE_EHLO_ERROR;
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else {
               if (!pipeliningMode) {
                  write(out, MESSAGE_OK);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_OK;
                  pipeline.add(x);
               }
               lastCommand = RCPT_TO;
               if (toAddress == null || toAddress.length() == 0)
                  toAddress = rcptTo;
               else
                  toAddress += ("," + rcptTo);
               rcptToAddresses.add(new String[]{rcptTo, rcptToOption});
            }
         }
         else if (blackHole) {
            write(out, MESSAGE_OK);
            lastCommand = RCPT_TO;
            ignored = true;
            log(3, "address refused - but we are in black-hole mode ;-)");
            if (toAddress == null || toAddress.length() == 0)
               toAddress = rcptTo;
            else
               toAddress += ("," + rcptTo);
         }
         else {
            if (ret == ADDR_REFUSED) {
               refusedRcpt.put(rcptTo, MESSAGE_USER_NOT_LOCAL);
               if (!pipeliningMode) {
                  write(out, MESSAGE_USER_NOT_LOCAL);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_USER_NOT_LOCAL;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_SUSPENDED) {
               refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_SUSPENDED);
               if (!pipeliningMode) {
                  write(out, MESSAGE_ADDRESS_SUSPENDED);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_ADDRESS_SUSPENDED;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_DELETED) {
               refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_DELETED);
               if (!pipeliningMode) {
                  write(out, MESSAGE_ADDRESS_DELETED);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_ADDRESS_DELETED;
                  pipeline.add(x);
               }
            }
            else if (ret == USER_QUOTA_EXCEEDED) {
               refusedRcpt.put(rcptTo, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
               if (!pipeliningMode) {
                  write(out, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_MAILBOX_QUOTA_EXCEEDED;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_NO_MSS_REFUSED) {
               String domain = rcptTo.substring(at + 1);
               String answer = MESSAGE_DOMAIN_NOT_MSS.replaceAll("%s", domain);
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_NO_APICRYPT_REFUSED) {
            	String domain = rcptTo.substring(at + 1);
            	String answer = MESSAGE_DOMAIN_NOT_APICRYPT.replaceAll("%s", domain);
            	refusedRcpt.put(rcptTo, answer);
            	if (!pipeliningMode) {
            		write(out, answer);
            	}
            	else {
            		String[] x = new String[2];
            		x[0] = inputString;
            		x[1] = answer;
            		pipeline.add(x);
            	}
            }
            else if (ret == ADDR_NO_MSS_REFUSED_NOTIFICATION) {
            	String domain = rcptTo.substring(at + 1);
            	if (notificationAddress == null) notificationAddress="";
               String answer = MESSAGE_DOMAIN_NOT_MSS_NOTIFICATION.replaceAll("%s", domain).replaceAll("%n", notificationAddress);
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_MSS_REFUSED) {
               String domain = rcptTo.substring(at + 1);
               String fromDomain = fromAddress;
               at = fromAddress.indexOf('@');
               if (at > 0)
                  fromDomain = fromAddress.substring(at + 1);
               String answer = MESSAGE_DOMAIN_MSS_NOT_ALLOWED.replaceAll("%s", domain).replaceAll("%f", fromDomain);
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else if (ret == ADDR_REFUSED_EXTERNAL) {
               String answer = externalResponse;
               if (StringUtility.isEmpty(answer))
                  answer = MESSAGE_EHLO_ERROR;
               refusedRcpt.put(rcptTo, answer);
               if (!pipeliningMode) {
                  write(out, answer);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = answer;
                  pipeline.add(x);
               }
            }
            else {
               // Any refusal code without its own reply, ADDR_RELAY_REFUSED included, is answered
               // "550 Relaying denied" naming the recipient's domain.
               String msg = MESSAGE_RELAYING_DENIED_DETAIL.replaceAll("%s", rcptTo.substring(at + 1));
               smtpErrors.add("RCPT-TO ["+rcptTo+"] : "+msg);
               if (!pipeliningMode) {
                  write(out, msg);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = msg;
                  pipeline.add(x);
               }
            }
         }
      }
      else {
         // A greylisted recipient gets 451, and the thrown exception ends the whole session rather
         // than only this recipient.
         if (isGreyListed(fromAddress, rcptTo)) {
            refusedRcpt.put(rcptTo, MESSAGE_GREY_LISTED);
            write(out, MESSAGE_GREY_LISTED);
            throw new RuntimeException(rcptTo+" grey listed");
         }
         
         // The recipient is replaced by its alias target when the parent defines one, and that
         // replacement is what is stored and counted.
         rcptTo = getEmailsFromAliases(rcptTo);
         
         boolean acceptRcpt = false;
         // The first recipient is always admitted. Each later one is appended first, so
         // acceptMultipleRcpt can count it, and removed again if refused. With maxRcptTo 2, the
         // third recipient gets "550 maximum number of allowed recipient address (2) reached".
         // With maxRcptTo 1, the second gets MESSAGE_MULTIPLE_RCPT_DENIED.
         if (StringUtility.isEmpty(toAddress)) {
            toAddress = rcptTo;
            acceptRcpt = true;
         }
         else {
            String previousToAddress = toAddress;
            toAddress += ("," + rcptTo);
            acceptRcpt = acceptMultipleRcpt();
            if (!acceptRcpt)
               toAddress = previousToAddress;
         }
         
         if (acceptRcpt) {
            rcptToAddresses.add(new String[]{rcptTo, rcptToOption});
            // ADDR_TEMPORARY_ACCEPTED receives the same 250 as ADDR_ACCEPTED.
            if (ret == ADDR_ACCEPTED) {
               if (!pipeliningMode) {
                  write(out, MESSAGE_OK);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_OK;
                  pipeline.add(x);
               }
            }
            else {
               if (!pipeliningMode) {
                  write(out, MESSAGE_OK);
               }
               else {
                  String[] x = new String[2];
                  x[0] = inputString;
                  x[1] = MESSAGE_OK;
                  pipeline.add(x);
               }
            }
            lastCommand = RCPT_TO;
         }
         else {
            String msg;
            if (maxRcptTo == 1) {
               msg = MESSAGE_MULTIPLE_RCPT_DENIED;
            }
            else {
               msg = MESSAGE_MAX_MULTIPLE_RCPT_REACHED.replaceAll("%s", "" + maxRcptTo);
            }
            refusedRcpt.put(rcptTo, msg);
            if (!pipeliningMode) {
               write(out, msg);
            }
            else {
               String[] x = new String[2];
               x[0] = inputString;
               x[1] = msg;
               pipeline.add(x);
            }
         }
      }
   }
   
   // Counts the comma-separated entries of toAddress, so an alias target that itself holds commas
   // counts once per part. A limit of 0 or less, or a failure while splitting, admits the
   // recipient.
   protected boolean acceptMultipleRcpt() {
      if (maxRcptTo > 0) {
         try {
            String[] rcpt = StringUtility.toArray(toAddress, ",", true);
            return (rcpt.length <= maxRcptTo);
         }
         catch (Exception e) {
            
         }
      }
      return true;
   }

   // This runs before DATA is accepted and returns a refusal text, or null to continue. It applies
   // only when the parent option mss-proxy is "true". Each recipient is classified by the parent's
   // mail checker, which is created and initialized on first use and then kept on the parent. A
   // mix of accepted and non-accepted recipients is refused.
   protected String processPreData() throws IOException {
   	if (smtpServer != null && "true".equals(smtpServer.getServerOption("mss-proxy"))) {
   		int nbMssMail = 0;
   		String[] rcpt = StringUtility.toArray(toAddress, ",", true);
   		if (smtpServer.getMssEmailChecker() == null) {
   			smtpServer.setMssEmailChecker(new MssanteEmailAccepter());
   			smtpServer.getMssEmailChecker().initialize();
   		}
   		StringBuilder mss = new StringBuilder();
   		StringBuilder nomss = new StringBuilder();
   		for (int i = 0; i < rcpt.length; i++) {
   			if (smtpServer.getMssEmailChecker().acceptRcpt(rcpt[i]) == SmtpConnection.ADDR_ACCEPTED) {
   				nbMssMail++;
   				if (mss.length() > 0)
   					mss.append(",");
   				mss.append(rcpt[i]);
   			}
   			else {
   				if (nomss.length() > 0)
   					nomss.append(",");
   				nomss.append(rcpt[i]);
   			}
   		}
   		if (nbMssMail > 0 && nbMssMail != rcpt.length){
   			return "550: Envoi interdit vers des destinataires MSSante ("+mss.toString()+") et non-MSSante ("+nomss.toString()+")";
   		}
   		// When every recipient is accepted, the message goes to the secondary agent. The
   		// check-account option, if present, then names a plugin built from the option text with
   		// ';' turned into ',' and quotes into double quotes.
   		useSecondaryMtaAgent = (nbMssMail == rcpt.length);
    		if (useSecondaryMtaAgent && smtpServer.getServerOption("check-account") != null) {
    			try {
    				String s = smtpServer.getServerOption("check-account").replace(';', ',').replace('\'', '"');
    				HttpAccountPlugin plugin = (HttpAccountPlugin)BeanProperties.GetInitializedObject(s);
    				plugin.setCaller(smtpServer);
    	    			
    				String account = fromAddress;
    				int at = account.indexOf('@');
    				if (at > 0) account=account.substring(0, at); 
    				account = account + "@" + smtpServer.getSecondaryMtaAgent().getFromDomain();
    				
    				log(3, "checking existence of account '"+account+"' on MSSPRO server");
    				boolean b = plugin.exists(account);
    				if (b)
    					return null;
    				else
    					return "550: le compte exp\u00e9diteur '"+account+"' n'est pas d\u00e9fini sur le serveur MSSPRO"; 
    			}
    			catch (Exception e) {
    				log(1, "processPreData", e);
    			}
    		}
   	}
   	return null;
   }
   
   // Receives the message. It checks TLS, authentication and processPreData, writes any queued
   // pipelined replies, then opens a temporary file and replies 354. The body is read until a line
   // holding only ".". Trace headers, size limits and mandatory headers are applied, then the file
   // is processed, decrypted or deleted, and the final reply is sent.
   protected void handleData () throws IOException {
      if (startTlsFirst("data")) {
         smtpErrors.add("DATA : " + MESSAGE_STARTTLS_FIRST);
         write(out, MESSAGE_STARTTLS_FIRST);
         return;
      }
      if (mustAuth && !isAuth) {
         smtpErrors.add("DATA : " + MESSAGE_AUTH_REQUIERED);
         dataCommandResponse = MESSAGE_AUTH_REQUIERED;
         write(out, MESSAGE_AUTH_REQUIERED);
         return;
      }
      dataCommandReceived = true;
      // useSecondaryMtaAgent is cleared first so a value from an earlier transaction cannot reach
      // this message's processor call.
      useSecondaryMtaAgent = false; // may be set by processPreData()

      String errorMessage = processPreData();
      if (errorMessage != null) {
      	log(3, "processPreData returns '"+errorMessage+"'");
         write(out, errorMessage);
         return;
      }
      
      if (pipeliningMode) {
         boolean atLeastOneRcptOk = false;
         for (int i = 0; i < pipeline.size(); i++) {
            String addr = ""; String what  = "";
            if (pipeline.get(i)[0].toUpperCase().startsWith("MAIL FROM:")) {
            	what = "sender";
            	addr = pipeline.get(i)[0].substring(10).trim() + " ";
            }
            else if (pipeline.get(i)[0].toUpperCase().startsWith("RCPT TO:")) {
            	what = "recipient";
                addr = pipeline.get(i)[0].substring(8).trim() + " ";
                if (MESSAGE_OK.equals(pipeline.get(i)[1]))
                   atLeastOneRcptOk = true;
            }

            String code = pipeline.get(i)[1];
            String msg = "";
            int sp = code.indexOf(' ');
            if (sp > 0) {
               msg = code.substring(sp+1);
               code = code.substring(0, sp);
               if (addr.length() > 0 && msg.indexOf(addr) != -1)
                  addr = "";
            }
            dataCommandResponse = code+" "+what+" "+addr+msg;
            write(out, code+" " + what + " " + addr + msg);
         }
         pipeline.clear();
         if (!atLeastOneRcptOk) {
            dataCommandResponse = MESSAGE_NO_VALID_RCPT_GIVEN;
            write(out, MESSAGE_NO_VALID_RCPT_GIVEN);
            return;
         }
      }
      
      // Without pipelining, DATA is accepted only directly after an accepted RCPT. Otherwise it is
      // answered 503.
      if (pipeliningMode || lastCommand == RCPT_TO) {
         allRcpt = SmtpClient.getDomains(toAddress);
         File file;
         PrintWriter pw = null;
         // The file is named smtp_*.eml and placed in the configured directory, or in the platform
         // temporary directory. 354 is sent only after the file is open. On failure the client
         // gets 554 and the rethrown IOException ends the session.
         try {
            if (this.directory != null)
               file = File.createTempFile("smtp_", ".eml", this.directory);
            else
               file = File.createTempFile("smtp_", ".eml");
            pw = new PrintWriter (file);
            write(out, MESSAGE_SEND_DATA);
         }
         catch (IOException e) {
            dataCommandResponse = MESSAGE_DATA_FAILED + " (" + e.getMessage() + ")";
            write(out, MESSAGE_DATA_FAILED + " (" + e.getMessage() + ")");
            throw e;
         }
         
         String ip = clientIp;
         if (!StringUtility.isEmpty(origClientIp))
            ip = origClientIp;
         if (addSmtpHeaders || addZenvizoSmtpHeaders) {
            if (StringUtility.isEmpty(smtpHeaderPrefix))
               smtpHeaderPrefix = "X-Zenvizo";
            if (addZenvizoSmtpHeaders)
               pw.println(smtpHeaderPrefix+"-MAIL-FROM" + ": " + fromAddress);
            if (addSmtpHeaders && !StringUtility.isEmpty(returnPathHeader))
               pw.println(returnPathHeader + ": " + fromAddress);
            if (addZenvizoSmtpHeaders)
               pw.println(smtpHeaderPrefix+"-RCPT-TO" + ": " + toAddress);
            if (addSmtpHeaders && !StringUtility.isEmpty(delivredToHeader))
               pw.println(delivredToHeader + ": " + toAddress);
            if (addZenvizoSmtpHeaders)
               pw.println(smtpHeaderPrefix+"-From" + ": " + ip);
            if (addSmtpHeaders && !StringUtility.isEmpty(receivedHeader))
               pw.println(receivedHeader + ": from " + ip);
         }
         if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getAdditionalHeaders())) {
            try {
               String[] list = StringUtility.toArray(smtpServer.getAdditionalHeaders(), ",", true);
               for (int i=0; i<list.length; i++) {
                  int eq = list[i].indexOf('=');
                  if (eq > 0) {
                     String hname = list[i].substring(0, eq);
                     String hvalue = list[i].substring(eq+1);
                     if (hvalue.indexOf("%d") >= 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        hvalue = hvalue.replaceAll("%d", sdf.format(new Date()));
                     }
                     if (hvalue.indexOf("%ip") >= 0)
                        hvalue = hvalue.replaceAll("%ip", ip);
                     pw.println(hname+": "+hvalue);
                  }
               }
            }
            catch (Exception e) {
               log (1, "processing additional headers '" + smtpServer.getAdditionalHeaders() + "'", e);
            }
         }
         
         // bytes counts each stored line plus 2 for the CRLF that readLine removed, which matches
         // the size on the wire. A 998-character line adds 1000.
         int bytes = 0;
         String str;
         // debug is off during the body and restored afterwards, so a large message does not flood
         // the fallback debug writer.
         boolean old = debug;
         debug = false;
         String error = null;
         
         inData = true;
         boolean traceHeaders = "true".equals(DynamicConfigProperties.getProperty("smtp.server.trace-headers"));
         boolean inHeader = true;
         String cryptedMailHeader = null;
         String messageId = null;
         String dateHeader = null;
         String subject = null;
         String[] mandatoryHeaders = null;
         if (smtpServer!=null)
             mandatoryHeaders = StringUtility.toArray(smtpServer.getServerOption("mandatory-headers"), ";"); 
         HashMap<String, String> mandatoryHeadersValues = new HashMap();
         
         try {
         // The lone "." ends the body, and a leading dot is removed from any other line, so "..x"
         // is stored as ".x". End of stream also ends the loop, and the lines read so far are then
         // handled as the message.
         while((str = read(in)) != null) {
            if(".".equals(str))
               break;
            if (str.startsWith("."))
               str = str.substring(1);
            bytes += (str.length() + 2); // The 2 is for CRLF, which is in original message
            // Past maxSize, lines are still read to the end marker but no longer stored, and a
            // single 552 is sent at the first overflow. With maxSize 1000, the line that brings
            // bytes to 1002 triggers "552 Message size (1002) exceeds fixed maximum message size
            // (1000)".
            if(maxSize <= 0 || (maxSize > 0 && bytes <= maxSize)) {
             	boolean logged = false;
             	if (inHeader && str.toLowerCase().startsWith("message-id:")) {
                  log(3, "<-- [" + str+"]");
                  logged = true;
               }
                else if (inHeader && str.startsWith("X-Zenvizo-Encrypted-Mail")) {
                  log(3, "<-- [" + str+"]");
                  logged = true;
               }
                else if (inHeader && str.startsWith("X-ZENVIZO-MAIL-PLUGIN")) {
                   log(3, "<-- [" + str+"]");
                   logged = true;
                }
                else if (inHeader && str.startsWith("X-RPPS-FROM")) {
                 	log(3, "<-- [" + str+"]");
             		logged = true;
             	}
                
                // The first blank line ends the headers. When addMissingHeaders is set, the
                // Message-ID and Date that the client did not send are written just before that
                // blank line, so they become the last headers.
                if (inHeader && str.trim().length() == 0) {
                	inHeader = false;
                	if (addMissingHeaders && pw != null){
                		if (messageId == null){
                			messageId = "<"+UUID.randomUUID().toString()+">";
                			pw.println("Message-ID: "+messageId);
                		}
                		if (dateHeader == null){
                         MailDateFormat mdf = new MailDateFormat();
                         pw.println("Date: "+mdf.format(new Date()));
                		}
                	}
                }
                else if (inHeader) {
                	if (str.startsWith("X-Zenvizo-Encrypted-Mail"))
                		cryptedMailHeader = str.substring("X-Zenvizo-Encrypted-Mail".length() + 1).trim();
                	else if (str.toLowerCase().startsWith("message-id:"))
               		messageId = str.substring(11).trim();
                	else if (str.toLowerCase().startsWith("date:"))
                		dateHeader = str.substring(5).trim();
                	else if (str.toLowerCase().startsWith("subject:")){
                		subject = str.substring(8).trim();
                		log(3, "<-- [" + str+"]");
                     logged = true;
                	}
                	
                	// A header line's name is matched against the configured mandatory names
                	// without regard to case, and its value is stored under the configured
                	// spelling. The later check can then look it up by that exact name.
                	if (mandatoryHeaders != null){
                		int sep = str.indexOf(':');
                		if (sep > 0){
                			String header = str.substring(0, sep);
                			boolean found = false;
                			for (int ii=0; ii<mandatoryHeaders.length; ii++) {
                				if (mandatoryHeaders[ii].equalsIgnoreCase(header)) {
                					found = true;
                					header = mandatoryHeaders[ii];
                					break;
                				}
                			}
                			if (found)
                				mandatoryHeadersValues.put(header, str.substring(sep+1).trim());
                		}
                	}

                	if (traceHeaders && !logged)
                		log(3, "<-- [" + str+"]");
               }

                if (pw != null)
                    pw.println(str);
            }
            else if (error == null) {
               dataCommandResponse = MESSAGE_MESSAGE_TOO_LARGE_DETAIL.replaceAll("%s", ""+bytes).replaceAll("%S", ""+maxSize);
               smtpErrors.add("DATA : " + dataCommandResponse);
               write(out, dataCommandResponse);
               error = "max size reached";
            }
         }
         }
         catch (IOException e) {
            pw.close();
            file.delete();
            throw e;
         }
         inData = false;
         debug = old;
         
         log(3, bytes + " bytes received");
         
         // After a complete body within the size limit, the first mandatory header not seen gets
         // 550 naming it, and the message is then deleted.
         if (mandatoryHeaders !=  null && error == null){
				for (int ii=0; ii<mandatoryHeaders.length; ii++){
					if (mandatoryHeadersValues.get(mandatoryHeaders[ii]) == null){
						dataCommandResponse = MESSAGE_MANDATORY_HEADER_MISSING.replaceAll("%s", mandatoryHeaders[ii]);
						smtpErrors.add("DATA : " + dataCommandResponse);
                  write(out, dataCommandResponse);
						error = "missing mandatory header";
						break;
					}
				}
         }
         
         String msg = "";
         if (pw != null) {
            pw.flush();
            pw.close();
            
            // The temporary file name is appended to the final "250 OK", which lets the client
            // quote it.
            msg = file.getName();
            if (error == null) {
               log(3, bytes + " bytes message saved in " + file.getAbsolutePath());
               // When the parent auto-decrypts and the header was present, the file is decrypted
               // in place using the header's value. Any failure there is ignored and the file is
               // processed as received.
               if (cryptedMailHeader != null && smtpServer!=null && smtpServer.isAutoUncryptMails() && !ignored){
                  try {smtpServer.uncryptMail(file, cryptedMailHeader, true);} catch (Exception e){}
               }
               
               if (ignored) {
                  boolean b = file.delete();
                  log(3, file.getName() + (b?" deleted":" can't be deleted")+ " (black-hole)");
               }
               else if(processor != null) {
                  String dom = clientDomainName;
                  if (!StringUtility.isEmpty(origClientName))
                     dom = origClientName;
                  if (processor instanceof SmtpServer && ((SmtpServer)processor).isMtaForwardAuth() && !StringUtility.isEmpty(username))
                     msg = ((SmtpServer)processor).process(file, fromAddress, toAddress, ip, dom, jeeboxClientIdentity, username, userpassword, useSecondaryMtaAgent);
                  else if (processor instanceof SmtpServer)
                  	  ((SmtpServer)processor).process(file, fromAddress, toAddress, ip, dom, useSecondaryMtaAgent);
                  else                  	  
                     processor.process(file, fromAddress, toAddress, ip, dom);
                  String err = processor.getProcessError();
                  if (err != null) {
                     error = "processor error '" + err+"'";
                     write(out, MESSAGE_DATA_FAILED+" ("+err+")");
                     dataCommandProcessed = true;
                  }
               }
            }
            else {
               boolean b = file.delete();
               log(2, "message "+file.getName()+" is refused because "+error+" - "+(b?"deleted":"can't be deleted"));
            }
         }
         
         if (error == null) {
            dataCommandResponse = MESSAGE_OK + " " + msg;
            write(out, MESSAGE_OK + " " + msg);
            dataCommandProcessed = true;
         }
         // After any DATA that got past the order check, the RSET counter restarts and lastCommand
         // becomes RSET, so the next transaction needs a new MAIL FROM. That MAIL FROM then drops
         // the old recipients.
         dataCommandSent = true;
         numberOfRsetCommand = 0;
         lastCommand = RSET;
      }
      else {
         smtpErrors.add("DATA : " + MESSAGE_COMMAND_ORDER_INVALID);
         dataCommandResponse = MESSAGE_COMMAND_ORDER_INVALID;
         write(out, MESSAGE_COMMAND_ORDER_INVALID);
      
      }
   }
   
   // In "try" mode, the client gets 252 without a lookup. In "check" mode with LDAP checking and a
   // verify filter, a single match gives "250 cn <mail>". Several matches give a "553-" header and
   // one "553-" line each, with the last using "553 ". No match gives 550. Without LDAP, an
   // address is confirmed only when acceptEmailAddress returns ADDR_ACCEPTED.
   protected void handleVrfy () throws IOException {
   	if ("try".equalsIgnoreCase(handleVrfy))
   		write(out, MESSAGE_TRY_VERIFY);
   	else if ("check".equalsIgnoreCase(handleVrfy)) {
   		String addr = inputString.substring(VRFY.length()+1).trim();
   		if (smtpServer!=null
   			&& smtpServer.isCheckUserInLdap() && !StringUtility.isEmpty(smtpServer.getLdapMailVerifyFilter())){
   			List<Properties> l = smtpServer.getLdapAttributesFromUsernameOrEmailAddress(addr); 
   			if (l != null && l.size()!=0){
   				if (l.size()==1)
   					write(out, "250 "+l.get(0).getProperty("cn")+" <"+l.get(0).getProperty("mail")+">");
   				else {
   					write(out, MESSAGE_VERIFY_AMBIGOUS);
   					for (int i=0; i<l.size(); i++){
   						String x = "-";
   						if (i==l.size()-1) x="";
   						write(out, "553"+x+" "+l.get(i).getProperty("cn")+" <"+l.get(i).getProperty("mail")+">");
   					}
   				}
   			}
   			else
   				write(out, MESSAGE_VERIFY_KO.replaceAll("%s", addr));
   		}
   		else {
	   		int ret = addr.indexOf('@') == -1 ? ADDR_REFUSED : acceptEmailAddress(addr, true);
	   		if (ret == ADDR_ACCEPTED)
	   			write(out, MESSAGE_OK);
	   		else
	   			write(out, MESSAGE_VERIFY_KO.replaceAll("%s", addr));
   		}
   	}
   	else
   		write(out, MESSAGE_COMMAND_NOT_RECOGNIZED);
   }

   // EXPN is always answered 502.
   protected void handleExpn () throws IOException {
   	// unimplemented
   	write(out, MESSAGE_COMMAND_NOT_RECOGNIZED);
   }
   
   protected void handleIpaddr () throws IOException{
      int lt = inputString.indexOf('<');
      int gt = inputString.indexOf('>');
      if (lt != -1 && gt != -1 && gt > lt){
         String s = inputString.substring(lt+1, gt);
         int sep = s.indexOf(':');
         if (sep > 0){
            jeeboxClientIdentity = s.substring(0,sep);
            s = s.substring(sep+1);
         }
         else
            jeeboxClientIdentity = null;
         origClientIp = s;
         try {
            InetAddress ia = InetAddress.getByName(origClientIp);
            origClientName = ia.getHostName();
         }
         catch (Exception e){origClientName="";}
         write(out, MESSAGE_OK);
      }
      else
         write(out, MESSAGE_SYNTAX_ERROR + inputString);
   }
   
   // Writes one reply line ended by CRLF and flushes it, because clients wait for each reply.
   // Replies are logged except during the message body, unless verbose is on.
   protected void write(PrintWriter out, String message) throws IOException {
   	if (!inData && forcedResponse != null && lastCommand!=QUIT && !message.equalsIgnoreCase(forcedResponse)){
   		log(3, "change response ["+message+"] to ["+forcedResponse+"]");
   		message = forcedResponse;
   	}
   	if (!inData||verbose)
   		log(3, "--> [" + message+"]");
      out.print(message+"\r\n");
      out.flush();
   }

   // Reads one line, or null at end of stream. When inPassword is set, or for AUTH LOGIN or AUTH
   // PLAIN lines carrying credentials, a placeholder is logged unless the force-display-password
   // property is "true". Other lines are logged through sanitizeString. An I/O error clears inData
   // so that later logging is not left suppressed.
   protected String read(BufferedReader in) throws IOException  {
   	try {
   		String inputLine = in.readLine();
   		if (!inData||verbose){
   			if (inPassword && !"true".equals(DynamicConfigProperties.getProperty("smtp.server.force-display-password")))
   				log(3, "<-- ["+"removed_for_security_reason"+"]");
   			else if (inputLine != null && inputLine.startsWith("AUTH LOGIN") && !"AUTH LOGIN".equalsIgnoreCase(inputLine) && !"true".equals(DynamicConfigProperties.getProperty("smtp.server.force-display-password")))
   			   log(3, "<-- [AUTH LOGIN <removed_for_security_reason>]");
   			else if (inputLine != null && inputLine.toUpperCase().startsWith("AUTH PLAIN ") && !"true".equals(DynamicConfigProperties.getProperty("smtp.server.force-display-password")))
   			   log(3, "<-- [AUTH PLAIN <removed_for_security_reason>]");
   			else
   				log(3, "<-- ["+sanitizeString(inputLine)+"]");
   		}
         	return inputLine;
   	}
   	catch (IOException ioe){
   		inData = false;
   		throw ioe;
   	}
   }

   /**
   * Returns the command given a String
   */
   protected String parseCommand (String inputString) {
      // Only a space separates the verb. "ehlo mail.example" gives "EHLO", and "MAIL FROM:<a@b>"
      // gives "MAIL".
      int index = inputString.indexOf(" ");
      if (index == -1) {
         return inputString.toUpperCase();
      }
      else {
         return inputString.substring(0, index).toUpperCase();
      }
   }
   
   // Returns everything after the first space, unchanged. "EHLO  host" gives " host", and a line
   // without a space gives "".
   protected String parseArgument(String inputString) {
      int index = inputString.indexOf(" ");
      if (index == -1) {
         return "";
      }
      else {
         return inputString.substring(index + 1);
      }
   }
   
   // Returns the parser's error message for a malformed address, or null to accept it. The
   // property smtp.disable-check-email set to "true" accepts everything, and errors other than
   // AddressException are ignored.
   protected String checkAddress(String address){
      try {
         InternetAddress.parse(address);
      }
      catch (javax.mail.internet.AddressException e){
         if (!"true".equals(DynamicConfigProperties.getProperty("smtp.disable-check-email")))
            return e.getMessage();
      }
      catch (Exception e){
      }
      return null;
   }
   
   protected String parseAddress(String address) {
      int index = address.indexOf("<");
      if (index != -1) {
         address = address.substring(index + 1);
      }
      index = address.indexOf(">");
      if (index != -1) {
         address = address.substring(0, index);
      }
      return address;
   }

   protected String getRcpToOption(String address){
      int index = address.indexOf("> ");
      if (index > 0)
         return address.substring(index+2).trim();
      return "";
   }
   
   // The first applicable source decides: the parent's JDBC store, then the configured single
   // account (an exact match of both values), then the parent's LDAP, then the parent's own
   // authentication (unless it is disabled and no auth-plugin option is set), and finally
   // acceptAllUsers. With none of these, authentication fails.
   protected boolean authUser(String user, String pass) {
   	if (smtpServer != null && smtpServer.isJdbcDriven)
   		return smtpServer.isJdbcUserAuthorized(user, pass);
   	else if (!StringUtility.isEmpty(this.user))
      	return user.equals(this.user) && pass.equals(this.password);
   	else if (smtpServer != null && smtpServer.isCheckUserInLdap())
   		return smtpServer.ldapAuthenticate(user, pass);
   	else if (smtpServer != null && (!disableZenvizoUser || !StringUtility.isEmpty(smtpServer.getServerOption("auth-plugin"))))
   		return smtpServer.authenticate(user, pass);
   	else if (acceptAllUsers)
         return true;
   	
      return false;
   }
   
   // Greylisting applies only when the parent is JDBC-driven: a client IP, sender and recipient
   // triple that it does not authorize is greylisted.
   protected boolean isGreyListed(String from, String rcpt) {
   	if (smtpServer != null && smtpServer.isJdbcDriven)
   		return !smtpServer.isJdbcIpAuthorized(clientIp, from, rcpt);
   	
      return false;
   }
   
   // Decides whether a recipient is accepted. The caller must make sure the address contains '@'.
   // A JDBC-driven parent decides alone. Next, any parent code other than ADDR_DONO is returned.
   // Then, with no usersTab, come the reserved and forbidden names, the allowed domains, LDAP and
   // the quota. With usersTab, the domain entry and the aliases decide.
   protected int acceptEmailAddress(String toAddress, boolean fromRcptTo) {
      int at = toAddress.indexOf('@');
      String name = toAddress.substring(0, at);
      String domain = toAddress.substring(at+1);
      
      if (smtpServer != null && smtpServer.isJdbcDriven){
      	boolean b = smtpServer.isJdbcEmailExists(toAddress);
      	if (b)
            log(3, "user '" + name + "' found in domain '" + domain + "'");
      	else
            log(3, "user '" + name + "' not found in domain '" + domain + "'");
      	return b ? ADDR_ACCEPTED : ADDR_REFUSED;
      }
   	
   	if (smtpServer != null) {
   		int code = smtpServer.acceptRcpt(toAddress);
   		if (code != ADDR_DONO)
   			return code;
   	}
   	
      if (usersTab == null || usersTab.size() == 0){
      	// no usersTab defined : the address is accepted unless refused by the checks below
         boolean allowAll = false;
         if (smtpServer != null)
            allowAll = "true".equals(smtpServer.getSmtpOption("allow-all"));
         
         // The literal local part tested here is refused, ignoring case, unless the parent option
         // allow-all is "true".
         if ("interdit".equalsIgnoreCase(name) && !allowAll) {
            log(3, "user 'interdit' is never allowed");
            return ADDR_REFUSED;
         }
         
         // The parent's forbidden-user list is comma-separated, and its names are compared with
         // the local part without regard to case.
         if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getForbiddenUsers())) {
         	String[] t = StringUtility.toArray(smtpServer.getForbiddenUsers(), ",", true);
         	for (int i=0; i<t.length; i++) {
            	if (t[i].equalsIgnoreCase(name)) {
            		log(3, "user '"+t[i]+"' is forbidden");
            		return ADDR_REFUSED;
            	}
         	}
         }

         if (domainAuthTab != null){
            boolean found = false;
            for (int i=0; i<domainAuthTab.length; i++){
               if (domain.equalsIgnoreCase(domainAuthTab[i])){
                  found = true;
                  break;
               }
            }
            if (!found){
               log(3, "domain '" + domain + "' is not allowed to relay");
               return ADDR_RELAY_REFUSED;
            }
         }
         
         // The LDAP existence check is skipped when the parent works as an MTA, so addresses of
         // other servers are not refused for lacking a local entry.
         if (smtpServer != null && smtpServer.isCheckUserInLdap() && !smtpServer.isMta()){
        	 // the LDAP lookup is not done in MTA mode
            if (smtpServer.getLdapAttributesFromEmailAddress(toAddress) == null){
               log(3, "address '"+toAddress+"' not found in LDAP");
               return ADDR_REFUSED;
           	}
         }
         
         log(3, "email-address email adresses '"+toAddress+"' accepted");

         // The quota is checked last, so only an otherwise accepted address can get
         // USER_QUOTA_EXCEEDED.
         if (smtpServer != null && smtpServer.userQuotaExceeded(toAddress))
            return USER_QUOTA_EXCEEDED;
         
         return ADDR_ACCEPTED;
      }
      
      ArrayList<String> t = usersTab.get(domain);
      if (t == null) {
         log(3, "no user in domain '" + domain + "'");
         return ADDR_RELAY_REFUSED;
      }
      else {
         for (int i=0; i<t.size(); i++){
            if ("*".equals(t.get(i))){
               log(3, "accept all users for domain '" + domain + "'");
               return ADDR_ACCEPTED;
            }
            if (name.equals(t.get(i))) {
               log(3, "user '" + name + "' found in domain '" + domain + "'");
               return ADDR_ACCEPTED;
            }
         }
         
         if (smtpServer != null && smtpServer.getEmailAlias(toAddress) != null) {
         	log(3, "rcpt '" + toAddress + "' found in aliases");
         	return ADDR_ACCEPTED;
         }
         	
         log(3, "user '" + name + "' not found in domain '"+domain+"'");
         return ADDR_REFUSED;
      }
   }

   // Returns the parent's alias target for the address, or the address itself when there is no
   // parent or no alias.
   protected String getEmailsFromAliases(String email){
   	if (smtpServer != null) {
   		if (smtpServer.getEmailAlias(email) != null)
   			return smtpServer.getEmailAlias(email);
   	}
   	return email;
   }
   
   // True while TLS is required (security equals SmtpClient.SECURITY_TLS) and not yet started. The
   // command name is not used here.
   protected boolean startTlsFirst(String command){
      if (this.security == SmtpClient.SECURITY_TLS && !tlsStarted){
         return true;
      }
      return false;
   }

   protected void log(int level, String msg)
   {
      log(level, msg, null);
   }

   // Sends the message to the parent's log when there is a parent. Otherwise it writes to
   // debugWriter only in debug mode, as "yyyy-MM-dd HH:mm:ss - [thread] message", followed by any
   // stack trace.
   protected void log (int level, String msg, Throwable t){
      if (smtpServer != null)
         smtpServer.log(level, msg, t);
      else if (debug){
         try {
            debugWriter.println(sdf.format(new Date()) + " - [" + Thread.currentThread().getName() + "] "+msg);
            if (t != null)
               t.printStackTrace(debugWriter);
         }
         catch (Exception e){e.printStackTrace();}
      }
   }

   // Makes a string printable in one log line. Characters below 0x20 become \n, \r, \t or \f
   // escapes, or 0x(hh) with two hex digits. "a\r\nb" plus the character 1 becomes "a\r\nb0x(01)"
   // with literal backslashes. Other characters are kept, and null gives "".
   public static String sanitizeString(String x) {
   	try {
   		StringBuilder sb = new StringBuilder();
   		if (x == null)
   			return sb.toString();
   		for (int i=0; i<x.length(); i++) {
   			if (x.charAt(i) < 0x20) {
   				if (x.charAt(i) == '\n')
   					sb.append("\\n");
   				else if (x.charAt(i) == '\r')
   					sb.append("\\r");
   				else if (x.charAt(i) == '\t')
   					sb.append("\\t");
   				else if (x.charAt(i) == '\f')
   					sb.append("\\f");
   				else {
   					String ex = Integer.toHexString(x.charAt(i));
   					if (ex.length() == 1)
   						ex = "0"+ex;
   					sb.append("0x(").append(ex).append(")");
   				}
   			}
   			else
   				sb.append(x.charAt(i));
   		}
   		return sb.toString();
   	}
   	catch (Exception e){
   		return x;
   	}
   }
   
   @Override
   public String toString(){
      // This gives a short label for logs, for example "smtp socket=25 welcome=[null]". The socket
      // part appears only once a socket exists, and the display name only when it is set.
      StringBuilder sb = new StringBuilder("smtp");
      if (socket != null)
         sb.append(" socket=").append(socket.getLocalPort());
      sb.append(" welcome=[").append(welcomeMessage).append("]");
      if (!StringUtility.isEmpty(displayName))
         sb.append(" displayName=").append(displayName);
      return sb.toString();
   }
}
