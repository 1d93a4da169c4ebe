/*
 * A WeakHashMap that logs a stack trace, stamped with the date and the current thread, on each
 * clear, remove, put and get. get logs after its lookup so that the value found appears in the
 * message.
 */
package zenvizo.util;

import java.util.Date;
import java.util.WeakHashMap;

public class TracedWeakMap extends WeakHashMap {

	public void clear() {
		printStack("WeakTracedMap.clear");
		super.clear();
	}

	public Object remove(Object key) {
		printStack("WeakTracedMap.remove " + key);
		return super.remove(key);
	}


	public Object put(Object key, Object val) {
		printStack("WeakTracedMap.put " + key + " = " + val);
		return super.put(key, val);
	}

	public Object get(Object key) {
		Object val = super.get(key);
		printStack("WeakTracedMap.get " + key + " = " + val);
		return val;
	}

	private void printStack(String msg) {
		Exception x = new Exception(new Date() + " " + msg + " " + Thread.currentThread());
		StringUtility.ZenvizoThrowable(x).printStackTrace();
	}
}
