/*
 * Parses XML supplied as a String, byte array, char array or File into a DOM tree, then fills a
 * Java object from it by JavaBeans introspection. Either convert method calls parse, which calls
 * parseInternal, and then doConversion, which picks or accepts the target object and hands the
 * root element to generateObject; generateObject walks the children recursively, matching tag
 * names to setters and building values, arrays, lists, maps and nested beans, with NDList as the
 * catch-all container. The builder, the last parsed document, the attribute switch and the error
 * list are instance state shared across calls, so both convert methods are synchronized.
 */
package zenvizo.convert;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.util.MimeType;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLJavaInternal extends AbstractConverter implements Converter {

    /**
     * Accepted input and output Java types; the constructor registers these and the MIME arrays
     * below with setAccepted.
     */
    static final String[] inType = { "java.lang.String" };
    static final String[] outType = {
	    "java.lang.Object", "zenvizo.data.NDList" };

    static final String [] inMime = { "application/xml", "text/xml" };
    static final String [] outMime = { "application/x-zenvizo-data" };

    /**
     * Used only as a set: each wrapper class name maps to an empty string, and callers test for a
     * non-null get to decide whether text can be converted directly into that type.
     */
    static HashMap finalVals;
    static final String[] fvn = {
	    "java.lang.String",
	    "java.lang.Double",
	    "java.lang.Float",
	    "java.lang.Integer",
	    "java.lang.Long",
	    "java.lang.Boolean",
	    "java.lang.Byte",
	    "java.lang.Character",
	    "java.lang.Short",
	    "java.lang.Class" };
    
    /**
     * Tag renaming table filled by setFormat from "map." keys; generateObject looks setters up
     * under the renamed tag, while entries and list searches still use the tag as written.
     */
    HashMap maps;
    /**
     * Package prefixes tried in doConversion when the root tag alone does not name a loadable
     * class.
     */
    HashSet packages;
    /**
     * Throwables caught by generateObject; created on the first error and never cleared, so it
     * keeps growing across conversions.
     */
    ArrayList errors;


    public boolean _debug_ = false;
    /**
     * Prefix of a comment text whose remainder is a class name or array descriptor; getJavaClass
     * reads it from an element's child comments.
     */
    static final String javaClassMark="JavaClass ";
    String mimeOut;
    
    String provider = "ibm";

    static {  // Fills in the final-Vals set
	finalVals = new HashMap();
	for(int i = 0; i < fvn.length; i++)
	    finalVals.put(fvn[i],"");
    }

    /**
     * Registers the accepted types and MIME types under the "in"/"out" and "type"/"mime" keys of
     * the base class.
     */
    public XMLJavaInternal() {
	super();
	setAccepted("in","type",inType);
	setAccepted("out","type",outType);
	setAccepted("in","mime",inMime);
	setAccepted("out","mime",outMime);
    }
    
    void setProvider(String name) {
	provider = name;
    }
    
    /**
     * Reads settings through NDList.ParseProperties. A key "map.item" with value "entry" makes
     * generateObject treat tag item as entry; for every "package." key only the value is kept, as
     * a package prefix. Other keys are ignored, and both collections are created lazily and only
     * ever grow across calls.
     */
    public void setFormat(String f) {
	Properties p = NDList.ParseProperties(f);
	Enumeration e = p.keys();
	while(e.hasMoreElements()) {
	    String key=(String) e.nextElement();

	    if(key.startsWith("map.")) {
		if(maps == null)
		    maps = new HashMap();
		maps.put(key.substring("map.".length()), p.get(key));
	    } else if(key.startsWith("package.")) {
		if(packages == null)
		    packages = new HashSet();
		packages.add(p.get(key));
	    }
	}
    }

    /**
     * Treats the input as application/xml with no output MIME type; a non-null oo is filled in
     * place, otherwise doConversion chooses the target.
     */
    public synchronized Object convert(Object oxml,Object oo) {
	Document doc = parse(oxml);
	return doConversion(doc,"application/xml",oo,null);
    }

    /**
     * Same as the two-argument form, but mo may carry a "class" parameter that names the class to
     * instantiate.
     */
    public synchronized Object convert(Object oxml,String mi,
				       Object oo,String mo) {
	Document doc = parse(oxml);
	return doConversion(doc,mi,oo,mo);
    }

    Document xmlDocument;
    /**
     * Built once on the first parse and reused for every later one.
     */
    DocumentBuilder parser;
    /**
     * Last parsed document, read later by getDoctype.
     */
    Document document;
    /**
     * When false, getAttributes returns null for every node; parse clears it and doConversion sets
     * it only when the target is an NDList.
     */
    boolean manageAttributes=false;


    /**
     * Chooses an InputSource from the runtime type of the input. A missing file returns null
     * instead of throwing, any other type raises IllegalArgumentException carrying the class name,
     * and a null input fails in getClass.
     */
    public Document parse(Object oxml) {
	manageAttributes=false;
	InputSource source = null;
	if(oxml instanceof String)
	    source = new InputSource(new StringReader((String) oxml));
	else if(oxml instanceof byte[])
	    source = new InputSource(
		             new ByteArrayInputStream((byte[]) oxml));
	else if(oxml instanceof char[])
	    source = new InputSource(new CharArrayReader((char[]) oxml));
	else if(oxml instanceof File)
	    try {
		source = new InputSource(new FileInputStream((File)oxml));
	    } catch(FileNotFoundException e) { return null; }
	else
	    throw new IllegalArgumentException(oxml.getClass().getName());
	return parseInternal(source);
    }

    /**
     * On the first call builds a namespace-aware builder that drops comments and merges CDATA into
     * adjacent text; on later calls it clears document first so a failed parse leaves it null.
     * Every parse or I/O failure is rethrown as IllegalArgumentException.
     */
    Document parseInternal(InputSource source) {
	if(parser == null) {
	    try {
		DocumentBuilderFactory factory = 
			DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		parser = factory.newDocumentBuilder();
		// Fatal errors are left for parse() to throw; recoverable errors and warnings are only
		// printed.
		parser.setErrorHandler(new DefaultHandler() {
		    public void fatalError(SAXParseException exception)
			    throws SAXException {
			// Left to the exception raised by parse()
		    }
		    public void error(SAXParseException e)
			    throws SAXException {
			System.err.println("RECOVERABLE ERROR:"+e);
		    }
		    public void warning(SAXParseException e)
			    throws SAXException {
			System.err.println("WARNING:"+e);
		    }
		});
		parser.setEntityResolver(new LocalEntityResolver());
	    } catch(ParserConfigurationException e) {
		throw new IllegalArgumentException(e.toString());
	    }
	} else
	    document = null;
	try {
	    document = parser.parse(source);
	} catch(SAXException e) {
	    String msg = null;
	    if(e instanceof SAXParseException) {
		SAXParseException pe = (SAXParseException) e;
		msg = new String(e.toString()+" at "+pe.getLineNumber()+
				 ","+pe.getColumnNumber());
	    } else
		msg = e.toString();
	    throw new IllegalArgumentException(msg);
	} catch(IOException e) {
	    throw new IllegalArgumentException(e.toString());
	}
	return document;
    }

    /**
     * Records the output MIME type, picks the target when oo is null, then applies the root
     * version and fills the target from the root's children. Any Throwable during this is printed
     * and the possibly partly filled target, or null, is returned.
     */
    Object doConversion(Document doc,String mi,Object oo,String mimeout) {
	Object jo = null;
	Element root = doc.getDocumentElement();
	mimeOut = mimeout;
	try {
	    if(oo == null) {
		// Try the mime type class parameter, the JavaClass comment,
		// the root name, the known packages, java.lang values
		// and then fall back to zenvizo.data.NDList
		String cl = null;
		// For a MIME type whose "class" parameter names a loadable class, that class is
		// instantiated; any failure just moves on to the next rule.
		if(mimeout != null) {
		    try {
			cl = new MimeType(mimeout).getParameter("class");
			jo = Class.forName(cl).newInstance();
		    } catch(Throwable e) { }
		}
		if(jo == null) {
		    try {
			Class jc = getJavaClass(root);
			if(jc != null)
			    jo = jc.newInstance();
		    } catch(Throwable e) { }
		}
		if(jo == null) {
		    // The tag is turned into a class name, so root my-bean tries class MyBean; a failed
		    // load is ignored, but a failed instantiation ends the conversion through the outer
		    // catch.
		    cl = root.getTagName();
		    cl = toJavaEncodingName(cl,true);
		    try {
			jo = Class.forName(cl).newInstance();
		    } catch(ClassNotFoundException e) {
		    }
		}
		if(jo == null && packages != null) {
		    // Try with our possible package names
		    Iterator it = packages.iterator();
		    StringBuffer sb = new StringBuffer();
		    while(it.hasNext()) {
			sb.setLength(0);
			sb.append((String) it.next());
			// cl still holds the class name built from the root tag, so package p tries p.MyBean;
			// the first class that loads and instantiates wins.
			sb.append('.').append(cl);
			try {
			    jo = Class.forName(sb.toString()).newInstance();
			    break;
			} catch(ClassNotFoundException e) { }
		    }
		}
		if(jo == null) {
		    // Special case for Java classes
		    // java.lang 
		    cl = new String("java.lang."+cl);
		    // A root like <integer>42</integer> gives java.lang.Integer and returns Integer 42
		    // directly, skipping the object walk; only the first child of the root is read.
		    if(finalVals.get(cl) != null) {
			try {
			    Node te = root.getFirstChild();
			    short t = te.getNodeType();
			    if(t == Node.CDATA_SECTION_NODE ||
			       t == Node.TEXT_NODE) {
				String txt = te.getNodeValue();
				oo = javaLangVal(txt,cl);
				if(oo != null)
				    return oo;
			    }
			} catch(Throwable e) { }
		    }
		}
		if(jo == null)
		    jo = new NDList();
	    } else
		jo = oo;
	    // An NDList target is named after the root tag and switches on attribute capture for the
	    // rest of this conversion.
	    if(jo instanceof NDList) {
		((NDList) jo).setName(root.getTagName());
		manageAttributes = true;
	    }
	    BeanInfo bi = Introspector.getBeanInfo(jo.getClass());

	    setSpecVersion(root,jo);
	    generateObject(root,jo,bi);
	} catch(Throwable t) {
	    t.printStackTrace();
	}
	return jo;
    }

    /**
     * True when every child is text or CDATA, including when there are no children.
     */
    boolean isValue(Node node) {
	NodeList nl = node.getChildNodes();
	int len = nl.getLength();
	String name = node.getNodeName();
	for(int i = 0; i < len; i++) {
	    Node ch = nl.item(i);
	    switch(ch.getNodeType()) {
	    case Node.TEXT_NODE:
	    case Node.CDATA_SECTION_NODE:
		break;
	    default:
		return false;
	    }
        }
	return true;
    }

    /**
     * Returns the text of the last text or CDATA child, null as soon as any other kind of child
     * appears, and an empty string when there are none. So <a>5</a> gives "5", <a/> gives "" and
     * <a><b/></a> gives null; callers treat null as "has structure".
     */
    String getValue(Node node) {
	String txt = null;
	boolean empty = true;
	try {
	    NodeList nl = node.getChildNodes();
	    if(nl != null) {
		int len = nl.getLength();
		for(int i = 0; i < len; i++) {
		    Node ch = nl.item(i);
		    switch(ch.getNodeType()) {
		    case Node.TEXT_NODE:
		    case Node.CDATA_SECTION_NODE:
			txt = ch.getNodeValue();
			empty = false;
			break;
		    default:
			return null;
		    }
		}
	    }
	} catch(NullPointerException e) { }
	if(empty)
	    txt = new String();
	return txt;
    }
    
    /**
     * Fills jo from node's attributes and child elements. Each element is matched to a setter on
     * bi by tag name. Arrays and lists take every sibling with the same tag at once, maps take the
     * element's own children, text becomes a converted value, and structured content becomes a new
     * object filled recursively. Without a setter, the element is stored in jo when jo is an
     * NDList, Map or List. Any Throwable stops this node's loop, is printed and added to errors.
     */
    void generateObject(Node node,Object jo,BeanInfo bi) {
	try {
    	    if(_debug_)
	        System.err.println("BEGIN GENERATE for:"+node.getNodeName());
	    // Tags already consumed as a whole collection, so later siblings with the same tag are
	    // skipped.
	    HashMap done = new HashMap();
	    Properties p = getAttributes(node);
	    if(p != null)
		setAttributes(jo,bi,p);
	    NodeList nl = node.getChildNodes();
	    String name = node.getNodeName();
	    Node ch = null;
	    int numNodes = nl.getLength();
	    for(int iter = 0; iter < numNodes; iter++) {
		ch = nl.item(iter);
		if(ch.getParentNode() == node) {
		String mappedName = null;
		switch(ch.getNodeType()) {
		case Node.ELEMENT_NODE:
			Element el = (Element)ch;
			String ename = el.getTagName();
			// mappedName keeps the tag as written, while ename becomes the renamed tag used for
			// setter lookup and for done.
			mappedName = ename;
			if(maps != null) {
			    String wrk = (String) maps.get(ename);
			    if(wrk != null)
				ename = wrk; 
			}
			if(done.get(ename) != null)
			    break;
			if(_debug_)
			    System.err.println("TAG\t"+ename+":"+
					node.getNodeName()+" parent:"+
					ch.getParentNode());
				Class javaClass = null;
				BeanInfo nbi = null;
				boolean arrayArg, primArg, vectArg;
				boolean mapArg, base64; 
				arrayArg = primArg = vectArg = mapArg = base64 = false;
				Class argClass = null;
				// The setter is found by property name, so tag first-name matches property
				// firstName.
				Method wmet = getWriteMethod(ename,bi);
				if(wmet != null) {
					Class par[] = wmet.getParameterTypes();
					argClass = par[0];
					// A type hint is used only when the setter accepts it, narrowing for example a
					// List parameter to a hinted ArrayList.
					Class specJavaClass = getJavaClass(el);
					if(specJavaClass != null &&
					   argClass.isAssignableFrom(specJavaClass))
					    argClass = specJavaClass;
					char type = ' ';
					if(argClass.isArray()) {
						arrayArg = true;
						String argClassName = argClass.getName();
						Class component = argClass.getComponentType();
						// The second character of the array class name is its element descriptor:
						// "[I" gives 'I', "[Ljava.lang.String;" gives 'L'.
						type = argClassName.charAt(1);
						if(type == 'L') {
						    argClass = component;
							argClassName = argClass.getName();
						} else if(type == 'B') {
						    // Is this bytes after base64, unless marked
						    p = getAttributes(el);
						    if(p != null) {
							if(p.getProperty("content-type") != null) {
							    arrayArg = false;
							    p.remove("content-type");
							    base64 = true;
							}
						    }
						} else
						    primArg = true;
					} else {
						primArg = argClass.isPrimitive();
						if(!primArg) {
							// True when the setter takes List or one of its supertypes such as
							// Collection, but not Object; a setter taking ArrayList gives false
							// and is handled as a bean.
							vectArg = argClass.isAssignableFrom(Class.forName("java.util.List")) &&
								!argClass.getName().equals("java.lang.Object");
							mapArg = argClass.isAssignableFrom(Map.class) &&
								!argClass.getName().equals("java.lang.Object");
							// Bean info for the parameter type, used if the element turns out to
							// be structured and a new instance is filled.
							nbi = Introspector.getBeanInfo(argClass);
						}
					}
					javaClass = argClass;
					if(_debug_)
					    System.err.println("Class for "+ename+
							   ":"+argClass+
							   " primArg:"+primArg+
							   " array:"+arrayArg+
							   " list:"+vectArg+
							   " map:"+mapArg+
							   " specJavaClass:"+
							   specJavaClass);
					if(arrayArg || vectArg) {
						done.put(ename,"");
						// Value array
						ArrayList vals = new ArrayList();
						// Collects every direct child of node whose tag is written as mappedName,
						// so all repeated elements become one list or array.
						getValList(vals,node,mappedName,javaClass);
						if(vectArg) {
						    // A list setter receives the collected ArrayList itself.
						    setObject(jo,mappedName,wmet,vals,p);
						    break;
						}
						Object oa = null;
						// Primitive arrays are parsed by descriptor letter; other arrays are typed
						// by their component class.
						if(primArg)
						    oa = getPrimArray(vals,type);
						else
						    oa = getTypedArray(vals,javaClass);
						setObject(jo,mappedName,wmet,oa,p);
						break;
					} else if(mapArg) {
						done.put(ename,"");
						HashMap vals = new HashMap();
						// Entries come from the element's own children, keyed by child tag.
						getValMap(vals,ch,javaClass);
						setObject(jo,mappedName,wmet,vals,p);
						break;
					}
				} else {
					try {
						// With no setter, only a type hint on the element decides its class; when
						// there is none, the null class makes isArray throw and the catch below
						// falls back to NDList.
						javaClass = getJavaClass(el);
						if(_debug_ && javaClass != null) {
						    System.err.println("JAVA-CLASS="+
							   javaClass.getName()+
							   " array "+
							   javaClass.isArray());
						}
						// A hinted array is built from the element's own children; for object
						// arrays the descriptor is cut down to the component class name.
						if(javaClass.isArray()) {
							String jca = javaClass.getName();
							primArg = true;
							if(jca.charAt(1) == 'L') {
								primArg = false;
								int index = jca.indexOf(';');
								if(index > 0)
								  jca = jca.substring(2,index);
								else
								  jca = jca.substring(2);
								javaClass = Class.forName(jca);
							}
							ArrayList vals = new ArrayList();
							done.put(getValList(vals,el,null,javaClass),"");
							Object oa = null;
							if(primArg)
							  oa = getPrimArray(vals,jca.charAt(1));
							else
							  oa = getTypedArray(vals,javaClass);
							// The finished array goes into a container target under the written
							// tag; a bean target without a setter does not receive it.
							if(jo instanceof NDList) {
							    p = getAttributes(el);
							    ((NDList) jo).add(new NDEntry(mappedName,oa,p));
							} else if(jo instanceof Map)
							    ((Map) jo).put(mappedName,oa);
							else if(jo instanceof List)
							    ((List) jo).add(oa);
							break;
						} else if(!javaClass.isPrimitive())
						    nbi = Introspector.getBeanInfo(javaClass);
					} catch(Throwable tc) {
						try {
						javaClass = Class.forName("zenvizo.data.NDList");
						} catch(ClassNotFoundException e) {
						}
					}
				}
				String value = getValue(el);
				// Attributes are reread from the element itself and replace any earlier set.
				p = getAttributes(el);
				if(value != null) {
					if(p != null) {
						if(p.getProperty("content-type") != null) {
							base64 = true;
							p.remove("content-type");
						}
					}
					if(_debug_)
					    System.err.println("generateObject:val:["+
							   value+"]");
					// Base64 content: empty text sets a null byte array, otherwise the decoded
					// bytes; a decoding error is printed and the property is left unset.
					if(base64) {
						if(value.length() == 0)
						    setObject(jo,mappedName,wmet,(byte[])null,p);
						else {
							Base64Decoder b64 = new Base64Decoder(value);
							try {
								setObject(jo,mappedName,wmet,
									  b64.processBytes(),p);
							} catch(Base64FormatException be) {
								System.err.println(be);
							}
						}
					} else
					    setValue(jo,mappedName,wmet,value,argClass,p);
				} else
				  try {
					Object njo = javaClass.newInstance();
					if(_debug_)
					    System.err.println("NEW OBJECT:"+njo.getClass());
					generateObject(el,njo,nbi);
					setObject(jo,mappedName,wmet,njo,p);
				  } catch(Exception iex) {
					iex.printStackTrace();
				  }
				break;
			case Node.COMMENT_NODE:
			    break;
			// Text between elements is ignored and only printed in debug mode.
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
			    String val = ch.getNodeValue();
			    if(val.length() != 0 && _debug_)
				System.err.println("TEXT ["+val+"]");
				break;
			default:
			    // Any other node kind throws, which ends the processing of this node's remaining
			    // children through the outer catch.
			    System.err.println("Node type non-supporte:"+
						   ch.getNodeType());
				throw new IllegalArgumentException(ch.getNodeName());
			}
		}
	    }
	} catch(Throwable bigt) {
	    bigt.printStackTrace();
	    if(errors == null)
		errors = new ArrayList();
	    errors.add(bigt);
	}
	if(_debug_)
	    System.err.println("END GENERATE for:"+node.getNodeName());
    }

  /**
   * An NDList receives all attributes as its properties. For a bean, each setter whose parameter
   * type is exactly java.util.Properties is called with them, and failures are ignored.
   */
  void setAttributes(Object obj,BeanInfo bi,Properties p) {
	if(p == null)
		return;
	if(obj instanceof NDList) {
		((NDList) obj).setProperties(p);
		return;
	}
	if(bi == null)
		return;
	PropertyDescriptor pd[] = bi.getPropertyDescriptors();
	for(int i = 0; i < pd.length; i++) {
		Method m = pd[i].getWriteMethod();
		if(m != null) {
			// Test it is a Properties setter
			Class pa[] = m.getParameterTypes();
			if(pa[0].getName().equals("java.util.Properties")) {
				Object pars[] = new Object[1];
				pars[0] = p;
				try {
					m.invoke(obj,pars);
				} catch(Throwable e) {
				}
			}
		}
	}
  }

    /**
     * Applies one text value. A primitive setter gets the text parsed by type name, so int and
     * "42" pass Integer 42, which invoke unboxes; a malformed number throws before the try and
     * reaches generateObject's handler, and empty text for char throws too. With no setter, the
     * text is stored in a container target. Otherwise javaLangVal converts it for wrapper types.
     */
    void setValue(Object obj,String name,Method write,String val,Class arg,Properties p) {
	if(_debug_)
	    System.err.println("SET VAL "+obj.getClass().getName()+":"+
			       val+":arg:"+arg+
			       " method:"+write);
	if(arg != null && arg.isPrimitive()) {
	    String type = arg.getName();
	    Object[] pa = new Object[1];
	    if(type.equals("boolean"))
		pa[0] = Boolean.valueOf(val);
	    if(type.equals("byte"))
		pa[0] = Byte.valueOf(val);
	    if(type.equals("char"))
		pa[0] = new Character(val.charAt(0));
	    if(type.equals("short"))
		pa[0] =  Short.valueOf(val);
	    if(type.equals("int"))
		pa[0] = Integer.valueOf(val);
	    if(type.equals("long"))
		pa[0] = Long.valueOf(val);
	    if(type.equals("float"))
		pa[0] = Float.valueOf(val);
	    if(type.equals("double"))
		pa[0] = Double.valueOf(val);
	    if(_debug_)
		System.err.println("SET primitive:"+type+" to:"+pa[0]);
	    try {
		write.invoke(obj,pa);
	    } catch(Throwable t) {
		t.printStackTrace();
	    }
	} else if(write == null) {
	    // Empty text is stored as null in an NDList or List, but a Map receives an empty string
	    // instead.
	    if(val.length() == 0)
		val = null;
	    if(obj instanceof NDList) {
		if(name.equals("N-u-l-l")) {
		}
		((NDList) obj).add(new NDEntry(name,val,p));
	    } else if(obj instanceof List)
		((List) obj).add(val);
	    else if(obj instanceof Map) {
		if(val == null) val = new String("");
		((Map) obj).put(name,val);
	    }
	} else {
	    Object pa[] = new Object[1];
	    if(arg != null) {
		pa[0] = javaLangVal(val,arg.getName());
		// javaLangVal returns the same string when it did no conversion; for empty text and a
		// non-Object parameter a no-arg instance is passed instead, so <foo/> for a Foo setter
		// passes new Foo(). Empty text for an Integer setter makes javaLangVal return null, so the
		// setter receives null.
		if(pa[0] == val && val != null && val.length() == 0 &&
		   !arg.equals(Object.class))
		    try {
			pa[0] = arg.newInstance();
		    } catch(Exception x) {
			x.printStackTrace();
			pa[0] = null;
		    }
	    } else
		pa[0] = val;
	    try {
		write.invoke(obj,pa);
	    } catch(Throwable e) {
		Throwable t = e;
		System.err.println("Failed for "+name);
		// The exception thrown by the setter itself is printed, not the reflection wrapper.
		if(t instanceof InvocationTargetException)
		    t = ((InvocationTargetException) t).getTargetException();
		t.printStackTrace();
	    }
	}
    }

    /**
     * Stores an already built value, with the same container rules as setValue when there is no
     * setter.
     */
    void setObject(Object obj,String name,Method write,Object val,Properties p) {
	if(write == null) {
	    if(val instanceof String && ((String) val).length() == 0)
		val = null;
	    if(obj instanceof NDList) {
		((NDList) obj).add(new NDEntry(name,val,p));
	    } else if(obj instanceof List)
		((List) obj).add(val);
	    else if(obj instanceof Map) {
		if(val == null) val = new String("");
		((Map) obj).put(name,val);
	    }
	} else {
	    Object pa[] = new Object[1];
	    pa[0] = val;
	    try {
		write.invoke(obj,pa);
	    } catch(IllegalArgumentException t) {
	        // When the message is exactly "Argument Type Mismatch" and the setter takes an array,
	        // the value is wrapped in a one-element array of its own runtime class and the call is
	        // retried.
	        if(t.getMessage().equals("Argument Type Mismatch")) {
		    Class[] pars = write.getParameterTypes();
		    if(pars[0].isArray()) {
		        try {
			    Object arr = Array.newInstance(val.getClass(),1);
			    Array.set(arr,0,val);
			    pa[0] = arr;
					 write.invoke(obj,pa);
			} catch(Exception ex) {
			    ex.printStackTrace();
			}
		    }
		} else
		    t.printStackTrace();
	    } catch(Throwable t) {
		System.err.println(val.getClass().getName());
		t.printStackTrace();
	    }
	}
    }

	
    /**
     * Collects values in document order. With a tag, only direct children of that name are kept,
     * since getElementsByTagName also returns deeper descendants. Without a tag, every direct
     * child element is taken, and the first element's name is returned. Text-only elements add
     * their string, and the text N-u-l-l adds null. Structured elements become objects, and a
     * failure adds null so positions are kept.
     */
    String getValList(List vals,Node node,String tag,Class javaClass) {
	NodeList nit = null;
	if(tag != null)
	    nit = ((Element) node).getElementsByTagName(tag);
	else
	    nit = node.getChildNodes();
	int aSize = nit.getLength();
	  boolean objList = javaClass.getName().equals("java.lang.Object");
	  for(int i = 0; i < aSize; i++) {
	      Node nd = nit.item(i);
	      if(nd.getParentNode() == node) {
		  int t = nd.getNodeType();
		  if(t == Node.COMMENT_NODE ||
		     t == Node.CDATA_SECTION_NODE ||
		     t == Node.TEXT_NODE)
		      continue;
		  if(tag == null)
		      tag = nd.getNodeName();
		  String val = getValue(nd);
		  if(val != null) {
		      if(val.equals("N-u-l-l"))
			  val = null;
		      vals.add(val);
		  } else
		    try {
			Class jc = javaClass;
			// For an Object element type, each element's own hint decides its class; without one
			// it becomes an NDList.
			if(objList) {
			    jc = getJavaClass(nd);
			    if(jc == null) {
				// There is no info, so cook NDList
				Object o = new NDList();
				generateObject(nd,o,null);
				vals.add(o);
				continue;
			    }
			    // True for a hint of List or one of its supertypes; the hinted class must have a
			    // no-arg constructor to become the nested list.
			    boolean vectArg = jc.isAssignableFrom(Class.forName("java.util.List"));
			    if(jc.isArray() || vectArg) {
				// An array of arrays???
				boolean primArg = true;
				String jcn = jc.getName();
				if(jcn.charAt(1) == 'L') {
				    primArg = false;
				    int index = jcn.indexOf(';');
				    if(index > 0)
					jcn = jcn.substring(2,index);
				    else
					jcn = jcn.substring(2);
				    jc = Class.forName(jcn);
				}
				ArrayList subvals = new ArrayList();
				getValList(subvals,nd,null,jc);
				if(vectArg) {
				    List lst = (List) jc.newInstance();
				    lst.addAll(subvals);
				    vals.add(lst);
				} else {
				    Object oa = null;
				    if(primArg)
					oa = getPrimArray(subvals,jcn.charAt(1));
				    else
					oa = getTypedArray(subvals,jc);
				    vals.add(oa);
				}
				continue;
			    }
			}
			//new instance
			Object njo = jc.newInstance();
			BeanInfo nbi = Introspector.getBeanInfo(jc);
			generateObject(nd,njo,nbi);
			vals.add(njo);
		    } catch(Exception iex) {
			iex.printStackTrace();
			vals.add(null);
		    }
	      }
	  }
	return tag;
    }

    /**
     * Same rules as getValList, but for every direct child and keyed by its tag. A repeated tag
     * overwrites the earlier entry, text is stored without null mapping, and a failure stores null
     * without printing.
     */
    void getValMap(Map vals,Node node,Class javaClass) {
	NodeList nit = node.getChildNodes();
	int aSize = nit.getLength();
	  boolean objList = javaClass.getName().equals("java.lang.Object");
	  for(int i = 0; i < aSize; i++) {
	      Node nd = nit.item(i);
	      if(nd.getParentNode() != node)
		  continue;
	      int t = nd.getNodeType();
	      if(t == Node.COMMENT_NODE ||
		 t == Node.CDATA_SECTION_NODE ||
		 t == Node.TEXT_NODE)
		  continue;

	       String tag = nd.getNodeName();
	       String val = getValue(nd);
	      if(val != null)
		  vals.put(tag,val);
	      else
		  try {
		      Class jc = javaClass;
			if(objList) {
			    jc = getJavaClass(nd);
			    if(jc == null) {
				// There is no info, so cook NDList
				Object o = new NDList();
				generateObject(nd,o,null);
				  vals.put(tag,o);
				continue;
			    }
			    boolean vectArg = jc.isAssignableFrom(Class.forName("java.util.List"));
			    if(jc.isArray() || vectArg) {
				// An array of arrays???
				boolean primArg = true;
				String jcn = jc.getName();
				if(jcn.charAt(1) == 'L') {
				    primArg = false;
				    int index = jcn.indexOf(';');
				    if(index > 0)
					jcn = jcn.substring(2,index);
				    else
					jcn = jcn.substring(2);
				    jc = Class.forName(jcn);
				}
				ArrayList subvals = new ArrayList();
				getValList(subvals,nd,null,jc);
				if(vectArg) {
				    List lst = (List) jc.newInstance();
				    lst.addAll(subvals);
				    vals.put(tag,lst);
				} else {
				    Object oa = null;
				    if(primArg)
					oa = getPrimArray(subvals,jcn.charAt(1));
				    else
					oa = getTypedArray(subvals,jc);
				    vals.put(tag,oa);
				}
				continue;
			    }
			}
			//new instance
			Object njo = jc.newInstance();
			BeanInfo nbi = Introspector.getBeanInfo(jc);
			generateObject(nd,njo,nbi);
			vals.put(tag,njo);
		    } catch(Exception iex) {
			vals.put(tag,null);
		    }
	  }
    }

    /**
     * Builds a primitive array from strings by descriptor letter, so 'I' with ["1","2"] gives {1,
     * 2}. Parse failures throw to the caller. For 'Z' any text other than true, ignoring case,
     * gives false. An unknown letter returns null.
     */
    Object getPrimArray(List vals,char type) {
	int sz = vals.size();
	switch(type) {
	case 'Z':
	    boolean[] ba = new boolean[sz];
	    for(int j = 0; j < sz; j++)
		ba[j] = Boolean.valueOf((String) vals.get(j)).booleanValue();
	    return ba;
	case 'B':
	    byte[] ya = new byte[sz];
	    for(int j = 0; j < sz; j++)
		ya[j] =Byte.parseByte((String) vals.get(j));
	    return ya;
	case 'C':
	    char[] ca = new char[sz];
	    for(int j = 0; j < sz; j++)
		ca[j] = ((String) vals.get(j)).charAt(0);
	    return ca;
	case 'S':
	    short[] sa = new short[sz];
	    for(int j = 0; j < sz; j++)
		sa[j] = Short.parseShort((String) vals.get(j));
	    return sa;
	case 'I':
	    int[] ia = new int[sz];
	    for(int j = 0; j < sz; j++)
		ia[j] =Integer.parseInt((String) vals.get(j));
	    return ia;
	case 'J':
	    long[] la = new long[sz];
	    for(int j = 0; j < sz; j++)
		la[j] =Long.parseLong((String) vals.get(j));
	    return la;
	case 'F':
	    float[] fa = new float[sz];
	    for(int j = 0; j < sz; j++)
		fa[j] =Float.valueOf((String) vals.get(j)).floatValue();
	    return fa;
	case 'D':
	    double[] da = new double[sz];
	    for(int j = 0; j < sz; j++)
		da[j] =Double.valueOf((String)vals.get(j)).doubleValue();
	    return da;
	}
	return null;
    }

    /**
     * The first non-null element decides whether the values are still strings, and the target
     * class is jclass or, when it is null, that element's class. With jclass Integer, ["3", null,
     * "5"] gives {3, null, 5}. For the wrapper names handled below, any parse or cast failure
     * makes the whole result null. Any other class, java.lang.Class included, falls through to a
     * plain typed copy.
     */
    Object getTypedArray(List val,Class jclass) {
	int size;
	// Values read as text are converted to the wrapper type
	String className = null;
	Object first = null;
	for(int i = 0; first == null && i < val.size(); i++)
	    first = val.get(i);
	String storedClass = first == null ? "java.lang.String" :
	    first.getClass().getName();
	boolean asString = false;
	if(storedClass.equals("java.lang.String"))
	  asString = true;
	if(jclass != null) {
	    className = jclass.getName();
	} else {
	    className = storedClass;
	}
	size = val.size();
	if(finalVals.get(className) != null)
	  try {
	    if(className.equals("java.lang.String")) {
	      String[] o = new String[size];
	      for(int i = 0; i < size; i++)
		o[i] = (String) val.get(i);
	      return o;
	    }
	    if(className.equals("java.lang.Double")) {
	      Double[] o = new Double[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Double((String) val.get(i));
		else
		  o[i] = (Double) val.get(i);
	      }
	      return o;
	    }
	    if(className.equals("java.lang.Float")) {
	      Float[] o = new Float[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Float((String) val.get(i));
		else
		  o[i] = (Float) val.get(i);
	      }
	      return o;
	    }
	    if(className.equals("java.lang.Integer")) {
	      Integer[] o = new Integer[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Integer((String) val.get(i));
		else
		  o[i] = (Integer) val.get(i);
	      }
	      return o;
	    }
	    if(className.equals("java.lang.Long")) {
	      Long[] o = new Long[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Long((String) val.get(i));
		else
		  o[i] = (Long) val.get(i);
	      }
	      return o;
	    }
	    if(className.equals("java.lang.Boolean")) {
	      Boolean[] o = new Boolean[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Boolean((String) val.get(i));
		else
		  o[i] = (Boolean) val.get(i);
	      }
	      return o;
	    }
	    if(className.equals("java.lang.Byte")) {
	      Byte[] o = new Byte[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Byte((String) val.get(i));
		else
		  o[i] = (Byte) val.get(i);
	      }
	      return o;
	    }
	    if(className.equals("java.lang.Character")) {
	      Character[] o = new Character[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Character(((String) val.get(i)).charAt(0));
		else
		  o[i] = (Character) val.get(i);
	      }
	      return o;
	    }
	    if(className.equals("java.lang.Short")) {
	      Short[] o = new Short[size];
	      for(int i = 0; i < size; i++) {
		if(asString && val.get(i) != null)
		  o[i] = new Short((String) val.get(i));
		else
		  o[i] = (Short) val.get(i);
	      }
	      return o;
	    }
	  } catch(Throwable t) {
	    return null;
	  }
	// Check the type of the array now it is assumed that the
	// JavaNode is correctly carrying the info
	Object o = Array.newInstance(jclass, size);
	return val.toArray((Object[]) o);
    }

    /**
     * Converts text to the wrapper class named, so ("12", "java.lang.Integer") gives 12 and "abc"
     * gives null. A name outside finalVals returns the text unchanged, which setValue uses to
     * detect that no conversion happened.
     */
    Object javaLangVal(String val,String className) {
	if(_debug_)
	    System.err.println("javaLangVal("+val+","+className+")");
	if(finalVals.get(className) != null)
	    try {
		if(className.equals("java.lang.String"))
		    return  val;
		if(className.equals("java.lang.Double"))
		    return new Double(val);
		if(className.equals("java.lang.Float"))
		    return new Float(val);
		if(className.equals("java.lang.Integer"))
		    return new Integer(val);
		if(className.equals("java.lang.Long"))
		    return  new Long(val);
		if(className.equals("java.lang.Boolean"))
		    return new Boolean(val);
		if(className.equals("java.lang.Byte"))
		    return new Byte(val);
		if(className.equals("java.lang.Character"))
		    return new Character(val.charAt(0));
		if(className.equals("java.lang.Short"))
		    return new Short(val);
		if(className.equals("java.lang.Class")) {
		    // Accepts the Class.toString form, where "class " is six characters long.
		    if(val.startsWith("class "))
			val = val.substring(6);
		    return Class.forName(val);
		}
	    } catch(Throwable t) {
		return null;
	    }
	return val;
    }

    /**
     * Returns null when capture is off or the node has no attributes, so callers treat null as "no
     * attributes".
     */
    Properties getAttributes(Node node) {
	if(!manageAttributes)
	   return null;
	NamedNodeMap attrs = node.getAttributes();
	int len = attrs != null ? attrs.getLength() : 0;
	if(len != 0) {
	    Properties p = new Properties();
	    for(int i = 0; i < len; i++) {
		Attr at = (Attr) attrs.item(i);
		p.put(at.getName(),at.getValue());
	    }
	    return p;
	}
	return null;
    }


    /**
     * Returns the class named by the first child comment that starts with the marker. A descriptor
     * such as "[I" gives int[], and "[Ljava.lang.String;" gives String[]; only one-dimensional
     * arrays are handled. An unknown array letter or a class that cannot be loaded gives null. The
     * loop stops when item returns null past the last child.
     */
    Class getJavaClass(Node node) {
	NodeList nl = node.getChildNodes();
	Node child = null;
	for(int i = 0; (child = nl.item(i)) != null; i++) {
	    try {
		if(child instanceof Comment) {
		    String cm = ((Comment) child).getData();
		    if(cm.startsWith(javaClassMark)) {
			cm = cm.substring(javaClassMark.length());
			if(cm.charAt(0) == '[') {
			    switch(cm.charAt(1)) {
			    case 'Z':
				return new boolean[0].getClass();
			    case 'B':
				return new byte[0].getClass();
			    case 'C':
				return new char[0].getClass();
			    case 'S':
				return new short[0].getClass();
			    case 'I':
				return new int[0].getClass();
			    case 'J':
				return new long[0].getClass();
			    case 'F':
				return new float[0].getClass();
			    case 'D':
				return new double[0].getClass();
			    case 'L':
				int index = cm.indexOf(';');
				if(index > 0)
				    cm = cm.substring(2,index);
				else
				    cm = cm.substring(2);
				return Array.newInstance(Class.forName(cm),0).getClass();
			    }
			    return null;
			}
			return Class.forName(cm);
		    }
		}
	    } catch(ClassNotFoundException e) {
		return null;
	    } catch(ClassCastException e) {
	    }
	}
	return null;
    }

    /**
     * Converts the tag without capitalizing its first letter and returns the setter of the
     * matching property, which is null for a read-only property. A null bi throws inside the try
     * and also yields null, which sends generateObject down the container path.
     */
    Method getWriteMethod(String name,BeanInfo bi) {
	String jname = toJavaEncodingName(name,false);
	try {
	    PropertyDescriptor pd[] = bi.getPropertyDescriptors();
	    for(int i = 0; i < pd.length; i++)
		if(pd[i].getName().equals(jname)) {
		    Method mt = pd[i].getWriteMethod();
		    if(_debug_)
			System.err.println("WriteMethod for:"+jname+":"+mt);
		    return mt;
		}
	} catch(Throwable e) {
	}
	if(_debug_)
	    System.err.println("WriteMethod for:"+jname+":null");
	return null;
    }


    /**
     * Drops each '-' and uppercases the next character; className also uppercases the first one,
     * so ("my-bean", true) gives "MyBean" and ("first-name", false) gives "firstName".
     */
    String toJavaEncodingName(String tag,boolean className) {
	int len = tag.length();
	StringBuffer sb = new StringBuffer(len);
	boolean changed = false;
	
	for(int i = 0; i < len; i++) {
	    if(i == 0 && className)
	        sb.append(Character.toUpperCase(tag.charAt(i)));
	    else if(changed) {
		changed = false;
		sb.append(Character.toUpperCase(tag.charAt(i)));
	    } else {
		if(tag.charAt(i) == '-')
		    changed = true;
		else
		    sb.append(tag.charAt(i));
	    }
	}
	return sb.toString();
    }
    
    /**
     * Builds the doctype reference of the last parsed document, for example PUBLIC "pub" "sys", or
     * just "sys" without a public id. Returns null when there is no document, no doctype or no
     * ids.
     */
    public String getDoctype() {
	try {
	    DocumentType dtd = document.getDoctype();
	    String sys = dtd.getSystemId();
	    String pub = dtd.getPublicId();
	    if(sys == null && pub == null)
		return null;
	    StringBuffer sb = new StringBuffer();
	    if(pub != null) {
		sb.append("PUBLIC \"");
		sb.append(pub).append('"');
		if(sys != null)
		    sb.append(' ');
	    }
	    if(sys != null)
		sb.append('"').append(sys).append('"');
	    return sb.toString();
	} catch(Exception e) {
	}
    	return null;
    }

    public void setDebug(boolean b) {
	_debug_ = b;
    }

    /**
     * Returns null until some conversion has recorded an error.
     */
    public Iterator errors() {
	try {
	    return errors.iterator();
	} catch(Exception e) {
	}
	return null;
    }


    /**
     * Passes the root's version attribute as a String to a specificationVersion setter, so
     * version="1.2" calls it with "1.2". getAttribute gives an empty string when the attribute is
     * absent, so nothing is set then, and failures are ignored.
     */
    void setSpecVersion(Element root,Object target) {
	String sv = root.getAttribute("version");
	if(sv == null || sv.length() == 0)
	  return;
	try {
	  BeanInfo bi = Introspector.getBeanInfo(target.getClass());
	  PropertyDescriptor pd[] = bi.getPropertyDescriptors();
	  for(int i = 0; i < pd.length; i++)
	    if(pd[i].getName().equals("specificationVersion")) {
	      Method mt = pd[i].getWriteMethod();
	      if(mt == null)
		return;
	      Object pars[] = new Object[1];
	      pars[0] = sv;
	      mt.invoke(target,pars);
	      return;
	    }
	} catch(Throwable e) { }
      }
}
