package hl7OrgV3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlTokenSource;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Base of the stand-ins for the hl7OrgV3 package: the XMLBeans classes generated from the HL7 v3
 * and CDA schemas (namespace urn:hl7-org:v3), which no public registry serves. Each stand-in is a
 * view on one element (or on the document) of an XMLBeans store: its getters read the child
 * elements and attributes of that element, its addNew and setters write them (new children go in
 * the schema's order when the class gives it), and the XmlTokenSource methods (newCursor, xmlText,
 * save, getDomNode ...) are those of the store, so the document is parsed and written by XMLBeans.
 * No schema type is attached: the content is not validated.
 */
public abstract class XmlNode implements XmlTokenSource {
	public static final String NS = "urn:hl7-org:v3";

	/** The element (or document) this view stands for. */
	protected XmlObject xo;

	/** Names of the child elements in the schema's order, or null (new children are appended). */
	protected String[] order() {
		return null;
	}

	static <T extends XmlNode> T wrap(XmlObject o, Class<T> c) {
		if (o == null)
			return null;
		try {
			T t = c.newInstance();
			t.xo = o;
			return t;
		} catch (Exception x) {
			throw new IllegalStateException(c.getName(), x);
		}
	}

	static XmlOptions loadOptions() {
		XmlOptions o = new XmlOptions();
		o.setLoadLineNumbers();
		return o;
	}

	static XmlObject parseFile(File f) throws XmlException, IOException {
		return XmlObject.Factory.parse(f, loadOptions());
	}

	static XmlObject parseString(String s) throws XmlException {
		return XmlObject.Factory.parse(s, loadOptions());
	}

	static XmlObject parseStream(InputStream in) throws XmlException, IOException {
		return XmlObject.Factory.parse(in, loadOptions());
	}

	static XmlObject newDocument() {
		return XmlObject.Factory.newInstance();
	}

	// --- child elements

	protected <T extends XmlNode> T child(String name, Class<T> c) {
		XmlObject[] a = xo.selectChildren(NS, name);
		return a.length == 0 ? null : wrap(a[0], c);
	}

	@SuppressWarnings("unchecked")
	protected <T extends XmlNode> T[] children(String name, Class<T> c) {
		XmlObject[] a = xo.selectChildren(NS, name);
		T[] r = (T[]) Array.newInstance(c, a.length);
		for (int i = 0; i < a.length; i++)
			r[i] = wrap(a[i], c);
		return r;
	}

	protected <T extends XmlNode> T child(String name, int i, Class<T> c) {
		XmlObject[] a = xo.selectChildren(NS, name);
		if (i < 0 || i >= a.length)
			throw new IndexOutOfBoundsException(name + "[" + i + "]");
		return wrap(a[i], c);
	}

	protected int count(String name) {
		return xo.selectChildren(NS, name).length;
	}

	protected boolean has(String name) {
		return count(name) > 0;
	}

	/** Adds an empty child element, before the first child that comes after it in order(). */
	protected <T extends XmlNode> T addChild(String name, Class<T> c) {
		return wrap(insert(name), c);
	}

	XmlObject insert(String name) {
		QName qn = new QName(NS, name);
		String[] ord = order();
		int mine = indexOf(ord, name);
		XmlCursor cur = xo.newCursor();
		try {
			if (mine >= 0 && cur.toFirstChild()) {
				do {
					int k = indexOf(ord, cur.getName().getLocalPart());
					if (k > mine) {
						cur.insertElement(qn);
						cur.toPrevSibling();
						return cur.getObject();
					}
				} while (cur.toNextSibling());
			}
			cur.dispose();
			cur = xo.newCursor();
			cur.toEndToken();
			cur.insertElement(qn);
			cur.toPrevSibling();
			return cur.getObject();
		} finally {
			cur.dispose();
		}
	}

	static int indexOf(String[] ord, String name) {
		if (ord == null)
			return -1;
		for (int i = 0; i < ord.length; i++)
			if (ord[i].equals(name))
				return i;
		return -1;
	}

	/**
	 * Replaces the first child of that name (or adds one) with a copy of the value's content; a new
	 * view (made by its constructor, on no element) becomes the view of that child.
	 */
	protected void setChild(String name, XmlNode value) {
		XmlObject[] a = xo.selectChildren(NS, name);
		XmlObject target = a.length > 0 ? a[0] : insert(name);
		bind(target, value);
	}

	protected void setChildren(String name, XmlNode[] values) {
		removeChildren(name);
		if (values != null)
			for (XmlNode v : values)
				bind(insert(name), v);
	}

	static void bind(XmlObject target, XmlNode value) {
		if (value.xo == null)
			value.xo = target;
		else
			target.set(value.xo);
	}

