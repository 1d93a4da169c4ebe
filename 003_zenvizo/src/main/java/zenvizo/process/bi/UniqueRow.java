package zenvizo.process.bi;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The base of the BI child records marked unique: two rows holding the same values are equal, so
 * the set of the parent keeps one of them. The values compared are the simple properties; the
 * generated id (&lt;record&gt;_id), the parent and the child sets are left out.
 */
public class UniqueRow implements Serializable {

	private static final long serialVersionUID = 1L;

	List values() {
		List vals = new ArrayList();
		try {
			BeanInfo bi = Introspector.getBeanInfo(getClass(), UniqueRow.class);
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++) {
				Method rm = pd[i].getReadMethod();
				if (rm == null || pd[i].getName().endsWith("_id"))
					continue;
				Object v = rm.invoke(this, (Object[]) null);
				if (v instanceof Collection || v instanceof Pojo || v instanceof UniqueRow)
					continue;
				vals.add(pd[i].getName() + "=" + v);
			}
		}
		catch (Exception x) {
			throw new IllegalStateException(x);
		}
		return vals;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || !o.getClass().equals(getClass()))
			return false;
		return values().equals(((UniqueRow) o).values());
	}

	@Override
	public int hashCode() {
		return values().hashCode();
	}
}
