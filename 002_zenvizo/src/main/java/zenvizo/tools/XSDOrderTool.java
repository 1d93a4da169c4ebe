package zenvizo.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zenvizo.record.DelegateRec;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;

/**
 * Puts the elements of an XML record in the order that its schemas declare: the children of each
 * element follow the sequence of its type (its base type's first for an extension), elements the
 * schema does not name come last, and repeated elements keep their order. The schemas are those
 * of a schema declaration (xmlns and xsi:schemaLocation or xsi:noNamespaceSchemaLocation
 * attributes), looked for in the XSD directory, with their includes and imports.
 */
public class XSDOrderTool
{
	static final String XS = "http://www.w3.org/2001/XMLSchema";

	String xsdDirectory;
	String schemasDeclaration;
	/** Global elements, complex types and groups, under "{namespace}name" and under "name". */
	final Map<String, Element> elements = new HashMap<String, Element>();
	final Map<String, Element> types = new HashMap<String, Element>();
	final Map<String, Element> groups = new HashMap<String, Element>();
	final Set<String> loaded = new HashSet<String>();

	public void setXsdDirectory(String xsdDirectory)
	{
		this.xsdDirectory = xsdDirectory;
	}

	public void setSchemasDeclaration(String schemasDeclaration)
	{
		this.schemasDeclaration = schemasDeclaration;
	}

	/**
	 * Reads the schemas of the declaration's locations (every second token of xsi:schemaLocation).
	 */
	public void loadSchemas() throws Exception
	{
		String sl = XmlUtility.getSchemaLocation(schemasDeclaration);
		if (sl == null) return;
		StringTokenizer st = new StringTokenizer(sl);
		boolean noNs = XmlUtility.isNoNamespaceSchemaLocation(schemasDeclaration);
		while (st.hasMoreTokens())
		{
			if (!noNs) st.nextToken();
			if (st.hasMoreTokens()) load(locate(null, st.nextToken()), null);
		}
	}

	/** A location: an http one, or one not found beside the including schema, in the XSD directory. */
	File locate(File from, String location)
	{
		if (location.startsWith("http://") || location.startsWith("https://")) location = location.substring(location.lastIndexOf('/') + 1);
		File f = new File(location);
		if (!f.isAbsolute()) f = new File(from == null ? new File(xsdDirectory == null ? "." : xsdDirectory) : from.getParentFile(), location);
		if (!f.exists() && xsdDirectory != null) f = new File(xsdDirectory, new File(location).getName());
		return f;
	}

