/*
 * Gathers mail helpers behind a small command-line entry point: hand-written SMTP and POP3
 * dialogues over raw sockets that test a server or list, read and delete messages by UIDL,
 * JavaMail Store access for counting messages, and rewrites of stored mail files. Instances carry
 * the debug flag and the last SMTP reply (smtpAnswer, smtpResponses, secured), which readSmtp
 * refills on each reply and checkSmtp reads right after, so one instance should drive one SMTP
 * dialogue at a time. The static methods read a mail file either through JavaMail (JMimeMessage)
 * or by scanning header lines directly, and report through Properties keys such as from, toAddr,
 * all-rcpt and an attachments list of TxFile. Rewriting methods build the new content in a
 * temporary file or in memory before overwriting the source or writing the destination. The
 * session builders turn an smtp resource or an smtp URL into JavaMail session properties.
 */
package zenvizo.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.convert.Html2Text;
import zenvizo.jms.AttachmentBean;
import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.TxFile;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.Smtp;
import zenvizo.server.resource.ContainerAuthenticator;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p> This class is for smtp, pop3, imap access and for mail management. </p>
 *
 */
@ClassVersion(date = { "25/04/2014", "12/09/2014", "17/02/2015", "16/03/2016", "07/09/2017", "05/12/2017",
	"09/04/2018", "15/01/2019", "20/06/2019", "01/08/2019", "05/08/2019", "07/11/2019", "11/12/2019", "14/02/2020",
	"19/02/2020", "07/02/2020", "06/10/2020" }, reason = {
	    "GetMailInfo + GetMailAttachments",
	    "bug fixed : socket is now always close on getSocket() Exception",
	    "ChangeHeader()",
	    "RemoveAttachments",
	    "handle AddressException in GetMailInfo",
	    "bug fixed in changeHeader() : header inputStream was not closed",
	    "RemoveHeader + ChangeHeaderValue",
	    "GetMailSession + GetMailInfoSecure (needs commons-codec-1.11.jar)",
	    "on supprime les éventuels | du nom de fichier de la PJ",
	    "bug fixed GetMailInfoSecure (attachments)",
	    "add Html2Text",
	    "ToApicryptMail allows to convert html to text, not simply remove html text",
	    "GetMailInfoSecure uses org.apache.commons.mail.util.MimeMessageParser through reflection if no attachments are found",
	    "GetMailAttachments uses CleanFileName",
	    "add getAddressesAsArray() getFrom() getMessageId() getContent()",
	    "add getServerDefaultSender() et getServerSession()", "bug fixed in getEmailDomain()" })
public class MailUtility {
    // Security levels accepted by checkSmtp and compared with Smtp.getSecurity() in
    // getServerSession; each value is also the index of its label in SECURITY, so
    // SECURITY[SECURITY_TLS] is "TLS".
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_TRY_TLS = 1;
    public static final int SECURITY_TLS = 2;
    public static final int SECURITY_SSL = 3;
    
    // Labels indexed by the SECURITY_* values above; the array order must stay aligned with those
    // numbers.
    public final static String[] SECURITY = new String[] { 
    "NONE", 
    "TRY_TLS", 
    "TLS", 
    "SSL" };
    
    // Instance and static code log protocol lines here at debug level, independently of the debug
    // flag that prints to System.err.
    private static Log log = LogFactory.getLog(MailUtility.class.getName());
    // Logger named "smtp"; in the shown code only createReadMailList writes to it, to report how
    // many UIDLs it kept for an address.
    private static Log swlog = LogFactory.getLog("smtp");
    
    // Continuation lines of the last SMTP reply, replaced by readSmtp on every read. The first
    // reply line is not stored here: for "250-host", "250-AUTH LOGIN", "250 STARTTLS" the list
    // holds only the last two, which is where checkSmtp looks for the STARTTLS and AUTH keywords.
    @SuppressWarnings("unused")
    ArrayList<String> smtpResponses;
    // When true, instance methods print every sent and received protocol line to System.err;
    // static methods look at staticDebug instead.
    boolean debug;
    // Size in bytes, as reported by POP3 LIST, above which getPopMessage keeps only the header
    // lines in memory and writes the full message to a temporary file.
    static int MAIL_MAX_SIZE = 20000;
    
    // Set once checkSmtp has switched to the TLS socket; it only adds the "(secured)" marker to
    // debug traces.
    @SuppressWarnings("unused") 
    boolean secured;
    
    // Raw first line of the last SMTP reply, kept so that checkSmtp's error messages quote the
    // server's own text rather than only the three-digit code.
    @SuppressWarnings("unused") 
    String smtpAnswer;
    
    // Static counterpart of debug for the static conversion methods; only main sets it, through
    // the -d flag.
    static boolean staticDebug;
    
    /**
     * select pop read mails, check mailbox, check smtp, get mail info
     * 
     * @param args
     * @throws Exception
     */
    public final static void main(String[] args) throws Exception {
	// Each option is parsed into one of these locals; a flag that needs a value but is the last
	// argument is ignored, and unknown arguments are skipped without error.
	String cmd = null;
	String host = null;
	int port = 0;
	// Default connect and read timeout in milliseconds, used only by the smtp command.
	int timeout = 5000;
	String user = null;
	String pass = null;
	String proto = "pop";
	// Age string for the pop command; createReadMailList falls back to two days when DateUtil
	// cannot parse it.
	String periode = "1d";
	int security = SECURITY_NONE;
	String mail = null;
	String output = null;
	String dir = null;
	String from = null;
	String rcpt = null;
	String origRcpt = null;
	String att = null;
	String header = null;
	MailUtility mu = new MailUtility();
	// Flags that take a value consume the next argument through ++i, so the loop never reads a
	// value as a flag.
	for (int i = 0; i < args.length; ++i) {
	    if ("-d".equals(args[i])) {
		mu.setDebug(true);
		staticDebug = true;
	    } else if ("-c".equals(args[i]) && i < args.length - 1) {
		cmd = args[++i];
	    } else if ("-h".equals(args[i]) && i < args.length - 1) {
		host = args[++i];
	    } else if ("-port".equals(args[i]) && i < args.length - 1) {
		port = Integer.parseInt(args[++i]);
	    } else if ("-u".equals(args[i]) && i < args.length - 1) {
		user = args[++i];
	    } else if ("-p".equals(args[i]) && i < args.length - 1) {
		pass = args[++i];
	    } else if ("-proto".equals(args[i]) && i < args.length - 1) {
		proto = args[++i];
	    } else if ("-t".equals(args[i]) && i < args.length - 1) {
		// -t feeds two settings: "3000" becomes a 3000 ms timeout and is also kept as the period
		// string, while "2d" fails parseInt, leaving timeout at 5000 and only the period set.
		periode = args[++i];
		try {
		    timeout = Integer.parseInt(periode);
		} catch (Exception e) {
		}
	    } else if ("-ssl".equals(args[i])) {
		security = SECURITY_SSL;
	    } else if ("-tls".equals(args[i])) {
		security = SECURITY_TLS;
	    } else if ("-trytls".equals(args[i])) {
		security = SECURITY_TRY_TLS;
	    } else if ("-f".equals(args[i]) && i < args.length - 1) {
		mail = args[++i];
	    } else if ("-o".equals(args[i]) && i < args.length - 1) {
		output = args[++i];
	    } else if ("-dir".equals(args[i]) && i < args.length - 1) {
		dir = args[++i];
	    } else if ("-from".equals(args[i]) && i < args.length - 1) {
		from = args[++i];
	    } else if ("-rcpt".equals(args[i]) && i < args.length - 1) {
		rcpt = args[++i];
	    } else if ("-orig".equals(args[i]) && i < args.length - 1) {
		origRcpt = args[++i];
	    } else if ("-att".equals(args[i]) && i < args.length - 1) {
		att = args[++i];
	    } else if ("-header".equals(args[i]) && i < args.length - 1) {
		header = args[++i];
	    }
	}
	// Commands are matched by exact name; an unknown or missing -c value does nothing and the
	// program ends silently.
	if ("pop".equals(cmd)) {
	    // The pop command writes the kept UIDLs to test.lst in the working directory, one per
	    // line, overwriting any earlier content.
	    File file = new File("test.lst");
	    MailAccount ma = new MailAccount();
	    ma.setHost(host);
	    ma.setUser(user);
	    ma.setPassword(pass);
	    // A port of 0 means "not given", so the POP3 default 110 is used; the check command
	    // applies the same rule even when -proto imap is chosen.
	    ma.setPort(port > 0 ? port : 110);
	    ma.setProto(proto);
	    ma.setSsl(security == SECURITY_SSL);
	    mu.createReadMailList(file, ma, periode);
	} else if ("check".equals(cmd)) {
	    MailAccount ma = new MailAccount();
	    ma.setHost(host);
	    ma.setUser(user);
	    ma.setPassword(pass);
	    ma.setPort(port > 0 ? port : 110);
	    ma.setProto(proto);
	    ma.setSsl(security == SECURITY_SSL);
	    // checkMailbox returns the message count or throws IllegalArgumentException, which ends
	    // main with a stack trace.
	    int ret = mu.checkMailbox(ma);
	    System.out.println("ret=" + ret);
	} else if ("smtp".equals(cmd)) {
	    // The SMTP check uses port 25 unless -port is given; reaching the println means checkSmtp
	    // returned without throwing.
	    mu.checkSmtp(host, user, pass, port == 0 ? 25 : port, timeout, security);
	    System.out.println("SMTP access OK");
	} else if ("info".equals(cmd)) {
	    // The attachments entry holds a List of TxFile rather than a string, so it is removed
	    // before printing the remaining properties and listed one by one below.
	    Properties p = GetMailInfo(new File(mail), false, false, header);
	    @SuppressWarnings("unchecked")
	    List<TxFile> list = null;
	    if (p.get("attachments") != null) {
		list = (List<TxFile>) p.remove("attachments");
	    }
	    System.out.println("MAIL properties = " + StringUtility.printProperties(p));
	    if (list != null) {
		for (int i = 0; i < list.size(); ++i) {
		    System.out.println("-> PJ " + (i + 1) + " : " + list.get(i).getName() + " (" + list.get(i).getSize()
			    + " bytes) : " + list.get(i).getType() + " prop: " + list.get(i).getProperties());
		}
	    }
	} else if ("sinfo".equals(cmd)) {
	    // Same listing through the header scanner, with archive listing (viewarch) and attachment
	    // scanning switched on and errors printed rather than thrown.
	    Properties p = GetMailInfoSecure(new File(mail), null, false, true, new Properties(), true);
	    @SuppressWarnings("unchecked")
	    List<TxFile> list = null;
	    if (p.get("attachments") != null) {
		list = (List<TxFile>) p.remove("attachments");
	    }
	    System.out.println("MAIL properties = " + StringUtility.printProperties(p));
	    if (list != null) {
		for (int i = 0; i < list.size(); ++i) {
		    System.out.println("-> PJ " + (i + 1) + " : " + list.get(i).getName() + " (" + list.get(i).getSize()
			    + " bytes) : " + list.get(i).getType() + " prop: " + list.get(i).getProperties());
		}
	    }
	} else if ("extract".equals(cmd)) {
	    File outputDir;
	    if (dir != null) {
		outputDir = new File(dir);
	    } else {
		// createTempFile reserves a unique name; deleting that file and creating a directory in
		// its place gives a fresh output directory.
		outputDir = File.createTempFile("DIR_", "_ATT");
		outputDir.delete();
		outputDir.mkdirs();
	    }
	    List<File> list = GetMailAttachments(new File(mail), outputDir);
	    System.out.println(list.size() + " attachment(s) extracted in " + outputDir.getAbsolutePath());
	    for (int i = 0; i < list.size(); ++i) {
		System.out.println("-> PJ " + (i + 1) + " : " + list.get(i).getName() + " (" + list.get(i).length()
			+ " bytes)");
	    }
	} else if ("change".equals(cmd)) {
	    mu.changeHeader(new File(mail), from, rcpt, origRcpt);
	} else if ("rmatt".equals(cmd)) {
	    // Attachment names are given comma-separated and must match the decoded names exactly; the
	    // mail file is rewritten in place with a notice part named AVERTISSEMENT.txt.
	    ArrayList<String> list = StringUtility.toArrayList(att, ",", true);
	    RemoveAttachments(new File(mail), list, "Attachment removed : " + list, "AVERTISSEMENT.txt");
	} else if ("2qp".equals(cmd)) {
	    File in = new File(mail);
	    if (output == null) {
		// Without -o the output goes next to the working directory as "converted-" followed by the
		// -f value, which may include directories from that value.
		output = "converted-" + mail;
	    }
	    File out = new File(output);
	    boolean b = Convert2QuotedPrintable(in, out);
	    System.out.println("Convert2QuotedPrintable returns " + b);
	} else if ("rmhtml".equals(cmd)) {
	    File in = new File(mail);
	    if (output == null) {
		output = "nohtml-" + mail;
	    }
	    File out = new File(output);
	    RemoveHtmlPart(in, out, "", "", true, "");
	} else if ("2apicrypt".equals(cmd)) {
	    File in = new File(mail);
	    // Two passes through an intermediate file: html parts are dropped first, then 8bit text is
	    // rewritten as quoted-printable, the same chain that ToApicryptMail runs with html2text
	    // false.
	    File tmp = File.createTempFile("inter_", ".eml");
	    RemoveHtmlPart(in, tmp, "", "", true, "");
	    if (output == null) {
		output = "converted-" + mail;
	    }
	    File out = new File(output);
	    boolean b = Convert2QuotedPrintable(tmp, out);
	    System.out.println("Convert2QuotedPrintable returns " + b);
	    tmp.delete();
	} else if ("att".equals(cmd)) {
	    File tmpdir = File.createTempFile("DIR_", "-dir");
	    tmpdir.delete();
	    tmpdir.mkdirs();
	    System.out.println("tmpdir=" + tmpdir);
	    List<File> atts = GetMailAttachments(new File(att), tmpdir);
	    System.out.println(atts);
	} else if ("smtp-url".equals(cmd)) {
	    if (port == 0) {
		port = 25;
	    }
	    // Prints an smtp URL whose user-info is the base64 form of "user:pass" marked with
	    // {base64}, with port 25 when none is given.
	    System.out.println("smtp://{base64}" + Base64Coder.encode(user + ":" + pass) + "@" + host + ":" + port);
	} else if ("m2a".equals(cmd)) {
	    File in = new File(mail);
	    // m2a converts html parts to text before the quoted-printable pass, while m3a below drops
	    // them; each writes next to the working directory with a prefix on the input's name.
	    File out = new File("2api_" + in.getName());
	    ToApicryptMail(in, out, true);
	} else if ("m3a".equals(cmd)) {
	    File in = new File(mail);
	    File out = new File("3api_" + in.getName());
	    ToApicryptMail(in, out, false);
	} else if ("domain".equals(cmd)) {
	    // Both the domain and minfo commands read their address from the -from option.
	    System.out.println("Domaine de '" + from + "' = " + getEmailDomain(from));
	} else if ("minfo".equals(cmd)) {
            System.out.println("Nom     = [ " + getEmailName(from) + " ]");
            System.out.println("Adresse = [ " + getEmailAddress(from) + " ]");
        }
    }
    
    /**
     * debug messages of mailutility
     * 
     * @param b
     */
    public void setDebug(boolean b) {
	// Affects only this instance; static methods follow staticDebug, which main sets alongside.
	this.debug = b;
    }
    
