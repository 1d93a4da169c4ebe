/*
 * Wraps a HashMap so that, when debug is on, every remove, put and clear, and every get that finds
 * nothing, is reported through DomainProxyMapper.printMessage. Each report is followed by the
 * zenvizo frames of the calling stack, so a maintainer can see which code changed or missed a key.
 */
package zenvizo.sql;

import java.util.HashMap;

import zenvizo.util.ClassVersion;
import zenvizo.util.DomainProxyMapper;

@ClassVersion(
		date = { "21/10/2021" },
		reason = { "First" }
)
class TracedMap extends HashMap {
	boolean debug;
	String label;
	
	TracedMap (boolean debugFlag, String labelText) {
		super ();
		debug = debugFlag;
		label = labelText;
	}

	@Override
	public Object remove(Object key) {
		Object o = super.remove(key);
		if (debug) {
			DomainProxyMapper.printMessage(
				label + " remove for key [" + key + "]@" + Integer.toHexString(key.hashCode()) + " removed " + o
			);
			StackTraceElement[] st = new Exception().getStackTrace();
			printStack(st);
		}
		return o;
	}

	@Override
	public Object get(Object key) {
		Object o = super.get(key);
		// Only misses are traced, because hits are the normal case; the whole map content is
		// printed too, so the missing key can be compared with the keys present.
		if (debug && o == null) {
			DomainProxyMapper.printMessage(
				label + " get for key [" + key + "]@" + Integer.toHexString(key.hashCode()) + " returns NULL"
			);
			DomainProxyMapper.printMessage("\tqueries " + super.toString());
			// The Exception is built but never thrown; it is only a cheap way to capture the
			// current call stack.
			StackTraceElement[] st = new Exception().getStackTrace();
			printStack(st);
		}
		return o;
	}

	@Override
	public Object put(Object key, Object val) {
		Object o = super.put(key, val);
		if (debug) {
			DomainProxyMapper.printMessage(
				label + " put for key [" + key + "]@" + Integer.toHexString(key.hashCode()) + " value " + val + " replace " + o
			);
			StackTraceElement[] st = new Exception().getStackTrace();
			printStack(st);
		}
		return o;
	}

	@Override
	public void clear() {
		super.clear();
		if (debug) {
			DomainProxyMapper.printMessage(
				label + " clear map"
			);
			StackTraceElement[] st = new Exception().getStackTrace();
			printStack(st);
		}
	}
	
	private void printStack (StackTraceElement [] st) {
		for (int i=0; i < st.length; i++) {
			// Only frames of zenvizo classes are printed, which keeps the trace short.
			if (st[i].getClassName().startsWith("zenvizo.")) {
				DomainProxyMapper.printMessage("\tat : " + st[i].toString());
			}
		}
	}
}
