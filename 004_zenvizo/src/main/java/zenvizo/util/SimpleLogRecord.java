package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

import zenvizo.server.ClassLoaderFactory;

/**
 * A log record made of a level, module, code and message plus additional
 * fields, serialized as an xml fragment. Message texts are looked up in the
 * user, server and connector resource bundles.
 */

//TODO remove use of ClassLoaderFactory specific to zenvizo.
//		instead set fields using a getClassPath and asBean.

@ClassVersion(date = { "22/07/2009", "18/02/2012" }, reason = {
		"AtomicLong used for sequence because of dead-lock on manager",
		"Added for ClassNotFoundException errors a class-not-found-classpath entry." })
public class SimpleLogRecord {
	static SimpleDateFormat formatter;
	public static List userBundles = new ArrayList();
	public static ResourceBundle serverBundle, connectorBundle;
	static volatile AtomicLong sequence = new AtomicLong();
	static volatile boolean configured = false;
	static boolean zenvizoAttr = false;
	static String lineSep = "\n"; // assume property 'line.separator' unavailable
	static String nl = System.getProperty("line.separator");

	static final char[] toEncode = { '"', '&', '\'', '<', '>' };
	static final String[] encoded = { "&quot;", "&amp;", "&#39;", "&lt;", "&gt;" };

	// variables per message
	LinkedList labels = new LinkedList();
	LinkedList fields = new LinkedList();
	long time;
	String message, code, module, level;
	ByteArrayOutputStream bytearrayoutputstream;
	PrintStream printstream;
	Throwable error, targetError; // logging object allowing for linked exception
	Object associatedData, associatedDataMessageContext;
	boolean recoverable;

	static {
		// SimpleDateFormat is not thread-safe, and this one instance is shared by every record
		// that calls toString.
		formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss:SSS");
		try {
			serverBundle = ResourceBundle.getBundle("zenvizo.server.LogResources", Locale.getDefault());
		} catch (Exception x) {
		}

		try {
			connectorBundle = ResourceBundle.getBundle("zenvizo.connector.LogResources", Locale.getDefault());
		} catch (Exception x) {
		}

		String standalone = null;
		try {
			standalone = System.getProperty("zenvizo.connector.standalone");
		} catch (Exception sex) {
			sex.printStackTrace();
		}

		// When the standalone property is set, or the Manager class cannot be loaded, the
		// type="zenvizo" attribute is emitted and configure is never reached from fill.
		if (standalone != null) {
			zenvizoAttr = true;
			configured = true;
		} else {
			try {
				Class.forName("zenvizo.server.Manager");
			} catch (Exception x) {
				zenvizoAttr = true;
				// must be in a connector context
				configured = true;
			}
		}

		try {
			// A missing property leaves lineSep null, which appends as "null"; lineSep ends record
			// elements, while nl ends stack trace lines and class path blocks.
			lineSep = System.getProperty("line.separator");
		} catch (Exception x) {
		}
	}

	/**
	 * Construct the object without performing logging. The message is constructed
	 * only and filled with a default severity ("info").
	 * 
	 * @param messId
	 *          the message id - must conform to a string with two tokens; the
	 *          first, the module; second, the code
	 */
	public boolean fill(String messId) {
		return fill("info", messId);
	}

	/**
	 * Fill the object, leaving further additions to allow in the message via the
	 * method <code>addField</code>, and concrete serialization via the
	 * <code>toString</code> methods, but not logging. The message is constructed
	 * only.
	 * 
	 * @param lev
	 *          the level, one of "debug", "info", "warning", "error" or "fatal"
	 * @param messId
	 *          the message id - must conform to a string with two tokens; the
	 *          first, the module; second, the code
	 */
	public boolean fill(String lev, String messId) {

		if (!configured)
			configure(null);

		// Labels, fields, errors and associatedData are cleared, so a reused record does not carry
		// over fields from its previous message.
		reset();

		try {
			// A null level raises NullPointerException here and falls back to "info".
			level = new String(lev);
		} catch (NullPointerException x) {
			level = "info";
		}

		// Only the first two dot-separated tokens are used; "a.b.c" gives module "a" and code "b",
		// and the whole id stays the message key.
		StringTokenizer st = new StringTokenizer(messId, ".");

		try {
			module = st.nextToken();
			code = st.nextToken();
		} catch (Exception t) {
			module = "";
			code = "";
			// Fewer than two tokens leaves module and code empty, so toString then returns "".
			return false;
		}

		message = messId;

		return true;
	}

