package zenvizo.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a tool's main(String[]) in the tool class loader, for ToolLauncher. It is a daemon
 * thread unless told otherwise, so that the threads the tool starts die with the JVM; the tool
 * counts as started once its main has returned (or failed), which ToolLauncher waits for.
 */
public class ToolThread extends Thread
{
	private final String mainClass;
	private final String[] args;
	private volatile boolean started;
	private volatile Throwable failure;

	public ToolThread(ClassLoader classLoader, String mainClass, String[] args) {
		super("tool-" + mainClass);
		this.mainClass = mainClass;
		this.args = args == null ? new String[0] : args;
		if (classLoader != null) setContextClassLoader(classLoader);
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			if (mainClass == null) throw new IllegalArgumentException("usage: ToolLauncher <class> [args]");
			Class<?> cl = Class.forName(mainClass, true, getContextClassLoader());
			Method main = cl.getMethod("main", String[].class);
			main.invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			failure = e.getTargetException();
			failure.printStackTrace();
		} catch (Throwable t) {
			failure = t;
			System.err.println("ToolThread: cannot run " + mainClass + " : " + t);
		} finally {
			started = true;
		}
	}

	/** True once the tool's main has returned or failed. */
	public boolean isStarted() {
		return started;
	}

	/** What the tool's main threw, or null. */
	public Throwable getFailure() {
		return failure;
	}
}
