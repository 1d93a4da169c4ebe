package zenvizo.util;

import java.util.Map;

/**
 * Writes the stacks of all the threads of the JVM, as a reader of a failure needs to see what
 * the other threads were doing.
 */
public class ThreadDump
{
	/** The name, state and stack of every live thread. */
	public static String getDump() {
		StringBuilder sb = new StringBuilder("Thread dump ").append(new java.util.Date()).append('\n');
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			sb.append('"').append(t.getName()).append("\" ").append(t.isDaemon() ? "daemon " : "").append(t.getState()).append('\n');
			for (StackTraceElement el : e.getValue()) sb.append("\tat ").append(el).append('\n');
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Writes the dump on System.err. */
	public static void dump() {
		System.err.println(getDump());
	}
}