    /**
     * Connect to smtp and execute a few commands
     * 
     * <p> HELO, then EHLO and STARTTLS when TLS is requested, AUTH LOGIN with base64 encoded user and password
     * when both are given, MAIL FROM and finally QUIT. </p>
     * 
     * @param host
     * @param user
     * @param pass
     * @param port
     * @param timeout
     * @param security
     * @throws IllegalArgumentException
     */
    public void checkSmtp(String host, String user, String pass, int port, int timeout,
        int security) throws IllegalArgumentException {
	// The password itself is never printed; only whether one was given.
	if (debug) {
	    System.err.println("checkSmtp(" + host + "," + user + "," + (pass != null ? "****" : null) + "," + port
		    + "," + timeout + "," + security + ")");
	}
	Socket socket = null;
	PrintWriter out = null;
	BufferedReader in = null;
	String s;
	try {
	    boolean ehloDone = false;
	    // Only SECURITY_SSL opens an SSL socket from the start; the two TLS levels connect in
	    // clear and upgrade after STARTTLS.
	    socket = getSocket(host, port, timeout, security == SECURITY_SSL);
	    out = new PrintWriter(socket.getOutputStream(), true);
	    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    // readSmtp returns just the three-digit code, so each step compares prefixes; a greeting
	    // other than 220 means the peer is not an SMTP server ready to talk.
	    s = readSmtp(in);
	    if (s == null || !s.startsWith("220")) {
		throw new IllegalArgumentException("Not an active SMTP server: " + smtpAnswer);
	    }
	    // HELO is sent first in every case; EHLO follows only when TLS is requested or credentials
	    // are given, because its capability lines are needed only then.
	    write("HELO relay.example", out);
	    s = readSmtp(in);
	    if (!s.startsWith("250")) {
		throw new IllegalArgumentException("Not an active SMTP server: " + smtpAnswer);
	    }
	    boolean supportTls = false;
	    // With TRY_TLS the upgrade happens only if STARTTLS is advertised; with TLS a server that
	    // does not advertise it is rejected.
	    if (security == SECURITY_TRY_TLS || security == SECURITY_TLS) {
		write("EHLO relay.example", out);
		s = readSmtp(in);
		if (!s.startsWith("250")) {
		    throw new IllegalArgumentException("Not an active SMTP server; " + smtpAnswer);
		}
		// smtpResponses holds the continuation lines of the EHLO reply just read, where servers
		// list their extensions.
		for (int i = 0; i < smtpResponses.size(); ++i) {
		    if (smtpResponses.get(i).indexOf("STARTTLS") != -1) {
			supportTls = true;
			break;
		    }
		}
		if (!supportTls && security == SECURITY_TLS) {
		    throw new IllegalArgumentException("TLS not supported");
		}
		if (supportTls) {
		    write("STARTTLS", out);
		    s = readSmtp(in);
		    if (!s.startsWith("220")) {
			throw new IllegalArgumentException("Error in TLS protocol: " + smtpAnswer);
		    }
		    try {
			// The SSL socket wraps the already connected plain socket; the final true makes
			// closing the SSL socket also close the wrapped one, so the finally block needs to
			// close only the new socket.
			Socket old = socket;
			SSLSocketFactory sfact = (SSLSocketFactory) SSLSocketFactory.getDefault();
			SSLSocket securedSocket = (SSLSocket) sfact.createSocket(old, old.getInetAddress()
				.getHostName(), old.getPort(), true);
			// Enables the factory's default cipher suites on the layered socket before the
			// handshake.
			securedSocket.setEnabledCipherSuites(sfact.getDefaultCipherSuites());
			securedSocket.setUseClientMode(true);
			securedSocket.startHandshake();
			socket = securedSocket;
			// New reader and writer are required because the old ones still point at the plain
			// streams and would bypass encryption.
			out = new PrintWriter(socket.getOutputStream(), true);
			secured = true;
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		    } catch (IOException e) {
			e.printStackTrace();
			if (debug) {
			    System.err.println("error while switching to secured mode : " + e.toString());
			}
			// The IOException is rethrown to the outer catch, which turns it into
			// IllegalArgumentException with the same message.
			throw e;
		    }
		}
	    }
	    // Authentication runs only when both user and password are non-empty. EHLO is sent again
	    // because after STARTTLS the server forgets the earlier session state and may list
	    // different capabilities over TLS.
	    if (user != null && user.length() > 0 && pass != null && pass.length() > 0) {
		write("EHLO relay.example", out);
		s = readSmtp(in);
		if (!s.startsWith("250")) {
		    throw new IllegalArgumentException("Extended SMTP protocol not supported: " + smtpAnswer);
		}
		// Marks that the EHLO needed after the TLS switch has been sent, so the step before MAIL
		// FROM does not send it twice.
		if (supportTls) {
		    ehloDone = true;
		}
		boolean supportAuth = false;
		boolean shouldTls = false;
		// A line naming AUTH means login is possible; a STARTTLS line without AUTH means the
		// server wants TLS before authentication. A line carrying both words counts only as AUTH
		// because of the else-if.
		for (int i = 0; i < smtpResponses.size(); ++i) {
		    if (smtpResponses.get(i).indexOf("AUTH") != -1) {
			supportAuth = true;
		    } else if (smtpResponses.get(i).indexOf("STARTTLS") != -1) {
			shouldTls = true;
		    }
		}
		if (!supportAuth) {
		    if (shouldTls) {
			throw new IllegalArgumentException("Should connect using TLS");
		    }
		    throw new IllegalArgumentException("User auth not supported");
		}
		// AUTH LOGIN exchange: the server answers 334 to the command and again after the base64
		// user name, and 235 after the base64 password when the login is accepted.
		write("AUTH LOGIN", out);
		s = readSmtp(in);
		if (!s.startsWith("334")) {
		    throw new RuntimeException("Auth command error: " + smtpAnswer);
		}
		write(new String(Base64Coder.encode(user)), out);
		s = readSmtp(in);
		if (!s.startsWith("334")) {
		    throw new IllegalArgumentException("User auth error: " + smtpAnswer);
		}
		write(new String(Base64Coder.encode(pass)), out);
		s = readSmtp(in);
		if (!s.startsWith("235")) {
		    throw new IllegalArgumentException("User authentication failed: " + smtpAnswer);
		}
	    }
	    // Without credentials the post-TLS EHLO is still needed before MAIL FROM; with credentials
	    // ehloDone already covers it.
	    if (supportTls && !ehloDone) {
		write("EHLO relay.example", out);
		s = readSmtp(in);
		if (!s.startsWith("250")) {
		    throw new IllegalArgumentException("Extended SMTP protocol not supported: " + smtpAnswer);
		}
	    }
	    // A 250 answer to MAIL FROM shows the server would accept a message; no RCPT or DATA
	    // follows, so nothing is ever sent.
	    write("MAIL FROM:<support@relay.example>", out);
	    s = readSmtp(in);
	    if (!s.startsWith("250")) {
		throw new IllegalArgumentException(smtpAnswer);
	    }
	} catch (IOException e) {
	    if (debug) {
		e.printStackTrace();
	    }
	    throw new IllegalArgumentException(e.getMessage());
	} catch (IllegalArgumentException e) {
	    if (debug) {
		throw e;
	    }
	} catch (Exception e) {
	    if (debug) {
		e.printStackTrace();
	    }
	    throw new IllegalArgumentException(e.toString());
	} finally {
	    // QUIT is attempted on every exit path; the errors it raises, for instance when out is
	    // still null because the connection failed, are ignored.
	    try {
		write("QUIT", out);
		s = readSmtp(in);
	    } catch (Exception e) {
	    }
	    try {
		if (socket != null) {
		    socket.close();
		}
	    } catch (Exception e) {
	    }
	}
    }
    
    // Opens a plain or SSL client socket. With timeout below 1 the blocking constructors connect
    // at once; otherwise timeout serves as both connect timeout and read timeout. Every failure
    // closes any partly built socket and is rethrown as IllegalArgumentException naming host:port,
    // so callers handle a single exception type.
    private Socket getSocket(String host, int port, int timeout, boolean ssl) throws IllegalArgumentException {
	if (debug) {
	    System.err.println("getSocket(" + host + "," + port + "," + timeout + "," + ssl + ")");
	}
	Socket socket = null;
	try {
	    // No timeout given: the constructors resolve and connect in one call and later reads may
	    // block without limit.
	    if (timeout < 1) {
		if (!ssl) {
		    socket = new Socket(host, port);
		} else {
		    socket = SSLSocketFactory.getDefault().createSocket(host, port);
		}
	    } else {
		// The name is resolved before connecting; an unknown name raises UnknownHostException,
		// reported below as "Unknown host".
		InetAddress addr = InetAddress.getByName(host);
		InetSocketAddress iaddr = new InetSocketAddress(addr, port);
		if (ssl) {
		    SocketFactory socketFactory = SSLSocketFactory.getDefault();
		    socket = socketFactory.createSocket();
		} else {
		    socket = new Socket();
		}
		// The same value limits the connect and, through SO_TIMEOUT, each later readLine, so a
		// silent server makes readSmtp fail instead of hanging.
		socket.connect(iaddr, timeout);
		socket.setSoTimeout(timeout);
	    }
	    return socket;
	} catch (UnknownHostException e) {
	    // socket can still be null here, for instance when resolution failed; the
	    // NullPointerException from close is swallowed by the inner catch.
	    try {
		socket.close();
	    } catch (Exception e2) {
	    }
	    throw new IllegalArgumentException("Unknown host: " + host + ":" + port);
	} catch (ConnectException e) {
	    try {
		socket.close();
	    } catch (Exception e2) {
	    }
	    throw new IllegalArgumentException(e.getMessage() + ": " + host + ":" + port);
	} catch (SocketTimeoutException e) {
	    try {
		socket.close();
	    } catch (Exception e2) {
	    }
	    throw new IllegalArgumentException("Server/port unreachable: " + host + ":" + port);
	} catch (IOException e) {
	    try {
		socket.close();
	    } catch (Exception e2) {
	    }
	    throw new IllegalArgumentException(e.getMessage() + ": " + host + ":" + port);
	} catch (Exception e) {
	    try {
		socket.close();
	    } catch (Exception e2) {
	    }
	    throw new IllegalArgumentException(e.getMessage() + ": " + host + ":" + port);
	}
    }
    
    // Reads one SMTP reply and returns its three-digit code. A line whose fourth character is '-'
    // announces another line, so reading continues until a line without it; for "250-host" then
    // "250 OK" the method returns "250" and stores only "250 OK" in smtpResponses.
    private String readSmtp(BufferedReader in) {
	try {
	    // A fresh list per reply, so checks on smtpResponses always see the reply just read and
	    // never a previous one.
	    smtpResponses = new ArrayList<String>();
	    smtpAnswer = in.readLine();
	    String s = smtpAnswer;
	    if (debug) {
		System.err.println("<-- " + s + (secured ? " (secured)" : ""));
	    }
	    // A null line means the server closed the connection; it becomes empty text, which fails
	    // the length check below.
	    if (s == null) {
		s = "";
	    } else {
		s = s.trim();
	    }
	    // At least three characters are needed to hold a reply code.
	    if (s.length() < 3) {
		throw new RuntimeException("SMTP Response too short. Aborting Send. Response: ["
		    + s + "]");
	    }
	    String responseCode = s.substring(0, 3);
	    // Lines after the first are trimmed before the check, so a continuation line indented with
	    // spaces is still tested on its own fourth character.
	    while (s.length() >= 4 && s.substring(3, 4).equals("-")) {
		s = in.readLine().trim();
		if (debug) {
		    System.err.println("<-- " + s + (secured ? " (secured)" : ""));
		}
		smtpResponses.add(s);
	    }
	    return responseCode;
	} catch (IOException ioe) {
	    // Read errors, including a socket timeout, become RuntimeException; checkSmtp's generic
	    // catch turns them into IllegalArgumentException.
	    throw new RuntimeException("Error reading from socket: " + ioe.getMessage());
	}
    }
    
    // Sends one protocol line ended by CRLF, the terminator SMTP and POP3 require; print plus
    // explicit CRLF is used instead of println, whose line ending depends on the platform.
    // createReadMailList and getPopHeader also send POP3 commands through it when the multi-line
    // reply is read separately by readPop.
    private void write(String message, PrintWriter out) {
	if (debug) {
	    System.err.println("--> " + message + (secured ? " (secured)" : ""));
	}
	if (log.isDebugEnabled()) {
	    log.debug("--> " + message);
	}
	out.print(message + "\r\n");
	out.flush();
    }
    
    /**
     * <p> Check pop/imap access by counting messages on server </p>
     * 
     * @param ma mail account to check
     * @return number of messages on server
     * @throws IllegalArgumentException
     */
    public int checkMailbox(MailAccount ma) throws IllegalArgumentException {
	// Uses a 20 second timeout for the reachability probe made before JavaMail connects.
	return checkMailbox(ma, 20000);
    }
    
