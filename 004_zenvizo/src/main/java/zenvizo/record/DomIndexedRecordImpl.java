/*
 * Presents the child elements of a DOM node as a java.util.List, skipping text nodes so list
 * indices count only non-text children. Each record keeps a window [start, end) of raw child
 * positions, and getUseful and getUserIndex translate between list indices and raw child positions
 * inside it. A sub-list wraps the same node with a narrower window and a link to its parent list;
 * insertions and removals through any list adjust the end of that list and every list above it.
 * DOM access runs inside a lock on the owning document, and most methods first call
 * createEmptyDocument.
 */
package zenvizo.record;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ClassVersion(date = "28/04/2011", reason = "added touch() " +
		"on the data on set() for clearValues()")
public class DomIndexedRecordImpl extends DomRecordImpl implements
		DomIndexedRecord, Cloneable, Serializable {
	static final long serialVersionUID = 7233201484081194685L;

	/**
	 * Raw child positions, text nodes included, bounding this list's window; start is inclusive
	 * and end exclusive.
	 */
	int start = 0;
	int end = 0;
	/**
	 * The list this one was cut from by subList, or null for a top-level record; size changes are
	 * pushed up through it.
	 */
	DomIndexedRecordImpl backing;

	DomIndexedRecordImpl() {
	}

	DomIndexedRecordImpl(Node n) {
		super(n);
		// The window starts out covering every child of the node.
		synchronized (getDocument()) {
			end = node.getChildNodes().getLength();
		}
	}

	void setWindow(int from, int to) {
		start = from;
		end = to;
	}

	void setBacking(DomIndexedRecordImpl b) {
		backing = b;
	}

	/**
	 * Walks up the chain of parent lists so each one's end moves by the same amount, e.g. a
	 * removal in a sub-sub-list lowers end by 1 in all three lists.
	 */
	void modifyBacking(int delta) {
		end += delta;
		if (backing != null)
			backing.modifyBacking(delta);
	}

	@Override
	public void clear() {
		createEmptyDocument();
		synchronized (getDocument()) {
			NodeList nl = node.getChildNodes();
			int sz = nl.getLength();
			// Always removes the child at position start, because each removal shifts the
			// remaining children left, so end - start removals empty the window.
			for (int i = start; i < end; i++) {
				Node chld = nl.item(start);
				if (chld != null)
					node.removeChild(chld);
			}
			if (backing != null)
				backing.modifyBacking(start - end);
			end = 0;
			clearAttributes(node);
		}
	}

	@Override
	public int size() {
		int sz = 0;
		createEmptyDocument();
		synchronized (getDocument()) {
			if (node instanceof Document)
				return 0;
			if (node.getChildNodes().getLength() == 0)
				return 0;
			// With a null target getUserIndex never matches and returns the count of non-text
			// children in the window; a negative result means there are none.
			sz = getUserIndex(node, null, 0, start, end);
			return sz < 0 ? 0 : sz;
		}
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	@Override
	public boolean containsAll(Collection c) {
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (!contains(o))
				return false;
		}
		return true;
	}

	@Override
	public int indexOf(Object o) {
		if (o == null)
			return -1;
		createEmptyDocument();
		// Unwraps the element so getUserIndex can compare it by identity against the child nodes.
		if (o instanceof DomElementImpl)
			o = ((DomElementImpl) o).getRaw();

		return getUserIndex(node, o, 0, start, end);
	}

	@Override
	public int lastIndexOf(Object o) {
		if (o == null)
			return -1;
		int idx, last = 0;
		createEmptyDocument();
		synchronized (getDocument()) {
			if (o instanceof DomElementImpl)
				o = ((DomElementImpl) o).getRaw();

			idx = -1;

			// Repeatedly searches from one past the previous hit; the last hit before a miss is
			// the result. The loop continues while idx >= 0, so a match at index 0 is kept.
			do {
				last = idx;
				// Starting at idx + 1 = 0 on the first pass makes the first search cover the whole
				// window.
				idx = getUserIndex(node, o, idx + 1, start, end);
			} while (idx >= 0);
		}
		return last;
	}

	@Override
	public boolean remove(Object o) {
		createEmptyDocument();
		if (o == null)
			return false;
		synchronized (getDocument()) {
			// An element is removed by its underlying node, without a window search.
			if (o instanceof DomElementImpl)
				return node
						.removeChild((Node) ((DomElementImpl) o).getRaw()) != null;
			// by value
			NodeList nl = node.getChildNodes();
			int sz = nl.getLength();
			for (int i = start; i < end; i++) {
				Node ch = nl.item(i);
				// By value, only the child's own getNodeValue is compared, and only the first
				// match is removed.
				if (o.equals(ch.getNodeValue())) {
					node.removeChild(ch);
					end--;
					if (backing != null)
						backing.modifyBacking(-1);
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public Object remove(int idx) {
		Object ret = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			// Converts the list index to a raw child position; -1 means there are not that many
			// non-text children.
			int us = getUseful(node, idx, start, end);
			if (us == -1)
				throw new IndexOutOfBoundsException(Integer.toString(idx));
			Node ch = node.getChildNodes().item(us);
			Node rm = node.removeChild(ch);
			end--;
			if (backing != null)
				backing.modifyBacking(-1);
			ret = createDomElement(rm, true);
		}
		return ret;
	}

	@Override
	public Object get(int idx) {
		return getXml(idx);
	}

	@Override
	public DomElement getXml(int idx) {
		DomElement ret = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			Node ch = getNode(idx);
			ret = createDomElement(ch, true);
			// Data elements get this record as their parent.
			if (ret instanceof DomDataImpl) {
				((DomDataImpl) ret).setParent(this);
			}
		}
		return ret;
	}

	public Object getValue(int idx) {
		DomElement el;
		createEmptyDocument();

		el = null;
		synchronized (getDocument()) {
			el = (DomElement) get(idx);
			// Data elements are unwrapped to their value; records and other elements are returned
			// as they are.
			if (el instanceof DomData)
				return ((DomData) el).getValue();
			else
				return el;
		}
	}

	Node getNode(int idx) {
		Node ret = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			int us = getUseful(node, idx, start, end);
			if (us == -1)
				throw new IndexOutOfBoundsException(Integer.toString(idx));
			ret = node.getChildNodes().item(us);
		}
		return ret;
	}

	@Override
	public Object set(int idx, Object o) {
		DomElement ret = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			int us = getUseful(node, idx, start, end);
			if (us == -1)
				throw new IndexOutOfBoundsException(Integer.toString(idx));
			Node old = node.getChildNodes().item(us);
			Node nn = null;
			if (o instanceof DomElementImpl) {
				DomElementImpl dom = (DomElementImpl) o;
				// A record passed in marks this record touched only if it is itself touched; any
				// other element always does.
				if (dom instanceof DomRecordImpl) {
					if (((DomRecordImpl) dom).isTouched())
						touch();
				} else {
					touch();
				}
				nn = adoptDomElement(dom, null);
				node.replaceChild(nn, old);
			} else {
				int type = getElementType(old);
				// RECORD and DATA elements allow replacing the content with a single text node; other
				// types cannot take a plain value.
				if (type == RECORD || type == DATA) {
					clearNode(old);
					// A null value leaves the old node emptied and adds no text.
					if (o != null) {
						old.appendChild(document.createTextNode(o.toString()));
						touch(old);
					}
				} else {
					throw new IllegalArgumentException();
				}
			}
			ret = createDomElement(old, true);
		}
		return ret;
	}

	@Override
	public boolean add(Object o) {
		if (o == null)
			return false;
		Node nn = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			if (o instanceof DomElementImpl) {
				DomElementImpl dom = (DomElementImpl) o;
				if (dom instanceof DomRecordImpl) {
					if (((DomRecordImpl) dom).isTouched())
						touch();
				} else {
					touch();
				}
				nn = adoptDomElement(dom, null);
			} else if (o instanceof Node) {
				Node nd = (Node) o;
				// A RECORD node marks this record touched only if the node itself is touched.
				if (getElementType(nd) == RECORD) {
					if (isTouched(nd))
						touch();
				} else {
					touch();
				}
				// A parentless node from this record's own document is appended as it is; any
				// other node is copied by cloneChild first.
				if ((nd.getParentNode() == null)
						&& getRootDocument(nd) == document)
					nn = nd;
				else {
					nn = cloneChild(node, nd);
				}
			} else if (o instanceof String) {
				// Plain strings get a generated element name from the current size, e.g. with 3
				// elements the new one is named "e-3".
				nn = document.createElement("e-" + Integer.toString(size()));
				nn.appendChild(document.createTextNode((String) o));
				touch(nn);
			} else
				throw new IllegalArgumentException("Can't add "
						+ o.getClass().getName() + " values");
			node.appendChild(nn);
			end++;
			if (backing != null)
				backing.modifyBacking(1);
		}
		return true;
	}

	@Override
	public void add(int idx, Object o) {
		createEmptyDocument();
		synchronized (getDocument()) {
			// Insertion goes before the element now at idx, so idx must name an existing element;
			// idx equal to size() gives -1 and throws.
			int us = getUseful(node, idx, start, end);
			if (us == -1)
				throw new IndexOutOfBoundsException(Integer.toString(idx));
			Node old = node.getChildNodes().item(us);
			Node nn = null;
			if (o instanceof DomElementImpl) {
				DomElementImpl dom = (DomElementImpl) o;
				if (dom instanceof DomRecordImpl) {
					if (((DomRecordImpl) dom).isTouched())
						touch();
				} else {
					touch();
				}
				nn = adoptDomElement(dom, null);
				end++;
				if (backing != null)
					backing.modifyBacking(1);
				node.insertBefore(nn, old);
			} else {
				throw new IllegalArgumentException(
						"Can't add unnamed text values");
			}
		}
	}

	@Override
	public boolean addAll(Collection c) {
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			add(o);
		}
		return true;
	}

	@Override
	public boolean addAll(int idx, Collection c) {
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			// Incrementing idx inserts each item after the previous one, so the collection's order
			// is kept.
			add(idx++, o);
		}
		return true;
	}

	@Override
	public boolean removeAll(Collection c) {
		boolean ret = false;
		// Holding the lock across the loop keeps the removals together; the result is true if at
		// least one call removed something.
		synchronized (getDocument()) {
			Iterator it = c.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (remove(o))
					ret = true;
			}
		}
		return ret;
	}

	@Override
	public Iterator iterator() {
		Iterator it = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			// The iterator covers the raw positions of this list's window.
			it = new DomListIterator(this, start, end);
		}
		return it;
	}

	@Override
	public ListIterator listIterator() {
		return (DomListIterator) iterator();
	}

	@Override
	public ListIterator listIterator(int idx) {
		ListIterator it = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			// The iterator begins at the raw position of the element at idx.
			int rf = getUseful(node, idx, start, end);
			if (rf == -1 || rf > end)
				throw new IndexOutOfBoundsException(Integer.toString(idx));
			it = new DomListIterator(this, rf, end);
		}
		return it;
	}

	@Override
	public List subList(int from, int to) {
		DomIndexedRecordImpl sub = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			int rf = getUseful(node, from, start, end);
			if (rf < start || rf > end)
				throw new IndexOutOfBoundsException(Integer.toString(from));
			// An end index past the last element makes getUseful return -1; the raw index is then
			// used as a position, e.g. subList(1, 3) on three text-free children gives the window
			// 1 to 3.
			int rt = getUseful(node, to, start, end);
			if (rt == -1)
				rt = to;
			if (rt < start || rt > end)
				throw new IndexOutOfBoundsException(Integer.toString(to));

			// The sub-list shares this record's node, and its window replaces the full range set
			// by the constructor.
			sub = new DomIndexedRecordImpl(node);
			sub.setBacking(this);
			System.err.println("FROM:" + rf + " TO:" + rt);
			sub.setWindow(rf, rt);
		}
		return sub;
	}

	@Override
	public Object[] toArray() {
		Object[] t = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			NodeList nl = node.getChildNodes();
			int sz = nl.getLength();
			// Array length counts only non-text children, matching size().
			t = new Object[size()];
			// k counts only the non-text children that were stored.
			for (int i = start, k = 0; i < end; i++)
				if (nl.item(i).getNodeType() != Node.TEXT_NODE)
					t[k++] = createDomElement(nl.item(i), true);
		}
		return t;
	}

	@Override
	public Object[] toArray(Object[] o) {
		Object[] t = toArray();
		// Follows the Collection contract: a too-short array is replaced by a new one of the same
		// component type, and a longer one gets a null after the last element.
		if (o.length < t.length)
			o = (Object[]) Array.newInstance(o.getClass().getComponentType(), t.length);
		System.arraycopy(t, 0, o, 0, t.length);
		if (o.length > t.length)
			o[t.length] = null;
		return o;
	}

	@Override
	public boolean retainAll(Collection c) {
		boolean ret = false;
		// Walking from the last index down means remove(i) never shifts an index that has not yet
		// been checked.
		for (int i = size() - 1; i >= 0; i--) {
			// An item of c matches as in indexOf: the element's own node, or its value.
			Node ch = getNode(i);
			boolean keep = false;
			for (Object o : c) {
				if (o instanceof DomElementImpl)
					o = ((DomElementImpl) o).getRaw();
				keep |= o == ch || (o != null && !(o instanceof Node) && o.equals(new DomDataImpl(ch).getValue()));
			}
			if (!keep) {
				remove(i);
				ret = true;
			}
		}
		return ret;
	}

	/*************************************************/
	/**********DomRecord implementation***************/
	/*************************************************/

	@Override
	public DomData addData(String name) {
		DomData dd = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			// The window is widened before delegating to super.addData, so it covers the child
			// that call creates.
			end++;
			if (backing != null)
				backing.modifyBacking(1);
			dd = super.addData(name);
		}
		return dd;
	}

	@Override
	public DomData addData(int idx, String name) {
		DomDataImpl dd = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			int sz = size();
			// idx must name an existing element, since the new element goes before it; appending
			// is left to addData(String).
			if (idx < 0 || idx > sz - 1)
				throw new IndexOutOfBoundsException(Integer.toString(idx));
			Node old = getNode(idx);
			Node an = document.createElement(name);
			node.insertBefore(an, old);
			dd = new DomDataImpl(an);
			dd.setParent(this);
			// Touches this record's node to mark it changed.
			touch(node);
			end++;
			if (backing != null)
				backing.modifyBacking(1);
		}
		return dd;
	}

	@Override
	public DomRecord addRecord(String name) {
		DomRecord dr = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			end++;
			if (backing != null)
				backing.modifyBacking(1);
			dr = super.addRecord(name);
		}
		return dr;
	}

	@Override
	public DomRecord addRecord(int idx, String name) {
		DomRecordImpl dr = null;
		createEmptyDocument();
		synchronized (getDocument()) {
			int sz = size();
			if (idx < 0 || idx > sz - 1)
				throw new IndexOutOfBoundsException(Integer.toString(idx));
			Node old = getNode(idx);
			Node an = document.createElement(name);
			node.insertBefore(an, old);
			// The new child is wrapped as an indexed record and shares this record's metadata.
			dr = new DomIndexedRecordImpl(an);
			touch(node);
			dr.setMetaData(metadata);
			end++;
			if (backing != null)
				backing.modifyBacking(1);
		}
		return dr;
	}

	@Override
	void createEmptyDocument() {
		// Always resolves; the no-argument form runs at the start of most list methods, so a
		// top-level record rereads its size on each call.
		super.createEmptyDocument(true);
		synchronized (getDocument()) {
			// Re-reading the child count resets end to the whole list; a sub-list keeps the
			// window set by setWindow.
			if (backing == null)
				end = node.getChildNodes().getLength();
		}
	}

	@Override
	void createEmptyDocument(boolean resolve) {
		super.createEmptyDocument(resolve);
		synchronized (getDocument()) {
			// Unlike the no-argument form, this resets end to the full child count even for a
			// sub-list.
			end = node.getChildNodes().getLength();
		}
	}

	/**
	 * Adjusts only this list's end; parent lists are not updated.
	 */
	Node insertBefore(Node newChild, Node refChild) throws DOMException {
		Node nd;
		synchronized (getDocument()) {
			nd = node.insertBefore(newChild, refChild);
			end++;
		}
		return nd;
	}

	Node removeChild(Node oldChild) throws DOMException {
		Node nd;
		synchronized (getDocument()) {
			nd = node.removeChild(oldChild);
			end--;
		}
		return nd;
	}

	Node appendChild(Node newChild) throws DOMException {
		Node nd;
		synchronized (getDocument()) {
			nd = node.appendChild(newChild);
			end++;
		}
		return nd;
	}

	static int getUseful(Node nd, int idx, int start, int end) {
		NodeList nl = nd.getChildNodes();
		// A non-positive end means the whole child list.
		if (end <= 0)
			end = nl.getLength();
		if (idx >= end) {
			return -1;
		}
		Node ch = null;
		int i = 0;
		int j = start;
		// The 1-based target lets ++i be compared with it directly.
		idx++; // to make readable without zero values
		do {
			ch = nl.item(j++);
		} while ((ch.getNodeType() == Node.TEXT_NODE || ++i != idx) && j < end);
		// Fewer non-text children than requested means there is no such element.
		if (i < idx)
			return -1;
		j--;
		return j;
	}

	static int getUserIndex(Node nd, Object o, int from, int start, int end) {
		int ri = getUseful(nd, from, start, end);
		if (ri == -1)
			return -1;
		NodeList nl = nd.getChildNodes();
		if (end <= 0)
			end = nl.getLength();
		Node ch = null;
		// Nodes, and null, are matched by identity; anything else is matched by equals against the
		// child's data value.
		boolean isNode = (o == null || o instanceof Node);
		for (; ri < end; ri++) {
			ch = nl.item(ri);
			if (ch.getNodeType() != Node.TEXT_NODE) {
				if (isNode) {
					if (ch == o)
						return from;
				} else {
					Object val = new DomDataImpl(ch).getValue();
					if (val != null) {
						if (val.equals(o))
							return from;
					}
				}
				from++;
			}
		}
		// A null target never matches, so from has by then counted every non-text child from the
		// starting index, which size() uses as the element count.
		if (o == null)
			return from;
		// no value
		return -1;
	}
}
