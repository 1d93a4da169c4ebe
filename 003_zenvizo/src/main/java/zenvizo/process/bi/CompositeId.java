package zenvizo.process.bi;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The base of the composite identifiers that PojoGenerator writes for the BI tables with several
 * key columns: toString joins the key values (fields in declaration order) with '|', and the
 * generated equals and hashCode rest on it.
 */
public class CompositeId implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Field[] fields = getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers()))
				continue;
			fields[i].setAccessible(true);
			if (sb.length() > 0)
				sb.append('|');
			try {
				sb.append(fields[i].get(this));
			}
			catch (IllegalAccessException x) {
				throw new IllegalStateException(x);
			}
		}
		return sb.toString();
	}
}