	/**
	 * Fill the object, leaving further additions to allow in the message via the
	 * method <code>addField</code>, and concrete serialization via the
	 * <code>toString</code> methods, but not logging. The message is constructed
	 * only.
	 * 
	 * @param lev
	 *          the level, one of "debug", "info", "warning", "error" or "fatal"
	 * @param md
	 *          the module
	 * @param cd
	 *          the code
	 * @param msg
	 *          any description allowed for the code
	 */
	public boolean fill(String lev, String md, String cd, String msg) {

		if (!configured)
			configure(null);

		reset();

		try {
			level = new String(lev);
		} catch (NullPointerException x) {
			level = "info";
		}

		module = md;
		code = cd;
		message = msg;

		return true;
	}

	/**
	 * Fill the object with any additional pairs, <code>addField</code>, must be
	 * called following the <code>fill()</code> method and before logging.
	 * 
	 * @param name
	 *          the name of the additional field
	 * @return true if the additional field is added successfully
	 */
	public boolean addField(String name, String value) {

		// A "message" field replaces the message key unless the value is null or empty; it is
		// never added as a labelled field.
		if ("message".equals(name)) {
			if (value != null && value.length() != 0)
				message = value;
		} else {
			// Labels and fields are kept at equal length so index i pairs a name with its value.
			labels.add(name);
			fields.add(value);
		}

		return true;
	}

	/**
	 * Reserved for when the object throws an error. The caller <i>should</i> call
	 * this method to include the stack trace in the serialization output of this
	 * object.
	 * 
	 * @param x
	 *          the Throwable resulting
	 */
	public void setError(Throwable x) {
		error = x;
	}

	/**
	 * Being the target throwable for which one might be piggy-backing.
	 * 
	 * @param x
	 *          the target Throwable
	 */
	public void setTargetError(Throwable x) {
		targetError = x;
	}

	/**
	 * Associate some data with this object. Used to manipulate/use some data for
	 * further processing.
	 */
	public void setAssociatedData(Object x) {
		associatedData = x;
	}

	public Object getAssociatedData() {
		return associatedData;
	}

	/**
	 * Associate some data with this object. Used to manipulate/use some data for
	 * further processing.
	 */
	public void setAssociatedDataMessageContext(Object x) {
		associatedDataMessageContext = x;
	}

	public Object getAssociatedDataMessageContext() {
		return associatedDataMessageContext;
	}

	/**
	 * An indicator for whether the exception/log is recoverable for this
	 * associated data.
	 */
	public void setRecoverable(boolean x) {
		recoverable = x;
	}

	/**
	 * Get an indicator for whether the exception/log is recoverable for this
	 * associated data.
	 */
	public boolean getRecoverable() {
		return recoverable;
	}

	/**
	 * Clean up, reset any member variables used in a message, except the
	 * date/time.
	 */
	public void reset() {
		if (labels != null && labels.size() > 0)
			labels.clear();

		if (fields != null && fields.size() > 0)
			fields.clear();

		error = null;
		targetError = null;
		level = "info";
		message = null;
		associatedData = null;
	}

	/**
	 * Set a resource bundle for the user.
	 * 
	 * @param name
	 *          name of the resource bundle
	 * @exception MissingResourceException
	 *              if not found or the the locale is missing.
	 */
	public static void setUserBundle(String name) throws MissingResourceException {
		// TODO how to remove bundles from list conditionally, temporarily
		// (s|hc)ould
		// be reference counted, therefore keeping the base bundles resource
		// always , along with any temporals, counted.
		synchronized (userBundles) {
			userBundles.add(ResourceBundle.getBundle(name, Locale.getDefault()));
		}
	}