	void load(File f, String includerNamespace) throws Exception
	{
		if (!loaded.add(f.getCanonicalPath())) return;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element schema = dbf.newDocumentBuilder().parse(f).getDocumentElement();
		String tns = schema.hasAttribute("targetNamespace") ? schema.getAttribute("targetNamespace") : includerNamespace;
		for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!isXs(n)) continue;
			Element e = (Element) n;
			String name = e.getAttribute("name");
			String kind = e.getLocalName();
			if ("element".equals(kind)) put(elements, tns, name, e);
			else if ("complexType".equals(kind)) put(types, tns, name, e);
			else if ("group".equals(kind)) put(groups, tns, name, e);
			else if (("include".equals(kind) || "redefine".equals(kind) || "import".equals(kind)) && e.hasAttribute("schemaLocation"))
				load(locate(f, e.getAttribute("schemaLocation")), "import".equals(kind) ? null : tns);
		}
	}

	static void put(Map<String, Element> map, String ns, String name, Element e)
	{
		map.put("{" + (ns == null ? "" : ns) + "}" + name, e);
		if (!map.containsKey(name)) map.put(name, e);
	}

	static boolean isXs(Node n)
	{
		return n.getNodeType() == Node.ELEMENT_NODE && XS.equals(n.getNamespaceURI());
	}

	/** The global declaration of a QName attribute value of e ("p:name"). */
	static Element resolve(Map<String, Element> map, Element e, String qname)
	{
		int colon = qname.indexOf(':');
		String local = qname.substring(colon + 1);
		String ns = e.lookupNamespaceURI(colon == -1 ? null : qname.substring(0, colon));
		Element found = map.get("{" + (ns == null ? "" : ns) + "}" + local);
		return found != null ? found : map.get(local);
	}

	/**
	 * A record whose XML is a copy of rec's with its elements in the schemas' order.
	 */
	public DomRecord order(DomRecord rec)
	{
		Node copy = DelegateRec.getRaw(rec).cloneNode(true);
		Element root = copy instanceof Document ? ((Document) copy).getDocumentElement() : (Element) copy;
		Element decl = root == null ? null : elements.get("{" + (root.getNamespaceURI() == null ? "" : root.getNamespaceURI()) + "}" + root.getLocalName());
		if (decl == null && root != null) decl = elements.get(root.getLocalName() == null ? root.getNodeName() : root.getLocalName());
		if (decl != null) reorder(root, decl);
		return rec instanceof DomMappedRecord ? DelegateRec.createMappedRecord(copy) : DelegateRec.createIndexedRecord(copy);
	}

	void reorder(Element e, Element decl)
	{
		if (decl.hasAttribute("ref"))
		{
			Element global = resolve(elements, decl, decl.getAttribute("ref"));
			if (global == null) return;
			decl = global;
		}
		Element type = null;
		for (Node n = decl.getFirstChild(); n != null && type == null; n = n.getNextSibling())
			if (isXs(n) && "complexType".equals(n.getLocalName())) type = (Element) n;
		if (type == null && decl.hasAttribute("type")) type = resolve(types, decl, decl.getAttribute("type"));
		if (type == null) return;
		List<String> names = new ArrayList<String>();
		Map<String, Element> decls = new HashMap<String, Element>();
		walk(type, names, decls, new HashSet<Element>());
		List<Node> children = new ArrayList<Node>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) children.add(n);
		List<Node> sorted = new ArrayList<Node>(children);
		sorted.sort((a, b) -> Integer.compare(rank(names, a), rank(names, b)));
		// the sorted elements take the places of the element children, text and comments stay
		List<Node> marks = new ArrayList<Node>();
		for (Node c : children)
		{
			Node mark = e.getOwnerDocument().createComment("");
			e.replaceChild(mark, c);
			marks.add(mark);
		}
		for (int i = 0; i < marks.size(); i++) e.replaceChild(sorted.get(i), marks.get(i));
		for (Node c : sorted)
		{
			Element d = decls.get(localName(c));
			if (d != null) reorder((Element) c, d);
		}
	}

	static String localName(Node n)
	{
		return n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
	}

	static int rank(List<String> names, Node n)
	{
		int i = names.indexOf(localName(n));
		return i == -1 ? Integer.MAX_VALUE : i;
	}

	/** The element declarations of a type's or group's content model, in order. */
	void walk(Element model, List<String> names, Map<String, Element> decls, Set<Element> seen)
	{
		if (!seen.add(model)) return;
		for (Node n = model.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!isXs(n)) continue;
			Element c = (Element) n;
			String kind = c.getLocalName();
			if ("element".equals(kind))
			{
				String name = c.hasAttribute("ref") ? c.getAttribute("ref").substring(c.getAttribute("ref").indexOf(':') + 1) : c.getAttribute("name");
				if (!decls.containsKey(name))
				{
					names.add(name);
					decls.put(name, c);
				}
			}
			else if ("group".equals(kind) && c.hasAttribute("ref"))
			{
				Element g = resolve(groups, c, c.getAttribute("ref"));
				if (g != null) walk(g, names, decls, seen);
			}
			else if ("extension".equals(kind))
			{
				Element base = resolve(types, c, c.getAttribute("base"));
				if (base != null) walk(base, names, decls, seen);
				walk(c, names, decls, seen);
			}
			else if ("sequence".equals(kind) || "choice".equals(kind) || "all".equals(kind) || "complexContent".equals(kind) || "restriction".equals(kind))
				walk(c, names, decls, seen);
		}
	}
}
