package zenvizo.transform;

import java.io.File;

import javax.naming.InitialContext;

import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.ApicryptClient;
import zenvizo.process.ProcessRuntime;
import zenvizo.util.ApicryptProxyMail;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;

import org.apache.log4j.Logger;

/**
 * Permet d'apiuncrypter un mail.
 */
@ClassVersion(date="25/10/2016",reason="keypath")
public class ApiuncryptTransformer extends MailTransformer {
	String keyname;
	String keypath;
	String apicryptDir;	
	
	String lastErrorMessage;
	Logger log4j;

	@Override
	public void configure(TransformerDefinition def) {
		// Set before super.configure so the base class captures debug output in the buffer read as
		// baos in transform.
		debugInString = true;
		super.configure(def);
	}
	
	@Override
	public Object transform(Object input, Object output) {
		if (input == null) {
			return null;
		}

		/* case of array of (one) parameter, to unpack it */
		if (input.getClass().isArray()) {
			// A one-element array holding a MailMessage is unwrapped; other arrays are rejected
			// below as not a MailMessage.
			Object [] t = (Object[])input;
			if (t.length == 1 && t[0] instanceof MailMessage) {
				input = t[0];
			}
		}
		if (!(input instanceof MailMessage)) {
			throw new IllegalArgumentException(input.getClass().getName() + ": input is not a MailMessage");
		}
		// The output argument is only validated; the decrypted message returned comes from the
		// client.
		if (output == null) {
			output = new MailMessage();
		} else if (!(output instanceof MailMessage)) {
			throw new IllegalArgumentException(output.getClass().getName() + ": output is not MailMessage");
		}
		
		ApicryptClient client = null;
		try {
			// Without a Logger, traces always go through printDebug; with one, they are logged
			// only in debug mode.
			if (log4j == null) {
				printDebug("ApiuncryptTransformer IN " + ((MailMessage)input).toString(true,"",false));
			} else if (debug) {
				log4j.debug("ApiuncryptTransformer IN " + ((MailMessage)input).toString(true,"",false));
			}
			// A new client per call, so the last error message reflects this call only.
			client = new ApicryptClient(null);
			client.setLog4j(getLog4j());
			client.setApicryptDir(apicryptDir);
			client.setKeypath(keypath);
			client.setDbg(debug);
			client.setLaconicDebug(true);
			client.setDebugWriter(debugWriter);
			// The configured key name is passed as is, with no sender fallback and no "-"
			// handling, unlike the encrypting transformer.
			MailMessage mm = client.uncryptMail((MailMessage)input, keyname);
			finalizeTransform(mm);
			if (log4j == null) {
				printDebug("ApiuncryptTransformer OUT " + mm.toString(true,"",false));
			} else if (debug) {
				log4j.debug("ApiuncryptTransformer OUT " + mm.toString(true,"",false));
			}
			// The captured traces go to the process runtime, or to stderr when the runtime cannot
			// be looked up.
			if (debug && debugInString) {
				String traces = baos.toString();
				try {
					InitialContext context = new InitialContext();
					ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
					pr.setUserExecTrace(traces);
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println(traces);
				}
			}
			return mm;
		} catch(RuntimeException e) {
			if (client != null) {
				lastErrorMessage = client.getLastErrorMessage();
			}
			if (log4j == null) {
				printDebug(e);
			}
			if (debug && debugInString) {
				String traces = baos.toString();
				try {
					InitialContext context = new InitialContext();
					ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
					pr.setUserExecTrace(traces);
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println(traces);
				}
			}
			throw e;
		} catch(Exception e) {
			if (client != null) {
				lastErrorMessage = client.getLastErrorMessage();
			}
			if (log4j == null) {
				printDebug(e);
			}
			if (debug && debugInString) {
				String traces = baos.toString();
				try {
					InitialContext context = new InitialContext();
					ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
					pr.setUserExecTrace(traces);
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println(traces);
				}
			}
			// Checked exceptions are wrapped so transform only throws unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the key name to be used to decrypt with Apicrypt.
	 * @return String the Apicrypt key name used to apiuncrypt email
	 */
	public String getKeyname() {
		return keyname;
	}

	/**
	 * Sets the Apicrypt key used to decrypt email.
	 * @param keyname String
	 */
	public void setKeyname(String keyname) {
		this.keyname = keyname;
	}
	
	/**
	 * Gets the key path where to find the key file.
	 * @return String the path of the key file
	 */
	public String getKeypath() {
		return keypath;
	}

	/**
	 * Sets the key path where to find the key file.
	 * @param keypath String the path of the key file
	 */
	public void setKeypath(String keypath) {
		this.keypath = keypath;
	}

	/**
	 * Gets the apicrypt dir where to find Apicrypt.
	 * @return String the apicryptDir attribute of the transformer
	 */
	public String getApicryptDir() {
		return apicryptDir;
	}

	/**
	 * Sets the apicrypt dir where to find Apicrypt.
	 * @param apicryptDir String
	 */
	public void setApicryptDir(String apicryptDir) {
		this.apicryptDir = apicryptDir;
	}

	/**
	 * Returns the error message collected during the last call that failed.
	 * @return String the message
	 */
	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Gets the Logger used to log debug messages.
	 * @return Logger the Log4j Logger instance
	 */
	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public Logger getLog4j() {
		return log4j;
	}

	/**
	 * Sets the Log4j Logger to use to print debug messages.
	 * @param logger Logger
	 */
	@MethodInvisible("true")
	@MethodInvisibleInUI("true")
	public void setLog4j(Logger logger) {
		this.log4j = logger;
	}
	
	/* arguments: -d domain, -k key name, -f crypted mail file, -o output file */
	public static void main(String[] args) throws Exception {
		String domain = null;
		String apicryptKey = null;
		File src = null;
		File dest = null;
		// An option given as the last argument has no value and is ignored; unknown arguments are
		// skipped.
		for (int i = 0; i < args.length; i++) {
			if ("-d".equals(args[i]) && i < (args.length - 1)) {
				i++;
				domain = args[i];
			} else if ("-k".equals(args[i]) && i < (args.length - 1)) {
				i++;
				apicryptKey = args[i];
			} else if ("-f".equals(args[i]) && i < (args.length - 1)) {
				src = new File(args[++i]);
			} else if ("-o".equals(args[i]) && i < (args.length - 1)) {
				dest = new File(args[++i]);
			}
		}
		
		ApiuncryptTransformer transformer = new ApiuncryptTransformer();
		transformer.setKeyname(apicryptKey);
		// The key path is the apicrypt directory for the given domain; a missing -d yields "null"
		// in the path and addresses.
		transformer.setKeypath("${zenvizo.home}${/}3rd${/}apicrypt${/}" + domain);
		transformer.setRcpt("%n <%u@" + domain + ">");
		transformer.setCc("%n <%u@" + domain + ">");		
		transformer.setHeaders("X-Zenvizo-APIUNCRYPT=1.0");
		transformer.setDebug(true);
		
		MailMessage crypted = new MailMessage(src, true, false);
		System.err.println("-> cryped message-id=" + crypted.getMessageId());
		
		MailMessage clear = (MailMessage)transformer.transform(crypted,null);
		System.err.println("->  clear message-id=" + clear.getMessageId());
		
		// The decrypted message is read as a proxy mail, printed as XML, and its inner mail
		// written only when -o was given.
		ApicryptProxyMail app = ApicryptClient.FromProxyMail(clear);
		System.out.println(app.toXml());
		
		MailMessage proxy = app.getMail();
		if (dest != null) {
			proxy.writeTo(dest);
		}
	}
}