	/**
	 * Check for the exact code string.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Check for the precise level.
	 */
	public String getLevel() {
		return level;
	}

	/**
	 * Check for the precise module.
	 */
	public String getModule() {
		return module;
	}

	/**
	 * Return all of the field map - a new instance of a HashMap - the caller
	 * gains ownership of the map.
	 * <p>
	 * See the <i>map</i> equivalent of toString() for the log method. Repeated
	 * labels are returned as a String array.
	 */
	@SuppressWarnings("unchecked")
	public Map getFields() {
		//TODO change to Map return defn.
		HashMap map = new HashMap();
		HashMap multi = null;
		// The sequence is taken again here, so getFields and toString on the same record give
		// different sequence numbers.
		map.put("time", new Date());
		map.put("message", message);
		map.put("thread", Thread.currentThread().toString());
		map.put("sequence", Long.toString(incrementSequence()));

		int size = labels.size();

		for (int i = 0; i < size; i++) {
			String lbl = (String) labels.get(i);
			Object val = null;

			// A label already present (including time, message, thread or sequence) is collected
			// into a list holding the first value and every later one.
			if (map.get(lbl) != null) {
				if (multi == null)
					multi = new HashMap();

				// multi entries are List
				List list = (List) multi.get(lbl);

				if (list == null) {
					list = new ArrayList();
					list.add(map.get(lbl));
				}

				multi.put(lbl, list);
				list.add(fields.get(i));
				val = list;
			} else
				val = fields.get(i);

			map.put(lbl, val);
		}

		if (error != null) {
			Throwable linked = null;

			// An explicit target error takes precedence over the throwable's cause.
			if (targetError != null)
				linked = targetError;
			else
				linked = getLinkedException(error);

			map.put("error", errorToString(error));

			// The exact class is compared, so subclasses of ClassNotFoundException do not add the
			// class path entry.
			if(ClassNotFoundException.class.equals(error.getClass()))
				map.put("class-not-found-classpath", classPathToString());
		
			if (linked != null) {
				map.put("linked-error", errorToString(linked));
				if(ClassNotFoundException.class.equals(linked.getClass()))
					map.put("class-not-found-classpath", classPathToString());
			}
		}

		// Repeated labels are turned into String arrays; a non-String value makes toArray throw
		// ArrayStoreException, which is reported and leaves the list in the map.
		if (multi != null) {
			Iterator it = multi.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Object value = multi.get(key);
				try {
					// multi entries are list
					map.put(key, ((List) multi.get(key)).toArray(new String[1]));
				} catch (Exception x) {
					System.err.println("SimpleLogRecord error - multi=" + multi);
					System.err.println("key=[" + key + "] : value is "
							+ (value == null ? "null" : value.getClass().getName()));
					x.printStackTrace();
				}
			}
		}

