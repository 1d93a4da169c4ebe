/*
 * Keeps an in-memory copy of the key=value file conf/dynamic-config.properties under the
 * zenvizo.base directory, loaded lazily on the first getProperty call and reloaded by a daemon
 * thread when that directory reports a change to the file. All readers and reloads lock the shared
 * Properties table. The condition method turns a property into an on/off switch, either a plain
 * "true" flag or a key=value test against a ';'-separated list. The println and log4j methods emit
 * a message only when that test passes.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * Fichier de configuration est declenche a chaque fois qu'il est modifie et
 * place en ram dans une table associative. ce fichier est sous
 * ZENVIZO.BASE/conf/dynamic-config.properties Il est relu lorsque la methode
 * StandardWatchEventKinds m'informe que le fichier dynamic-config a changé. Le
 * format est une table de ligne key=value
 *
 */
@ClassVersion(date = { "16/10/2019", "08/01/2021", "15/01/2021", "14/04/2021", "14/05/2021", "27/05/2021" },
reason = { "First version", 
		   "println",           /* 08/01/2021 */
		   "date stamp pour println",  /* 15/01/2021 */
		   "log4j + condition", /* 14/04/2021 */
		   "disable watcher if zenvizo.connector.standalone is true", /* 14/05/2021 */
		   "bug fixed for tools (zenvizo.connector.standalone=true) in initialize" /* 27/05/2021 */
		   })
public class DynamicConfigProperties extends Thread {

	// Also compared with the bare file name carried by each watch event in run.
	public static final String propertiesFileName = "dynamic-config.properties";
	static final SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

	// Reads and reloads both lock this object, so a reader never sees a table that is halfway
	// through being reloaded.
	static Properties properties = new Properties();
	static WatchService watcher;
	static WatchKey key;
	static String propertiesFile;
	// Non-null only once the watcher thread has started, which makes later initialize calls return
	// at once; close sets it back to null.
	static Thread thisThread;
	// Seconds the watcher thread waits per poll, which bounds how long it can take to notice an
	// interrupt.
	static long timeout = 5L;

