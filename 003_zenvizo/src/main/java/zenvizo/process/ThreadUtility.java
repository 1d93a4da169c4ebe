package zenvizo.process;

import java.util.StringTokenizer;

import zenvizo.util.StringUtility;

public class ThreadUtility {

	/**
	 * Indexed by the type constants below, so names and constants must stay in the same order.
	 */
	static final String[] threadTypeNames = {
		"ABORTABLE",
		"INTERRUPTIBLE",
		"WILL_TIMEOUT",
		"KILLABLE"
	};

	static final int ABORTABLE              = 0;
	static final int INTERRUPTIBLE          = 1;
	static final int WILL_TIMEOUT           = 2;
	static final int KILLABLE               = 3;

	/**
	 * Substrings matched against each frame's toString(); a hit in any frame of the stack counts.
	 */
	static final String[] finite = {
		// Please add to the list as you need...
		"SelectorImpl.lockAndDoSelect(",
		"SelectorImpl.select(",
	};

	static final String[] interruptible = {
		// Please add to the list as you need...
		"SocketChannelImpl.read(",
		"NioSocketImpl.connect(",
		"java.lang.Thread.sleep(",
		"java.lang.Thread.join(",
		"java.lang.Object.wait(",
	};

	// Add the first token of the ACT message of the logger
	// So if the action is Invoke and you know that it cannot be aborted
	// Please request to add to the list.
	// At the present moment we cannot control the invocation inside a
	// PooledExecuteThread servicing a SocketChannel Executed Runnable

	static final String[] potentialBlockableActs = {
		"Invoke",
		"Execute",
		// Please add to the list as you need...
	};

	/**
	 * Interrupts only when a known interruptible call is on the stack; returns whether it did.
	 */
	public static boolean interruptThread(Thread th) {

		boolean doable= isInterruptible(th);

		if (doable) {
			System.err.println("Interrupting ... " + th);
			th.interrupt();
		}

		return doable;
	}

	public static boolean isInterruptible(Thread th) {

		if (!th.isAlive())
			return false;

		boolean yes = false;

		StackTraceElement[] st = th.getStackTrace();

		// The break leaves only the inner loop, so the outer loop keeps scanning every remaining
		// frame.
		for (StackTraceElement ste: st) {

			for (String call: interruptible)
				if (ste.toString().indexOf(call) != -1) {
					yes = true;
					break;
				}
		}

		return yes;
	}

	/**
	 * A dead thread counts as finite, since it can no longer block.
	 */
	public static boolean isFinite(Thread th) {

		if (!th.isAlive())
			return true;

		boolean yes = false;

		search:
		for (StackTraceElement ste: th.getStackTrace())
			for (String call: finite)
				if (ste.toString().indexOf(call) != -1) {
					yes = true;
					break search;
				}

		return yes;
	}

	/**
	 * Checks run in a fixed order: interruptible first, then finite, then the activity's first
	 * token.
	 */
	public static int getProcessThreadType(String activity,Thread th) {
		/*
		 * activity == "Invoke" : invoking one serviced bean
		 */

		if (isInterruptible(th))
			return INTERRUPTIBLE;

		if (isFinite(th))
			return WILL_TIMEOUT;

		/* Activity's might have a lot more information; only the first token counts. */
		if (activity != null) {
			// An empty or all-blank activity makes nextToken throw NoSuchElementException.
			StringTokenizer st = new StringTokenizer(activity);
			activity = st.nextToken();
		}

		// A null activity matches no entry and falls through to ABORTABLE.
		for (String act: potentialBlockableActs)
			if (act.equals(activity))
				return KILLABLE;

		return ABORTABLE;

	}

	public static String getProcessThreadTypeName
	(String activity,Thread th) {
		return threadTypeNames[getProcessThreadType(activity,th)];
	}

	public static boolean contains(String stackChunck, Thread thread) {
		return contains(stackChunck, thread.getStackTrace());
	}

	/**
	 * Frames are scanned from the top of the stack, innermost call first.
	 */
	public static boolean contains(String stackChunck, StackTraceElement[] st) {
		// For a zenvizo chunk, stop searching once the stack has left
		// the zenvizo frames.

		boolean jb = stackChunck.startsWith("zenvizo.");
		boolean inJbStack = false;

		for (StackTraceElement ste: st) {

			String stackLine = ste.toString();

			if (stackLine.indexOf("zenvizo.") != -1) {
				inJbStack = true;
			}

			if (stackLine.indexOf(stackChunck) != -1) {
				return true;
			}

			// For a zenvizo chunk the search ends at the first non-zenvizo frame after the zenvizo
			// frames begin, so outer callers are not searched.
			if (jb && inJbStack) {
				if (stackLine.indexOf("zenvizo.") == -1) {
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Returns false when the thread was dead or was interrupted instead, and true only after a
	 * finite interrupt or a stop.
	 */
	public static boolean killThread(Thread th) {

		if (!th.isAlive())
			return false;

		try { 

			// A successful interrupt ends the attempt here, so stop is used only when no
			// interruptible frame is found.
			if (interruptThread(th)/* NOT GOOD ENOUGH*/)
				return false;

			if (isFinite(th)) {
				th.interrupt(); // NOT GOOD ENOUGH
				return true;
			}

			System.err.println("Killing ... " + th);
			th.stop();

			return true;

		} catch (RuntimeException x) {
			System.err.println("killThread intercepted " + x);
			throw x;
		} catch (Error x) {
			System.err.println("killThread intercepted " + x);
			throw x;
		}
	}

	public static String stackToString(String label, Thread th) {
		return StringUtility.StackTrace2String(label,th);
	}
}
