package zenvizo.im.pojo;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

/**
 * The base of the identity objects (a subject, its names, addresses, identifiers …). Their lists
 * are BidirectionalLists, so each child refers to its owner; toString shows an object's properties
 * and its children, leaving out the reference back to the owner.
 */
public class PojoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		print(sb, "");
		return sb.toString();
	}

	void print(StringBuilder sb, String indent) {
		String cn = getClass().getName();
		sb.append(cn.substring(cn.lastIndexOf('.') + 1)).append(" {\n");
		try {
			BeanInfo bi = Introspector.getBeanInfo(getClass(), PojoBase.class);
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++) {
				Method rm = pd[i].getReadMethod();
				if (rm == null)
					continue;
				Object val = rm.invoke(this, (Object[]) null);
				if (val == null || isOwner(val))
					continue;
				if (val instanceof Collection && ((Collection) val).isEmpty())
					continue;
				sb.append(indent).append("  ").append(pd[i].getName()).append(": ");
				printValue(sb, indent + "  ", val);
			}
		}
		catch (Exception x) {
			sb.append(indent).append("  ? ").append(x).append('\n');
		}
		sb.append(indent).append("}\n");
	}

	static void printValue(StringBuilder sb, String indent, Object val) {
		if (val instanceof PojoBase)
			((PojoBase) val).print(sb, indent);
		else if (val instanceof Collection) {
			sb.append("[\n");
			for (Iterator it = ((Collection) val).iterator(); it.hasNext();) {
				sb.append(indent).append("  ");
				printValue(sb, indent + "  ", it.next());
			}
			sb.append(indent).append("]\n");
		}
		else
			sb.append(val).append('\n');
	}

	// Whether val holds this object in one of its lists or properties: it is then the owner.
	boolean isOwner(Object val) {
		if (!(val instanceof PojoBase))
			return false;
		try {
			PropertyDescriptor[] pd = Introspector.getBeanInfo(val.getClass(), PojoBase.class).getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++) {
				Method rm = pd[i].getReadMethod();
				if (rm == null)
					continue;
				Object v = rm.invoke(val, (Object[]) null);
				if (v == this || (v instanceof Collection && ((Collection) v).contains(this)))
					return true;
			}
		}
		catch (Exception x) {
			return false;
		}
		return false;
	}
}