	private static synchronized void initialize() {
		if (thisThread != null)
			return;
		String propertiesDir = System.getProperty("zenvizo.base") + File.separatorChar + "conf";
		propertiesFile = propertiesDir + File.separatorChar + propertiesFileName;
		// In standalone mode no watcher is made and thisThread stays null, so every later
		// getProperty call comes back here and rereads the file.
		if ("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			loadProperties();
			return;
		}
		try {
			watcher = FileSystems.getDefault().newWatchService();
		} catch (Exception x) {
			x.printStackTrace();
			return;
		}

		// The directory is watched rather than the file itself, because a WatchService registers
		// directories; create and delete events cover a file that is replaced instead of edited.
		Path pfp = Paths.get(propertiesDir);
		try {
			key = pfp.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (Exception x) {
			x.printStackTrace();
			// When registration fails, the file is still loaded once, but thisThread stays null,
			// so the next getProperty call tries the whole setup again.
			try {
				watcher.close();
			} catch (Exception e) {
			}
			watcher = null;
			loadProperties();
			return;
		}
		// Loading before the thread starts lets the caller of getProperty read values at once.
		loadProperties();
		DynamicConfigProperties dp = new DynamicConfigProperties();
		dp.setName("DynamicConfigProperties");
		// As a daemon the watcher never keeps the JVM alive on its own.
		dp.setDaemon(true);
		thisThread = dp;
		thisThread.start();
	}

	// A missing or unopenable file empties the table rather than keeping stale values; load errors
	// are ignored.
	private static synchronized void loadProperties() {
		File fp = new File(propertiesFile);
		if (!fp.exists()) {
			synchronized (properties) {
				properties.clear();
			}
			return;
		}
		FileReader in = null;
		try {
			in = new FileReader(fp);
		} catch (Exception x) {
			System.err.println(x);
			synchronized (properties) {
				properties.clear();
			}
			return;
		}

		synchronized (properties) {
			try {
				properties.clear();
				properties.load(in);
			} catch (Exception e) {
			} // protect from exception in the try block
		}
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
		return (WatchEvent<T>) event;
	}

	public static void close() {
		if (thisThread != null) {
			thisThread.interrupt();
			thisThread = null;
		}
	}

	/**
	 * 
	 * 
	 * @param name : nom de la propriété
	 * @return : la propriété ou null si elle n'existe pas
	 */
	public static String getProperty(String name) {
		return getProperty(name, null);
	}

	// Each call goes through initialize, so the first lookup from any caller loads the file and
	// starts watching.
	public static String getProperty(String name, String defaultValue) {
		initialize();
		String val = null;
		synchronized (properties) {
			val = properties.getProperty(name, defaultValue);
		}
		return val;
	}

	public static String[] getQualifiedProperty(String name) {
		return getQualifiedProperty(name, null);
	}

	// For example, "a;b;c" gives {"a","b","c"}; a missing property with no default gives null.
	public static String[] getQualifiedProperty(String name, String defaultValue) {
		String qp = getProperty(name, defaultValue);
		if (qp == null)
			return null;
		return qp.split(";");
	}

	// Only entries after the first one count as tokens, and the match is case-sensitive: for
	// "x;y;z", token "y" gives true but "x" gives false.
	public static boolean propertyHasToken(String propName, String token) {
		String[] qp = getQualifiedProperty(propName);
		if (qp == null || qp.length == 1)
			return false;
		for (int i = 1; i < qp.length; i++) {
			if (token.equals(qp[i]))
				return true;
		}
		return false;
	}

	// With no '=' (or '=' in first place) the whole string is a key whose value must be exactly
	// "true". Otherwise, with property trace="io;net", "trace=NET" is true because each part is
	// compared ignoring case, and a value of just "all" matches any requested value.
	public static boolean condition(String condition) {
		if (condition == null)
			return false;
		boolean display = false;
		int eq = condition.indexOf('=');
		if (eq <= 0) {
			display = "true".equals(getProperty(condition));
		} else {
			String key = condition.substring(0, eq);
			String value = condition.substring(eq + 1);
			String[] v = getQualifiedProperty(key);
			if (v != null) {
				if (v.length == 1 && "all".equalsIgnoreCase(v[0]))
					display = true;
				else {
					for (int i = 0; i < v.length; i++) {
						if (v[i].equalsIgnoreCase(value)) {
							display = true;
							break;
						}
					}
				}
			}
		}
		return display;
	}

	public static void println(String condition, String message) {
		println(condition, message, null, false);
	}

	public static void println(String condition, String message, Throwable error) {
		println(condition, message, error, false);
	}

	// Writes to stderr as "[timestamp:]message [condition]"; the timestamp is added only when ts
	// is true.
	public static void println(String condition, String message, Throwable error, boolean ts) {
		if (!condition(condition))
			return;
		String date = "";
		if(ts)
			try { 
				date = dateFormat.format(new Date(System.currentTimeMillis())) + ":";  
			} catch(Exception xx) {}
		System.err.println(date + message + " [" + condition + "]");
		if (error != null)
			error.printStackTrace();
	}
	
	public static void log4j(String condition, String loggerName, String level, String message) {
		log4j(condition, loggerName, level, message, null);
	}

	// The level is matched ignoring case; any level other than debug, error or warn, including
	// null, logs at info.
	public static void log4j(String condition, String loggerName, String level, String message, Throwable error) {
		if (!condition(condition))
			return;
		Logger log4j = Logger.getLogger(loggerName);
		if ("debug".equalsIgnoreCase(level)) {
			if (error != null)
				log4j.debug(message, error);
			else 
				log4j.debug(message);
		} else if ("error".equalsIgnoreCase(level)) {
			if (error != null)
				log4j.error(message, error);
			else 
				log4j.error(message);
		} else if ("warn".equalsIgnoreCase(level)) {
			if (error != null)
				log4j.warn(message, error);
			else 
				log4j.warn(message);
		} else {
			if (error != null)
				log4j.info(message, error);
			else 
				log4j.info(message);
		}
		
	}

	/**
	 * Process all events for keys queued to the watcher
	 */
	@Override
	public void run() {
		if(watcher == null)
			return;
		while (!this.isInterrupted()) {

			// wait for key to be signaled
			try {
				// The poll result is not used, because the single registered key is drained
				// directly below; the wait returns early when the key is signalled.
				watcher.poll(timeout, TimeUnit.SECONDS);
			} catch (InterruptedException x) {
				break;
			}

			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent.Kind kind = event.kind();

				// An OVERFLOW event can occur regardless of the registered
				// kinds if events are lost or discarded.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					// Overflow means events were lost, so this batch is dropped without a reload.
					System.err.println("OVERFLOW" );
					break; // loop
				}
				// The filename is the context of the event.
				WatchEvent<Path> ev = cast(event);
				Path filePath = ev.context();
				String name = filePath.toString();
				// One reload covers any number of events for the file in the same batch, hence the
				// break.
				if (propertiesFileName.equals(name)) {
					loadProperties();
					break;
				}
			}

			// Reset the key -- this step is critical to receive
			// further watch events. If the key is no longer valid,
			// the directory is inaccessible so exit the loop.
			key.reset();
			if (!key.isValid()) {
				break;
			}
		}
		// Runs after an interrupt or an invalid key, releasing the registration and the OS watch.
		if (watcher != null) {
			key.cancel();
			try {
				watcher.close();
			} catch (Exception x) {
			}
		}
	}

	// Interactive check: each line typed is treated as a property name and printed with its
	// ';'-separated parts until end of input.
	public static void main(String[] args) throws Exception {
		DynamicConfigProperties dcp = new DynamicConfigProperties();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("exit> ");
		System.out.flush();
		String line = null;
		while ((line = stdin.readLine()) != null) {
			System.err.println(line + "=" + getProperty(line));
			String[] qp = getQualifiedProperty(line);
			if (qp != null) {
				for (String p : qp)
					System.err.println("\t" + p);
			}
			System.out.print("exit> ");
			System.out.flush();
		}
		dcp.close();
	}
}
