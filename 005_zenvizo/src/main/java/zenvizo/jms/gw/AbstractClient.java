package zenvizo.jms.gw;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Base of the gateway and protocol clients: the debug traces, written to a debug writer (or
 * stderr), to a log4j logger, or laconic (one short line per trace).
 */
public abstract class AbstractClient
{
	protected boolean debug;
	protected boolean laconicDebug;
	protected PrintWriter debugWriter;
	protected Logger log4j;

	public boolean isDebug() { return debug; }
	public void setDebug(boolean debug) { this.debug = debug; }
	public boolean isLaconicDebug() { return laconicDebug; }
	public void setLaconicDebug(boolean b) { laconicDebug = b; }
	public PrintWriter getDebugWriter() { return debugWriter; }
	public void setDebugWriter(PrintWriter w) { debugWriter = w; }
	public Logger getLog4j() { return log4j; }
	public void setLog4j(Logger l) { log4j = l; }

	public void printDebug(String msg) {
		printDebug(msg, null);
	}

	public void printDebug(String msg, Throwable t) {
		if (log4j != null)
			log4j.debug(msg, t);
		if (!debug)
			return;
		String line = laconicDebug ? msg : new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + getClass().getSimpleName() + ": " + msg;
		if (debugWriter != null) {
			debugWriter.println(line);
			if (t != null && !laconicDebug)
				t.printStackTrace(debugWriter);
			else if (t != null)
				debugWriter.println("  " + t);
			debugWriter.flush();
		}
		else {
			System.err.println(line);
			if (t != null)
				t.printStackTrace();
		}
	}
}