		return map;
	}

	/**
	 * Serialize the object as a xml string - no external dependencies.
	 * 
	 * @return String the actual formatted message
	 */
	public String toString() {
		// the minimum fields are code, module, level
		if (code == null || code.length() == 0)
			return "";

		if (level == null || level.length() == 0)
			return "";

		if (module == null || module.length() == 0)
			return "";

		time = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer("<");
		// The code becomes the element name, so it must be a valid xml name; the code, level and
		// module are not passed through xmlize.
		sb.append(code).append(" level=\"").append(level).append("\" module=\"").append(module)
				.append("\"");

		if (zenvizoAttr)
			sb.append(" type=\"zenvizo\"");

		sb.append('>').append(lineSep);

		// The message is used as a bundle key and replaced by its localized text when found.
		if (message != null)
			sb.append("\t<message>").append(xmlize(getMessageText(message))).append("</message>").append(lineSep);

		synchronized (formatter) {
			sb.append("\t<time>").append(formatter.format(new Date(time))).append("</time>").append(
					lineSep);
		}
		sb.append("\t<thread>").append(Thread.currentThread()).append("</thread>").append(lineSep);
		sb.append("\t<sequence>").append(Long.toString(incrementSequence())).append("</sequence>")
				.append(lineSep);

		int size = labels.size();

		for (int i = 0; i < size; i++) {
			String name = (String) labels.get(i);
			sb.append("\t<").append(name).append('>');
			// Field values are escaped with xmlize.
			String value = (String) fields.get(i);
			sb.append(value == null ? null : xmlize(value));
			sb.append("</").append(name).append(">").append(lineSep);
		}

		if (error != null) {
			Throwable linkedError = null;

			if (targetError != null)
				linkedError = targetError;
			else
				linkedError = getLinkedException(error);

			sb.append("\t<error>").append(lineSep).append("\t");
			sb.append(errorToString(error)).append("\t</error>").append(lineSep);
			if(ClassNotFoundException.class.equals(error.getClass())){
				sb.append("\t<class-not-found-classpath>").append(nl);
				sb.append(classPathToString());
				sb.append("\t</class-not-found-classpath>").append(nl);
			}
			
			if (linkedError != null) {
				sb.append("\t<linked-error>").append(lineSep).append("\t");
				sb.append(errorToString(linkedError)).append("\t</linked-error>").append(lineSep);
				if(ClassNotFoundException.class.equals(linkedError.getClass())){
					sb.append("\t<class-not-found-classpath>").append(nl);
					sb.append(classPathToString());
					sb.append("\t</class-not-found-classpath>").append(nl);
				}
			}
		}

		sb.append("</").append(code).append(">").append(lineSep);

		return sb.toString();
	}

	/**
	 * Get the associated message from a resource bundle.
	 * 
	 * @param messId
	 *          the message ID (ie. <module>.<code>label)
	 * @return the message string from the bundle of a module.
	 */
	public static String getMessageText(String messId) {
		if (messId == null)
			return null;

		String msg = null;

		// Later user bundles override earlier ones, because the loop keeps the last match instead
		// of stopping at the first.
		synchronized (userBundles) {
			if (userBundles.size() > 0) {
				int sz = userBundles.size();
				for (int i = 0; i < sz; i++) {
					try {
						msg = ((ResourceBundle) userBundles.get(i)).getString(messId);
					} catch (MissingResourceException mnx) {
						// carry on, for now up to the server, then the connector
					}

				}
			}
		}

		if (msg != null)
			return msg;

		try {
			// A null serverBundle raises NullPointerException and the id is returned without
			// trying the connector bundle.
			msg = serverBundle.getString(messId);
		} catch (java.util.MissingResourceException sm) {
			try {
				msg = connectorBundle.getString(messId);
			} catch (Exception m) {
				msg = messId; // return the msgid to client, otherwise unlocalized code
			}
		} catch (NullPointerException nx) {
			msg = messId;
		}

		return msg;
	}

	/**
	 * Publish the stack trace.
	 * 
	 * @param err
	 *          the Throwable instance to expose (as a string)
	 * @return String the string representing the stack trace.
	 */
	String errorToString(Throwable err) {
		if (err == null)
			return null;

		// use simple throwable form of the error
		err = StringUtility.SimpleThrowable(err);
		StackTraceElement[] ste = err.getStackTrace();
		StringBuffer sb = new StringBuffer(err.toString());

		for (int i = 0; i < ste.length; i++)
			sb.append("\tat ").append(ste[i].toString()).append(nl);

		return sb.toString();
	}

	/**
	 * As a convenience, go get the linked exception from the throwable instance.
	 * The caller determine whether the linked exception is set.
	 * 
	 * @param th
	 *          the exception instance to extract 'the' linked exception
	 * @return Throwable any linked exception - an Exception also extends from
	 *         Throwable.
	 */
	Throwable getLinkedException(Throwable th) {
		return th.getCause();
	}

	// Class used to log to.
	@SuppressWarnings("unchecked")
	public static synchronized void configure(Object logger) {
		// Setting configured before the check means configure always returns at once, and the
		// lookup below never runs.
		configured = true;

		if (configured)
			return;
		
		Class loggerClass = null;
		Method mt = null;

		boolean zenvizoUse = false;

		try {
			if (logger == null) {
				// get the logger from the server manager
				Class mgrClass = Class.forName("zenvizo.server.Manager");
				mt = mgrClass.getMethod("getInstance", (Class[]) null);
				Object mgr = mt.invoke(null, (Object[]) null);

				mt = mgrClass.getMethod("getLogger", (Class[]) null);
				logger = mt.invoke(mgr, (Object[]) null);
			} else
				zenvizoUse = true;

			loggerClass = logger.getClass();
		} catch (Exception x) {
		}
	}

	/**
	 * Get a i18n string for the connector to auto-check basic and necessary
	 * things are localizable.
	 * 
	 * @param which
	 *          the specific string required
	 * @return String the localized string (or the string itself)
	 */
	public static String getConnectorString(String which) {
		try {
			String msg = connectorBundle.getString(which);
			// ResourceBundle.getString does not return null; a missing key raises
			// MissingResourceException and reaches the catch.
			if (msg == null)
				return which;
			else
				return msg;
		} catch (Exception m) {
			return which;
		}
	}

	/**
	 * Get a i18n string for the server to auto-check basic and necessary things
	 * are localizable.
	 * 
	 * @param which
	 *          the specific string required
	 * @return String the localized string (or the string itself)
	 */
	public static String getServerString(String which) {
		try {
			// TODO look at moving string lookup and any data from server
			String msg = serverBundle.getString(which);
			if (msg == null)
				return which;
			else
				return msg;
		} catch (Exception m) {
			return which;
		}
	}

	/**
	 * Convert the String into an equivalent xml string. Sometimes<code>or under certain
	 * conditions</code>,
	 * some characters need to be converted (ie, &amp; to &amp;amp; so it can be used
	 * in xml contexts)
	 * 
	 * @param sin
	 *          string to convert
	 * @return the converted string
	 */
	String xmlize(String sin) {
		StringBuffer sb = new StringBuffer();
		int l = sin.length();

		for (int i = 0; i < l; i++) {
			char c = sin.charAt(i);

			boolean add = true;
			// Each character is checked against toEncode and replaced by the entry at the same
			// index in encoded.
			for (int j = 0; j < toEncode.length; j++) {
				if (c == toEncode[j]) {
					sb.append(encoded[j]);
					add = false;
					break;
				}
			}

			if (add)
				sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * When on server host, we can force uses to be zenvizo-style (instead of
	 * standalone).
	 */
	public void forceZenvizo() {
		// Setting this clears the type="zenvizo" attribute for every record, because the flag is
		// static.
		zenvizoAttr = false;
	}

	// create new instance is friendly to server context because it attempts to
	// get an instance from the server, if on an server host.
	public static LogRecord newInstance() {
		String standalone = null;
		try {
			standalone = System.getProperty("zenvizo.connector.standalone");
		} catch (Exception x) {
		}

		// check for standalone conditions;
		if (standalone != null)
			return new LogRecord();

		// assume server environment
		try {
			Class mgrClass = Class.forName("zenvizo.server.Manager");
			Method mt = mgrClass.getMethod("getInstance", (Class[]) null);
			Object mgr = mt.invoke(null, (Object[]) null);

			mt = mgrClass.getMethod("getLogRecord", (Class[]) null);
			// Any reflection failure, including Manager being absent, falls through to a local
			// LogRecord.
			return (LogRecord) mt.invoke(mgr, (Object[]) null);
		} catch (Exception x) {
		}

		// default, not a server context.
		return new LogRecord();
	}

	private long incrementSequence() {
		return sequence.incrementAndGet();
	}

	private String classPathToString() {
		return ClassLoaderFactory.contextClassLoaderToString();
	}

}
