package zenvizo.record;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.ReflectUtility;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlTokenSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@ClassVersion(
		date = {
				"01/04/2010", //
				"29/04/2010", //
				"04/02/2014", //
				"27/03/2014", //
				"23/11/2016", //
				"29/03/2017", //
				"13/04/2017", //
				"21/12/2017", //
				"20/04/2018", //
				"01/10/2020", //
				"30/04/2021", //
		}, reason = {
				"For beans, bug if the upper or intermediate properties was an array of beans due to the StringTokenizer " +
				"which was consumed in the lower levels of the xpath, so an upper level bean was always added " +
				"to the results if the array contained several items.", // 
				"Added dropSchemaPrefix() to drop from the nodes names the schema prefix (<ns:token> becomes <token>)",
				"searchCandidates() - added support for org.apache.xmlbeans.XmlObject instantation",
				"For xpath on beans, it occurs (don't know why) that searchCandidates return a " +
				"list with one element which is null -> NullPointerException. Fixed to return null",
				"Added getNamespace() getXmlnsXsi() getXmlnsXs() getNamespacePrefix()",
				"Correction : error in getNamespacePrefix when there was no name space but a semicolon in name",
				"Added dropSchemaPrefixFromXpath",
				"Added getSchema() which returns all the schema attributes of the root node",
				"In getSchemaLocation() I test if there are more tokens and otherwise it returns null instead of NoSuchElementException.",
				"In searchCandidates added a test for target null.",
				"Added toXml(XmlTokenSource) to dereference zenvizo.dmp.Utilities from classes outside zenvizo.dmp (cxf 3)"
		} )
public class XmlUtility
{
	// Parser states for getSchemaAttr: outside any token, inside an attribute name, or inside a
	// quoted value.
	final static int OUT = 0;
	final static int IN_NAME = 1;
	final static int IN_VALUE = 2;

