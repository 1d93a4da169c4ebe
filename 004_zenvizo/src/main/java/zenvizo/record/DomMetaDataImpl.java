/*
 * Holds the metadata of a DOM record: fixed fields (type, key, record key, parser, assembler,
 * validator, XML structure) plus free-form entries in the inherited Hashtable. Metadata is read
 * from an element's "xmd-" prefixed attributes, either by the Node constructor or by
 * getDomStructure. getDomStructure parses the stored XML structure, resolves included-external
 * wrappers and touches elements with text; addAttributes writes the metadata back onto an element.
 * Delimiters are stored as String arrays, with a colon-separated text form handled by
 * parseDelimiter and formatDelimiter and expansion of ${nl} and hex values done in get.
 */
package zenvizo.record;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.record.cci.DomMetaData;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@ClassVersion(date = {"12/02/2010","18/08/2010", "03/04/2012", "22/04/2014",
		"13/03/2017"}, reason = {"Correction : in replaceIncluded if the name of the " +
		"current DomElement is empty, use the node name instead", "Modification : methods " +
		"toCharAttribute and toAttribute become public", "Correction : don't add suffix " +
		"'xmd-' to attributes if already present, special processing for attribute " +
		"'xmd-delimiter' (same as 'delimiter')", "Added a get method for parsing the delimiter " +
		"values of ${nl} and 0x0d0a in hexa with each byte on 2 chars.", "Correction : added " +
		"attributes to copy in replaceIncluded"})
public class DomMetaDataImpl extends Hashtable implements DomMetaData, Serializable
{
	static final long serialVersionUID = -4330390669072845295L;
	int type;
	// Attributes copied from an included-external wrapper onto the element it includes, when
	// non-empty.
	static String[] xmdAttrs = {"xmd-field-dateformat", "xmd-field-maxlength", 
		"xmd-field-minlength", "xmd-field-range", "xmd-field-required", 
		"xmd-field-values", "xmd-minOccurs", "xmd-maxOccurs", "xmd-field-pattern"};
	String recordKey, key, parser, assembler, validator, xmlStructure;
	
	public DomMetaDataImpl()
	{
	}
	