    /**
     * <p> Same as <code>checkMailbox</code>, with a timeout parameter </p>
     * 
     * @param ma mail account to check
     * @param timeout tcp timeout in milliseconds
     * @return number of messages on server
     * @throws IllegalArgumentException
     */
    public int checkMailbox(MailAccount ma, int timeout) throws IllegalArgumentException {
	if (debug) {
	    System.err.println("checkMailbox " + ma.toString());
	}
	// Works on a copy so the SSL settings below never change the JVM-wide system properties.
	Properties prop = StringUtility.cloneProperties(System.getProperties());
	if (ma.isSsl()) {
	    // Only mail.pop3 keys are set, so SSL is configured for the pop3 store;
	    // Security.addProvider returns -1 and adds nothing when the provider is already installed,
	    // so repeated calls do not pile up.
	    Security.addProvider(new ZenvizoSecurityProvider().getSecurityProvider());
	    prop.put("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	    prop.put("mail.pop3.socketFactory.fallback", "false");
	    prop.put("mail.pop3.port", "" + ma.getPort());
	    prop.put("mail.pop3.socketFactory.port", "" + ma.getPort());
	}
	try {
	    int port = ma.getPort();
	    // -1 means no port was set: the probe then uses 143 for imap and 110 for anything else,
	    // while the URLName keeps -1, which JavaMail reads as the protocol's default port.
	    if (port == -1) {
		port = "imap".equals(ma.getProto()) ? 143 : 110;
	    }
	    // A bare socket is opened and closed first so an unreachable host fails within timeout and
	    // with a short message before JavaMail tries its own connection.
	    Socket socket = getSocket(ma.getHost(), port, timeout, ma.isSsl());
	    socket.close();
	    Session session = Session.getInstance(prop);
	    URLName url = new URLName(ma.getProto(), ma.getHost(), ma.getPort(), ma.getMbox(),
		ma.getUser(), ma.getPassword());
	    // The store is chosen by the protocol name in the URL, such as pop3 or imap, with the
	    // account's credentials taken from the same URLName.
	    Store store = session.getStore(url);
	    store.connect();
	    Folder folder = store.getDefaultFolder();
	    if (folder == null) {
		throw new IllegalArgumentException(ma.toString() + " = No default folder");
	    }
	    // getFolder does not check that the mailbox exists; a missing one makes open below throw
	    // MessagingException, handled in the catch.
	    folder = folder.getFolder(ma.getMbox());
	    if (folder == null) {
		throw new IllegalArgumentException(ma.toString() + " = Invalid folder (" + ma.getMbox()
		    + ")");
	    }
	    // Opened read-only so counting cannot change message flags, and closed with false so
	    // nothing is expunged.
	    folder.open(Folder.READ_ONLY);
	    int totalMessages = folder.getMessageCount();
	    folder.close(false);
	    return totalMessages;
	} catch (AuthenticationFailedException e) {
	    // Shortens the exception text by dropping the package part of the class name:
	    // "javax.mail.AuthenticationFailedException: bad login" has its first ':' after the class
	    // name, the last '.' before that point follows "mail", so s becomes
	    // "AuthenticationFailedException: bad login".
	    String s = e.toString().trim();
	    int sc = s.indexOf(':');
	    if (sc != -1) {
		String ex = s.substring(0, sc);
		int dot = ex.lastIndexOf('.');
		if (dot != -1) {
		    s = s.substring(dot + 1);
		}
	    }
	    throw new IllegalArgumentException(ma.toString() + " = " + s);
	} catch (MessagingException e) {
	    // Same shortening, applied to the underlying cause, which usually holds the socket or
	    // protocol error behind a MessagingException.
	    String s = e.getCause().toString().trim();
	    int sc = s.indexOf(':');
	    if (sc != -1) {
		String ex = s.substring(0, sc);
		int dot = ex.lastIndexOf('.');
		if (dot != -1) {
		    s = s.substring(dot + 1);
		}
	    }
	    throw new IllegalArgumentException(ma.toString() + " = " + s);
	} catch (IllegalArgumentException e) {
	    // Re-wrapped so the message always starts with the account description, whichever step
	    // failed.
	    throw new IllegalArgumentException(ma.toString() + " = " + e.getMessage());
	} catch (Exception e) {
	    throw new IllegalArgumentException(ma.toString() + " = " + e.toString());
	}
    }
    
    /**
     * <p> Delete mails in an IMAP or POP account mailbox matching messages in list </p>
     * 
     * @param ma Mail account
     * @param list Map&lt;uid,value&gt;
     */
    public void deleteMails(MailAccount ma, Map<String,String> list) {
	// Any protocol other than exactly "imap", including null, is handled as POP3.
	if ("imap".equals(ma.getProto())) {
	    deleteImapMails(ma, list);
	} else {
	    deletePopMails(ma, list);
	}
    }
    
    /**
     * <p> Delete mails in an POP account mailbox matching messages in list </p>
     * 
     * @param ma Mail account
     * @param map Map&lt;uid,value&gt;
     * keys=uid
     */
    public void deletePopMails(MailAccount ma, Map<String,String> map) {
	Socket socket = null;
	try {
	    // POP3 default port 110 unless the account gives a positive port; unlike checkMailbox no
	    // timeout is set, so a silent server blocks.
	    int port = 110;
	    if (ma.getPort() > 0) {
		port = ma.getPort();
	    }
	    if (ma.isSsl()) {
		SocketFactory socketFactory = SSLSocketFactory.getDefault();
		socket = socketFactory.createSocket(ma.getHost(), port);
	    } else {
		socket = new Socket(ma.getHost(), port);
	    }
	    if (debug) {
		System.err.println("DeletePopMails(" + ma.getHost() + ":" + port + ")");
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
		true);
	    // The greeting is read only to clear it from the stream; its status is not checked.
	    String s = in.readLine();
	    if (debug) {
		System.err.println("<-- " + s);
	    }
	    // sendCommand throws IOException on -ERR, so a refused user or password ends the session
	    // through the catch below before any deletion.
	    sendCommand("USER " + ma.getUser(), in, out);
	    sendCommand("PASS " + ma.getPassword(), in, out);
	    // After the +OK status line consumed by sendCommand, UIDL sends one "number uidl" line per
	    // message and a lone "." to end the list.
	    sendCommand("UIDL", in, out);
	    ArrayList<String> pop = new ArrayList<String>();
	    ArrayList<String> uid = new ArrayList<String>();
	    while ((s = in.readLine()) != null) {
		if (debug) {
		    System.err.println("<-- " + s);
		}
		if (log.isDebugEnabled()) {
		    log.debug("<-- " + s);
		}
		if (".".equals(s)) {
		    break;
		}
		// For a line "3 AB12" num is "3", the session-local message number used by DELE, and uidl
		// is "AB12", the identifier that stays stable across sessions.
		StringParser sp = new StringParser(s);
		String num = sp.nextToken();
		String uidl = sp.nextToken();
		// Only messages whose UIDL is a key of map are selected; the map's values are not used.
		if (map.get(uidl) != null) {
		    pop.add(num);
		    uid.add(uidl);
		}
	    }
	    // A refused DELE is printed and skipped, so one failure does not stop the other deletions.
	    for (int i = 0; i < pop.size(); ++i) {
		try {
		    sendCommand("DELE " + pop.get(i), in, out);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    // In POP3, DELE only marks messages; the deletions take effect when QUIT ends the session.
	    // The selected UIDLs are then removed from the local list file.
	    sendCommand("QUIT", in, out);
	    updatePopFile(ma.getEmail(), uid);
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		socket.close();
	    } catch (Exception e3) {
	    }
	}
    }
    
    // Removes the given UIDLs from the list file var/jeefsgw/SP4MWARS_READ/<user>.lst under the
    // base directory system property, a file holding one UIDL per line. A sibling .lck file is
    // locked while the list is read and rewritten, so callers sharing that lock never interleave
    // their updates; a missing list file is left absent.
    private void updatePopFile(String user, ArrayList<String> list) throws IOException {
	FileLock lock = null;
	StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
	sb.append(File.separatorChar).append("var");
	sb.append(File.separatorChar).append("jeefsgw");
	sb.append(File.separatorChar).append("SP4MWARS_READ");
	sb.append(File.separatorChar).append(user).append(".lst");
	File file = new File(sb.toString());
	try {
	    // The lock is taken on a separate file so the list itself can be truncated and rewritten
	    // while the lock is held.
	    File lockfile = new File(file.getParentFile(), file.getName() + ".lck");
	    FileChannel channel = new RandomAccessFile(lockfile, "rw").getChannel();
	    // Up to 1000 attempts 100 ms apart, about 100 seconds; OverlappingFileLockException,
	    // thrown when this JVM already holds a lock on that file, leads to another attempt.
	    for (int i = 0; i < 1000; ++i) {
		try {
		    lock = channel.tryLock();
		    if (debug) {
			System.err.println("MailUtility: file " + file.getName() + " locked");
		    }
		    break;
		} catch (OverlappingFileLockException e) {
		    if (debug) {
			System.err.println("MailUtility: file " + file.getName() + " is already locked");
		    }
		}
		try {
		    Thread.currentThread().sleep(100);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }
	    // Proceeding without the lock could lose another writer's update, so the method gives up
	    // with IOException.
	    if (lock == null) {
		throw new IOException("file " + file.getName() + " is locked");
	    }
	    if (file.exists()) {
		// The map removes duplicate lines; the rewritten file follows the map's iteration order,
		// not the original line order.
		HashMap<String,String> map = new HashMap<String,String>();
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		while ((line = br.readLine()) != null) {
		    map.put(line, line);
		}
		br.close();
		for (int i = 0; i < list.size(); ++i) {
		    map.remove(list.get(i));
		}
		// Opened with append false, so the file is truncated and holds only the remaining UIDLs.
		PrintWriter out = new PrintWriter(new BufferedOutputStream(
		    new FileOutputStream(file, false)));
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
		    String uidl = it.next();
		    out.println(uidl);
		}
		out.flush();
		out.close();
	    }
	    channel.close();
	} finally {
	    if (lock != null) {
		lock.release();
	    }
	    if (debug) {
		System.err.println("MailUtility: file " + file.getName() + " unlocked");
	    }
	}
    }
    
    // Sends one POP3 command and returns the single status line. A reply starting with -ERR, in
    // any case, becomes an IOException carrying the server text, so a chain of commands stops at
    // the first refusal. Any multi-line data after +OK is left in the reader for the caller to
    // consume.
    private String sendCommand(String command, BufferedReader in, PrintWriter out) throws IOException {
	// never show the password in traces
	String logged = command.startsWith("PASS ") ? "PASS ****" : command;
	if (debug) {
	    System.err.println("--> " + logged);
	}
	if (log.isDebugEnabled()) {
	    log.debug("--> " + logged);
	}
	// CRLF is written explicitly because println would use the platform line separator.
	out.print(command + "\r\n");
	out.flush();
	String answer = in.readLine();
	if (debug) {
	    System.err.println("<-- " + answer);
	}
	if (log.isDebugEnabled()) {
	    log.debug("<-- " + answer);
	}
	// Compared in lower case so "-ERR" and "-err" are both treated as refusals.
	if (answer.toLowerCase().startsWith("-err")) {
	    throw new IOException(answer);
	}
	return answer;
    }
    
    /**
     * <p> Delete mails in an IMAP account mailbox matching messages in list </p>
     * 
     * @param ma Mail account
     * @param map Map&lt;uid,value&gt;
     */
    public void deleteImapMails(MailAccount ma, Map<String,String> map) {
	Socket socket = null;
	try {
	    // IMAP default port 143 unless the account gives a positive port.
	    int port = 143;
	    if (ma.getPort() > 0) {
		port = ma.getPort();
	    }
	    socket = new Socket(ma.getHost(), port);
	    if (debug) {
		System.err.println("DeleteImapMails(" + ma.getHost() + ":" + port + ")");
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
		true);
	    sendCommand("c01", "login " + ma.getUser() + " " + ma.getPassword(), in, out);
	    ArrayList<String> list = new ArrayList<String>();
	    for (int i = 0; i < list.size(); ++i) {
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		socket.close();
	    } catch (Exception e3) {
	    }
	}
    }
    
    // IMAP variant: sends a tagged command and accepts only a reply beginning with "<tag> ok",
    // ignoring case. "c01 OK LOGIN completed" passes, while "c01 NO ..." or an untagged "* ..."
    // line read first raises IOException.
    private void sendCommand(String id, String command, BufferedReader in, PrintWriter out)
            throws IOException {
	out.print(id + " " + command + "\r\n");
	out.flush();
	String answer = in.readLine();
	if (!answer.toLowerCase().startsWith(id + " ok")) {
	    throw new IOException(answer);
	}
    }
    
    /**
     * <p> Creates a file containing kept messages's uid. All files matching creteria applied will be kept unread, so their date
     * is older than currentTime - period. </p>
     * 
     * @param file File for writing uid
     * @param ma source mail account (pop3)
     * @param periode definition string of <code>period</code> parameter
     */
    public void createReadMailList(File file, MailAccount ma, String periode) {
	// Two days by default; DateUtil.getDuration parses the period string, and any failure leaves
	// the default in place.
	long period = 2 * 24 * DateUtil.HOUR;
	try {
	    period = DateUtil.getDuration(periode);
	} catch (Exception e) {
	}
	// Messages dated before minTime are the ones whose UIDL ends up in the file.
	long minTime = System.currentTimeMillis() - period;
	Socket socket = null;
	ArrayList<String> uidls = new ArrayList<String>();
	try {
	    int port = 110;
	    if (ma.getPort() > 0) {
		port = ma.getPort();
	    }
	    if (ma.isSsl()) {
		SocketFactory socketFactory = SSLSocketFactory.getDefault();
		socket = socketFactory.createSocket(ma.getHost(), port);
	    } else {
		socket = new Socket(ma.getHost(), port);
	    }
	    if (debug) {
		System.err.println("CreateReadMailList(" + ma.getHost() + ":" + port + ")");
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
		true);
	    // The greeting goes through readPop, which throws on -ERR, ending the session through the
	    // catch below.
	    String s3 = readPop(in);
	    sendCommand("USER " + ma.getUser(), in, out);
	    sendCommand("PASS " + ma.getPassword(), in, out);
	    // MailDateFormat parses the RFC 822 date found in Date header lines.
	    MailDateFormat format = new MailDateFormat();
	    // true once a message older than minTime has been found
	    boolean older = false;
	    // The first readPop consumes the +OK status line of UIDL; the loop below collects the
	    // "number uidl" lines.
	    write("uidl", out);
	    s3 = readPop(in);
	    ArrayList<String> list = new ArrayList<String>();
	    // The whole list is read up to the "." terminator before any TOP is sent, since replies on
	    // one connection cannot interleave.
	    while ((s3 = readPop(in)) != null) {
		if (".".equals(s3)) {
		    break;
		}
		list.add(s3);
	    }
	    // read from newest to oldest
	    for (int i = list.size() - 1; i >= 0; --i) {
		// Once one message has been found older than minTime, every remaining lower-numbered
		// message is kept without its headers being fetched.
		String line = list.get(i);
		StringParser sp = new StringParser(line);
		String num = sp.nextToken();
		String uidl = sp.nextToken();
		boolean ignore = false;
		if (!older) {
		    // TOP with 0 lines returns only the header section, enough to find the Date line.
		    write("top " + num + " 0", out);
		    boolean dateFound = false;
		    while ((s3 = readPop(in)) != null) {
			if (".".equals(s3)) {
			    break;
			}
			// Three outcomes per Date line: unparsable date (null) ignores the message; a date
			// before minTime sets older and keeps it; a recent date ignores it. continue keeps
			// reading until "." so the rest of the TOP reply is consumed.
			if (s3.toLowerCase().startsWith("date: ")) {
			    dateFound = true;
			    s3 = s3.substring(6).trim();
			    try {
				Date date = format.parse(s3);
				if (date == null) {
				    if (debug) {
					System.err.println();
					System.err.println("date " + num + " ( " + s3 + " ) unparsable...");
				    }
				    ignore = true;
				    continue;
				}
				// With a one-day period, a message dated three hours ago is ignored (not listed),
				// while one dated two days ago is listed and sets older for all messages after it
				// in this loop.
				if (minTime > 0 && date.getTime() < minTime) {
				    older = true;
				    continue;
				}
				ignore = true;
				continue;
			    } catch (Exception e) {
				if (debug) {
				    System.err.println();
				    System.err.println("date " + num + " ( " + s3 + " ) : " + e.getMessage());
				}
			    }
			}
		    }
		    if (!dateFound && debug) {
			System.err.println();
			System.err.println("date " + num + " not found");
		    }
		}
		// Messages with an old date, no Date line, or a date that threw while parsing keep ignore
		// false and are listed.
		if (!ignore) {
		    uidls.add(uidl);
		}
	    }
	    // The session ends with quit; no message was deleted or marked.
	    write("quit", out);
	    s3 = readPop(in);
	} catch (Exception e) {
	    if (debug) {
		e.printStackTrace();
	    }
	} finally {
	    try {
		socket.close();
	    } catch (Exception e) {
	    }
	    // Runs even after a failure, so an aborted session still rewrites the file with whatever
	    // UIDLs were collected, possibly none.
	    try {
		PrintWriter outf = new PrintWriter(new BufferedOutputStream(new FileOutputStream(
		    file, false)));
		for (int i = 0; i < uidls.size(); ++i) {
		    outf.println(uidls.get(i));
		}
		outf.close();
		// Reports the count on the "smtp" logger.
		swlog.info("SpamWars started for address " + ma.getEmail() + " : "
		    + uidls.size() + " messages left on server");
	    } catch (Exception e) {
		if (debug) {
		    e.printStackTrace();
		}
	    }
	}
    }
    
    // Reads one POP3 line, traces it, and turns an -ERR status, in any case, into an IOException
    // carrying the server text.
    private String readPop(BufferedReader in) throws IOException {
	String s = in.readLine();
	if (debug) {
	    System.err.println("<-- " + s);
	}
	if (log.isDebugEnabled()) {
	    log.debug("<-- " + s);
	}
	if (s.toLowerCase().startsWith("-err")) {
	    throw new IOException(s);
	}
	return s;
    }
    
    /**
     * <p> Returns uidl identifiers for messages present on server </p>
     * 
     * @param ma : mail account to read
     * @return list of uidl identifiers if success
     * @throws IOException if account is not in accordance with mailbox
     */
    public ArrayList<String> getPopUidl(MailAccount ma) throws IOException {
	Socket socket = null;
	try {
	    // POP3 default port 110 unless the account gives a positive port.
	    int port = 110;
	    if (ma.getPort() > 0) {
		port = ma.getPort();
	    }
	    if (ma.isSsl()) {
		SocketFactory socketFactory = SSLSocketFactory.getDefault();
		socket = socketFactory.createSocket(ma.getHost(), port);
	    } else {
		socket = new Socket(ma.getHost(), port);
	    }
	    if (debug) {
		System.err.println("getPopUidl(" + ma.getHost() + ":" + port + ")");
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
		true);
	    String s = in.readLine();
	    if (debug) {
		System.err.println("<-- " + s);
	    }
	    sendCommand("USER " + ma.getUser(), in, out);
	    sendCommand("PASS " + ma.getPassword(), in, out);
	    // Each UIDL line is "number uidl"; the number is skipped and only the identifier is
	    // returned, in server order.
	    sendCommand("UIDL", in, out);
	    ArrayList<String> uidls = new ArrayList<String>();
	    while ((s = in.readLine()) != null) {
		if (debug) {
		    System.err.println("<-- " + s);
		}
		if (log.isDebugEnabled()) {
		    log.debug("<-- " + s);
		}
		if (".".equals(s)) {
		    break;
		}
		StringParser sp = new StringParser(s);
		sp.nextToken();
		String uidl = sp.nextToken();
		uidls.add(uidl);
	    }
	    sendCommand("QUIT", in, out);
	    return uidls;
	} catch (IOException e) {
	    // IOExceptions pass through unchanged while others are wrapped below, so callers only ever
	    // see IOException.
	    throw e;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new IOException(e.getMessage());
	} finally {
	    try {
		socket.close();
	    } catch (Exception e3) {
	    }
	}
    }
    
    /**
     * <p> Returns mail header identifiers in this format : id, subject, from, date, to </p>
     * 
     * <p> date is formatted according to dateFormat </p>
     * 
     * @param ma account
     * @param id list of uidl identifiers
     * @param dateFormat date format used for mail date
     * @return list of headers if success
     * @throws IOException if account is not in accordance with mailbox
     */
    public ArrayList<String[]> getPopHeader(MailAccount ma, ArrayList<String> id, String dateFormat) throws IOException {
	Socket socket = null;
	try {
	    int port = 110;
	    if (ma.getPort() > 0) {
		port = ma.getPort();
	    }
	    if (ma.isSsl()) {
		SocketFactory socketFactory = SSLSocketFactory.getDefault();
		socket = socketFactory.createSocket(ma.getHost(), port);
	    } else {
		socket = new Socket(ma.getHost(), port);
	    }
	    if (debug) {
		System.err.println("getPopHeader(" + ma.getHost() + ":" + port + ")");
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
		true);
	    String s = in.readLine();
	    if (debug) {
		System.err.println("<-- " + s);
	    }
	    sendCommand("USER " + ma.getUser(), in, out);
	    sendCommand("PASS " + ma.getPassword(), in, out);
	    // Maps each UIDL to its message number for this session, since TOP needs the number.
	    HashMap<String,String> uidls = new HashMap<String,String>();
	    sendCommand("UIDL", in, out);
	    while ((s = in.readLine()) != null) {
		if (debug) {
		    System.err.println("<-- " + s);
		}
		if (".".equals(s)) {
		    break;
		}
		StringParser sp = new StringParser(s);
		String num = sp.nextToken();
		String uidl = sp.nextToken();
		uidls.put(uidl, num);
	    }
	    ArrayList<String[]> retr = new ArrayList<String[]>();
	    MailDateFormat format = new MailDateFormat();
	    SimpleDateFormat sdf2 = new SimpleDateFormat(dateFormat);
	    // For each requested UIDL, TOP returns only headers; the slots are [0] id, [1] Subject,
	    // [2] From, [3] Date formatted with dateFormat, [4] To, and any header not found leaves
	    // its slot null.
	    for (int i = 0; i < id.size(); i++) {
		String num = uidls.get(id.get(i));
		write("top " + num + " 0", out);
		Date date;
		String[] header = new String[5];
		header[0] = id.get(i);
		while ((s = readPop(in)) != null) {
		    if (".".equals(s)) {
			break;
		    }
		    // Prefixes are matched case-sensitively and only on the first physical line of a
		    // header, so folded continuation text is not included.
		    if (s.startsWith("Date:")) {
			date = format.parse(s.substring(5).trim());
			header[3] = sdf2.format(date);
		    } else if (s.startsWith("From:")) {
			header[2] = s.substring(5).trim();
		    } else if (s.startsWith("To:")) {
			header[4] = s.substring(3).trim();
		    } else if (s.startsWith("Subject:")) {
			header[1] = s.substring(8).trim();
		    }
		}
		retr.add(header);
	    }
	    sendCommand("QUIT", in, out);
	    return retr;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new IOException(e.getMessage());
	} finally {
	    try {
		socket.close();
	    } catch (Exception e3) {
	    }
	}
    }
    
    /**
     * <p> Returns mail content for uid parameter </p>
     * 
     * @param ma account
     * @param id matching uid identifier
     * @return list of message lines
     * @throws IOException if account is not in accordance with mailbox
     */
    public ArrayList<String> getPopMessage(MailAccount ma, String id) throws IOException {
	Socket socket = null;
	try {
	    int port = 110;
	    if (ma.getPort() > 0) {
		port = ma.getPort();
	    }
	    if (ma.isSsl()) {
		SocketFactory socketFactory = SSLSocketFactory.getDefault();
		socket = socketFactory.createSocket(ma.getHost(), port);
	    } else {
		socket = new Socket(ma.getHost(), port);
	    }
	    if (debug) {
		System.err.println("getPopMessage(" + ma.getHost() + ":" + port + ") " + id);
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
		true);
	    String s = in.readLine();
	    if (debug) {
		System.err.println("<-- " + s);
	    }
	    sendCommand("USER " + ma.getUser(), in, out);
	    sendCommand("PASS " + ma.getPassword(), in, out);
	    HashMap<String,String> uidls = new HashMap<String,String>();
	    sendCommand("UIDL", in, out);
	    while ((s = in.readLine()) != null) {
		if (debug) {
		    System.err.println("<-- " + s);
		}
		if (".".equals(s)) {
		    break;
		}
		StringParser sp = new StringParser(s);
		String num = sp.nextToken();
		String uidl = sp.nextToken();
		uidls.put(uidl, num);
	    }
	    // The UIDL is translated to this session's message number; LIST and RETR work with numbers
	    // only.
	    String num = uidls.get(id);
	    s = sendCommand("list " + num, in, out);
	    StringParser sp = new StringParser(s);
	    sp.nextToken();
	    sp.nextToken();
	    // A LIST reply "+OK 2 35000" has the size as third token, here 35000 bytes.
	    int size = Integer.parseInt(sp.nextToken());
	    ArrayList<String> mail = new ArrayList<String>();
	    // if mail is too big, display a few lines but store complete mail in
	    // file
	    File file = null;
	    PrintWriter pw = null;
	    // With the default limit of 20000, a 35000-byte message goes to file mode; the first
	    // element of the returned list says which mode was chosen: "FILE <path>" or "MESSAGE".
	    if (size > MAIL_MAX_SIZE) {
		file = File.createTempFile("pop", ".eml");
		file.deleteOnExit();
		pw = new PrintWriter(new FileOutputStream(file), true);
		mail.add("FILE " + file.getAbsolutePath());
	    } else {
		mail.add("MESSAGE");
	    }
	    // RETR's status line is consumed by sendCommand; the message lines follow up to a lone
	    // ".".
	    sendCommand("retr " + num, in, out);
	    boolean inHeader = true;
	    @SuppressWarnings("unused") 
	    boolean isQuotedPrintable = false;
	    @SuppressWarnings("unused") 
	    String charset = null;
	    @SuppressWarnings("unused") 
	    QuotedPrintableCodec codec = null;
	    @SuppressWarnings("unused") 
	    StringBuilder sb = null;
	    while ((s = readPop(in)) != null) {
		if (".".equals(s)) {
		    break;
		}
		if (size <= MAIL_MAX_SIZE) {
		    mail.add(s);
		} else {
		    // write message to file
		    pw.println(s);
		    // reading header
		    if (inHeader) {
			// header in memory
			mail.add(s);
		    }
		}
		// The first empty line ends the header; it is itself stored because the check comes after
		// the line has been added.
		if (s.length() == 0) {
		    inHeader = false;
		}
	    }
	    // The temporary file is closed before QUIT so its content is complete when the caller
	    // opens it by the path in the first list element.
	    if (pw != null) {
		pw.close();
	    }
	    sendCommand("QUIT", in, out);
	    return mail;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new IOException(e.getMessage());
	} finally {
	    try {
		socket.close();
	    } catch (Exception e3) {
	    }
	}
    }
    
    /**
     * <p> Deletes the messages matching uid identifiers in the mailbox </p>
     * 
     * @param ma account
     * @param id list of identifiers to delete
     * @throws IOException if account is not in accordance with mailbox
     */
    public void deletePopMessage(MailAccount ma, ArrayList<String> id) throws IOException {
	Socket socket = null;
	try {
	    int port = 110;
	    if (ma.getPort() > 0) {
		port = ma.getPort();
	    }
	    if (ma.isSsl()) {
		SocketFactory socketFactory = SSLSocketFactory.getDefault();
		socket = socketFactory.createSocket(ma.getHost(), port);
	    } else {
		socket = new Socket(ma.getHost(), port);
	    }
	    if (debug) {
		System.err.println("deletePopMessage(" + ma.getHost() + ":" + port + ") " + id);
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
		true);
	    String s = in.readLine();
	    if (debug) {
		System.err.println("<-- " + s);
	    }
	    sendCommand("USER " + ma.getUser(), in, out);
	    sendCommand("PASS " + ma.getPassword(), in, out);
	    HashMap<String,String> uidls = new HashMap<String,String>();
	    sendCommand("UIDL", in, out);
	    while ((s = in.readLine()) != null) {
		if (debug) {
		    System.err.println("<-- " + s);
		}
		if (".".equals(s)) {
		    break;
		}
		StringParser sp = new StringParser(s);
		String num = sp.nextToken();
		String uidl = sp.nextToken();
		uidls.put(uidl, num);
	    }
	    // UIDLs unknown to the server are skipped; DELE only marks the messages, and the QUIT
	    // below makes the deletion take effect.
	    for (int i = 0; i < id.size(); i++) {
		String num = uidls.get(id.get(i));
		if (num != null) {
		    sendCommand("dele " + num, in, out);
		}
	    }
	    sendCommand("QUIT", in, out);
	    return;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new IOException(e.getMessage());
	} finally {
	    try {
		socket.close();
	    } catch (Exception e3) {
	    }
	}
    }
    
    /**
     * <p> Extracts all attachments of a mail file and stores them in outputDir </p>
     * 
     * @param file
     * @param outputDir
     * @return extracted files
     */
    public static List<File> GetMailAttachments(File file, File outputDir) {
	List<File> attachments = new ArrayList<File>();
	// A null, missing or non-regular source file yields an empty list without any exception.
	if (file == null || !file.exists()) {
	    return attachments;
	}
	if (!file.isFile()) {
	    return attachments;
	}
	if (!outputDir.exists()) {
	    outputDir.mkdirs();
	}
	FileInputStream fis = null;
	try {
	    Session session = Session.getInstance(System.getProperties());
	    fis = new FileInputStream(file);
	    // The whole message is parsed through JMimeMessage; a message that is not multipart has no
	    // separate attachments and returns an empty list.
	    JMimeMessage message = new JMimeMessage(session, fis);
	    message.saveChanges();
	    if (!(message.getContent() instanceof Multipart)) {
		return attachments;
	    }
	    Multipart multipart = (Multipart) message.getContent();
	    for (int i = 0; i < multipart.getCount(); i++) {
		String bobyPartName = null;
		String decodeBodyPart = null;
		try {
		    BodyPart bodyPart = multipart.getBodyPart(i);
		    // Parts that are neither marked as attachment nor named are body text; the next check
		    // also skips attachment-marked parts without a file name, so only named parts are
		    // saved.
		    if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())
			    && StringUtility.isEmpty(bodyPart.getFileName())) {
			continue;
		    }
		    if (StringUtility.isEmpty(bodyPart.getFileName())) {
			continue;
		    }
		    InputStream is = bodyPart.getInputStream();
		    bobyPartName = bodyPart.getFileName();
		    // The file name is MIME-decoded and passed through CleanFileName before use; two
		    // attachments with the same cleaned name write the same file, so the later content
		    // wins and the list holds that File twice.
		    decodeBodyPart = MimeCodec.decode(bobyPartName);
		    File f = new File(outputDir, StringUtility.CleanFileName(decodeBodyPart));
		    FileOutputStream fos = new FileOutputStream(f);
		    byte[] buf = new byte[4096];
		    int n;
		    while ((n = is.read(buf)) != -1) {
			fos.write(buf, 0, n);
		    }
		    fos.flush();
		    fos.close();
		    attachments.add(f);
		} catch (Exception e) {
		    // A failing part is reported and skipped; the other parts are still extracted.
		    System.err.println("Error while saving attachment '" + bobyPartName + "' ("
			+ decodeBodyPart + ") from file " + file.getAbsolutePath()
			+ " in dir " + outputDir.getAbsolutePath());
		    e.printStackTrace();
		    continue;
		}
	    }
	    fis.close();
	    fis = null;
	} catch (Exception e) {
	    // An error while parsing the message is printed, and the attachments saved so far are
	    // still returned.
	    System.err.println("Error while saving attachments from file " + file.getAbsolutePath()
		+ " in dir " + outputDir.getAbsolutePath());
	    e.printStackTrace();
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	}
	return attachments;
    }
    