	/**
	 * Get the values of specified schema.
	 *
	 *@param  s  The string object to parse.
	 *@return  The <i>Properties</i> object with the values found or null if no
	 * values found.
	 */
	public static Properties getSchemaAttr(String s)
	{
		// Holds the attribute name once its '=' has been read, until its closing quote stores the
		// value; it is null whenever no name is waiting for a value.
		String an = null;
		int len = s.length();
		int where = OUT;
		StringBuffer sb = new StringBuffer();
		Properties p = new Properties();
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				// Whitespace separates tokens and is dropped, except inside a quoted value, where
				// it falls through to default and is kept.
				case ' ':
				case '\t':
				case '\n':
				case '\r':
					// Ignore if it is not part of the value.
					if (where == OUT || where == IN_NAME)
						break;
					// Go through if were in the value of an option.
				default:
					// A new name may start only outside a value and only when no earlier name is
					// still waiting for its value, so name="a" b="c" parses but a b="c" throws.
					if (where == OUT && an == null)
					{
						sb.append(c);
						where = IN_NAME;
					}
					else if (where == IN_NAME || where == IN_VALUE)
					{
						sb.append(c);
					}
					else
					{
						// A name followed by something other than '='.
						throw new IllegalArgumentException(s + ':' + i);
					}
					break;

				// The '=' closes the name. State goes back to OUT, so only an opening quote may
				// follow, apart from whitespace.
				case '=':
					if (where == IN_NAME)
					{
						// Name of this attribute.
						an = sb.toString();
						sb.setLength(0);
						where = OUT;
					}
					else
					{
						// '=' not preceded by a name.
						throw new IllegalArgumentException(s + ':' + i);
					}
					break;

				// Only double quotes delimit values. A single quote is kept as an ordinary
				// character.
				case '"':
					if (where == OUT && an != null)
					{
						where = IN_VALUE;
					}
					else if (where == IN_VALUE)
					{
						where = OUT;
						// End of the value of this attribute.
						p.put(an, sb.toString());
						an = null;
						sb.setLength(0);
					}
					else
					{
						throw new IllegalArgumentException(s + ':' + i);
					}
					break;

			}
		}
		// Input must end outside any name or value. For example xmlns="a" x= throws, with the
		// input length as position. Empty or blank input returns null rather than an empty
		// Properties.
		if (an == null && sb.length() <= 0)
			return p.isEmpty() ? null : p;
		throw new IllegalArgumentException(s + ':' + len);
	}

	/**
	 * Utility to parse the DTD declaration in an XML document.
	 *
	 *@param  dt  The string with the <i>DOCTYPE dt</i> pattern;
	 * the <i>DOCTYPE</i> is not allowed in this string.
	 *@return  The <i>Properties</i> object with the entries
	 * <i>pub</i> public identifier and
	 * <i>sys</i> system identifier.<br>
	 * The returned value is not null but it can be empty if no values are found.
	 */
	public static Properties parseDTD(String dt)
	{
		Properties dtd = new Properties();
		if ("internal".equals(dt))
			return dtd;
		String type = null;
		if (dt.startsWith("PUBLIC"))
		{
			type = "pub";
		}
		else if (dt.startsWith("SYSTEM"))
		{
			type = "sys";
		}
		else
		{
			return dtd;
		}
		// "PUBLIC" and "SYSTEM" are both 6 characters, so this cut suits both keywords.
		dt = dt.substring("PUBLIC".length());
		char quote = ' ';
		int i = 0;
		int len = dt.length();
		for (i = 0; i < len; i++)
		{
			char c = dt.charAt(i);
			if (c == '\'' || c == '"')
			{
				quote = c;
				break;
			}
		}
		if (quote == ' ')
			return dtd;
		// Step past the opening quote. The value runs to the next quote of the same kind, so a
		// single-quoted value may contain '"'.
		i++;
		StringBuffer sb = new StringBuffer();
		for (; i < len && dt.charAt(i) != quote; i++)
		{
			sb.append(dt.charAt(i));
		}
		if (sb.length() > 0)
			dtd.put(type, sb.toString());
		// The first literal ended on the last character, so no second literal can follow.
		if (i == len - 1)
			return dtd;
		// A second quoted literal, as in PUBLIC "pub-id" "sys-id", is always stored as "sys",
		// whichever keyword began the string.
		for (i++, quote = ' '; i < len; i++)
		{
			char c = dt.charAt(i);
			if (c == '\'' || c == '"')
			{
				quote = c;
				break;
			}
		}
		if (quote == ' ')
			return dtd;
		for (i++, sb.setLength(0); i < len && dt.charAt(i) != quote; i++)
		{
			sb.append(dt.charAt(i));
		}
		if (sb.length() > 0)
			dtd.put("sys", sb.toString());
		return dtd;
	}

	// Test entry point: argv[0] selects the parser and argv[1] is its input; both arguments must
	// be present.
	public static void main(String[] argv) throws Exception
	{
		System.err.println("args :");
		System.err.println("\t0 - " + argv[0]);
		System.err.println("\t1 - " + argv[1]);
		if (argv[0].equals("dtd"))
			System.err.println(parseDTD(argv[1]));
		else if (argv[0].equals("xsd"))
			System.err.println("xsd [" + getSchemaAttr(argv[1]) + ']');
		else if (argv[0].equals("isXml"))
			System.err.println(XmlUtility.isXml(new String(FileContent.getContent(argv[1]))));
		else if (argv[0].equals("all"))
		{
			System.err.println("XmlnsXsi [" + XmlUtility.getXmlnsXsi(argv[1]) + ']');
			System.err.println("XmlnsXs [" + XmlUtility.getXmlnsXs(argv[1]) + ']');
			System.err.println("SchemaLocation [" + XmlUtility.getSchemaLocation(argv[1]) + ']');
			System.err.println("NamespaceAttr [" + getNamespaceAttr(argv[1]) + ']');
			System.err.println("Namespace [" + getNamespace(argv[1]) + ']');
			System.err.println("NamespacePrefix [" + getNamespacePrefix(argv[1]) + ']');
			System.err.println("AllNamespaceAttrs:");
			String[] allNsa = XmlUtility.getAllNamespaceAttrs(argv[1]);
			if (allNsa != null)
				for (String attr : allNsa)
					System.err.println("\t" + attr);
			System.err.println("AllNamespaces:");
			String[] allNs = XmlUtility.getAllNamespaces(argv[1]);
			if (allNs != null)
				for (String name : allNs)
					System.err.println("\t" + name + "\t loc " + getSchemaLocationURI(argv[1], name));
			System.err.println("NamespaceMappings " + XmlUtility.getNamespaceMappings(argv[1]));
			System.err.println("setNamespacePrefix [" + XmlUtility.setNamespacePrefix("message", getNamespaceAttr(argv[1])) + ']');
			System.err.println("getSchemaLocationURI [" + XmlUtility.getSchemaLocationURI(argv[1]) + ']');
			System.err.println("getSchemaLocationNamespace [" + XmlUtility.getSchemaLocationNamespace(argv[1]) + ']');
		}
	}

	/**
	 * Evaluates a simple xpath expression on a DomMappedRecord or,
	 * through reflection, on a JavaBean.<br>
	 * Array and collection properties are walked; an index can be given with the [x] syntax.
	 *@param expr as a valid xpath
	 *@param target The target on which to evaluate the expression.
	 *@return The evaluated objects or null if no objects found.
	 *@throws XPathExpressionException
	 */
	static public Object[] evaluateXPath(String expr, Object target)
			throws XPathExpressionException
	{
		return evaluateXPath(expr, target, false);
	}

	/**
	 * Evaluates a simple xpath expression on a DomMappedRecord or,
	 * through reflection, on a JavaBean.<br>
	 * Array and collection properties are walked; an index can be given with the [x] syntax.
	 *@param expr as a valid xpath
	 *@param target The target on which to evaluate the expression.
	 *@param retEmpty Set to true to create an empty value for a not existing element.
	 * For a DomMappedRecord the matching nodes are then returned as DomMappedRecordImpl objects.
	 *@return The evaluated objects or null if no objects found.
	 *@throws XPathExpressionException
	 */
	static public Object[] evaluateXPath(String expr, Object target, boolean retEmpty)
			throws XPathExpressionException
	{
		ArrayList res = new ArrayList();
		// Records answer the whole expression themselves. Non-DomData elements are kept as null
		// entries, so positions match the returned elements.
		if (target instanceof DomMappedRecord)
		{
			DomElement[] elem = (DomElement[]) ((DomMappedRecord) target).get(expr);
			if (elem != null)
			{
				for (int i = 0; i < elem.length; i++)
				{
					if (elem[i] instanceof DomData)
					{
						if (retEmpty)
							res.add(new DomMappedRecordImpl((Node) ((DomElementImpl) elem[i]).getRaw()));
						else
							res.add(((DomData) elem[i]).getValue());
					}
					else
						res.add(null);
				}
			}
			else if (retEmpty)
			{
				// The expression did not match, so it is added to the record, and the new node is
				// returned only if it is a data element.
				DomElementImpl de = (DomElementImpl) ((DomMappedRecordImpl) target).add(expr, null);
				if (de instanceof DomData)
					res.add(new DomMappedRecordImpl((Node) de.getRaw()));
			}
			if (res.isEmpty())
				return null;
			return res.toArray(new Object[0]);
		}
		// Leading "./" or "/" is dropped, so /a/b, ./a/b and a/b give the same path.
		if (expr.startsWith("./"))
			expr = expr.substring(2);
		else if (expr.startsWith("/"))
			expr = expr.substring(1);
		String[] path = expr.split("/");
		searchCandidates(target, path, 0, res, retEmpty);
		if (res.isEmpty())
			return null;
		// A single result that is an object array is returned as that array itself. A primitive
		// array is wrapped as a one-element Object[] instead.
		if (res.size() == 1)
		{
			Object o = res.get(0);
			if (o != null)
			{
				if (o.getClass().isArray())
				{
					if (o.getClass().getComponentType().isPrimitive())
						return res.toArray(new Object[0]);
					return (Object[]) o;
				}
				return res.toArray(new Object[0]);
			}
			else
				return null;
		}
		return res.toArray(new Object[0]);
	}

	// Walks one path step per call. The step index cur is passed by value, so every element of an
	// array or collection sees the same remaining steps. For example a/b on two a items gives both
	// b values, not just the first.
	static void searchCandidates(Object target, String[] path, int cur, List cand, boolean retEmpty)
	{
		// A null step ends this branch quietly, with nothing added to cand.
		if (target == null)
			// This may happen especially with XmlObjects.
			return;
		Object o = null;
		String name = path[cur++];
		boolean last = cur == path.length;
		int idx = -1;
		int brack;
		// NOTE : by the moment only the [x] syntax.
		if (-1 != (brack = name.indexOf("[")))
		{
			// Only a numeric index at the very end of the step is understood: items[2] gives name
			// "items" and idx 2. Anything else between the brackets throws NumberFormatException.
			idx = Integer.parseInt(name.substring(brack + 1, name.length() - 1));
			name = name.substring(0, brack);
		}
		// When the current object is itself an array, the step name must be a plain index such as
		// "0". A non-numeric or out-of-range step drops the branch quietly.
		if (target.getClass().isArray())
		{
			try
			{
				idx = Integer.parseInt(name);
				target = Array.get(target, idx);
				if (last)
				{
					cand.add(target);
					return;
				}
			}
			catch (Exception x)
			{
				return;
			}
		}
		try
		{
			BeanInfo bi = Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor[] pd = bi.getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++)
			{
				if (name.equals(pd[i].getName()))
				{
					Method met = pd[i].getReadMethod();
					if (met == null)
						return;
					o = met.invoke(target, (Object[]) null);
					Class pc = pd[i].getPropertyType();
					// Creation happens only when retEmpty is set, for a null value or an empty
					// array; without retEmpty the bean is only read.
					if (retEmpty && (o == null || pc.isArray() && Array.getLength(o) == 0))
					{
						if (pc.isArray())
						{
							Class comp = pc.getComponentType();
							if (XmlObject.class.isAssignableFrom(comp))
							{
								// XmlBeans array properties end in "Array", so itemArray leads to
								// a call to addNewItem(). The getter is called again afterwards to
								// pick up the grown array.
								int end = name.lastIndexOf("Array");
								String add = "addNew" + Character.toUpperCase(name.charAt(0)) + name.substring(1, end);
								Method addMet = target.getClass().getMethod(add, (Class[]) null);
								addMet.invoke(target, (Object[]) null);
								o = met.invoke(target, (Object[]) null);
							}
							else
							{
								// For a plain bean array, a one-element array is built and passed
								// back through the setter if there is one. A primitive component
								// keeps its default value.
								o = Array.newInstance(comp, 1);
								if (!ReflectUtility.isPrimitive(comp))
									Array.set(o, 0, comp.newInstance());
								met = pd[i].getWriteMethod();
								if (met != null)
								{
									Object[] args = new Object[1];
									args[0] = o;
									met.invoke(target, args);
								}
							}
						}
						else
						{
							o = createInstance(target, name, pc);
						}
					}
				}
			}
		}
		catch (Exception x)
		{
			// Every reflection or introspection failure leaves as IllegalArgumentException. For an
			// invoked method, the cause is the exception that method threw rather than the
			// reflective wrapper.
			IllegalArgumentException iax = new IllegalArgumentException(x.toString());
			if (x instanceof InvocationTargetException)
			{
				Throwable th = ((InvocationTargetException) x).getTargetException();
				iax.initCause(th);
			}
			else
			{
				iax.initCause(x);
			}
			throw iax;
		}
		// An [x] index picks one element before the walk. An index out of range throws
		// ArrayIndexOutOfBoundsException here, outside the catch above.
		if (o != null && o.getClass().isArray() && idx != -1)
		{
			o = Array.get(o, idx);
		}
		// Primitive arrays are not walked; they are treated as one value.
		if (o != null && o.getClass().isArray()
				&& !o.getClass().getComponentType().isPrimitive())
		{
			int sz = Array.getLength(o);
			for (int i = 0; i < sz; i++)
			{
				if (!last)
				{
					searchCandidates(Array.get(o, i), path, cur, cand, retEmpty);
				}
				else
				{
					cand.add(Array.get(o, i));
				}
			}
		}
		else if (o != null && o instanceof Collection)
		{
			Iterator it = ((Collection) o).iterator();
			while (it.hasNext())
			{
				o = it.next();
				if (!last)
				{
					searchCandidates(o, path, cur, cand, retEmpty);
				}
				else
				{
					cand.add(o);
				}
			}
		}
		else if (o != null)
		{
			if (!last)
				searchCandidates(o, path, cur, cand, retEmpty);
			else
				cand.add(o);
		}
	}

	// Empty value for a missing property. XmlBeans types are created through the parent's
	// addNew<Name>(), such as addNewOrder() for "order". Primitives give null, and other types
	// need a public no-arg constructor.
	private static Object createInstance(Object target, String name, Class type) throws Exception
	{
		if (XmlObject.class.isAssignableFrom(type))
		{
			String add = "addNew" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method met = target.getClass().getMethod(add, (Class[]) null);
			return met.invoke(target, (Object[]) null);
		}
		if (ReflectUtility.isPrimitive(type))
			return null;
		return type.newInstance();
	}

	/**
	 * A simple minded method to determine if the string passed in is xml.
	 * The decision is made by finding that the root begin tag has the same value
	 * as the corresponding end tag.
	 *@param xml The string that may contain xml.
	 *@return The name of the root tag if it is an xml string or null.
	 */
	public static String isXml(final String xml)
	{
		try
		{
			// Example: "<a x='1'><b/></a>" gives rootTag "a". The last closing tag must be the
			// final non-blank content, or null is returned.
			int lastBB = xml.lastIndexOf("</");
			int lastEB = xml.lastIndexOf('>');
			String end = xml.substring(lastEB + 1, xml.length()).trim();
			if (end.length() != 0)
				return null;
			String rootTag = xml.substring(lastBB + 2, lastEB);
			int space = rootTag.indexOf(' ');
			if (space != -1)
				rootTag = rootTag.substring(0, space);
			// Finds the first "<" + tag, which may be a longer name sharing the prefix. Any
			// exception, for example from input with no '>', returns null after printing the
			// trace.
			int firstBB = xml.indexOf("<" + rootTag);
			int firstEB = xml.indexOf('>', firstBB);
			String root = xml.substring(firstBB + 1, firstEB);
			if (root.length() < rootTag.length())
				return null;
			return rootTag;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static String dropSchemaPrefix(String xml)
	{
		StringBuilder sb = new StringBuilder();
		// Delimiters are returned as tokens, so '<' and '>' switch between tag text and character
		// data, and character data is copied unchanged.
		StringTokenizer st = new StringTokenizer(xml, "<>", true);
		boolean in = false;
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			if (token.charAt(0) == '<')
			{
				in = true;
				sb.append('<');
			}
			else if (token.charAt(0) == '>')
			{
				sb.append('>');
				in = false;
			}
			else if (!in)
			{
				sb.append(token);
			}
			else
			{
				int start = 0;
				if (token.charAt(0) == '/')
				{
					start = 1;
				}
				else if (token.indexOf("!--") == 0)
				{
					sb.append(token);
					continue;
				}
				int space = token.indexOf(' ');
				if (space == -1)
				{
					int sep = token.indexOf(':');
					if (sep != -1)
					{
						if (start == 0)
							sb.append(token.substring(sep + 1));
						else
							sb.append('/').append(token.substring(sep + 1));
					}
					else
						sb.append(token);
				}
				else
				{
					int sep = token.indexOf(':');
					// Only a ':' before the first space is a name prefix. Example: "<ns:a
					// x:y='1'>" gives "<a x:y='1'>", so attribute prefixes stay.
					if (sep != -1 && sep <= space)
					{
						token = token.substring(sep + 1);
						if (start == 0)
							sb.append(token);
						else
							sb.append('/').append(token);
					}
					else
						sb.append(token);
				}
			}
		}
		return sb.toString();
	}

	public static String dropSchemaPrefixFromXpath(String xpath)
	{
		// Example: "/ns:a/ns:b" gives "/a/b". The token just before each ':' is dropped. The xpath
		// must not be empty, since its first token is read unconditionally.
		StringTokenizer st = new StringTokenizer(xpath, "/:", true);
		String prev = st.nextToken();
		StringBuilder sb = new StringBuilder();
		for (; st.hasMoreTokens();)
		{
			String tok = st.nextToken();
			if (tok.equals(":"))
			{
				prev = null;
				continue;
			}
			if (prev != null)
				sb.append(prev);
			prev = tok;
		}
		sb.append(prev);
		return sb.toString();
	}

	public static String getXmlnsXsi(String schema)
	{
		if (schema == null)
			return null;
		int idx = schema.indexOf("xmlns:xsi=");
		if (idx == -1)
			return null;
		// Only presence is checked. The returned declaration always uses the standard XML Schema
		// instance namespace, whatever value the input gives.
		return "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	}

	public static String getXmlnsXs(String schema)
	{
		if (schema == null)
			return null;
		int idx = schema.indexOf("xmlns:xs=");
		if (idx == -1)
			return null;
		return "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"";
	}

	public static boolean isNoNamespaceSchemaLocation(String schema)
	{
		if (schema == null)
			return false;
		if (schema.indexOf(":noNamespaceSchemaLocation=") != -1)
			return true;
		return false;
	}

	public static String getNamespaceAttr(String schema)
	{
		return getNamespaceAttr(schema, null);
	}

	// The search starts just after the first occurrence of notThisOne, so repeated calls step
	// through the declarations in order. The default xmlns= wins over prefixed ones past the same
	// position.
	private static String getNamespaceAttr(String schema, String notThisOne)
	{
		if (schema == null)
			return null;
		int pos = 0;
		if (notThisOne != null && notThisOne.length() > 0)
		{
			pos = schema.indexOf(notThisOne);
			pos += notThisOne.length() + 1;
		}
		int idx = schema.indexOf("xmlns=", pos);
		if (idx != -1)
		{
			// Default namespace.
			char quote = schema.charAt(idx + "xmlns=".length());
			int end = schema.indexOf(quote, idx + "xmlns=".length() + 1);
			return schema.substring(idx, end + 1);
		}
		idx = schema.indexOf("xmlns:", pos);
		if (idx != -1)
		{
			// xmlns:xsi is skipped, and only the next xmlns: is taken, so the xsi declaration is
			// never listed.
			if (schema.indexOf("xsi=", idx + "xmlns:".length()) == idx + "xmlns:".length())
			{
				// Skip the xmlns:xsi declaration.
				idx = schema.indexOf("xmlns:", idx + "xmlns:".length());
				if (idx == -1)
				{
					return null;
				}
				int start = schema.indexOf("=", idx + "xmlns:".length());
				char quote = schema.charAt(start + 1);
				int end = schema.indexOf(quote, start + 2);
				return schema.substring(idx, end + 1);
			}
			int start = schema.indexOf("=", idx + "xmlns:".length());
			char quote = schema.charAt(start + 1);
			int end = schema.indexOf(quote, start + 2);
			return schema.substring(idx, end + 1);
		}
		return null;
	}

	public static String[] getAllNamespaceAttrs(String schema)
	{
		if (schema == null)
			return null;
		ArrayList<String> all = new ArrayList<String>();
		String last = null;
		int from = 0;
		do
		{
			// Each found declaration becomes the starting point for the next search, and the loop
			// ends at the first null.
			String prev = last;
			last = getNamespaceAttr(schema.substring(from), last);
			if (last != null)
			{
				all.add(last);
				from = schema.indexOf(last, prev == null ? from : from + prev.length() + 1);
			}
		} while (last != null);
		if (all.size() == 0)
			return null;
		return all.toArray(new String[all.size()]);
	}

	public static Map<String, String> getNamespaceMappings(String schema)
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] nsa = getAllNamespaceAttrs(schema);
		if (nsa == null)
			return map;
		for (String n : nsa)
		{
			String pref = getNamespacePrefix(n);
			if (pref != null)
				map.put(pref, getNamespace(n));
		}
		return map;
	}

	public static Map<String, String> getLocationMappings(String schema)
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] nsa = getAllNamespaceAttrs(schema);
		if (nsa == null)
			return map;
		for (String n : nsa)
		{
			String pref = getNamespacePrefix(n);
			if (pref != null)
			{
				String ns = getNamespace(n);
				String uri = getSchemaLocationURI(schema, ns);
				if (uri != null)
					map.put(pref, getSchemaLocationURI(schema, ns));
			}
		}
		return map;
	}

	public static String getNamespace(String schema)
	{
		if (schema == null)
			return null;
		String ns = getNamespaceAttr(schema);
		if (ns == null)
			return null;
		// The value lies between the quotes after '=': xmlns:p="urn:x" gives "urn:x".
		int idx = ns.indexOf('=');
		char quote = ns.charAt(idx + 1);
		int end = ns.indexOf(quote, idx + 2);
		return ns.substring(idx + 2, end);
	}

	public static String[] getAllNamespaces(String schema)
	{
		if (schema == null)
			return null;
		String[] nsa = getAllNamespaceAttrs(schema);
		if (nsa == null)
			return null;
		ArrayList<String> all = new ArrayList<String>();
		for (String one : nsa)
			all.add(getNamespace(one));
		return all.toArray(new String[all.size()]);
	}

	public static String getSchemaLocation(String schema)
	{
		if (schema == null)
			return null;
		String decl = null;
		// noNamespaceSchemaLocation takes priority, then xsi:schemaLocation, then
		// xs:schemaLocation.
		if (isNoNamespaceSchemaLocation(schema))
			decl = "xsi:noNamespaceSchemaLocation=";
		if (decl == null)
			decl = "xsi:schemaLocation=";
		int idx = schema.indexOf(decl);
		if (idx == -1)
		{
			decl = "xs:schemaLocation=";
			idx = schema.indexOf(decl);
			if (idx == -1)
				return null;
		}
		char quote = schema.charAt(idx + decl.length());
		idx += decl.length() + 1;
		int end = schema.indexOf(quote, idx);
		return schema.substring(idx, end);
	}

	public static String getNamespacePrefix(String schema)
	{
		if (schema == null)
			return null;
		String ns = getNamespaceAttr(schema);
		if (ns == null)
			return null;
		int idx = ns.indexOf(':');
		if (idx == -1)
			return null;
		if (ns.charAt(idx + 1) == '/')
			return null;
		int end = ns.indexOf('=');
		if (end < idx)
			return null;
		return ns.substring(idx + 1, end);
	}

	public static String setNamespacePrefix(String pref, String ns)
	{
		String orig = getNamespacePrefix(ns);
		if (orig == null)
		{
			// No prefix means a default declaration, which becomes xmlns:pref. The replace on the
			// next line then finds ":null=" and leaves the text unchanged.
			ns = ns.replaceFirst("xmlns", "xmlns:" + pref);
		}
		ns = ns.replaceFirst(":" + orig + "=", ":" + pref + "=");
		return ns;
	}

	/**
	 * WARN : only the first namespace uri is returned.
	 *@param schema
	 *@return
	 */
	public static String getSchemaLocationNamespace(String schema)
	{
		if (schema == null)
			return null;
		if (isNoNamespaceSchemaLocation(schema))
			return null;
		String sl = getSchemaLocation(schema);
		if (sl == null)
			return null;
		// schemaLocation holds namespace/location pairs separated by whitespace, and the first
		// token is the first namespace.
		StringTokenizer st = new StringTokenizer(sl);
		return st.nextToken();
	}

	/**
	 * If the schema is a no namespace XSD then the base namespace is the
	 * value of attribute noNamespaceSchemaLocation.
	 *@param schema The schema file contents.
	 *@return The location of this schema or null if not present.
	 */
	public static String getSchemaLocationURI(String schema)
	{
		if (schema == null)
			return null;
		if (isNoNamespaceSchemaLocation(schema))
			return getSchemaLocation(schema);
		String ns = getNamespace(schema);
		return getSchemaLocationURI(schema, ns);
	}

	/**
	 *@param schema The schema file contents.
	 *@param ns The namespace value or null for XSD without namespace.
	 *@return The location associated to this namespace, the first location if ns is null,
	 * or null if not found.
	 */
	public static String getSchemaLocationURI(String schema, String ns)
	{
		if (schema == null)
			return null;
		String sl = getSchemaLocation(schema);
		if (sl == null)
			return null;
		// Pairs are read two tokens at a time. For "urn:a a.xsd urn:b b.xsd" and ns "urn:b", the
		// result is "b.xsd". A namespace with no location after it gives null.
		StringTokenizer st = new StringTokenizer(sl, " \t");
		if (ns == null)
		{
			// Without a namespace, the second token is the first location.
			if (!st.hasMoreTokens())
				return null;
			st.nextToken();
			if (!st.hasMoreTokens())
				return null;
			return st.nextToken();
		}
		for (; st.hasMoreTokens();)
		{
			String one = st.nextToken();
			if (!st.hasMoreTokens())
				return null;
			if (ns.equals(one))
			{
				return st.nextToken();
			}
			st.nextToken();
		}
		return null;
	}

	public static String getXmlEncoding(String xml)
	{
		if (!xml.startsWith("<?xml "))
			return null;
		int start = xml.indexOf("encoding=");
		if (start == -1)
			return null;
		start += "encoding=".length();
		// The value is delimited by whichever quote follows "encoding=". Only input starting with
		// an XML declaration is examined.
		char quote = xml.charAt(start);
		start++;
		int end = xml.indexOf(quote, start);
		return xml.substring(start, end);
	}

	// Indexed by Node.getNodeType(). DOM type codes start at 1, so slot 0 is empty.
	public static final String[] nodeTypeName = new String[] {
			"", //
			"ELEMENT_NODE", // 1
			"ATTRIBUTE_NODE", // 2
			"TEXT_NODE", // 3
			"CDATA_SECTION_NODE", // 4
			"ENTITY_REFERENCE_NODE", // 5
			"ENTITY_NODE", // 6
			"PROCESSING_INSTRUCTION_NODE", // 7
			"COMMENT_NODE", // 8
			"DOCUMENT_NODE", // 9
			"DOCUMENT_TYPE_NODE", // 10
			"DOCUMENT_FRAGMENT_NODE", // 11
			"NOTATION_NODE", // 12
	};

	public static String getNodeTypeName(Node n)
	{
		if (n == null)
			return null;
		return XmlUtility.nodeTypeName[n.getNodeType()];
	}

	/**
	 * Saves the bean as pretty printed UTF-8 xml.
	 *@param bean The XmlObject.
	 *@return The pretty printed xml.
	 *@throws IOException
	 */
	public static String toXml(XmlTokenSource bean) throws IOException
	{
		XmlOptions opts = new XmlOptions();
		opts.setSavePrettyPrint();
		opts.setSavePrettyPrintIndent(2);
		opts.setCharacterEncoding("UTF-8");
		opts.setUseDefaultNamespace();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Writer and decoding both use UTF-8, matching the encoding given in the save options.
		OutputStreamWriter writer = new OutputStreamWriter(baos, "UTF-8");
		bean.save(writer, opts);
		writer.flush();
		String xml = baos.toString("UTF-8");
		try
		{
			writer.close();
			baos.close();
		}
		catch (IOException x)
		{
		}
		return xml;
	}

	/**
	 *@param n
	 *@return The formatted xml document under the node.
	 * If a exception is thrown then the exception string is returned.
	 * The xml declaration is omitted.
	 */
	public synchronized static String toXml(Node n)
	{
		if (n == null)
			return "<to-xml>The node to display is null!</to-xml>";
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Output property that sets the indent width to 2 for the Apache-based transformers;
			// other transformers may ignore it.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			Source ds = new DOMSource(n);
			Result output = new StreamResult(bout);
			transformer.transform(ds, output);
			return new String(bout.toByteArray());
		}
		catch (Exception x)
		{
			return x.toString();
		}
	}

	// Returns the formatted xml up to and including the first line that contains '>', so usually
	// just the opening tag of the node, which may run over several lines.
	public static String toXmlHead(Node n)
	{
		String xml = toXml(n);
		String line = null;
		StringBuilder head = new StringBuilder();
		try
		{
			BufferedReader in = new BufferedReader(new StringReader(xml));
			for (;;)
			{
				if ((line = in.readLine()) == null)
					break;
				head.append(line);
				if (line.lastIndexOf('>') != -1)
					break;
			}
			in.close();
		}
		catch (IOException x)
		{
		}
		return head.toString();
	}

	/**
	 *@param node The xml root node.
	 *@return The xmlns and XMLSchema-instance prefixed attributes with their prefix and their value,
	 * or null if the node does not declare the XMLSchema-instance namespace.
	 */
	public static String getSchema(Node node)
	{
		NamedNodeMap attrs = node.getAttributes();
		String xsi = null;
		StringBuilder sb = new StringBuilder();
		// First pass: the prefix bound to the XML Schema instance namespace, usually "xsi", is
		// needed before any attribute can be selected.
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node at = attrs.item(i);
			String aname = at.getLocalName();
			if (aname == null)
				aname = at.getNodeName();
			String val = at.getTextContent();
			if (xsi == null && "http://www.w3.org/2001/XMLSchema-instance".equals(val))
			{
				int sep = aname.indexOf(':');
				xsi = aname.substring(sep + 1);
				break;
			}
		}
		if (xsi == null)
			return null;
		// Second pass keeps the xmlns:* declarations and the attributes with that prefix, each
		// written as prefix:name="value" and separated by spaces.
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node at = attrs.item(i);
			String aname = at.getLocalName();
			if (aname == null)
				aname = at.getNodeName();
			String val = at.getTextContent();
			String pref = at.getPrefix();
			if (pref != null && (pref.equals("xmlns") || pref.equals(xsi)))
				sb.append(pref).append(":").append(aname).append("=\"").append(val).append("\" ");
		}
		return sb.toString().trim();
	}
}
