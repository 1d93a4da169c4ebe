package zenvizo.im.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The list of the children of an identity object: an element added to it gets its owner set
 * through its set&lt;Owner&gt; method (the owner's property name, e.g. "personName" for the name
 * parts of a PersonName), so that each child knows the object holding it.
 */
public class BidirectionalList extends ArrayList {

	private static final long serialVersionUID = 1L;

	Object owner;
	String ownerName;

	/**
	 * @param owner the object holding the list
	 * @param ownerName the property of the elements that refers to the owner
	 */
	public BidirectionalList(Object owner, String ownerName) {
		this.owner = owner;
		this.ownerName = ownerName;
	}

	void link(Object element) {
		if (element == null)
			return;
		String setter = "set" + Character.toUpperCase(ownerName.charAt(0)) + ownerName.substring(1);
		Method[] mts = element.getClass().getMethods();
		for (int i = 0; i < mts.length; i++) {
			if (mts[i].getName().equals(setter) && mts[i].getParameterTypes().length == 1
					&& mts[i].getParameterTypes()[0].isInstance(owner)) {
				try {
					mts[i].invoke(element, new Object[] { owner });
				}
				catch (Exception x) {
					throw new IllegalStateException(setter + " on " + element.getClass().getName() + ": " + x, x);
				}
				return;
			}
		}
	}

	@Override
	public boolean add(Object o) {
		link(o);
		return super.add(o);
	}

	@Override
	public void add(int index, Object o) {
		link(o);
		super.add(index, o);
	}

	@Override
	public Object set(int index, Object o) {
		link(o);
		return super.set(index, o);
	}

	@Override
	public boolean addAll(Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();)
			link(it.next());
		return super.addAll(c);
	}
}