    /**
     * <p> Removes matching attachments and rebuild a new mail with message another one specified </p>
     * 
     * @param file
     * @param list
     * @param textReplacement
     * @param textTitle
     */
    public static void RemoveAttachments(File file, List<String> list, String textReplacement,
        String textTitle) {
	// Without a destination the source file is overwritten with the rebuilt mail.
	RemoveAttachments(file, null, list, textReplacement, textTitle);
    }
    
    /**
     * <p> Removes matching attachments and rebuild a new mail with message another one specified </p>
     * 
     * @param src
     * @param dest
     * @param list
     * @param textReplacement
     * @param textTitle
     */
    public static void RemoveAttachments(File src, File dest, List<String> list,
        String textReplacement, String textTitle) {
	// Keeps the original Message-ID by default.
	RemoveAttachments(src, dest, list, textReplacement, textTitle, true);
    }
    
    /**
     * <p> Removes matching attachments and rebuild a new mail with message another one specified </p>
     * 
     * @param src source mail file
     * @param dest optional destination mail file (if null, src is erased and filled again)
     * @param list list of (decoded) attachment names to remove
     * @param textReplacement text to put when attachments are removed
     * @param textTitle mail title for replacement text
     * @param keepMessageId set to true for keeping original message's id
     */
    public static void RemoveAttachments(File src, File dest, List<String> list,
        String textReplacement, String textTitle, boolean keepMessageId) {
	// No text is appended to the subject.
	RemoveAttachments(src, dest, list, textReplacement, textTitle, keepMessageId, null);
    }
    