	// Reads each attribute starting with "xmd-", minus the prefix: known names go to fields,
	// "delimiter" is stored as a parsed array, "touched" is ignored and any other becomes a string
	// entry. A failing attribute, such as an unsupported type, is printed and skipped. Order
	// matters: setType supplies default parser and assembler only when no parser is set yet, and a
	// later xmd-parser or xmd-assembler overrides them.
	DomMetaDataImpl(Node node)
	{
		if(node == null)
			return;
		
		NamedNodeMap attrs = node.getAttributes();
		int len = (attrs != null ? attrs.getLength() : 0);
		if(len == 0)
			return;
		
		for(int i = 0; i < len; i++)
		{
			Attr at = (Attr)attrs.item(i);
			String pn = at.getName();
			if(pn.startsWith("xmd-"))
			{
				pn = pn.substring(4);
				String val = at.getValue();
				
				try
				{
					if("type".equals(pn))
						setType(Integer.parseInt(val));
					else 
						if("recordKey".equals(pn))
							setRecordKey(val);
						else 
							if("key".equals(pn))
								setKey(val);
							else 
								if("parser".equals(pn))
									setParser(val);
								else 
									if("assembler".equals(pn))
										setAssembler(val);
									else 
										if("validator".equals(pn))
											setValidator(val);
										else 
											if("delimiter".equals(pn))
											{
												put("delimiter",
													parseDelimiter(val));
											}
											/* not set is special */
											else 
											if("touched".equals(pn))
												{}
											else
												{
												put(pn, val);
												}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void setParser(String s)
	{
		parser = s;
	}
	
	public String getParser()
	{
		return(parser);
	}
	
	public void setAssembler(String s)
	{
		assembler = s;
	}
	
	public String getAssembler()
	{
		return(assembler);
	}
	
	public String getValidator()
	{
		return(validator);
	}
	
	public void setValidator(String s)
	{
		validator = s;
	}
	
	public void setRecordKey(String s)
	{
		recordKey = s;
	}
	
	public String getRecordKey()
	{
		return(recordKey);
	}
	
	public void setKey(String s)
	{
		key = s;
	}
	
	public String getKey()
	{
		return(key);
	}

	public void setXmlStructure(String s)
	{
		xmlStructure = s;
	}
	
	public String getXmlStructure()
	{
		return(xmlStructure);
	}
	
	// Parses xmlStructure into a new element on each call and copies its non-empty root attributes
	// into the fields; no table entries are read. With resolve false, XInclude is switched off and
	// included-external wrappers stay in place. Elements with text are touched only for a nonzero
	// type.
	synchronized Node getDomStructure(boolean resolve)
		throws SAXException
	{
		XmlParser extr = new XmlParser();
		InputSource source = new InputSource(new StringReader(xmlStructure));
		Properties prop = new Properties();
		if(!resolve)
			prop.put("XIncludeAware", "false");
		Element node = (Element)extr.parse(source, prop);
		
		String val = node.getAttribute("xmd-type");
		if(val != null && val.length() > 0)
			setType(Integer.parseInt(val));
		
		val = node.getAttribute("xmd-recordKey");
		if(val != null && val.length() > 0)
			setRecordKey(val);
		
		val = node.getAttribute("xmd-key");
		if(val != null && val.length() > 0)
			setKey(val);
		
		val = node.getAttribute("xmd-parser");
		if(val != null && val.length() > 0)
			setParser(val);
		
		val = node.getAttribute("xmd-assembler");
		if(val != null && val.length() > 0)
			setAssembler(val);
		
		
		val = node.getAttribute("xmd-validator");
		if(val != null && val.length() > 0)
			setValidator(val);
		
		if(resolve)
			replaceIncluded(node);
		
		if(getType() != 0)
			touchNotEmpty(node);
		
		return(node);
	}
	
	// Replaces each included-external element with its first element child, then recurses into the
	// replacement so that includes inside included content are resolved as well. Example: a
	// wrapper with name="customer" around a person element yields a customer element with
	// xmd-recordName="person" and xmd-name="customer". With an empty name attribute the child
	// keeps its name and xmd-name gets that node name; DOM errors while setting attributes are
	// ignored.
	void replaceIncluded(Node node)
	{
		NodeList nl = node.getChildNodes();
		int len = nl.getLength();
		
		for(int i = len - 1; i >= 0; i--)
		{
			Node ch = nl.item(i);
			if(ch.getNodeType() == Node.ELEMENT_NODE)
			{
				if(
					"included-external".equals(ch.getNodeName()))
				{
					String in = ((Element)ch).getAttribute("name");
					
					/* get the included one */
					NodeList rnl = ch.getChildNodes();
					int rlen = rnl.getLength();
					Node realOne = null;
					for(int j = 0; j < rlen; j++)
					{
						Node incl = rnl.item(j);
						if(incl.getNodeType() == Node.ELEMENT_NODE)
						{
							realOne = incl;
							break;
						}
					}
					
					if(in != null &&
						!in.equals("") && !realOne.getNodeName().equals(in))
					{
						try
						{
							((Element)realOne).setAttribute(
								"xmd-recordName", realOne.getNodeName());
						}
						catch(org.w3c.dom.DOMException e)
						{}
						
						DomElementImpl.getRootDocument(node).renameNode(realOne, null, in);
					}
					
					try
					{
						if(in == null || in.equals(""))
							in = realOne.getNodeName();
						((Element)realOne).setAttribute("xmd-name", in);
					}
					catch(org.w3c.dom.DOMException e)
					{}
					
					/* copy the xmd attributes of the include */
					for(int j = 0; j < xmdAttrs.length; j++)
					{
						try
						{
							String s = ((Element)ch).getAttribute(xmdAttrs[j]);
							if(s != null && s.length() > 0)
								((Element)realOne).setAttribute(xmdAttrs[j], s);
						}
						catch(Exception e)
						{}
					}

					node.replaceChild(realOne, ch);
					ch = realOne;
				}
				replaceIncluded(ch);
			}
		}
	}
	
	// Recurses through element children and calls DomRecordImpl.touch on a node once per non-blank
	// text child; whitespace-only text is ignored.
	void touchNotEmpty(Node node)
	{
		NodeList nl = node.getChildNodes();
		int len = nl.getLength();
		
		for(int i = len - 1; i >= 0; i--)
		{
			Node ch = nl.item(i);
			if(ch.getNodeType() == Node.ELEMENT_NODE)
				touchNotEmpty(ch);
			else
				if(ch.getNodeType() == Node.TEXT_NODE &&
						ch.getNodeValue() != null && ch.getNodeValue().trim().length() > 0)
					DomRecordImpl.touch(node, getType());
		}
	}
	
	// An element that already has a non-empty xmd-type is left alone; since type 0 writes no
	// xmd-type, such an element is processed again on a later call. Fields are written first, then
	// each table entry with the "xmd-" prefix added when missing.
	void addAttributes(Node node)
	{
		Element element = (Element)node;
		String didit = element.getAttribute("xmd-type");
		if(didit != null && didit.length() > 0)
			return;

		try
		{
			if(getType() != 0)
				element.setAttribute("xmd-type",
					Integer.toString(getType()));

			String val = getKey();
			if(val != null && val.length() > 0)
				element.setAttribute("xmd-key", val);

			val = getRecordKey();
			if(val != null && val.length() > 0)
				element.setAttribute("xmd-recordKey", val);

			val = getParser();
			if(val != null && val.length() > 0)
				element.setAttribute("xmd-parser", val);

			val = getAssembler();
			if(val != null && val.length() > 0)
				element.setAttribute("xmd-assembler", val);
			
			val = getValidator();
			if(val != null && val.length() > 0)
				element.setAttribute("xmd-validator", val);

			for(Iterator it = keySet().iterator(); it.hasNext();)
			{
				String pn = (String)it.next();
				Object ovalue = get(pn);
				if(ovalue == null)
					continue;
				// Both delimiter spellings are written to xmd-delimiter in colon form, so the
				// stored value must be a String array.
				if("delimiter".equals(pn) || "xmd-delimiter".equals(pn))
					element.setAttribute("xmd-delimiter", formatDelimiter((String[])ovalue));
				else
				{
					if(!pn.startsWith("xmd-"))
						pn = "xmd-" + pn;
					try
					{
						// Boolean entries become "true" or "false"; another non-String value fails
						// the cast and is logged and rethrown. A DOMException is also logged and
						// rethrown here, then swallowed by the outer catch, which skips the
						// remaining entries.
						if(ovalue instanceof Boolean)
							ovalue = ovalue.toString();
						element.setAttribute(pn, (String)ovalue);
					}
					catch(RuntimeException th)
					{
						System.err.println("DomMetaData error setting atrr " +
							pn + " to " + ovalue + " : " + th);
						throw th;
					}
				}
			}
		}
		catch(DOMException e)
		{}
	}

	// Splits on ':', skipping empty tokens; a token made of a lone backslash stands for a colon.
	// Example: "a:\::b" gives tokens "a", "\" and "b", hence {"a", ":", "b"}.
	public static String[] parseDelimiter(String del)
	{
		StringTokenizer st = new StringTokenizer(del, ":");
		String[] sep = new String[st.countTokens()];
		for(int i = 0; i < sep.length; i++)
		{
			sep[i] = st.nextToken();
			/* ":"=="\\:" also */
			if(sep[i].equals("\\"))
				sep[i] = ":";
		}
		return(sep);
	}

	/**
	 * To be written in the xml.
	 */
	public static String formatDelimiter(String[] dels)
	{
		// A backslash goes before each colon inside a delimiter, so {"a", ":", "b"} becomes
		// "a:\::b", which parseDelimiter turns back into the same array.
		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < dels.length; i++)
		{
			if(i != 0)
				sb.append(':');

			for(int j = 0, sz = dels[i].length(); j < sz; j++)
			{
				char c = dels[i].charAt(j);
				if(c == ':')
					sb.append('\\');
				sb.append(c);
			}
		}
		return(sb.toString());
	}

	// Null or empty gives char 0; a value starting with "00" is read as a decimal character code
	// after that prefix, e.g. "009" gives tab (9); otherwise the first character is used.
	public static char toCharAttribute(String s)
	{
		if(s == null || "".equals(s))
			return(0);
		
		if(!s.startsWith("00"))
			return(s.charAt(0));
		
		return((char)Integer.parseInt(s.substring(2)));
	}
	
	// Inverse of toCharAttribute: letters, digits and space stay as they are, and anything else
	// becomes "00" plus its decimal code, e.g. ',' gives "0044".
	public static String toAttribute(char c)
	{
		StringBuffer sb = new StringBuffer();
		if(Character.isLetterOrDigit(c) || c == ' ')
			sb.append(c);
		else
		{
			sb.append("00");
			sb.append(Integer.toString(c));
		}
		return(sb.toString());
	}
	
	public void putProperty(String name, String val)
	{
		super.put(name, val);
	}

	public Object setProperty(String name, String val)
	{
		return(super.put(name, val));
	}
	
	public String getProperty(String name)
	{
		// The cast means a delimiter entry, stored as a String array, cannot be read here without
		// a ClassCastException.
		return((String)super.get(name));
	}
	
	public String removeProperty(String name)
	{
		return((String)super.remove(name));
	}
	
	// Only "delimiter" is transformed, into a new array so the stored one is unchanged. "${nl}" in
	// any case becomes the system line separator, and a "0x" value is read two hex digits per
	// character, e.g. "0x0d0a" gives carriage return then line feed. Other names return the stored
	// entry.
	public Object get(String name)
	{
		if(!"delimiter".equals(name))
			return(super.get(name));
		
		String[] sep = (String[])super.get(name);
		if(sep == null)
			return(null);
		String[] newSep = new String[sep.length];
		for(int i = 0; i < sep.length; i++)
		{
			if("${nl}".equalsIgnoreCase(sep[i]))
				newSep[i] = System.getProperty("line.separator");
			else
				if(sep[i] != null && sep[i].startsWith("0x"))
				{
					StringBuilder sb = new StringBuilder();
					/* each pair of hexadecimal digits gives one character */
					for(int j = 2; j < sep[i].length(); j += 2)
						sb.append((char)Integer.parseInt(sep[i].substring(j,j+2), 16));
					newSep[i] = sb.toString();
				}
				else
					newSep[i] = sep[i];
		}
		return(newSep);
	}
	
	// type is assigned before validation, so an unknown value is still stored when
	// IllegalArgumentException is thrown. With a parser already set only the type changes;
	// otherwise types 1, 2 and 4 set matching parser and assembler class names, and 0, 3 and 5 set
	// none.
	public void setType(int t)
	{
		type = t;
		
		if(parser != null)
		{
			/* assembler should be set at the same time */
			return;
		}

		switch(t)
		{
			default:
				throw new IllegalArgumentException("Invalid type " +
					Integer.toString(t));
			case 0:
			case 3:
			case 5:
				break;
			case 1:
				parser = "zenvizo.record.DelimiterParser";
				assembler = "zenvizo.record.DelimiterAssembler";
				break;
			case 2:
				parser = "zenvizo.record.PatternParser";
				assembler = "zenvizo.record.PatternAssembler";
				break;
			case 4:
				parser = "zenvizo.record.TupleParser";
				assembler = "zenvizo.record.TupleAssembler";
				break;
		}
	}
	
	public int getType()
	{
		return(type);
	}
	
	// Copies the fields and all table entries; entry values such as delimiter arrays are shared
	// with the original, not duplicated.
	public Object clone()
	{
		DomMetaDataImpl xm = new DomMetaDataImpl();
		xm.type = type;
		xm.key = key;
		xm.recordKey = recordKey;
		xm.parser = parser;
		xm.assembler = assembler;
		xm.validator = validator;
		xm.xmlStructure = xmlStructure;
		xm.putAll(this);
		return(xm);
	}
	
	// Returns the table's emptiness when no field is set, so metadata with neither fields nor
	// entries reports true.
	public boolean isEmpty()
	{
		if(type != 0 || key != null ||
			parser != null || assembler != null || 
			validator != null || recordKey != null)
			return(false);
		return(super.isEmpty());
	}

	// Lists the fields, then the table entries in Hashtable's own format.
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[type=").append(type).append(", ");
		sb.append("key=").append(key).append(", ");
		sb.append("record-key=").append(recordKey).append(", ");
		sb.append("parser=").append(parser).append(", ");
		sb.append("assembler=").append(assembler).append(", ");
		sb.append("validator=").append(validator).append("] ");
		sb.append(super.toString());
		return(sb.toString());
	}
}