	protected void removeChild(String name, int i) {
		XmlObject[] a = xo.selectChildren(NS, name);
		XmlCursor cur = a[i].newCursor();
		cur.removeXml();
		cur.dispose();
	}

	protected void removeChildren(String name) {
		for (int i = count(name) - 1; i >= 0; i--)
			removeChild(name, i);
	}

	// --- attributes

	protected String attr(String name) {
		XmlCursor cur = xo.newCursor();
		try {
			return cur.getAttributeText(new QName(name));
		} finally {
			cur.dispose();
		}
	}

	protected void setAttr(String name, String value) {
		XmlCursor cur = xo.newCursor();
		try {
			QName qn = new QName(name);
			if (value == null) {
				cur.removeAttribute(qn);
			} else if (!cur.setAttributeText(qn, value)) {
				cur.toNextToken();
				cur.insertAttributeWithValue(qn, value);
			}
		} finally {
			cur.dispose();
		}
	}

	protected boolean hasAttr(String name) {
		return attr(name) != null;
	}

	/** Attribute values made of space-separated codes (e.g. use="H WP"). */
	protected List<String> attrList(String name) {
		List<String> l = new ArrayList<String>();
		String v = attr(name);
		if (v != null)
			for (String s : v.trim().split("\\s+"))
				if (s.length() > 0)
					l.add(s);
		return l;
	}

	// --- what every HL7 type has: the nullFlavor attribute and, for mixed content, the text

	public String getNullFlavor() {
		return attr("nullFlavor");
	}

	public void setNullFlavor(String val) {
		setAttr("nullFlavor", val);
	}

	public boolean isSetNullFlavor() {
		return hasAttr("nullFlavor");
	}

	public void unsetNullFlavor() {
		setAttr("nullFlavor", null);
	}

	/** The text content of the element (child elements' text included). */
	public String getForcedTextValue() {
		XmlCursor cur = xo.newCursor();
		try {
			return cur.getTextValue();
		} finally {
			cur.dispose();
		}
	}

	/** Replaces the content of the element with the text. */
	public void setForcedTextValue(String value) {
		XmlCursor cur = xo.newCursor();
		try {
			cur.setTextValue(value);
		} finally {
			cur.dispose();
		}
	}

	/** An XMLBeans enumeration value: the code written in the attribute. */
	public static class Enum {
		final String code;

		protected Enum(String code) {
			this.code = code;
		}

		public String toString() {
			return code;
		}

		public boolean equals(Object o) {
			return o instanceof Enum && ((Enum) o).code.equals(code);
		}

		public int hashCode() {
			return code.hashCode();
		}
	}

	// --- XmlTokenSource, handed to the store

	public Object monitor() { return xo.monitor(); }
	public XmlDocumentProperties documentProperties() { return xo.documentProperties(); }
	public XmlCursor newCursor() { return xo.newCursor(); }
	@SuppressWarnings("deprecation")
	public XMLInputStream newXMLInputStream() { return xo.newXMLInputStream(); }
	public XMLStreamReader newXMLStreamReader() { return xo.newXMLStreamReader(); }
	public String xmlText() { return xo.xmlText(); }
	public InputStream newInputStream() { return xo.newInputStream(); }
	public Reader newReader() { return xo.newReader(); }
	public Node newDomNode() { return xo.newDomNode(); }
	public Node getDomNode() { return xo.getDomNode(); }
	public void save(ContentHandler ch, LexicalHandler lh) throws SAXException { xo.save(ch, lh); }
	public void save(File file) throws IOException { xo.save(file); }
	public void save(OutputStream os) throws IOException { xo.save(os); }
	public void save(Writer w) throws IOException { xo.save(w); }
	@SuppressWarnings("deprecation")
	public XMLInputStream newXMLInputStream(XmlOptions options) { return xo.newXMLInputStream(options); }
	public XMLStreamReader newXMLStreamReader(XmlOptions options) { return xo.newXMLStreamReader(options); }
	public String xmlText(XmlOptions options) { return xo.xmlText(options); }
	public InputStream newInputStream(XmlOptions options) { return xo.newInputStream(options); }
	public Reader newReader(XmlOptions options) { return xo.newReader(options); }
	public Node newDomNode(XmlOptions options) { return xo.newDomNode(options); }
	public void save(ContentHandler ch, LexicalHandler lh, XmlOptions options) throws SAXException { xo.save(ch, lh, options); }
	public void save(File file, XmlOptions options) throws IOException { xo.save(file, options); }
	public void save(OutputStream os, XmlOptions options) throws IOException { xo.save(os, options); }
	public void save(Writer w, XmlOptions options) throws IOException { xo.save(w, options); }
	public void dump() { xo.dump(); }

	public String toString() {
		return xo.xmlText();
	}
}