    /**
     * <p> Removes matching attachments and rebuild a new mail with message another one specified </p>
     * 
     * @param src source mail file
     * @param dest optional destination mail file (if null, src is erased and filled again)
     * @param list list of (decoded) attachment names to remove
     * @param textReplacement text to put when attachments are removed
     * @param textTitle mail title for replacement text
     * @param keepMessageId set to true for keeping original message's id
     * @param subjectExtension optional mail subject extension
     */
    public static void RemoveAttachments(File src, File dest, List<String> list,
        String textReplacement, String textTitle, boolean keepMessageId, String subjectExtension) {
	FileInputStream fis = null;
	FileOutputStream fos = null;
	try {
	    // The raw Message-ID is read from the header text first because saveChanges on a
	    // MimeMessage normally generates a new one; the scan stops at the first empty line, so
	    // only the header section is searched.
	    String originalMessageId = null;
	    FileInputStream mfis = null;
	    InputStreamReader isr = null;
	    BufferedReader br = null;
	    try {
		mfis = new FileInputStream(src);
		isr = new InputStreamReader(mfis);
		br = new BufferedReader(isr);
		String line;
		while ((line = br.readLine()) != null) {
		    // Matching needs "message-id: " with exactly one space after the colon, in any case; a
		    // header written without that space is not found.
		    if (line.toLowerCase().startsWith("message-id: ")) {
			originalMessageId = line.substring(12).trim();
			break;
		    } else if (line.length() == 0) {
			break;
		    }
		}
	    } catch (Exception e) {
	    } finally {
		try {
		    if (br != null) {
			br.close();
		    }
		} catch (Exception e) {
		}
		try {
		    if (isr != null) {
			isr.close();
		    }
		} catch (Exception e) {
		}
		try {
		    if (mfis != null) {
			mfis.close();
		    }
		} catch (Exception e) {
		}
	    }
	    Session session = Session.getInstance(System.getProperties());
	    fis = new FileInputStream(src);
	    JMimeMessage message = new JMimeMessage(session, fis);
	    // When asked, the original identifier is put back on the parsed message before
	    // saveChanges.
	    if (keepMessageId && !StringUtility.isEmpty(originalMessageId)) {
		message.setMessageIdentifier(originalMessageId);
	    }
	    message.saveChanges();
	    // The new message copies every header line of the parsed one, including the one carrying
	    // its identifier, and only its body is rebuilt below.
	    JMimeMessage newMessage = new JMimeMessage(session);
	    newMessage.setMessageIdentifier(message.getMessageID());
	    Enumeration en = message.getAllHeaderLines();
	    while (en.hasMoreElements()) {
		String s = (String) en.nextElement();
		newMessage.addHeaderLine(s);
	    }
	    // When the identifier is not kept, the old one is recorded in an original-message-ID
	    // header so the link to the source mail is not lost.
	    if (!keepMessageId && !StringUtility.isEmpty(originalMessageId)) {
		newMessage.addHeaderLine("original-message-ID: " + originalMessageId);
	    }
	    if (!StringUtility.isEmpty(subjectExtension)) {
		newMessage.setSubject(newMessage.getSubject() + subjectExtension);
	    }
	    MimeMultipart content = new MimeMultipart();
	    // The source must be multipart; a single-part mail throws here and ends in the catch
	    // below, where the error is printed and the source file is not rewritten.
	    Multipart multipart = (Multipart) message.getContent();
	    for (int i = 0; i < multipart.getCount(); i++) {
		BodyPart bodyPart = multipart.getBodyPart(i);
		// Body parts are always kept; an attachment is dropped only when its decoded name equals
		// an entry of list exactly, so "a.pdf" in list removes "a.pdf" but not "A.PDF".
		if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())
			&& StringUtility.isEmpty(bodyPart.getFileName())) {
		    // not an attachment but message body's part
		    content.addBodyPart(bodyPart);
		} else {
		    String name = MimeCodec.decode(bodyPart.getFileName());
		    boolean found = false;
		    for (int ii = 0; ii < list.size(); ii++) {
			if (list.get(ii).equals(name)) {
			    found = true;
			    break;
			}
		    }
		    if (!found) {
			content.addBodyPart(bodyPart);
		    }
		}
	    }
	    // The notice becomes an extra ISO-8859-1 text part carrying textTitle as file name, so
	    // mail clients show it as an attachment.
	    if (!StringUtility.isEmpty(textReplacement)) {
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent(textReplacement, "text/plain; charset=ISO-8859-1");
		messageBodyPart.setFileName(textTitle);
		content.addBodyPart(messageBodyPart);
	    }
	    newMessage.setContent(content);
	    newMessage.saveChanges();
	    // The output is opened only after the new message is fully built, so a failure while
	    // building leaves the source untouched; with dest null the source is then overwritten.
	    fos = new FileOutputStream(dest == null ? src : dest);
	    newMessage.writeTo(fos);
	} catch (Exception e) {
	    System.err.println("Error while removing attachments " + list + " from file "
		+ src.getAbsolutePath());
	    e.printStackTrace();
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (fos != null) {
		    fos.flush();
		    fos.close();
		}
	    } catch (Exception e) {
	    }
	}
    }
    
    /**
     * <p> Extracts and removes header headerName </p>
     * 
     * @param src source mail file
     * @param dest destination mail file (if null, src is erased and filled again)
     * @param headerName
     * @return removed header value or null
     * @throws IOException 
     */
    public static String RemoveHeader(File src, File dest, String headerName) throws IOException {
	String headerValue = null;
	BufferedReader br = null;
	PrintWriter out = null;
	File tmp = null;
	try {
	    // With a destination the result goes there directly; otherwise to a temporary file that is
	    // copied over the source at the end.
	    if (dest != null) {
		out = new PrintWriter(dest);
	    } else {
		tmp = File.createTempFile("tmp_", ".eml");
		out = new PrintWriter(tmp);
	    }
	    br = new BufferedReader(new InputStreamReader(new FileInputStream(src)));
	    String line;
	    boolean inHeader = true;
	    line = br.readLine();
	    while (line != null) {
		if (inHeader) {
		    // The header name is matched case-insensitively and must be followed by ": "; for
		    // headerName "X-Tag" the line "x-tag: abc" is dropped and "abc" returned. Every
		    // matching line is dropped and the value of the last one is returned; folded
		    // continuation lines are copied unchanged.
		    if (line.toLowerCase().startsWith(headerName.toLowerCase() + ": ")) {
			headerValue = line.substring(headerName.length() + 2).trim();
		    } else {
                        out.println(line);
                    }
		    // The empty line ending the header is still written, and all later lines are copied
		    // without checking.
		    if (line.length() == 0) {
			inHeader = false;
		    }
		} else {
		    // println writes the platform line separator, so the rewritten file takes the local
		    // line ending whatever the source used.
		    out.println(line);
		}
		line = br.readLine();
	    }
	    out.flush();
	} finally {
	    try {
		if (out != null) {
		    out.close();
		}
	    } catch (Exception e) {
            }
	    try {
		if (br != null) {
		    br.close();
		}
	    } catch (Exception e) {
            }
	}
	// The copy back happens after both streams are closed, so the temporary file is complete when
	// it replaces the source.
	if (tmp != null) {
	    FileUtility.CopyFile(tmp, src);
	    tmp.delete();
	}
	return headerValue;
    }
    
    /**
     * 
     * <p> Replace value of an header. If header is not found, add it at the end of the header. </p>
     * 
     * @param src source mail file
     * @param dest destination mail file (if null, src is erased and filled again)
     * @param headerName
     * @param headerValue
     * @throws IOException 
     */
    public static void ChangeHeaderValue(File src, File dest, String headerName, String headerValue) throws IOException {
	BufferedReader br = null;
	PrintWriter out = null;
	File tmp = null;
	try {
	    // Same temporary file scheme as RemoveHeader: a null dest means the source is replaced at
	    // the end.
	    if (dest != null) {
		out = new PrintWriter(dest);
	    } else {
		tmp = File.createTempFile("tmp_", ".eml");
		out = new PrintWriter(tmp);
	    }
	    br = new BufferedReader(new InputStreamReader(new FileInputStream(src)));
	    String line;
	    boolean inHeader = true;
	    boolean done = false;
	    line = br.readLine();
	    while (line != null) {
		if (inHeader) {
		    // Every matching line in the header gets the new value, written with the name spelled
		    // as passed by the caller.
		    if (line.toLowerCase().startsWith(headerName.toLowerCase() + ": ")) {
			line = headerName + ": " + headerValue;
                        done = true;
                    }
		    // At the empty line ending the header, a header that was not found is inserted just
		    // before it; a file without any empty line never gets the header.
		    if (line.length() == 0) {
			inHeader = false;
			if (!done) {
                            out.println(headerName + ": " + headerValue);
                        }
		    }
                    // Lines are written with println, so the output uses the platform line
                    // separator.
                    out.println(line);
		} else {
		    out.println(line);
		}
		line = br.readLine();
	    }
	    out.flush();
	} finally {
	    try {
		if (out != null) {
		    out.close();
		}
	    } catch (Exception e) {
            }
	    try {
		if (br != null) {
		    br.close();
		}
	    } catch (Exception e) {
            }
	}
	// The source is replaced only after the new content has been fully written and closed.
	if (tmp != null) {
	    FileUtility.CopyFile(tmp, src);
	    tmp.delete();
	}
    }
        
    /**
     * <p> Extracts some message information and returns a <code>Properties</code> object with some of them </p>
     * 
     * @param file mail file
     * @return Properties object (contains some strings...)
     */
    public static Properties GetMailInfo(File file) {
	// Errors are printed rather than thrown.
	return GetMailInfo(file, false);
    }
    
    /**
     * <p> Extracts some message information and returns a <code>Properties</code> object with some of them </p>
     * 
     * @param file mail file
     * @param throwException
     * @return Properties object with mail information (contains some strings...)
     */
    public static Properties GetMailInfo(File file, boolean throwException) {
	// Archives inside attachments are not listed.
	return GetMailInfo(file, throwException, false);
    }
    
    /**
     * <p> Extracts some message information and returns a <code>Properties</code> object with some of them </p>
     * 
     * @param file Mail file
     * @param viewarch is set to true, all zip or rar attached files will be parsed too (could be slow...)
     * @return Properties object with mail information (contains some strings...)
     */
    public static Properties GetMailInfo(File file, boolean throwException, boolean viewarch) {
	// No extra headers are copied into the result.
	return GetMailInfo(file, throwException, viewarch, null);
    }
    
    /**
     * <p> Extracts some message information and returns a <code>Properties</code> object with some of them </p>
     * 
     * @param file Mail file
     * @param viewarch is set to true, all zip or rar attached files will be parsed too (could be slow...)
     * @param headers optional
     * @return Properties object with mail information (contains some strings...)
     */
    public static Properties GetMailInfo(File file, boolean throwException, boolean viewarch,
        String headers) {
        // A new Properties object is filled and returned.
        return GetMailInfo(file, throwException, viewarch, headers, new Properties());
    }
    
    /**
     * <p> Extracts some message information and returns a <code>Properties</code> object with some of them </p>
     * 
     * @param file Mail file
     * @param viewarch is set to true, all zip or rar attached files will be parsed too (could be slow...)
     * @param headers optional
     * @param p
     * @return Properties object with mail information (contains some strings...)
     */
    public static Properties GetMailInfo(File file, boolean throwException, boolean viewarch,
        String headers, Properties p) {
        // Attachments are processed, so the result holds an attachments list.
        return GetMailInfo(file, throwException, viewarch, headers, p, true);
    }
    
    /**
     * <p> Extracts some message information and returns a <code>Properties</code> object with some of them </p>
     * 
     * @param file Mail file
     * @param throwException
     * @param viewarch is set to true, all zip or rar attached files will be parsed too (could be slow...)
     * @param headers optional
     * @param p
     * @param processAttachments
     * @return Properties object with mail information (contains some strings...)
     */
    @SuppressWarnings("unchecked")
    public static Properties GetMailInfo(File file, boolean throwException, boolean viewarch,
        String headers, Properties p, boolean processAttachments) {
	// Results are added to the caller's Properties when one is given, so keys already present may
	// be overwritten.
	if (p == null) {
	    p = new Properties();
	}
	// Setting the system property USE_SECURE_MAIL_INFO to "true" sends every call to the
	// line-based header scanner instead of JavaMail.
	if ("true".equals(System.getProperty("USE_SECURE_MAIL_INFO"))) {
	    return GetMailInfoSecure(file, headers, throwException, viewarch, p, processAttachments);
	}
	FileInputStream fis = null;
	// Dates are stored as fourteen digits, year to seconds, so they sort as text in time order.
	SimpleDateFormat formatIso = new SimpleDateFormat("yyyyMMddHHmmss");
	try {
	    // These checks throw RuntimeException; the catch below rethrows it when throwException is
	    // set and otherwise prints it and returns what was collected.
	    if (file == null) {
		throw new RuntimeException("file is null");
	    }
	    if (!file.exists()) {
		throw new RuntimeException("file " + file + " does not exist");
	    }
	    if (file.length() == 0) {
		throw new RuntimeException("file " + file + " is empty");
	    }
            p.put("filename", file.getName());
	    p.put("size", "" + file.length());
	    Session session = Session.getInstance(System.getProperties());
            // The Message-ID written in the file is preferred, since saveChanges may replace the
            // one JavaMail reports.
            String originalMessageId = GetMailMessageId(file);
	    fis = new FileInputStream(file);
	    JMimeMessage message = new JMimeMessage(session, fis);
            message.saveChanges();
            
            // Repeated In-Reply-To or References headers are joined with commas.
            String[] hd = message.getHeader("In-Reply-To");
            if (hd != null) p.put("in-reply-to", StringUtility.ToString(hd, ","));
            hd = message.getHeader("References");
            if (hd != null) p.put("references", StringUtility.ToString(hd, ","));
	    if (!StringUtility.isEmpty(originalMessageId)) {
                p.put("message-id", originalMessageId);
            } else {
                p.put("message-id", message.getMessageID());
            }
	    // "date" holds the formatted sent date and "time" the same instant in milliseconds since
	    // the epoch.
	    if (message.getSentDate() != null) {
		p.put("date", formatIso.format(message.getSentDate()));
		p.put("time", "" + message.getSentDate().getTime());
	    }
            String s = MimeCodec.decode(message.getSubject());
	    if (!StringUtility.isEmpty(s)) {
		p.put("subject", s);
	    }
	    StringBuilder allrcpt = new StringBuilder();
	    StringBuilder allrcptAddr = new StringBuilder();
	    // "from" keeps the display form, while "fromAddr" holds only the lower-cased address.
	    s = getAddresses(message.getFrom());
	    if (!StringUtility.isEmpty(s)) {
		p.put("from", s);
		p.put("fromAddr", getEmailAddress(s));
	    }
	    // An unparsable To header makes JavaMail throw AddressException; the raw first header line
	    // is then used instead.
	    try {
		s = getAddresses(message.getRecipients(Message.RecipientType.TO));
	    } catch (AddressException e) {
		s = GetMailMessageHeader(file, "to");
	    }
	    if (!StringUtility.isEmpty(s)) {
		p.put("to", s);
		String[] t = StringUtility.toArray(s, ",", true);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length; i++) {
		    if (sb.length() > 0)
                        sb.append(",");
		    sb.append(getEmailAddress(t[i]));
		}
		p.put("toAddr", sb.toString());
		if (allrcpt.length() > 0)
                    allrcpt.append(",");
		allrcpt.append(s);
		if (allrcptAddr.length() > 0)
                    allrcptAddr.append(",");
		allrcptAddr.append(sb.toString());
	    }
	    try {
		s = getAddresses(message.getRecipients(Message.RecipientType.CC));
	    } catch (AddressException e) {
		s = GetMailMessageHeader(file, "cc");
	    }
	    if (!StringUtility.isEmpty(s)) {
		p.put("cc", s);
		String[] t = StringUtility.toArray(s, ",", true);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length; i++) {
		    if (sb.length() > 0)
                        sb.append(",");
		    sb.append(getEmailAddress(t[i]));
		}
		p.put("ccAddr", sb.toString());
		if (allrcpt.length() > 0)
                    allrcpt.append(",");
		allrcpt.append(s);
		if (allrcptAddr.length() > 0)
                    allrcptAddr.append(",");
		allrcptAddr.append(sb.toString());
	    }
	    // all-rcpt and all-rcpt-addr are always set, as empty strings when there are neither To
	    // nor Cc recipients.
	    p.put("all-rcpt", allrcpt.toString());
	    p.put("all-rcpt-addr", allrcptAddr.toString());
	    s = getAddresses(message.getReplyTo());
	    if (!StringUtility.isEmpty(s)) {
		p.put("reply-to", s);
	    }            
            // Extra header names are comma-separated and stored under the name as given; several
            // headers of that name are joined with commas.
            if (!StringUtility.isEmpty(headers)) {
                String[] h = StringUtility.toArray(headers, ",", true);
                for (int i = 0; i < h.length; i++) {
                    String[] v = message.getHeader(h[i]);
                    if (v != null) p.put(h[i], StringUtility.ToString(v, ","));
                }
            }            
	    if (processAttachments) {
                List<TxFile> attachments = new ArrayList<TxFile>();
                if (message.getContent() != null && message.getContent() instanceof Multipart) {                    
                    Multipart multipart = (Multipart) message.getContent();                    
                    for (int i = 0; i < multipart.getCount(); i++) {
                        // The same test as GetMailAttachments decides what counts as an
                        // attachment: disposition attachment or a file name.
                        BodyPart bodyPart = multipart.getBodyPart(i);
                        if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())
                                && StringUtility.isEmpty(bodyPart.getFileName())) {
                            continue;
                        }
                        InputStream is = bodyPart.getInputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        long size = 0;
                        File tmp = null;
                        FileOutputStream fos = null;
                        String filename = MimeCodec.decode(bodyPart.getFileName());
                        // With viewarch, the bytes of .zip and .rar attachments are kept in a
                        // temporary file so their entries can be listed; other attachments are
                        // only counted.
                        if (viewarch) {
                            if (filename.toLowerCase().endsWith(".zip") ||
                                    filename.toLowerCase().endsWith(".rar")) {
                                tmp = File.createTempFile("att_", ".data");
                                fos = new FileOutputStream(tmp);
                            }
                        }
                        // size counts the decoded bytes, which differ from the encoded length
                        // inside the mail file.
                        while ((n = is.read(buf)) != -1) {
                            size += n;
                            if (fos != null) {
                                fos.write(buf, 0, n);
                            }
                        }
                        is.close();
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                        TxFile f = new TxFile();
                        // '|' characters are removed from the stored attachment name.
                        f.setName(StringUtility.replace(filename, "|", ""));
                        f.setSize(size);
                        if (tmp != null) {
                            try {
                                if (filename.toLowerCase().endsWith(".zip")) {
                                    List<String> entries = ZipUtility.ListDetailedZip(tmp);
                                    for (int j = 0; j < entries.size(); j++) {
                                        // Each entry string is split at the form feed; the part
                                        // before it, prefixed with "* ", becomes the key and the
                                        // part after it the value in the attachment's properties.
                                        String[] d = StringUtility.toArray(entries.get(j), "\f", true);
                                        f.getProperties().put("* " + d[0], d[1]);
                                    }
                                } else if (filename.toLowerCase().endsWith(".rar")) {
                                    RARFile rar = new RARFile(tmp);
                                    Enumeration<RAREntry> en = rar.entries();
                                    while (en.hasMoreElements()) {
                                        RAREntry entry = en.nextElement();
                                        f.getProperties().put("* " + entry.getName(), "" + entry.getSize());
                                    }
                                }
                            } catch (Exception e) {}
                            // Listing errors are ignored and the temporary copy is deleted either
                            // way.
                            tmp.delete();
                        }
                        String mime = bodyPart.getContentType();
                        // Parameters are cut off the MIME type: "application/pdf; name=a.pdf"
                        // gives "application/pdf".
                        if (mime != null && mime.indexOf(';') != -1) {
                            mime = mime.substring(0, mime.indexOf(';')).trim();
                        }
                        f.setType(mime);
                        attachments.add(f);
                    }
                }
                // When no attachment was found this way, the mail is parsed again with the
                // reflective commons parser; a null result, returned when that library is absent
                // or fails, adds nothing.
                if (attachments.size() == 0) {
                    List<TxFile> atts = parseUsingCommons(file);
                    if (atts != null) {
                        for (int i = 0; i < atts.size(); i++) {
                            if (atts.get(i).getName() != null) attachments.add(atts.get(i));
                        }
                    }
                }
                // The attachments value is a List, not a String, so Properties.getProperty returns
                // null for it; callers have to use get.
                p.put("attachments", attachments);
            }
	} catch (RuntimeException e) {
	    if (throwException) {
		throw e;
	    }
	    System.err.println("Error while reading mail info from file "
		+ (file != null ? file.getAbsolutePath() : null));
	    e.printStackTrace();
	} catch (Exception e) {
	    if (throwException) {
		throw new RuntimeException(e.toString(), e);
	    }
	    System.err.println("Error while reading mail info from file "
		+ (file != null ? file.getAbsolutePath() : null));
	    e.printStackTrace();
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	}
	// Records which parser filled the object; it is set on the error path too.
	p.put("properties-producer", "GetMailInfo");
	return p;
    }
    
    /***
     * <p> Extracts Message-ID header </p>
     * 
     * @param file mail file
     * @return Message-ID or null
     */
    public static String GetMailMessageId(File file) {
        // The header name must be given in lower case, as GetMailMessageHeader expects.
        return GetMailMessageHeader(file, "message-id");
    }
    
    /**
     * <p> Extracts specified header </p>
     * 
     * @param file mail file
     * @param header header name (lowercase)
     * @return header value or null
     */
    public static String GetMailMessageHeader(File file, String header) {
	String value = null;
	BufferedReader br = null;
	FileInputStream fis = null;
	InputStreamReader isr = null;
	try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
        	// The lower-cased line is compared with header + ": ", so header must be lower case;
        	// the first match wins, only its first physical line is returned, the scan stops at
        	// the empty line ending the header, and any error leaves null.
        	if (line.toLowerCase().startsWith(header + ": ")) {
        	    value = line.substring(header.length() + 2).trim();
        	    break;
        	} else if (line.length() == 0) {
        	    break;
        	}
            }
	} catch (Exception e) {
	} finally {
	    try {
		if (br != null) {
		    br.close();
		}
            } catch (Exception e) {
	    }
	    try {
		if (isr != null) {
		    isr.close();
		}
            } catch (Exception e) {
	    }
	    try {
		if (fis != null) {
		    fis.close();
		}
            } catch (Exception e) {
	    }
	}
        return value;
    }
    
    /**
     * <p> Reads mail information by parsing the header lines directly. </p>
     * 
     * @param file mail file
     * @return Properties object with mail information (contains some strings...)
     */
    public static Properties GetMailInfoSecure(File file) {
	// No extra headers and no attachment scan.
	return GetMailInfoSecure(file, null, new Properties());
    }
    
    /**
     * <p> This parser needs to be explicitly called for any additionnal header management. </p>
     * 
     * @param file mail file
     * @param additionnalHeader comma separated list of additionnal headers to parse
     * @return Properties object with mail information (contains some strings...)
     */
    public static Properties GetMailInfoSecure(File file, String additionnalHeader) {
	// Extra headers are listed comma-separated; the attachment scan stays off.
	return GetMailInfoSecure(file, additionnalHeader, new Properties());
    }
    
    /**
     * <p> This parser needs to be explicitly called for any additionnal header management. </p>
     * 
     * @param file mail file
     * @param additionnalHeader comma separated list of additionnal headers to parse
     * @return Properties object with mail information (contains some strings...)
     */
    public static Properties GetMailInfoSecure(File file, String additionnalHeader, Properties p) {
	// Errors are printed, archives not listed and the body not scanned; the commons fallback at
	// the end can still fill the attachments list.
	return GetMailInfoSecure(file, additionnalHeader, false, false, p, false);
    }
    
    /**
     * <p> This parser needs to be explicitly called for any additionnal header management. </p>
     * 
     * @param file mail file
     * @param additionnalHeader comma separated list of additionnal headers to parse
     * @return Properties object with mail information (contains some strings...)
     */
    @SuppressWarnings("unchecked")
    public static Properties GetMailInfoSecure(File file, String additionnalHeader, boolean throwException,
        boolean viewarch, Properties p, boolean processAttachments) {
	BufferedReader br = null;
	FileInputStream fis = null;
	InputStreamReader isr = null;
	String[] t = null;
	// Filled during the body scan; turned into TxFile entries after the file is closed.
	List<MailAttachment> mailAttachments = new ArrayList<MailAttachment>();
	if (p == null) {
	    p = new Properties();
	}
	// Extra header names are split once here and matched by addMailInfoHeader against each
	// unfolded header.
	if (!StringUtility.isEmpty(additionnalHeader)) {
	    t = StringUtility.toArray(additionnalHeader, ",", true);
	}
	try {
	    if (file == null) {
		throw new RuntimeException("file is null");
	    }
	    if (!file.exists()) {
		throw new RuntimeException("file " + file + " does not exist");
	    }
	    if (file.length() == 0) {
		throw new RuntimeException("file " + file + " is empty");
	    }
            // add filename property
            p.put("filename", file.getName());
	    p.put("size", "" + file.length());
	    SimpleDateFormat formatIso = new SimpleDateFormat("yyyyMMddHHmmss");
	    // The file's modification time is also recorded, in the same fourteen-digit form as
	    // "date".
	    p.put("filedate", formatIso.format(new Date(file.lastModified())));
	    fis = new FileInputStream(file);
	    isr = new InputStreamReader(fis);
	    br = new BufferedReader(isr);
	    String line;
	    String value = null;
	    String boundary = null;
	    // Unfolds header lines: a line starting with space or tab is appended to value with one
	    // space, so "Subject: a" followed by "\tb" becomes "Subject: a b"; any other line first
	    // passes the complete previous header to addMailInfoHeader and starts a new one.
	    line = br.readLine();
	    while (true) {
		if (line != null) {
		    if (value == null) {
			value = line.trim();
		    }
                    
		    if (value != null) {
			if (!line.startsWith(" ") && !line.startsWith("\t")) {
			    addMailInfoHeader(value, p, t);
			    // The first Content-Type carrying a boundary gives the multipart delimiter: from
			    // 'Content-Type: multipart/mixed; boundary="abc"' the token boundary="abc" yields
			    // abc once its quotes are removed.
			    if (processAttachments && boundary == null
				    && value.toLowerCase().startsWith("content-type:")) {
				String[] tab = StringUtility.toArray(value, ";", true);
				for (int i = 0; i < tab.length; i++) {
				    if (tab[i].startsWith("boundary=")) {
					boundary = tab[i].substring(9);
					if (boundary.startsWith("\"")) {
					    boundary = boundary.substring(1);
					}
					if (boundary.endsWith("\"")) {
					    boundary = boundary.substring(0, boundary.length() - 1);
					}
					break;
				    }
				}
			    }
			    value = line;
			} else {
			    value = value + " " + line.trim();
			}
		    }
		    // An empty line ends the header section and leaves the loop, as does the end of file,
		    // so the last header still held in value is handled just below.
		    if (line.length() != 0) {
			line = br.readLine();
			continue;
		    }
		}
		if (value != null) {
		    addMailInfoHeader(value, p, t);
		    if (processAttachments && boundary == null && value.toLowerCase().startsWith("content-type:")) {
			String[] tab = StringUtility.toArray(value, ";", true);
			for (int i = 0; i < tab.length; i++) {
			    if (tab[i].startsWith("boundary=")) {
				boundary = tab[i].substring(9);
				if (boundary.startsWith("\"")) {
				    boundary = boundary.substring(1);
                                }
				if (boundary.endsWith("\"")) {
				    boundary = boundary.substring(0, boundary.length() - 1);
                                }
				break;
                            }
			}
		    }
		}
		break;
	    }
            
	    // The boundary is exposed as a property even when attachments are not processed.
	    if (boundary != null) {
		p.put("boundary", boundary);
            }
            
	    // read attachments
	    PrintWriter out = null;
	    if (processAttachments && boundary != null) {
		value = null;
		// Delimiter lines in the body start with "--" followed by the boundary; the closing
		// "--abc--" also starts with it.
		boundary = "--" + boundary;
		boolean inheader = false;
		MailAttachment att = null;
		while ((line = br.readLine()) != null) {
		    // A delimiter closes the previous part's temporary file and starts a new part whose
		    // header lines follow.
		    if (line.startsWith(boundary)) {
			if (out != null) {
			    out.flush();
			    out.close();
			    out = null;
			}
			inheader = true;
			att = new MailAttachment();
			continue;
		    }
		    // The empty line ends a part header: the last unfolded header line is handed to the
		    // attachment before its name and size are checked.
		    if (inheader && line.length() == 0) {
			if (value != null && att != null) {
                            att.parseHeader(value);
                        }
                        inheader = false;
                        value = line;
                        // end of attachment header
                        if (att != null && att.getName() != null) {
                            // A named part gets its body saved when no size is known (0), so it
                            // can be measured from the file, or when viewarch asks for .zip and
                            // .rar entries; unnamed parts are not recorded at all.
                            if (att.getSize() == 0 || (viewarch
                                    && (att.getName().toLowerCase().endsWith(".zip")
                                    || att.getName().toLowerCase().endsWith(".rar")))) {
                                File tmp = File.createTempFile("att_", ".data");
                                att.setFile(tmp);
                                out = new PrintWriter(tmp);
                            }
                            mailAttachments.add(att);
                        }
                        att = null;
                        continue;
                    }
                    // Part headers are unfolded the same way as the top-level header.
                    if (inheader) {
                        if (!line.startsWith(" ") && !line.startsWith("\t")) {
                            att.parseHeader(value);
                            value = line;
                            continue;
                        }
                        value = value + " " + line.trim();
                        continue;
                    }
                    // Body lines are stored as text, one println each, which is enough for base64
                    // or text content decoded later.
                    if (out != null) {
                        out.println(line);
                    }
                }
            }
            // Closes the temporary file of the last part when the mail ends without a closing
            // delimiter.
            if (out != null) {
		out.flush();
		out.close();
		out = null;
            }
	} catch (RuntimeException e) {
	    if (throwException) {
		throw e;
	    }
	    System.err.println("Error while reading secured mail info from file "
		+ (file != null ? file.getAbsolutePath() : null));
	    e.printStackTrace();
	} catch (Exception e) {
	    if (throwException) {
		throw new RuntimeException(e.toString(), e);
	    }
	    System.err.println("Error while reading secured mail info from file "
		+ (file != null ? file.getAbsolutePath() : null));
	    e.printStackTrace();
	} finally {
	    try {
		if (br != null) {
		    br.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (isr != null) {
		    isr.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	}
	// all-rcpt and all-rcpt-addr are rebuilt from the to/cc values gathered by addMailInfoHeader,
	// as empty strings when neither was found.
	StringBuilder sb = new StringBuilder();
        if (p.getProperty("to") != null) {
	    sb.append(p.getProperty("to"));
	}
	if (p.getProperty("cc") != null) {
	    if (sb.length() > 0) {
		sb.append(",");
	    }
	    sb.append(p.getProperty("cc"));
	}
	p.put("all-rcpt", sb.toString());
	sb = new StringBuilder();
	if (p.getProperty("toAddr") != null) {
	    sb.append(p.getProperty("toAddr"));
	}
	if (p.getProperty("ccAddr") != null) {
	    if (sb.length() > 0) {
		sb.append(",");
	    }
	    sb.append(p.getProperty("ccAddr"));
	}
	p.put("all-rcpt-addr", sb.toString());
	List<TxFile> attachments = new ArrayList<TxFile>();
	for (int i = 0; i < mailAttachments.size(); i++) {
	    // Saved base64 bodies are decoded in place before they are measured or listed; a failed
	    // decode returns null, leaving the attachment without a file so its parsed size stays.
	    if (mailAttachments.get(i).getFile() != null
	        && "base64".equalsIgnoreCase(mailAttachments.get(i)
	            .getContentTransferEncoding())) {
		mailAttachments.get(i).setFile(decodeBase64(mailAttachments.get(i).getFile()));
            }
	    TxFile tx = new TxFile();
	    tx.setName(StringUtility.replace(mailAttachments.get(i).getName(), "|", ""));
	    tx.setSize(mailAttachments.get(i).getSize());
	    tx.setType(mailAttachments.get(i).getContentType());
	    if (mailAttachments.get(i).getFile() != null) {
		// A size of 0 from the part header is replaced by the decoded file length.
		if (mailAttachments.get(i).getSize() == 0) {
		    tx.setSize(mailAttachments.get(i).getFile().length());
		}
		try {
		    if (mailAttachments.get(i).getName().toLowerCase().endsWith(".zip")) {
			List<String> entries = ZipUtility.ListDetailedZip(mailAttachments.get(i).getFile());
			for (int j = 0; j < entries.size(); j++) {
			    String[] d = StringUtility.toArray(entries.get(j), "\f", true);
			    tx.getProperties().put("* " + d[0], d[1]);
			}
		    } else if (mailAttachments.get(i).getName().toLowerCase().endsWith(".rar")) {
			RARFile rar = new RARFile(mailAttachments.get(i).getFile());
			Enumeration<RAREntry> en = rar.entries();
			while (en.hasMoreElements()) {
			    RAREntry entry = en.nextElement();
			    tx.getProperties().put("* " + entry.getName(), "" + entry.getSize());
			}
		    }
		} catch (Exception e) {
		}
		// The temporary body is deleted once its size and entries have been taken.
		mailAttachments.get(i).getFile().delete();
	    }
	    attachments.add(tx);
	}
	// When nothing was found, the commons parser is tried unless the system property
	// DISABLE_ATT_PARSE_USING_COMMONS is "true".
	if (attachments.size() == 0 && !"true".equals(System.getProperty("DISABLE_ATT_PARSE_USING_COMMONS"))) {
	    List<TxFile> atts = parseUsingCommons(file);
	    if (atts != null) {
		for (int i = 0; i < atts.size(); i++) {
        	    if (atts.get(i).getName() != null) attachments.add(atts.get(i));
        	}
	    } 
	}
	p.put("attachments", attachments);
	p.put("properties-producer", "GetMailInfoSecure");
	return p;
    }
    
    /**
     * <p> Parse attachments using org.apache.commons.mail library through reflection </p>
     * 
     * @param file
     * @return list of attachments without bodies
     */
    public static List<TxFile> parseUsingCommons(File file) {
	FileInputStream fis = null;
	try {
	    List<TxFile> mailAttachments = new ArrayList<TxFile>();
	    Session session = Session.getInstance(System.getProperties());
	    fis = new FileInputStream(file);
	    // parse the mail file
	    MimeMessage mm = new MimeMessage(session, fis);
	    // The parser class is looked up by name, so the library is needed only at run time; when
	    // it is absent the method returns null instead of failing.
	    Class clazz = Class.forName("org.apache.commons.mail.util.MimeMessageParser");
	    Constructor<?> cons = clazz.getConstructor(
		new Class[] { javax.mail.internet.MimeMessage.class });
	    // The parser is built on the MimeMessage, parse() is run, and getAttachmentList() returns
	    // one DataSource per attachment.
	    Object parser = cons.newInstance(new Object[] { mm });
	    Method method = clazz.getDeclaredMethod("parse");
	    method.invoke(parser);
	    method = clazz.getDeclaredMethod("getAttachmentList");
	    List<DataSource> list = (List<DataSource>) method.invoke(parser);
	    // MimeMessage reads the whole stream in its constructor, so the file can be closed before
	    // the attachment streams are read.
	    fis.close();
	    byte[] buff = new byte[10000];
	    for (int i = 0; i < list.size(); i++) {
		DataSource ds = list.get(i);
		String name = ds.getName();
		// Attachments without a name are not reported.
		if (name == null) {
		    continue;
		}
		String type = ds.getContentType();
		TxFile tx = new TxFile();
		tx.setName(name);
		tx.setType(type);
		mailAttachments.add(tx);
		int len;
		long size = 0;
		InputStream is = null;
		OutputStream out = null;
		File tmp = null;
		try {
		    // Only names ending exactly in ".zip" or ".rar" are copied for listing; this suffix
		    // test is case-sensitive, unlike the other parsers.
		    if (name.endsWith(".zip")) {
			tmp = File.createTempFile("data_", ".zip");
			out = new FileOutputStream(tmp);
		    } else if (name.endsWith(".rar")) {
			tmp = File.createTempFile("data_", ".rar");
			out = new FileOutputStream(tmp);
		    }
		    is = ds.getInputStream();
		    // Every attachment is read to the end so its decoded size is known even when its bytes
		    // are not kept.
		    while ((len = is.read(buff)) != -1) {
			size += len;
			if (out != null) {
			    out.write(buff, 0, len);
			}
		    }
		    tx.setSize(size);
		    if (out != null) {
			out.flush();
			out.close();
			out = null;
			if (tmp.getName().endsWith(".zip")) {
			    List<String> entries = ZipUtility.ListDetailedZip(tmp);
			    for (int j = 0; j < entries.size(); j++) {
				String[] d = StringUtility.toArray(entries.get(j), "\f", true);
				tx.getProperties().put("* " + d[0], d[1]);
			    }
			} else if (tmp.getName().endsWith(".rar")) {
			    RARFile rar = new RARFile(tmp);
			    Enumeration<RAREntry> en = rar.entries();
			    while (en.hasMoreElements()) {
				RAREntry entry = en.nextElement();
				tx.getProperties().put("* " + entry.getName(), "" + entry.getSize());
			    }
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try {
			if (is != null) {
			    is.close();
			}
		    } catch (Exception e) {
		    }
		    try {
			if (out != null) {
			    out.close();
			}
		    } catch (Exception e) {
		    }
		    // The temporary copy is removed in every case, once its entries have been listed.
		    if (tmp != null) {
			tmp.delete();
		    }
		}
	    }
	    return mailAttachments;
	} catch (ClassNotFoundException t) {
	    return null;
	} catch (Throwable t) {
	    // Any other failure is printed and reported as null, which callers treat as "no
	    // attachments found".
	    t.printStackTrace();
	    return null;
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	}
    }
    
    // Decodes a base64 text file in place and returns the same File, or null on failure.
    // Characters are re-encoded as UTF-8 bytes before decoding, which base64's ASCII alphabet
    // passes unchanged; the decoded bytes go to a temporary file that is copied over the original
    // and deleted in every case.
    @SuppressWarnings("resource") private static File decodeBase64(File file) {
	File tmp = null;
	InputStream in = null;
	try {
	    in = new Base64InputStream(new ReaderInputStream(
		new FileReader(file), "utf-8"), false);
	    tmp = File.createTempFile("b64decode_", ".data");
	    FileOutputStream out = new FileOutputStream(tmp);
	    IOUtils.copy(in, out);
	    in.close();
	    in = null;
	    out.flush();
	    out.close();
	    FileUtility.CopyFile(tmp, file);
	    return file;
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (in != null) {
		    in.close();
		}
	    } catch (Exception e) {
	    }
	    if (tmp != null) {
		tmp.delete();
	    }
	}
	return null;
    }
    
    // Stores one unfolded header line in p under fixed keys. The prefix test ignores case but
    // needs ": " with one space; other headers are stored only when their name is listed in t,
    // under the name as written in t.
    private static void addMailInfoHeader(String s, Properties p, String[] t) {
	String x = s.toLowerCase();
	if (x.startsWith("from: ")) {
	    String f = s.substring(6);
	    p.put("from", f);
	    p.put("fromAddr", getEmailAddress(f));
	} else if (x.startsWith("to: ")) {
	    String to = s.substring(4);
	    // To and Cc are stored only when they hold an '@' after the first character, so a list
	    // such as "undisclosed-recipients:;" leaves no entry.
	    if (to.indexOf("@") > 0) {
		p.put("to", to);
		String[] t2 = StringUtility.toArray(to, ",", true);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t2.length; i++) {
		    if (sb.length() > 0)
                        sb.append(",");
		    sb.append(getEmailAddress(t2[i]));
		}
		p.put("toAddr", sb.toString());
	    }
	} else if (x.startsWith("cc: ")) {
	    String cc = s.substring(4);
	    if (cc.indexOf("@") > 0) {
		p.put("cc", cc);
		String[] t2 = StringUtility.toArray(cc, ",", true);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t2.length; i++) {
		    if (sb.length() > 0)
                        sb.append(",");
		    sb.append(getEmailAddress(t2[i]));
		}
		p.put("ccAddr", sb.toString());
	    }
	} else if (x.startsWith("subject: ")) {
	    // The subject is MIME-decoded and stored only when not empty.
	    String sub = MimeCodec.decode(s.substring(9));
	    if (!StringUtility.isEmpty(sub)) {
		p.put("subject", sub);
	    }
	} else if (x.startsWith("message-id: ")) {
	    // The Message-ID is stored as written, angle brackets included.
	    p.put("message-id", s.substring(12));
	} else if (x.startsWith("date: ")) {
	    // A parsable date fills "date" and "time"; an unparsable one is stored as raw text under
	    // "date" and leaves "time" unset.
	    try {
		MailDateFormat mdf = new MailDateFormat();
		SimpleDateFormat formatIso = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = mdf.parse(s.substring(6));
		p.put("date", formatIso.format(date));
		p.put("time", "" + date.getTime());
	    } catch (Exception e) {
		p.put("date", s.substring(6));
	    }
	} else {
	    // Without extra header names there is nothing more to match.
	    if (t == null) {
		return;
	    }
	    for (int i = 0; i < t.length; i++) {
		if (x.startsWith(t[i].toLowerCase() + ": ")) {
		    // For t containing "X-Spam", the line "x-spam: yes" stores "yes" under "X-Spam".
		    p.put(t[i], s.substring(t[i].length() + 2));
		    return;
		}
	    }
	}
    }
    
    /**
     * <p> Extracts MIME headers and returns a <code>Message</code> object. If an error occurs, returned <code>Message</code> can't be
     * used </p>
     * 
     * @param file mail file to read
     * @return <code>Message</code> corresponding to extracted headers
     */
    public static Message GetMessageSecure(File file) {
	// Only header lines are read into the message; the body is never parsed, which avoids decoding
	// the content.
	JMimeMessage message = new JMimeMessage(Session.getInstance(System.getProperties()));
	BufferedReader br = null;
	FileInputStream fis = null;
	InputStreamReader isr = null;
	try {
	    fis = new FileInputStream(file);
	    isr = new InputStreamReader(fis);
	    br = new BufferedReader(isr);
	    String line;
	    String value = null;
	    line = br.readLine();
	    while (true) {
		if (line != null) {
		    if (value == null) {
			value = line;
		    }
		    if (value != null) {
			// A header is split at its first ": " into name and value; a line without ": " after
			// its first character adds no header.
			if (!line.startsWith(" ") && !line.startsWith("\t")) {
			    int sep = value.indexOf(": ");
			    if (sep > 0) {
				message.addHeader(value.substring(0, sep), value.substring(sep + 2));
			    }
			    value = null;
			} else {
			    value = value + " " + line.trim();
			}
		    }
		    // The empty line ending the header section stops the scan, as does the end of the
		    // file.
		    if (line.length() != 0) {
			line = br.readLine();
			continue;
		    }
		}
		if (value != null) {
		    int sep = value.indexOf(": ");
		    if (sep > 0) {
			message.addHeader(value.substring(0, sep), value.substring(sep + 2));
		    }
		}
		break;
	    }
	} catch (Exception e) {
	    // Errors are printed, and the headers added so far stay in the returned message.
	    e.printStackTrace();
	} finally {
	    try {
		if (br != null) {
		    br.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (isr != null) {
		    isr.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	}
	// saveChanges errors are ignored; the message is returned as it stands.
	try {
	    message.saveChanges();
	} catch (MessagingException e) {
	}
	return message;
    }
    
    /**
     * <p> Returns decoded addresses as a comma separated string </p>
     * 
     * @param addr Adress array
     * @return addresses or an empty string
     */
    public static String getAddresses(Address[] addr) {
	// Each address is parsed again from its text form, converted to Unicode, MIME-decoded and
	// stripped of CR and LF, then joined with commas without spaces. A null or empty array gives
	// "".
	StringBuilder sb = new StringBuilder();
	try {
	    if (addr != null && addr.length > 0) {
		for (int ii = 0; ii < addr.length; ii++) {
		    InternetAddress ia = new InternetAddress(addr[ii].toString());
		    if (sb.length() > 0) {
			sb.append(",");
		    }
		    String s = MimeCodec.decode(ia.toUnicodeString()).replaceAll("\r", "").replaceAll("\n", "");
		    sb.append(s);
		}
	    }
	} catch (AddressException ea) {
	    // A parse error ends the loop; the addresses joined before it are still returned.
	    ea.printStackTrace();
	}
	return sb.toString();
    }
    
    /**
     * 
     * <p> Extracts email adresses as a String array </p>
     * 
     * @param addr Adress array (for instance that comes from a Message object)
     * @return emails list or null, if addr is null or length == zero.
     */
    public static String[] getAddressesAsArray(Address[] addr) {
	// null for a null or empty array; an address that fails to parse leaves its slot null while
	// the others are still filled.
	String[] tab = null;
        if (addr != null && addr.length > 0) {
            tab = new String[addr.length];
            for (int ii = 0; ii < tab.length; ii++) {
        	try {
                    InternetAddress ia = new InternetAddress(addr[ii].toString());
                    tab[ii] = MimeCodec.decode(ia.toUnicodeString());
                } catch (Exception e) {
                }
            }
        }
        return tab;
    }

    /**
     * <p> Extracts From address from message </p>
     * 
     * @param message Message to extract from address
     * @return from address or a empty string
     */
    public static String getFrom(Message message) {
	// Returns the first From address in decoded form; a missing From or any other failure leaves
	// the empty string.
	String from = "";
	try {
	    try {
	        from = getAddressesAsArray(message.getFrom())[0];
	    } catch (AddressException ea) {
	        // unparsable address: fall back to the raw header
	        if (ea.getMessage().startsWith("Illegal route-addr")) {
	            // Only an AddressException whose message starts with "Illegal route-addr" falls
	            // back to the raw From header text; other address errors leave the result empty.
	            if (message.getHeader("From") != null) {
	                from = message.getHeader("From")[0];
	            } else if (message.getHeader("FROM") != null) {
	                from = message.getHeader("FROM")[0];
	            }
	        }
	    }
	} catch (Exception e) {
	}
	return from;
    }
    
    /**
     * @param message
     * @return all recipients array
     */
    public static String[] getAllRcpt(Message message) {
	// null when the message has no recipients or reading them fails.
	String[] rcpt = null;
	try {
	    rcpt = getAddressesAsArray(message.getAllRecipients());
	} catch (Exception e) {
	}
	return rcpt;
    }
    
    // Returns the first Message-ID header value as written, angle brackets included, trying three
    // spellings of the name; the empty string when none is present or reading fails.
    public static String getMessageId(Message message) {
	String messageId = "";
	try {
	    if (message.getHeader("Message-ID") != null) {
	        messageId = message.getHeader("Message-ID")[0];
	    } else if (message.getHeader("Message-Id") != null) {
	        messageId = message.getHeader("Message-Id")[0];
	    } else if (message.getHeader("Message-id") != null) {
	        messageId = message.getHeader("Message-id")[0];
	    }
	} catch (Exception e) {
	}
	return messageId;
    }
    
    // Returns a text form of the body. For multipart content each part not marked as attachment
    // overwrites the result, so with a text/plain part followed by a text/html part the html text
    // is returned; for a text/plain or text/html message the content's text; otherwise, or on
    // failure, "???".
    public static String getContent(Message message) {
	String messageContent = "???";
	try {
	    String contentType = message.getContentType();
	    if (contentType != null && contentType.contains("multipart")) {
	        int attCount = 0;
	        int index = 0;
	        try {
	            Multipart multiPart = (Multipart) message.getContent();
	            attCount = multiPart.getCount();
	            for (index = 0; index < attCount; index++) {
	                MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(index);
	                if (!"attachment".equalsIgnoreCase(part.getDisposition())) {
	                    messageContent = part.getContent().toString();
	                }
	            }
	        } catch (IOException e) {
	        }
	    } else if (contentType != null
	        && (contentType.contains("text/plain") || contentType.contains("text/html"))) {
	        try {
	            Object content = message.getContent();
	            if (content != null) {
	                messageContent = content.toString();
	            }
	        } catch (IOException e) {
	        }
	    }
	} catch (Exception e) {
	}
	return messageContent;
    }
    
    /**
     * <p> Rewrites from/reply-to and to/cc addresses of a mail </p>
     * 
     * @param mail mail to change
     * @param from new from address (optional)
     * @param rcpt new rcpt address (optional)
     */
    public void changeHeader(File mail, String from, String rcpt) {
	// Without origRcpt every To and Cc address is rewritten.
	changeHeader(mail, from, rcpt, null);
    }
    
    /**
     * <p> Returns the value of the first header named headerName, if it matches headerValue when one is given </p>
     * 
     * @param mail mail to read
     * @param headerName header name to read
     * @param headerValue header value to match if specified (optional)
     * @return header value or null
     */
    public static String GetHeader(File mail, String headerName, String headerValue) {
	try (FileInputStream fis = new FileInputStream(mail)) {
	    // InternetHeaders reads only the header section, up to the first empty line.
	    InternetHeaders headers = new InternetHeaders(fis);
	    Enumeration<?> en = headers.getAllHeaders();
	    while (en.hasMoreElements()) {
		Header header = (Header) en.nextElement();
		String name = header.getName();
		String value = header.getValue();
		// The first header with a matching name, in any case, decides: without headerValue its
		// value is returned; with one, its value only when equal ignoring case. A first "X-A: no"
		// with headerValue "yes" returns null even if a later "X-A: yes" exists.
		if (name.equalsIgnoreCase(headerName)) {
		    if (StringUtility.isEmpty(headerValue)) {
                        return value;
                    }
		    if (headerValue.equalsIgnoreCase(value)) {
                        return value;
                    }
		    return null;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }
    
    /**
     * <p> Rewrites from/reply-to and to/cc addresses of a mail </p>
     * 
     * @param mail mail to change
     * @param from new from address (optional)
     * @param rcpt new rcpt address (optional)
     * @param origRcpt e mail address optional allowing to check to: or cc: (originalrecipient). change address if equals else unchanged.
     */
    @SuppressWarnings("resource") public void changeHeader(File mail, String from,
	    String rcpt, String origRcpt) {
	// Every line written to the new file ends in CRLF, whatever the source used.
	String nl = "\r\n";
	PrintWriter pw = null;
	File tmp = null;
	FileInputStream fis = null;
	FileInputStream fish = null;
	InputStreamReader isr = null;
	BufferedReader in = null;
	try {
	    // header inputStream
	    fish = new FileInputStream(mail);
	    // Headers are parsed by InternetHeaders; names are written back as found and values
	    // rebuilt below.
	    InternetHeaders headers = new InternetHeaders(fish);
	    tmp = File.createTempFile("mail_", ".eml");
	    pw = new PrintWriter(tmp);
	    Enumeration<?> en = headers.getAllHeaders();
	    while (en.hasMoreElements()) {
		Header header = (Header) en.nextElement();
		String value = header.getValue();
		if (from != null && ("from".equalsIgnoreCase(header.getName())
		    || "reply-to".equalsIgnoreCase(header.getName()))) {
		    String fromName = getEmailName(value);
		    String fromAddress = getEmailAddress(value);
		    if (!StringUtility.isEmpty(fromName)) {
			value = fromName + " <" + getFrom(fromAddress, from) + ">";
		    } else {
			value = getFrom(fromAddress, from);
		    }
		} else if (rcpt != null && ("to".equalsIgnoreCase(header.getName())
		    || "cc".equalsIgnoreCase(header.getName()))) {
		    // To and Cc are split at commas; an entry keeps its original text when origRcpt is
		    // given and differs, ignoring case, from that entry's address.
		    String[] tos = StringUtility.toArray(value, ",", true);
		    StringBuilder sb = new StringBuilder();
		    StringBuilder sbf = new StringBuilder();
		    for (int i = 0; i < tos.length; i++) {
			String rcptName = getEmailName(tos[i]);
			String rcptAddress = getEmailAddress(tos[i]);
			if (origRcpt != null && !origRcpt.equalsIgnoreCase(rcptAddress)) {
			    value = tos[i];
			} else {
			    if (!StringUtility.isEmpty(rcptName)) {
				value = rcptName + " <" + getRcpt(rcptAddress, rcpt) + ">";
			    } else {
				value = getRcpt(rcptAddress, rcpt);
			    }
			}
			sb.append(value);
			if (i < tos.length - 1) {
			    sb.append(", ");
			}
			// fold long address lists onto continuation lines
			if (sb.length() > 80 && i < tos.length - 1) {
			    // The 80-character test applies to the current segment only, so each continuation
			    // line restarts the count; an address longer than 80 characters is never split.
			    sbf.append(sb.toString());
			    sbf.append(nl).append("\t");
			    sb = new StringBuilder();
			}
		    }
		    if (sb.length() > 0) {
			sbf.append(sb.toString());
		    }
		    value = sbf.toString();
		}
                // write headers to temporary file
		pw.print(header.getName() + ": " + value + nl);
	    }
	    // The header stream is closed before the file is opened again to copy the body.
	    try {
		if (fish != null) {
		    fish.close();
		    fish = null;
		}
	    } catch (Exception e) {
            }
	    // The empty line that separates the rewritten header from the body.
	    pw.print(nl);
	    fis = new FileInputStream(mail);
	    isr = new InputStreamReader(fis);
	    in = new BufferedReader(isr);
	    String s;
	    // The original header is skipped up to the first line that is empty after trimming;
	    // everything after it is copied as the body.
	    while ((s = in.readLine()) != null) {
                // skip header
		if (s.trim().length() == 0) {
		    break;
                }
	    }
	    while ((s = in.readLine()) != null) {
		pw.print(s + nl);
	    }
	    pw.flush();
	    pw.close();
	    pw = null;
	    try {
		if (fis != null) {
		    fis.close();
		    fis = null;
		}
	    } catch (Exception e) {
            }
	    try {
		if (isr != null) {
		    isr.close();
		    isr = null;
		}
	    } catch (Exception e) {
            }
	    try {
		if (in != null) {
		    in.close();
		    in = null;
		}
	    } catch (Exception e) {
            }
	    // The original is replaced only once the temporary file is complete; on any earlier
	    // failure it stays untouched and the temporary file is deleted in finally.
	    FileUtility.CopyFile(tmp, mail);
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (fish != null) {
		    fish.close();
		    fish = null;
		}
	    } catch (Exception e) {
            }
	    try {
		if (in != null) {
		    in.close();
		}
	    } catch (Exception e) {
            }
	    try {
		if (isr != null) {
		    isr.close();
		}
	    } catch (Exception e) {
            }
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
            }
	    if (pw != null) {
		try {
		    pw.flush();
		    pw.close();
		} catch (Exception e1) {
		}
	    }
	    if (tmp != null) {
		tmp.delete();
	    }
	}
    }
    
    /**
     * @param fromMail original address, e.g. 'name@domain1'
     * @param address new address, or new domain such as 'domain2'
     * @return address if it contains '@', else the local part of fromMail at the new domain ('name@domain2')
     */
    protected String getFrom(String fromMail, String address) {
	// An address with '@' after its first character is used as a full address; anything else is
	// taken as a new domain for fromMail's local part.
	if (address.indexOf('@') > 0) {
	    return address;
	}
	// Without '@' in fromMail there is no local part to reuse, so fromMail is returned unchanged.
	int at = fromMail.indexOf('@');
	if (at == -1) {
	    return fromMail;
	}
	return fromMail.substring(0, at) + "@" + address;
    }
    
    /**
     * @param fromMail
     * @param address
     * @return same as getFrom
     */
    protected String getRcpt(String fromMail, String address) {
	// Being protected, it can be overridden to rewrite recipients differently from senders.
	return getFrom(fromMail, address);
    }
    
    /**
     * <p> Returns email address in emailvalue </p>
     * 
     * @param s emailvalue
     * @return address (in lowercase) or null if s is null
     */
    public static String getEmailAddress(String s) {
	if (s == null) {
	    return null;
	}
	int x = s.indexOf('<');
	if (x != -1) {
	    s = s.substring(x + 1);
	}
	x = s.indexOf('>');
	if (x != -1) {
	    s = s.substring(0, x);
	}
	s = s.replaceAll("\"", "").trim();
	return s.toLowerCase();
    }
    
    /**
     * <p> Returns email name in emailvalue </p>
     * 
     * @param s emailvalue. emailName <emailAddress>
     * @return name, an empty string if there is no name, or null if s is null
     **/
    public static String getEmailName(String s) {
	if (s == null)
	    return null;
	int x = s.indexOf('<');
	if (x != -1) {
	    s = s.substring(0, x);
	    s = s.replaceAll("\"", "").trim();
	    return s;
	} else {
	    return "";
	}
    }
    
    /**
     * <p> Returns email domain by eliminating name part and @ </p>
     * 
     * @param s emailvalue
     * @return domain (in lowercase) or null it nothing is found
     */
    public static String getEmailDomain(String s) {
	s = getEmailAddress(s);
	if (s == null) {
	    return null;
	}
	int at = s.indexOf('@');
	if (at <= 0) {
	    return null;
	}
	return s.substring(at + 1).trim().toLowerCase();
    }
    
    /**
     * <p> Returns email user by eliminating domain part and @ </p>
     * 
     * @param s emailvalue
     * @return user (in lowercase) or null it nothing is found
     */
    public static String getEmailUser(String s) {
	s = getEmailAddress(s);
	if (s == null) {
	    return null;
	}
	int at = s.indexOf('@');
	if (at <= 0) {
	    return null;
	}
	return s.substring(0, at).trim().toLowerCase();
    }
    
    /**
     * <p> Inserts a header line before the first empty line of the mail </p>
     * 
     * @param mail mail to change
     * @param key header name
     * @param value header value
     * @param sendException rethrow IOException if true
     * @throws IOException
     */
    public static void addHeader(File mail, String key, String value, boolean sendException) throws IOException {
	BufferedReader br = null;
	PrintWriter out = null;
	File tmp = null;
	try {
	    br = new BufferedReader(new FileReader(mail));
	    tmp = File.createTempFile("mail_", ".eml");
	    out = new PrintWriter(tmp);
	    boolean done = false;
	    String line;
	    while ((line = br.readLine()) != null) {
		// The new header goes just before the first empty line; a file without an empty line is
		// copied without it. Lines are written with println, so the platform line separator is
		// used.
		if (line.length() == 0 && !done) {
		    out.println(key + ": " + value);
		    done = true;
		}
		out.println(line);
	    }
	    br.close();
	    br = null;
	    out.flush();
	    out.close();
	    out = null;
	    // After the rename the temporary file is the mail itself, so tmp is cleared to keep the
	    // finally block from deleting it.
	    tmp.renameTo(mail);
	    tmp = null;
	} catch (IOException ioe) {
	    // IOException is rethrown only when asked; otherwise the failure is silent and the mail is
	    // left as it was.
	    if (sendException) {
		throw ioe;
	    }
	} finally {
	    try {
		if (br != null) {
		    br.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (out != null) {
		    out.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (tmp != null) {
		    tmp.delete();
		}
	    } catch (Exception e) {
	    }
	}
    }
    
    /**
     * <p> Rewrites 8bit text parts of a mail as quoted-printable </p>
     * 
     * @param input source mail file
     * @param output destination mail file
     * @return true if the mail was converted
     */
    public static boolean Convert2QuotedPrintable(File input, File output) {
	FileInputStream fis = null;
	FileOutputStream fos = null;
	try {
	    // An empty Properties object is used instead of the system properties, so global mail
	    // settings do not affect parsing.
	    Session session = Session.getInstance(new Properties());
	    fis = new FileInputStream(input);
	    JMimeMessage mm = new JMimeMessage(session, fis);
	    // The parsed Message-ID is set explicitly so saveChanges keeps it rather than generating a
	    // new one.
	    mm.setMessageIdentifier(mm.getMessageID());
	    String contentType = mm.getContentType();
	    // Charset and encoding are read only for the debug trace.
	    String charset = MailMessage.getCharSet(contentType);
	    String encoding = mm.getEncoding();
	    Object content = mm.getContent();
	    if (staticDebug) {
		System.err.println("top level contentType=" + contentType + " - charset=" + charset
		    + " - encoding=" + encoding + " - content is " + content.getClass().getName());
	    }
	    // Single-part text content is re-set as text/plain with quoted-printable transfer
	    // encoding, so a single-part html body is also declared as text/plain.
	    if (content instanceof String) {
		String text = (String) content;
		if (staticDebug) {
		    System.err.println("TEXT=\n" + text + "\n");
		}
		mm.setHeader("Content-Transfer-Encoding", "quoted-printable");
		mm.setContent(text, "text/plain");
		mm.saveChanges();
		fos = new FileOutputStream(output);
		mm.writeTo(fos);
		fos.flush();
		fos.close();
		fos = null;
		return true;
	    }
	    // Content that is neither text nor multipart, such as a stream, is not converted: false is
	    // returned and no output is written.
	    if (!(content instanceof MimeMultipart)) {
		return false;
	    }
	    MimeMultipart multi = (MimeMultipart) content;
	    // Parts are changed inside the same multipart object, so writing mm afterwards writes the
	    // converted tree.
	    processMmpC2Qp(multi);
	    mm.saveChanges();
	    fos = new FileOutputStream(output);
	    mm.writeTo(fos);
	    fos.flush();
	    fos.close();
	    fos = null;
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (fos != null) {
		    fos.close();
		}
	    } catch (Exception e) {
	    }
	}
    }
    
    // Walks a multipart tree, recursing into nested multiparts. Only parts whose transfer encoding
    // is exactly "8bit" and whose content is text are re-set as text/plain with quoted-printable
    // encoding; parts in base64, 7bit or other encodings, and non-text content, are left as they
    // are.
    private static void processMmpC2Qp(MimeMultipart multi) throws MessagingException, IOException {
	for (int i = 0; i < multi.getCount(); i++) {
	    MimeBodyPart mbp = (MimeBodyPart) multi.getBodyPart(i);
	    String contentType = mbp.getContentType();
	    String charset = MailMessage.getCharSet(contentType);
	    String encoding = mbp.getEncoding();
	    String name = mbp.getFileName();
	    Object bpcontent = mbp.getContent();
	    int length = 0;
	    if (bpcontent instanceof String) {
		length = ((String) bpcontent).length();
	    }
	    if (staticDebug) {
		System.err.println("\tcontentType[" + i + "]=" + contentType + " - charset=" + charset + " - encoding="
		    + encoding + " - name=" + name + " - content is " + bpcontent.getClass().getName()
		    + " - length=" + length);
	    }
	    if (bpcontent instanceof MimeMultipart) {
		processMmpC2Qp((MimeMultipart) bpcontent);
	    } else if ("8bit".equals(encoding) && bpcontent instanceof String) {
		// The text is set again so JavaMail encodes it anew with the quoted-printable header set
		// just after.
		String text = (String) bpcontent;
		mbp.setContent(text, "text/plain");
		mbp.setHeader("Content-Transfer-Encoding", "quoted-printable");
	    }
	}
    }
    
    /**
     * <p> Removes html parts of a mail </p>
     * 
     * @param src source mail file
     * @param dest destination mail file (if null, src is erased and filled again)
     * @param textReplacement text to add, or "html2text" to convert html parts to text
     * @param textTitle file name of the replacement text (optional)
     * @param keepMessageId set to true for keeping original message's id
     * @param subjectExtension optional mail subject extension
     * @throws Exception
     */
    public static void RemoveHtmlPart(File src, File dest, String textReplacement, String textTitle,
        boolean keepMessageId, String subjectExtension) throws Exception {
	// No charset: the Message-ID pre-scan reads with the platform default.
	RemoveHtmlPart(src, null, dest, textReplacement, textTitle, keepMessageId, subjectExtension);
    }
    
    /**
     * <p> Removes html parts of a mail </p>
     * 
     * @param src source mail file
     * @param charset charset used to read the original Message-ID (optional)
     * @param dest destination mail file (if null, src is erased and filled again)
     * @param textReplacement text to add, or "html2text" to convert html parts to text
     * @param textTitle file name of the replacement text (optional)
     * @param keepMessageId set to true for keeping original message's id
     * @param subjectExtension optional mail subject extension
     * @throws Exception
     */
    public static void RemoveHtmlPart(File src, String charset, File dest, String textReplacement, String textTitle,
        boolean keepMessageId, String subjectExtension) throws Exception {
	String originalMessageId = null;
	FileInputStream fis = null;
	InputStreamReader isr = null;
	BufferedReader in = null;
	FileOutputStream fos = null;
	try {
	    fis = new FileInputStream(src);
	    // The charset only affects this pre-scan for the raw Message-ID; the message itself is
	    // parsed by JavaMail from bytes.
	    if (StringUtility.isEmpty(charset)) {
		isr = new InputStreamReader(fis);
	    } else {
		isr = new InputStreamReader(fis, charset);
	    }
	    in = new BufferedReader(isr);
	    String line;
	    while ((line = in.readLine()) != null) {
		if (line.toLowerCase().startsWith("message-id: ")) {
		    originalMessageId = line.substring(12).trim();
		    break;
		} else if (line.length() == 0) {
		    break;
		}
	    }
	    // Closed as soon as the identifier is found; the finally block closes again, and errors
	    // from the double close are ignored.
	    in.close();
	} catch (Exception e) {
	} finally {
	    try {
		if (in != null) {
		    in.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (isr != null) {
		    isr.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	}
	boolean html2text = false;
	// "html2text" is a mode, not text: html parts are converted, and no replacement part is added
	// since textReplacement is cleared.
	if ("html2text".equalsIgnoreCase(textReplacement)) {
	    html2text = true;
	    textReplacement = "";
	}
	try {
	    Session session = Session.getInstance(System.getProperties());
	    fis = new FileInputStream(src);
	    JMimeMessage message = new JMimeMessage(session, fis);
	    if (staticDebug) {
		System.err.println("top level contentType=" + message.getContentType() + " - charset="
		    + MailMessage.getCharSet(message.getContentType()) + " - content is "
		    + message.getContent().getClass().getName());
	    }
	    // A single-part message has no separate html part to remove and is copied unchanged.
	    if (!(message.getContent() instanceof Multipart)) {
		FileUtility.CopyFile(src, dest);
		return;
	    }
	    // As in RemoveAttachments, the identifier read from the file survives saveChanges only
	    // when set back explicitly.
	    if (keepMessageId && !StringUtility.isEmpty(originalMessageId)) {
		message.setMessageIdentifier(originalMessageId);
	    }
	    message.saveChanges();
	    // The new message takes every header line of the parsed one; only the body is rebuilt from
	    // the filtered parts.
	    JMimeMessage newMessage = new JMimeMessage(session);
	    newMessage.setMessageIdentifier(message.getMessageID());
	    Enumeration en = message.getAllHeaderLines();
	    while (en.hasMoreElements()) {
		newMessage.addHeaderLine((String) en.nextElement());
	    }
	    if (!keepMessageId && !StringUtility.isEmpty(originalMessageId)) {
		newMessage.addHeaderLine("original-message-ID: " + originalMessageId);
	    }
	    if (!StringUtility.isEmpty(subjectExtension)) {
		newMessage.setSubject(newMessage.getSubject() + subjectExtension);
	    }
	    MimeMultipart content = new MimeMultipart();
	    Multipart multipart = (Multipart) message.getContent();
	    // The top-level content is processed as a MimeMultipart; parts are copied, converted or
	    // dropped into content.
	    processMmpRmHtml((MimeMultipart) multipart, content, html2text);
	    // The replacement text is appended as a final ISO-8859-1 text part, named only when
	    // textTitle is given.
	    if (!StringUtility.isEmpty(textReplacement)) {
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent(textReplacement, "text/plain; charset=ISO-8859-1");
		if (!StringUtility.isEmpty(textTitle)) {
		    messageBodyPart.setFileName(textTitle);
		}
		content.addBodyPart(messageBodyPart);
	    }
	    newMessage.setContent(content);
	    newMessage.saveChanges();
	    // With dest null the source file is overwritten; the output is opened only after the new
	    // message is complete.
	    fos = new FileOutputStream(dest != null ? dest : src);
	    newMessage.writeTo(fos);
	    fos.flush();
	    fos.close();
	    fos = null;
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
	    }
	    try {
		if (fos != null) {
		    fos.close();
		}
	    } catch (Exception e) {
	    }
	}
    }
    
    // Copies the parts of multi into content. Nested multiparts are rebuilt recursively and
    // wrapped in a new body part, whose new MimeMultipart has the default mixed subtype. Unnamed
    // text/html parts are converted or dropped; named html parts and all other parts are kept as
    // they are.
    private static void processMmpRmHtml(MimeMultipart multi, MimeMultipart content, boolean html2text) throws Exception {
	for (int i = 0; i < multi.getCount(); i++) {
	    MimeBodyPart mbp = (MimeBodyPart) multi.getBodyPart(i);
	    String contentType = mbp.getContentType();
	    String charset = MailMessage.getCharSet(contentType);
	    String encoding = mbp.getEncoding();
	    String name = mbp.getFileName();
	    Object bpcontent = mbp.getContent();
	    int length = 0;
	    if (bpcontent instanceof String) {
		length = ((String) bpcontent).length();
	    }
	    if (staticDebug) {
		System.err.println("\tcontentType=" + contentType + " - charset=" + charset + " - encoding=" + encoding
		    + " - name=" + name + " - content is " + bpcontent.getClass().getName() + " - length=" + length);
	    }
	    if (bpcontent instanceof MimeMultipart) {
		MimeMultipart ncc = new MimeMultipart();
		processMmpRmHtml((MimeMultipart) bpcontent, ncc, html2text);
		MimeBodyPart x = new MimeBodyPart();
		x.setContent(ncc);
		content.addBodyPart(x);
	    } else if (mbp.isMimeType("text/html") && StringUtility.isEmpty(name)) {
		// html body part: converted to text or dropped
		if (mbp.isMimeType("text/html") && html2text) {
		    // The html text is turned into plain text by Html2Text.parseHtml and added as a new
		    // text/plain part in place of the html part.
		    String html = (String) mbp.getContent();
		    String text = Html2Text.parseHtml(html);
		    MimeBodyPart textMbp = new MimeBodyPart();
		    textMbp.setContent(text, "text/plain");
		    if (!StringUtility.isEmpty(name)) {
			textMbp.setFileName(name);
		    }
		    content.addBodyPart(textMbp);
		} else if (staticDebug) {
		    System.err.println("\t\tpart removed");
		}
	    } else {
		// Parts that are neither multipart nor unnamed html are reused as they are.
		content.addBodyPart(mbp);
	    }
	}
    }
    
    // Drops html parts without converting them, then rewrites 8bit text as quoted-printable.
    public static void ToApicryptMail(File src, File dest) throws Exception {
	ToApicryptMail(src, dest, false);
    }
    
    /**
     * <p> Removes html parts (or converts them to text) and rewrites 8bit text parts as quoted-printable </p>
     * 
     * @param src source mail file
     * @param dest destination mail file
     * @param html2text convert html parts to text instead of removing them
     * @throws Exception
     */
    public static void ToApicryptMail(File src, File dest, boolean html2text) throws Exception {
	File tmp = null;
	try {
	    // The intermediate file holds the html-free mail with its Message-ID kept, and is deleted
	    // in finally even when a step throws.
	    tmp = File.createTempFile("intermediate_", ".eml");
	    RemoveHtmlPart(src, tmp, html2text ? "html2text" : "", "", true, "");
	    // Convert2QuotedPrintable reports failure only through its boolean result, which is not
	    // passed on here.
	    Convert2QuotedPrintable(tmp, dest);
	} finally {
	    if (tmp != null) {
		tmp.delete();
	    }
	}
    }
    
    /**
     * <p> Returns the server mail session, built from the first smtp resource when running standalone </p>
     * 
     * @return mail session
     */
    public static Session getServerSession() {
	Session session = null;
	// When the system property zenvizo.connector.standalone is "true" the session is built from
	// the first smtp resource; otherwise the server manager's session is returned.
	if ("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
	    Properties props = StringUtility.cloneProperties(System.getProperties());
	    try {
		Resources resources = new Resources();
		resources.load();
		// Only the first smtp resource is used; later ones are ignored.
		if (resources.getSmtp() != null && resources.getSmtp().length > 0) {
		    Smtp smtp = resources.getSmtp()[0];
		    String protocol = "smtp";
		    // TLS and SSL levels select the smtps transport; TRY_TLS and NONE keep smtp.
		    if (SECURITY_TLS == smtp.getSecurity() || SECURITY_SSL == smtp.getSecurity()) {
			protocol = "smtps";
		    }
		    props.put("mail.transport.protocol", protocol);
		    if (!StringUtility.isEmpty(smtp.getHost())) {
			props.put("mail.smtp.host", smtp.getHost());
		    }
		    if (smtp.getPort() > 0) {
			props.put("mail.smtp.port", "" + smtp.getPort());
		    }
		    // A timeout of 0 becomes 30000 ms, written back to the resource object and used for
		    // both read and connect timeouts.
		    if (smtp.getTimeout() == 0) {
			smtp.setTimeout(30000);
		    }
		    props.put("mail.smtp.timeout", "" + smtp.getTimeout());
		    props.put("mail.smtp.connectiontimeout", "" + smtp.getTimeout());
		    if (!StringUtility.isEmpty(smtp.getAuthMechanism())) {
			props.put("mail.smtp.auth.mechanisms", smtp.getAuthMechanism());
		    }
		    if (smtp.getUser() != null && smtp.getUser().length() > 0) {
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.user", smtp.getUser());
			String pass = smtp.getPassword();
			try {
			    // The stored password is first passed through Cipher.decrypt with the "WL" key;
			    // the result is used, minus those two leading characters, only when it starts with
			    // them, otherwise the stored value is used as is.
			    String p = Cipher.decrypt("WL", pass);
			    if (p.startsWith("WL")) {
				pass = p.substring(2);
			    }
			} catch (Exception e) {
			}
			if (!StringUtility.isEmpty(pass)) {
			    props.put("mail.smtp.password", pass);
			}
			if (!StringUtility.isEmpty(smtp.getDomain())) {
			    props.put("mail.smtp.auth.ntlm.domain", smtp.getDomain());
			}
		    }
		    // For SSL, ignoring invalid certificates sets mail.smtp.ssl.trust to "*", which makes
		    // JavaMail trust any host, instead of naming the JDK SSL socket factory.
		    if (SECURITY_SSL == smtp.getSecurity()) {
			if (smtp.isIgnoreInvalidCertificate()) {
			    props.put("mail.smtp.ssl.trust", "*");
			} else {
			    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			}
			props.put("mail.smtp.socketFactory.fallback", "false");
			props.put("mail.smtp.ssl.enable", "true");
			props.put("mail.smtp.socketFactory.port", "" + smtp.getPort());
		    } else if (SECURITY_TLS == smtp.getSecurity()) {
			// TLS requires STARTTLS, so the connection fails when the server does not offer it.
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
			if (smtp.isIgnoreInvalidCertificate()) {
			    props.put("mail.smtp.ssl.trust", "*");
			}
			props.put("mail.smtp.socketFactory.fallback", "true");
		    } else if (SECURITY_TRY_TLS == smtp.getSecurity()) {
			// TRY_TLS enables STARTTLS without requiring it, so a server without it is used in
			// clear.
			props.put("mail.smtp.starttls.enable", "true");
			if (smtp.isIgnoreInvalidCertificate()) {
			    props.put("mail.smtp.ssl.trust", "*");
			}
		    }
		    // Extra "key=value" pairs separated by ';' are copied last and override the settings
		    // above; entries without '=' after their first character are skipped.
		    if (!StringUtility.isEmpty(smtp.getProperties())) {
			String[] t = StringUtility.toArray(smtp.getProperties(), ";", true);
			for (int i = 0; i < t.length; i++) {
			    int eq = t[i].indexOf('=');
			    if (eq > 0) {
				props.put(t[i].substring(0, eq), t[i].substring(eq + 1));
			    }
			}
		    }
		} else if (System.getProperty("smtp-host") != null) {
		    // Without an smtp resource, the smtp-host and smtp-port system properties give the
		    // server.
		    props.put("mail.smtp.host", System.getProperty("smtp-host"));
		    if (System.getProperty("smtp-port") != null) {
			props.put("mail.smtp.port", System.getProperty("smtp-port"));
		    }
		} else if (System.getProperty("mail.smtp.host") != null && System.getProperty("mail.smtp.user") != null
		    && System.getProperty("mail.smtp.password") != null) {
		    // With host, user and password given as system properties, authentication is switched
		    // on.
		    props.put("mail.smtp.auth", "true");
		}
		// With sendpartial, JavaMail still sends a message when some recipients are refused.
		props.put("mail.smtp.sendpartial", "true");
		if (props.getProperty("mail.smtp.timeout") == null) {
		    props.put("mail.smtp.timeout", "30000");
		}
		if (props.getProperty("mail.smtp.connectiontimeout") == null) {
		    props.put("mail.smtp.connectiontimeout", "30000");
		}
	    } catch (Exception e) {
	    }
	    // Exceptions while loading resources are ignored, so the session is built from whatever
	    // properties were set before the failure.
	    session = Session.getInstance(props);
	} else {
	    session = Manager.getInstance().getMailSession();
	}
	return session;
    }
    
    /**
     * @return default sender of the first smtp resource, or null
     */
    public static String getServerDefaultSender() {
	// Returns null when there is no smtp resource or loading the resources fails.
	String email = null;
	try {
	    Resources resources = new Resources();
	    resources.load();
	    if (resources.getSmtp() != null && resources.getSmtp().length > 0) {
		Smtp smtp = resources.getSmtp()[0];
		email = smtp.getDefaultSender();
	    }
	} catch (Exception e) {
	}
	return email;
    }
    
    /**
     * <p> Builds a mail session from an smtp url (protocol smtp, smtps, tls or ssl; options in the file part,
     * separated by ';') </p>
     * 
     * @param url smtp url (optional)
     * @return mail session
     * @throws Exception
     */
    public static Session GetMailSession(String url) throws Exception {
	// Starts from a copy of the mail-related system properties, so the settings below stay local
	// to this session.
	Properties props = StringUtility.cloneMailProperties(System.getProperties());
	if (!StringUtility.isEmpty(url)) {
	    // Options come from the file part of the URL, separated by ';', each as "key=value".
	    URLParser p = new URLParser(url);
	    String[] opt = null;
	    if (!StringUtility.isEmpty(p.getFile())) {
		opt = StringUtility.toArray(p.getFile(), ";", true);
	    }
	    String protocol = "smtp";
	    // The URL protocols tls, ssl and smtps select the smtps transport; any other keeps smtp.
	    if ("tls".equals(p.getProtocol()) || "ssl".equals(p.getProtocol()) || "smtps".equals(p.getProtocol())) {
		protocol = "smtps";
	    }
	    props.put("mail.transport.protocol", protocol);
	    if (!StringUtility.isEmpty(p.getHost())) {
		props.put("mail.smtp.host", p.getHost());
	    }
	    if (p.getPort() > 0) {
		props.put("mail.smtp.port", "" + p.getPort());
	    }
	    // The timeout option is in milliseconds; missing, unparsable or 0 gives 30000, used for
	    // both read and connect timeouts.
	    long timeout = 0;
	    try {
		timeout = Long.parseLong(getValue("timeout", opt));
	    } catch (Exception e) {
	    }
	    if (timeout == 0) {
		timeout = 30000;
	    }
	    props.put("mail.smtp.timeout", "" + timeout);
	    props.put("mail.smtp.connectiontimeout", "" + timeout);
	    // The option name is spelled "auth-mecanism"; its value becomes the list of SASL
	    // mechanisms to try.
	    String val = getValue("auth-mecanism", opt);
	    if (!StringUtility.isEmpty(val)) {
		props.put("mail.smtp.auth.mechanisms", val);
	    }
	    if (p.getUser() != null && p.getUser().length() > 0) {
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.user", p.getUser());
		String pass = p.getPassword();
		try {
		    // Same password rule as getServerSession: the decrypted value replaces the URL's
		    // password only when it starts with "WL".
		    String pa = Cipher.decrypt("WL", pass);
		    if (pa.startsWith("WL")) {
			pass = pa.substring(2);
		    }
		} catch (Exception e) {
		}
		if (!StringUtility.isEmpty(pass)) {
		    props.put("mail.smtp.password", pass);
		}
		val = getValue("domain", opt);
		if (!StringUtility.isEmpty(val)) {
		    props.put("mail.smtp.auth.ntlm.domain", val);
		}
	    }
	    // For ssl, accept-all-cert=true names a LazySSLSocketFactory class instead of the JDK SSL
	    // socket factory.
	    if ("ssl".equals(p.getProtocol())) {
		val = getValue("accept-all-cert", opt);
		Security.addProvider(new ZenvizoSecurityProvider().getSecurityProvider());
		if ("true".equals(val)) {
		    props.put("mail.smtp.socketFactory.class", "zenvizo.tools.LazySSLSocketFactory");
		} else {
		    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}
		props.put("mail.smtp.socketFactory.fallback", "false");
		props.put("mail.smtp.ssl.enable", "true");
		props.put("mail.smtp.socketFactory.port", "" + p.getPort());
	    } else if ("tls".equals(p.getProtocol())) {
		// For tls, STARTTLS is required; accept-all-cert=true names a LazyTLSSocketFactory class.
		val = getValue("accept-all-cert", opt);
		Security.addProvider(new ZenvizoSecurityProvider().getSecurityProvider());
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");
		if ("true".equals(val)) {
		    props.put("mail.smtp.socketFactory.class", "zenvizo.tools.LazyTLSSocketFactory");
		}
		props.put("mail.smtp.socketFactory.fallback", "true");
	    } else if ("smtps".equals(p.getProtocol())) {
		// For smtps, STARTTLS is enabled but not required.
		Security.addProvider(new ZenvizoSecurityProvider().getSecurityProvider());
		props.put("mail.smtp.starttls.enable", "true");
		val = getValue("accept-all-cert", opt);
		if ("true".equals(val)) {
		    props.put("mail.smtp.socketFactory.class", "zenvizo.tools.LazyTLSSocketFactory");
		}
	    }
	    if (opt != null) {
		// options prefixed by "opt-" are copied as session properties
		for (int i = 0; i < opt.length; i++) {
		    // "opt-mail.smtp.localhost=host.example" sets the session property
		    // "mail.smtp.localhost" to "host.example"; entries without '=' are skipped.
		    if (opt[i].startsWith("opt-")) {
			String v = opt[i].substring(4);
			int eq = v.indexOf('=');
			if (eq > 0) {
			    props.put(v.substring(0, eq), v.substring(eq + 1));
			}
		    }
		}
	    }
	} else if (System.getProperty("smtp-host") != null) {
	    // Without a URL, the same system property fallbacks as getServerSession apply.
	    props.put("mail.smtp.host", System.getProperty("smtp-host"));
	    if (System.getProperty("smtp-port") != null) {
		props.put("mail.smtp.port", System.getProperty("smtp-port"));
	    }
	} else if (System.getProperty("mail.smtp.host") != null && System.getProperty("mail.smtp.user") != null
	    && System.getProperty("mail.smtp.password") != null) {
	    props.put("mail.smtp.auth", "true");
	}
	props.put("mail.smtp.sendpartial", "true");
	if (props.getProperty("mail.smtp.timeout") == null) {
	    props.put("mail.smtp.timeout", "30000");
	}
	if (props.getProperty("mail.smtp.connectiontimeout") == null) {
	    props.put("mail.smtp.connectiontimeout", "30000");
	}
	// An authenticator is created only when a user is set, and it hands JavaMail the user and the
	// password found above.
	ContainerAuthenticator authenticator = null;
	if (props.getProperty("mail.smtp.user") != null) {
	    authenticator = new ContainerAuthenticator(props.getProperty("mail.smtp.user"),
		props.getProperty("mail.smtp.password"));
	}
	return Session.getInstance(props, authenticator);
    }
    
    // Returns the value of the first "key=value" entry whose key equals name exactly; entries
    // without '=' after their first character are skipped, and null is returned when values is
    // null or nothing matches. For ["timeout=5000", "domain=D"], "domain" gives "D".
    private static String getValue(String name, String[] values) {
	if (values == null) {
	    return null;
	}
	for (int i = 0; i < values.length; i++) {
	    int eq = values[i].indexOf('=');
	    if (eq > 0) {
		String l = values[i].substring(0, eq);
		String v = values[i].substring(eq + 1);
		if (l.equals(name)) {
		    return v;
		}
	    }
	}
	return null;
    }
    
    /**
     * <p> Returns a copy of the message where html attachments are converted and appended to the text </p>
     * 
     * @param src source message
     * @return converted message
     * @throws Exception
     */
    public static MailMessage Html2Text(MailMessage src) throws Exception {
	// Headers are cloned and the plain text copied; attachments are added one by one below.
	MailMessage dest = MailMessage.CloneHeaders(src);
	dest.setText(src.getText());
	AttachmentBean[] attachments = src.getAllAttachments();
	if (attachments != null) {
	    for (int i = 0; i < attachments.length; i++) {
		// Non-html attachments are added again with their name, file, type, description and
		// disposition unchanged.
		if (!"text/html".equals(attachments[i].getMimeType())) {
		    dest.addAttachment(attachments[i].getName(), attachments[i].getFile(), attachments[i].getMimeType(),
			attachments[i].getContentDescription(), attachments[i].getDisposition());
		} else {
		    // An html attachment is read from its file, converted to text and appended to the
		    // message text instead of being attached.
		    String html = FileContent.getContentAsString(attachments[i].getFile());
		    String text = Html2Text.parseHtml(html);
		    // A message without text takes the converted text as is; otherwise a blank line
		    // separates them, so "Hi" and a converted "Body" give "Hi\r\n\r\nBody".
		    if (dest.getText() == null) {
			dest.setText(text);
		    } else {
			dest.setText(dest.getText() + "\r\n\r\n" + text);
		    }
		}
	    }
	}
	return dest;
    }

}
