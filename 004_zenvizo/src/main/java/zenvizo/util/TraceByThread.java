/*
 * Decides whether the current thread is traced. The static initializer splits the
 * zenvizo.trace.thread system property on ';' into trimmed name prefixes, and isTraced matches the
 * current thread name against each of them.
 */
package zenvizo.util;

import java.util.StringTokenizer;

public class TraceByThread {

	public static String[] traceThread = new String[0];
	static {
		String tr = System.getProperty("zenvizo.trace.thread");
		if (tr != null) {
			System.err.println("TraceByThread : " + tr);
			StringTokenizer st = new StringTokenizer(tr, ";");
			traceThread = new String[st.countTokens()];
			int i=0;
			while (st.hasMoreTokens()) {
				traceThread[i] = st.nextToken().trim();
				System.err.println("\trace : " + traceThread[i]);
				i++;
			}
		}
		else System.err.println("TraceByThread : naming not traced");
	}
	
	/**
	 * With the property unset the array is empty, so this returns false.
	 */
	public static boolean isTraced() {
		String thName = Thread.currentThread().getName();
		for (int i=0; i < traceThread.length; i++) {
			if (thName.startsWith(traceThread[i])) return true;
		}
		return false;
	}
}
