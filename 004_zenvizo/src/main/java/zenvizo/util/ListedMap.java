package zenvizo.util;

import java.util.LinkedHashMap;

/**
 * A map that lists its entries in the order they were put in, for reports that show them as
 * they came.
 */
public class ListedMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}
