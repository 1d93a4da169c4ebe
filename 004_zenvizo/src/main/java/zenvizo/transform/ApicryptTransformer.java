package zenvizo.transform;

import javax.naming.InitialContext;

import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.ApicryptClient;
import zenvizo.process.ProcessRuntime;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailUtility;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;

/**
 * Transforms a MailMessage in a proxy Apicrypt protected MailMessage.
 */
@ClassVersion(date={"04/06/2013","25/10/2016"},reason={"transform throws RuntimeException","keypath"})
public class ApicryptTransformer extends MailTransformer {
	String keyname;
	String keypath;
	String apicryptDir;
	
	String lastErrorMessage;
	Logger log4j;

	@Override
	public void configure(TransformerDefinition def) {
		// Set before super.configure so the base class sees debug output is to be captured in a
		// string buffer, which transform later reads from baos.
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
			// A one-element array holding a MailMessage is unwrapped; any other array falls
			// through and is rejected as not a MailMessage.
			Object [] t = (Object[])input;
			if (t.length == 1 && t[0] instanceof MailMessage) {
				input = t[0];
			}
		}
		if (!(input instanceof MailMessage)) {
			throw new IllegalArgumentException(input.getClass().getName() + ": input is not a MailMessage");
		}
		// The output argument is only validated; the returned message is the one built by the
		// client, not this object.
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
				printDebug("ApicryptTransformer IN " + ((MailMessage)input).toString(true,"",false));
			} else if (debug) {
				log4j.debug("ApicryptTransformer IN " + ((MailMessage)input).toString(true,"",false));
			}
			// A new client per call, so settings and the last error message belong to this
			// transformation only.
			client = new ApicryptClient(null);
			client.setLog4j(getLog4j());
			client.setApicryptDir(apicryptDir);
			client.setKeypath(keypath);
			client.setDbg(debug);
			client.setLaconicDebug(true);
			client.setDebugWriter(debugWriter);
			// The destination is the part before '@' of the first recipient
			String destination = "";
			String[] to = ((MailMessage)input).getTo();
			if (to != null && to.length > 0) {
				destination = to[0];
				// For example "dr.smith@host" gives "dr.smith"; a recipient without '@' is used
				// whole, and no recipient gives an empty destination.
				if (destination.indexOf('@') != -1) {
					destination = destination.substring(0, destination.indexOf('@'));
				}
			}
			// Without a key name, the part before '@' of the sender is used; '-' means no key
			String key = keyname;
			// Only when no key name is configured and the sender address is present; otherwise a
			// configured name wins, or the key stays empty or null.
			if (StringUtility.isEmpty(key) && !StringUtility.isEmpty(((MailMessage)input).getFromAddress())) {
				String from = MailUtility.getEmailAddress(((MailMessage)input).getFromAddress());
				int at = from.indexOf('@');
				if (at == -1) {
					key = from;
				} else {
					key = from.substring(0, at);
				}
			}
			// Checked after the sender fallback, so a configured "-" always ends as an empty key.
			if ("-".equals(key)) {
				key = "";
			}
			MailMessage mm = client.cryptMail((MailMessage)input, key, destination);
			finalizeTransform(mm);
			if (log4j == null) {
				printDebug("ApicryptTransformer OUT " + mm.toString(true,"",false));
			} else if (debug) {
				log4j.debug("ApicryptTransformer OUT " + mm.toString(true,"",false));
			}
			// The captured traces are handed to the process runtime; if the lookup fails they are
			// printed to stderr instead of being lost.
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
			// Checked exceptions are wrapped so transform only ever throws unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the key name to be used to encrypt with Apicrypt.
	 * @return String the Apicrypt key name used to apicrypt email
	 */
	public String getKeyname() {
		return keyname;
	}

	/**
	 * Sets the Apicrypt key used to encrypt email.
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
}
