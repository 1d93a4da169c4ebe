package zenvizo.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Properties whose keys come out sorted, so that store() writes and listings print them in
 * order.
 */
public class SortedProperties extends java.util.Properties
{
	private static final long serialVersionUID = 1L;

	private static final Comparator<Object> BY_TEXT = new Comparator<Object>() {
		public int compare(Object a, Object b) {
			return String.valueOf(a).compareTo(String.valueOf(b));
		}
	};

	@Override
	public synchronized Enumeration<Object> keys() {
		Vector<Object> v = new Vector<Object>(super.keySet());
		Collections.sort(v, BY_TEXT);
		return v.elements();
	}

	@Override
	public Set<Object> keySet() {
		Set<Object> s = new TreeSet<Object>(BY_TEXT);
		s.addAll(super.keySet());
		return Collections.unmodifiableSet(s);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeMap<Object, Object> m = new TreeMap<Object, Object>(BY_TEXT);
		for (Map.Entry<Object, Object> e : super.entrySet()) m.put(e.getKey(), e.getValue());
		return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(m.entrySet()));
	}
}
