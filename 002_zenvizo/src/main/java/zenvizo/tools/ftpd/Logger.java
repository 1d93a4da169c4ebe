package zenvizo.tools.ftpd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The FTP daemon's log: lines at or above the priority (an index of priorityNames) go to the
 * writer. With a log file, the file is rotated once it passes maxLogSize megabytes, keeping
 * maxLogFiles old files (name.1, name.2 …).
 */
public class Logger {

	public static final String[] priorityNames = { "debug", "info", "warning", "error" };
	public static final int DEBUG = 0, INFO = 1, WARNING = 2, ERROR = 3;

	private static int priority = INFO;
	private static PrintWriter writer = new PrintWriter(System.err, true);
	private static File logFile;
	private static long maxLogSize = 1;
	private static int maxLogFiles = 5;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

	public static void setPriority(int p) { priority = p < 0 ? INFO : p; }
	public static synchronized void setWriter(PrintWriter w) { writer = w; }
	public static void setLogFile(File f) { logFile = f; }
	public static void setMaxLogSize(long megabytes) { maxLogSize = megabytes; }
	public static void setMaxLogFiles(int n) { maxLogFiles = n; }

	public static void debug(String msg) { log(DEBUG, msg); }
	public static void info(String msg) { log(INFO, msg); }
	public static void warning(String msg) { log(WARNING, msg); }
	public static void error(String msg) { log(ERROR, msg); }

	public static synchronized void log(int level, String msg) {
		if (level < priority) return;
		writer.println(sdf.format(new Date()) + " " + priorityNames[level].toUpperCase() + " [" + Thread.currentThread().getName() + "] " + msg);
		writer.flush();
		if (logFile != null && maxLogSize > 0 && logFile.length() > maxLogSize * 1024 * 1024) rotate();
	}

	private static void rotate() {
		for (int i = maxLogFiles - 1; i >= 1; i--) {
			File f = new File(logFile.getPath() + "." + i);
			if (f.exists()) f.renameTo(new File(logFile.getPath() + "." + (i + 1)));
		}
		writer.close();
		logFile.renameTo(new File(logFile.getPath() + ".1"));
		try {
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)), true);
		} catch (IOException e) {
			writer = new PrintWriter(System.err, true);
		}
	}
}
