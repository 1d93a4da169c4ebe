/*
 * Builds Java objects from XML text, bytes, chars or a file by parsing it into a DOM and walking
 * the element tree. The target object comes from the caller, a mime class parameter, a "JavaClass"
 * comment, the root tag name or a configured package; if none of these yields an instance, the
 * result is an NDList. generateObject visits each child element, finds a bean writer from the tag
 * name, and either sets a converted text value or builds a nested object, array, collection, map
 * or record recursively. setFormat sets the name maps, packages and flags that steer this walk.
 * The parser, the last document and the attribute flag are per-instance state, which is why both
 * convert methods are synchronized.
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
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomRecordImpl;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.JavaElementTypeMeta;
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

@ClassVersion(date = { "14/01/2011", "19/09/2016", "20/10/2016", "16/02/2018", "06/07/2018", "20/07/2018" }, reason =
{
	"process java.io.File fields", 
	"The content-type base64 attribute was lost as manageAttributes was false, it's forced just before getProperties. Fixed genration for DomRecord.",
	"getPrimArray() for bytes was wrong.", 
	"Added ignore-annotations for collections to force read the JavaClass comment, and added java.util.Set to the test for objList.",
	"In getTypedArray() if the expected class and the class of the object in the list are not the same, nothing is done avoiding an ArrayStorageException.",
	"Last fix was bad as I checked for class equality instead of inheritance"})
public class XMLJava extends AbstractConverter implements Converter
{
	// Accepted input and output types and mime types, registered with the base converter by the
	// constructor.
	static final String [] inType={"java.lang.String"};
	static final String[] outType={"java.lang.Object","zenvizo.data.NDList"};
	static final String [] inMime={"application/xml","text/xml"};
	static final String [] outMime={"application/x-zenvizo-data"};

	// Used as a set of the wrapper, String and Class names that can be built directly from element
	// text; the mapped values are empty strings and only the presence of a key is tested.
	static HashMap finalVals=new HashMap ();
	
	static final String [] fvn={"java.lang.String", "java.lang.Double", "java.lang.Float",
		"java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "java.lang.Byte",
		"java.lang.Character", "java.lang.Short","java.lang.Class" };
	static {
		for (int i=0; i<fvn.length; i++) finalVals.put(fvn[i],"");
	}
	// Prefix of an XML comment placed inside an element to name its Java class, e.g. a comment
	// "JavaClass java.util.ArrayList" or "JavaClass [Ljava.lang.String;".
	static final String javaClassMark="JavaClass ";
	
	// Tag-to-name pairs from "map." keys; generateObject uses the mapped name only as the
	// duplicate-check key, and still looks up the writer by the tag itself.
	HashMap maps;
	// Tag-to-property pairs from "map-all." keys; several tags may map to one property, whose
	// values are then gathered from all of them by getMappedValList.
	HashMap allMaps;
	// Package names from "package." keys, tried as prefixes for the root class name in
	// doConversion.
	HashSet packages;
	// Throwables caught in generateObject, created on first failure and kept across conversions;
	// read through errors().
	ArrayList errors;
	public boolean _debug_=false;
	String mimeOut;
	String provider="ibm";
	Document xmlDocument;
	// Built on the first parse and reused afterwards, so the comment flag it was built with stays
	// in force for later parses.
	DocumentBuilder parser;
	// Last parsed document, also read by getDoctype.
	Document document;
	// When false, getAttributes returns null so no attribute reaches setAttributes, NDEntry or the
	// base64 check; parse resets it and doConversion sets it only for an NDList target.
	boolean manageAttributes=false;
	// Must be false for comment nodes to survive parsing, which getJavaClass needs to find
	// "JavaClass" hints.
	boolean ignoreComments=true;
	// Despite the name, the JavaElementTypeMeta annotation is read in getValList only when this is
	// true.
	boolean ignoreAnnotations=false;
	boolean ignoreErrors;

	public XMLJava(){
		setAccepted("in","type",inType);
		setAccepted("out","type",outType);
		setAccepted("in","mime",inMime);
		setAccepted("out","mime",outMime);
 	}

	void setProvider(String name){
		provider=name;
	}
	
	@Override
	public void setFormat(String f){
		// The format string is parsed into properties; repeated calls add to the maps and packages
		// and only overwrite flags whose value is exactly "true" or "false".
		Properties p=NDList.ParseProperties(f);

		for (Enumeration e=p.keys();e.hasMoreElements();){
			String key=(String)e.nextElement();

			if (key.startsWith("map.")){
				if (maps==null) maps=new HashMap();
				// For example "map.addr=address" stores addr -> address.
				maps.put(key.substring("map.".length()),p.get(key));
			}
			if (key.startsWith("map-all.")){
				if (allMaps==null) allMaps=new HashMap();
				// For example "map-all.insc=instance-identifier" stores insc ->
				// instance-identifier.
				allMaps.put(key.substring("map-all.".length()),p.get(key));
				continue;
			}
			if (key.startsWith("package.")){
				if (packages==null) packages=new HashSet();
				// Only the value, the package name, is kept; the number after "package." just
				// keeps the keys distinct.
				packages.add(p.get(key));
				continue;
			}

			if (key.equals("ignore-comments")){
				// Any value other than "true" or "false" leaves the current setting unchanged.
				if (p.getProperty(key).equals("true"))  ignoreComments=true;
				else if (p.getProperty(key).equals("false"))  ignoreComments=false;
				continue;
			}

			if (key.equals("ignore-annotations")){
				if (p.getProperty(key).equals("true"))  ignoreAnnotations=true;
				else if (p.getProperty(key).equals("false"))  ignoreAnnotations=false;
				continue;
			}
			
			if (key.equals("ignore-errors")){
				if (p.getProperty(key).equals("true"))  ignoreErrors=true;
				else if (p.getProperty(key).equals("false"))  ignoreErrors=false;
				continue;
			}
			
		}
	}

	@Override
	public synchronized Object convert(Object oxml,Object oo){
		Document doc=parse(oxml);
		return doConversion(doc,"application/xml",oo,null);
	}
	
	@Override
	public synchronized Object convert(Object oxml,String mi,Object oo,String mo){
		Document doc=parse(oxml);
		return doConversion(doc,mi,oo,mo);
	}

	public Document parse(Object oxml){
		// Attribute collection is off by default for each new conversion; doConversion turns it on
		// only for NDList targets.
		manageAttributes=false;
			
		InputSource source=null;
		
		// Strings and char arrays are read as characters, while byte arrays and files are read as
		// bytes so the parser detects the encoding; any other input type is rejected with its
		// class name.
		if (oxml instanceof String) source=new InputSource(new StringReader((String)oxml));       
		else if (oxml instanceof byte []) source=new InputSource(new ByteArrayInputStream((byte[])oxml));
		else if (oxml instanceof char []) source=new InputSource(new CharArrayReader((char [])oxml));
		else if (oxml instanceof File) {
			// A missing file makes parse return null instead of a document.
			try {
				source=new InputSource(new FileInputStream((File) oxml));
			} catch (FileNotFoundException e) { return null;  } 
		}
		else throw new IllegalArgumentException(oxml.getClass().getName());

		return parseInternal(source);
	}
	
	Document parseInternal(InputSource source){
		// The factory settings are applied once, when the parser is first created; later calls
		// only reset the document.
		if (parser == null){
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setIgnoringElementContentWhitespace(true);
				factory.setNamespaceAware(true);
				factory.setIgnoringComments(ignoreComments);
				// Coalescing merges CDATA into the surrounding text, so getValue usually sees a
				// single text node per leaf element.
				factory.setCoalescing(true);
				// External entities are not expanded from the input
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser=factory.newDocumentBuilder();
				parser.setErrorHandler( new DefaultHandler(){
					// Fatal errors print nothing here; the parse call itself then reports the
					// failure through the SAXException handled below.
					@Override
					public void fatalError( SAXParseException exception ) throws SAXException 
					{
					}
					@Override
					public void error( SAXParseException e ) throws SAXException {

						System.err.println("RECOVERABLE ERROR:" + e );
					}
					@Override
					public void warning( SAXParseException e ) throws SAXException 
					{
						// Warnings are printed only while ignore-errors is off.
						if (!ignoreErrors){
							System.err.println( "WARNING:" + e );
							e.printStackTrace();
						}
					}

				});
				parser.setEntityResolver(new LocalEntityResolver());
				
			}catch(ParserConfigurationException e){
				throw new IllegalArgumentException(e.toString());
			}
		}
		else document=null;
        
		try {
			document=parser.parse(source);
		}
		catch(SAXException e) {
        	String msg=null;
        	if (e instanceof SAXParseException){
				SAXParseException pe = (SAXParseException) e;
				msg=new String(e.toString()+" at "+pe.getLineNumber()+","+pe.getColumnNumber());
        	}
        	else msg=e.toString();
        	throw new IllegalArgumentException(msg);
		}
		catch(IOException e){
			throw new IllegalArgumentException(e.toString());
		}
		
	return document;
}

	Object doConversion(Document doc,String mi,Object oo,String mimeout){
		Object jo=null;
	
		// The root element drives both class selection and property filling; mimeout is kept in
		// mimeOut for the duration of the call.
		Element root=doc.getDocumentElement();
		mimeOut=mimeout;

		try {
			// Without a caller object, each source below is tried only while jo is still null, so
			// the first one that yields an instance wins.
			if (oo == null){
				String cl=null;
				if (mimeout!=null){
					try{
						// The output mime type may carry a "class" parameter naming the class to
						// instantiate; any failure just moves on to the next source.
						cl=new MimeType(mimeout).getParameter("class");
						jo=Class.forName(cl).newInstance();
					}
					catch(Throwable e){}
				}

				if (jo==null) {
					try {
						// A "JavaClass" comment directly under the root names the class.
						Class jc=getJavaClass(root);
						if (jc != null) jo=jc.newInstance();
					}
					catch(Throwable e){}
				}

				if (jo==null) {
					// The root tag becomes a class name, e.g. "my-bean" gives "MyBean", which only
					// loads when it is fully qualified or in the default package.
					cl=root.getTagName();
					cl=toJavaEncodingName(cl, true);
					try {
						jo=Class.forName(cl).newInstance();
					}
					catch(ClassNotFoundException e){}
				}
				
				// Each configured package is tried as a prefix, e.g. "zenvizo.adt.MyBean",
				// stopping at the first class that loads.
				if (jo == null && packages != null) {
					Iterator it = packages.iterator();
					StringBuffer sb = new StringBuffer();
					while (it.hasNext()){
						sb.setLength(0);
						sb.append((String) it.next()).append('.').append(cl);
						try {
							jo=Class.forName(sb.toString()).newInstance();
							break;
						}
						catch(ClassNotFoundException e){}
					}
				}
				
				if (jo==null) {
					// A root such as <Integer>42</Integer> becomes "java.lang.Integer" and
					// javaLangVal returns the Integer 42 directly, with no bean filling.
					cl=new String("java.lang."+cl);
					if (finalVals.get(cl) != null){
						try {
							Node te=root.getFirstChild();
							short t=te.getNodeType();
							if (t == Node.CDATA_SECTION_NODE || t == Node.TEXT_NODE){
								String txt=te.getNodeValue();
								oo=javaLangVal(txt,cl);
								if (oo != null) return oo;
							}
						}
						catch(Throwable e){}
					}
				}

				if (jo==null){
					jo=new NDList();
				}
					
			}
			else jo=oo;
	
			// An NDList target is named after the root tag and switches attribute collection on so
			// every entry keeps its attributes.
			if ( jo instanceof NDList) {
				((NDList) jo).setName(root.getTagName());
				manageAttributes=true; 
			}
			// Bean info of the target's runtime class, used to find writers for child elements.
			BeanInfo bi=Introspector.getBeanInfo(jo.getClass());
			
			// The root "version" attribute is copied before children are processed.
			setSpecVersion(root,jo);
			generateObject(root,jo,bi);
		}
		catch(Throwable t){
			// Any failure in selection or filling is logged unless ignore-errors is set, and the
			// partly built jo (possibly null) is still returned.
			if (!ignoreErrors){
				if (jo != null) System.err.println("class-name"+jo.getClass().getName());
				else System.err.println("class-name NULL");
				t.printStackTrace();
			}
		}

	return jo;
}

	// Returns true when every child is text or CDATA, including the case of no children at all.
	boolean isValue(Node node){
		NodeList nl=node.getChildNodes();
		int len=nl.getLength();
		Node ch;
		String nn=node.getNodeName();
		for (int i=0;i<len;i++){
			ch=nl.item(i);
			switch (ch.getNodeType()){
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					continue;
				default:
					return false;
			}
		}
		return true;
	}

	// Returns the element's text, or null as soon as any child other than text or CDATA is found;
	// a comment child therefore also makes it null. For <a>5</a> it returns "5", and for <a/> it
	// returns "". With several text children the last one wins.
	String getValue(Node node){
		String txt=null;
		boolean empty=true;
		try {
			NodeList nl=node.getChildNodes();
			if (nl != null){
				int len=nl.getLength();
				Node ch;
				for (int i=0;i<len;i++){
					ch=nl.item(i);
					switch (ch.getNodeType()){
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE:
							txt=ch.getNodeValue();
							empty=false;
							break;
						default:
							return null;
					}
				}
			}
		}catch (NullPointerException e) {}
		// An element without children counts as an empty value, not as an object.
		if (empty) txt=new String();
		if (_debug_) System.err.println("getValue TEXT ["+txt+"]");
		return txt;
	}
	
	// Fills jo from the children of node: attributes first, then each child element as a leaf
	// value, a collection, a map, a record or a nested object. Any throwable stops the loop for
	// this node, is printed with the current property name, and is added to errors; the caller
	// carries on with its own remaining children.
	void generateObject(Node node,Object jo,BeanInfo bi){
		Method wmet;
		String currentProperty = null;
		try {
		if (_debug_) System.err.println("BEGIN GENERATE for:"+node.getNodeName()
									+" on "+jo.getClass().getName()+":"+jo);
		
		// Names already handled; a collection or array consumes all elements of its name in one
		// step, so later siblings with that name are skipped.
		HashMap done=new HashMap();
		// Null unless attributes are being managed; for an NDList they become its properties, for
		// a bean they go to every writer that takes a Properties.
		Properties p=getAttributes(node);
		if (p != null) {
			setAttributes(jo,bi,p);
		}
		NodeList nl=node.getChildNodes();
		String nn=node.getNodeName();
		Node ch=null;
		Node parent=node;

		// The node count is read once; only element children are converted, text and comments are
		// skipped.
		for (int iter=0, numNodes = nl.getLength(); iter < numNodes; iter++) {
			ch = nl.item(iter);
			if (ch.getParentNode() != parent) continue;
			
			String mappedName=null;

			switch (ch.getNodeType()){
		        case Node.ELEMENT_NODE:
					Element el=(Element)ch;
					String ename=el.getTagName();
					mappedName=ename;
					currentProperty = mappedName;
					boolean allMapped=false; 
					// map-all entries are consulted only when no map. entries were configured; a
					// map-all match sets allMapped so the writer is first sought under the mapped
					// name.
					if (maps != null) {
						String wrk=(String)maps.get(ename);
						if (wrk!=null) ename=wrk;
					}
					else if (allMaps != null) {
						String wrk=(String)allMaps.get(ename);
						if (wrk!=null) {
							ename=wrk;
							allMapped=true;
						}
					}
	
					// An element whose name was already consumed as part of a collection is
					// skipped.
					if (done.get(ename)!=null) break;
					if (_debug_) System.err.println("TAG\t"+el.getTagName()+" ename "+ename+":"+
										parent.getNodeName()+" parent:"+ch.getParentNode());
					Class javaClass=null;
					BeanInfo nbi=null;
					boolean arrayArg=false; 
					boolean primArg=false; 
					boolean vectArg=false;
					boolean mapArg=false;
					boolean setArg=false;
					boolean base64=false;
					Class argClass=null;
					wmet=null;
					// With a map-all match the writer for the mapped property is tried first;
					// failing that, the tag's own property is used and allMapped is cleared.
					if (allMapped){
						wmet=getWriteMethod(ename,bi);
					}
					
					if (!allMapped || wmet==null){
						wmet=getWriteMethod(mappedName,bi);
						if (wmet != null) allMapped=false;
					}
					
					// A writer exists, so its single parameter type decides how the element is
					// read.
					if (wmet != null){
						Class [] par=wmet.getParameterTypes();
						argClass=par[0];
						Class specJavaClass=getJavaClass(el);
						// A "JavaClass" comment may narrow the declared type to a subclass, e.g. a
						// List parameter to java.util.LinkedList; an unrelated class is ignored.
						if (specJavaClass != null && argClass.isAssignableFrom(specJavaClass)) {
							argClass = specJavaClass;
						}
						char type=' ';
						// Array parameters are classified by the second character of the JVM class
						// name.
						if (argClass.isArray()){
							arrayArg=true;
							String argClassName=argClass.getName();
							Class component=argClass.getComponentType();
							// For "[Ljava.lang.String;" the type is 'L' and the component class
							// String is used; for "[I" it is 'I', a primitive array.
							type=argClassName.charAt(1);
							if (type=='L'){
								argClass=component;
								argClassName=argClass.getName();
							}
							else if (type=='B') {
								manageAttributes=true;
								p=getAttributes(el);
								manageAttributes=false;
								if (p != null && p.getProperty("content-type")!=null){
									arrayArg=false;
									p.remove("content-type");
									base64=true;
								}
								else primArg=true;
							}
							else {
								primArg=true;
							}
						}
						else {
							// Interfaces are checked by assignability; IndexedRecord and
							// MappedRecord types are kept out of the list and map paths so the
							// Record path below builds them.
							primArg=argClass.isPrimitive();
							if (!primArg){
								vectArg=List.class.isAssignableFrom(argClass)
								 && !argClass.getName().equals("java.lang.Object")
								 && !IndexedRecord.class.isAssignableFrom(argClass);
								mapArg=Map.class.isAssignableFrom(argClass)
								 && !argClass.getName().equals("java.lang.Object")
								 && !MappedRecord.class.isAssignableFrom(argClass);;
								setArg=Set.class.isAssignableFrom(argClass)
								 && !argClass.getName().equals("java.lang.Object");
								// Bean info for the argument type, passed down when a nested
								// object is generated.
								nbi=Introspector.getBeanInfo(argClass);
							}
						}
						javaClass=argClass;
						if (_debug_) System.err.println("Class for "+ename+":"+
									argClass+" primArg:"+primArg+" array:"+arrayArg+" list:"+vectArg +
									" map:"+mapArg + " set:" + setArg + " specJavaClass:"+specJavaClass);
						// Arrays, lists and sets are filled from all matching elements at once and
						// the name is marked done.
						if (arrayArg || vectArg || setArg){
							done.put(ename,"");
							Collection vals=getList(jo,mappedName,bi);
							Node rightNode=parent;
							String rightName=mappedName;
							// Lists and sets read wrapper children named "<tag>-e" inside the
							// element, e.g. <items><items-e>a</items-e></items>; arrays read
							// repeated sibling elements with the tag itself under the parent.
							if (vectArg || setArg){
								rightNode=ch;
								rightName+="-e";
							}
							// A map-all property collects every tag mapped to it; a non-list
							// collection is filled through a temporary ArrayList.
							if (allMapped){
								if (vals instanceof List) getMappedValList((List)vals,rightNode,ename,javaClass);
								else {
									ArrayList mvals=new ArrayList();
									getMappedValList(mvals,rightNode,ename,javaClass);
									vals.addAll(mvals);
								}
							}
							else getValList(vals,rightNode,rightName,javaClass,wmet);
							// Lists and sets are passed as they are; arrays are converted from the
							// collected values first.
							if (vectArg || setArg){
								setObject(jo,mappedName,wmet,vals,p);
							}
							else {
								Object oa=null;
								if (primArg){
									oa=getPrimArray((List)vals,type);
								}
								else {
									oa=getTypedArray((List)vals,javaClass);
								}
								setObject(jo,mappedName,wmet,oa,p);
							}
							break;
						}
						// A Map parameter takes one entry per child element, keyed by tag.
						if (mapArg){
							done.put(ename,"");
							HashMap vals=new HashMap();
							getValMap(vals,ch,javaClass);
							setObject(jo,mappedName,wmet,vals,p);
							break;
						}
					}
					else {
						// Without a writer, only a "JavaClass" comment gives a class; when there
						// is none, javaClass is null, isArray throws, and the catch below falls
						// back to NDList, so unknown nested elements become NDList objects.
						try {
							// If no write methods is found it might be that the property is an array; 
							// let's check. 
								 javaClass=getJavaClass(el);
								if (_debug_ && javaClass!=null) System.err.println("JAVA-CLASS="+
									javaClass.getName()+" array "+javaClass.isArray());
								// An array class from the comment: its values are gathered from
								// the element's children and the array is added to an NDList, Map
								// or List target.
								if (javaClass.isArray()){
			
									String jca=javaClass.getName();
									primArg=true;
									if (jca.charAt(1) == 'L'){
										primArg=false;
										int index=jca.indexOf(';');
										if (index > 0) jca=jca.substring(2,index);
										else jca=jca.substring(2);
										javaClass=Class.forName(jca); 
									}
									ArrayList vals=new ArrayList();
									// Marks done the name that getValList returns, which is the
									// first child element's name because no tag is passed.
									done.put(getValList(vals,el,null,javaClass),"");
									Object oa=null;
									if (primArg){
										oa=getPrimArray(vals,jca.charAt(1));
									}
									else {
										oa=getTypedArray(vals,javaClass);
									}
									if (jo instanceof NDList){
										p=getAttributes(el);
										((NDList)jo).add(new NDEntry(mappedName,oa,p));
									} else if (jo instanceof Map){
										((Map) jo).put(mappedName,oa);
									} else if (jo instanceof List){
										((List) jo).add(oa);
									};
			
									break;
								}
								else if (!javaClass.isPrimitive()) nbi=Introspector.getBeanInfo(javaClass);
						}
						catch(Throwable tc) {
							// Fallback class for an element with no writer and no usable class.
							try {
								javaClass=Class.forName("zenvizo.data.NDList"); 
							}
							catch(ClassNotFoundException e){	}
						}
					}
				
					// Leaf elements, those with text only or no children, are set here and end
					// processing for this child.
					String value=getValue(el);
					p=getAttributes(el);
					if (value != null){
						// A content-type attribute marks the text as base64, when attributes are
						// being collected.
						if (p != null && p.getProperty("content-type") != null){
							base64 = true;
							p.remove("content-type");
						}
						if (_debug_) System.err.println("generateObject:val:["+value+"]");
						if (base64){
							// An empty base64 element sets a null byte array.
							if (value.length() == 0){
								setObject(jo,mappedName,wmet,(byte []) null,p);
							}
							else {
								Base64Decoder b64=new Base64Decoder(value);
								try {
									setObject(jo,mappedName,wmet,b64.processBytes(),p);
								}
								catch(Base64FormatException be) {
									System.err.println(be);
								}
							}
						}
						else 
							setValue(jo,mappedName,wmet,value,argClass,p);
						break;
					}

					try {
						Object njo=null;
						// Record parameters are built from the element's first child element
						// through DelegateRec, then cloned and given metadata.
						if (argClass!=null && Record.class.isAssignableFrom(argClass)) {
							NodeList cnl=ch.getChildNodes();
							Node chch=null;
							for (int loop=0; loop<cnl.getLength(); loop++){
								chch=cnl.item(loop);
								if (chch.getParentNode() == ch
									&& chch.getNodeType() == Node.ELEMENT_NODE) break;
							}
							if (IndexedRecord.class.isAssignableFrom(argClass)){
								DomRecordImpl rec=(DomRecordImpl)DelegateRec.createIndexedRecord(chch);
								rec=(DomRecordImpl) rec.clone();	
								rec.setMetaData(DelegateRec.createMetaData(rec));
								njo=rec;
							} else if (MappedRecord.class.isAssignableFrom(argClass)){
								DomRecordImpl rec=(DomRecordImpl)DelegateRec.createMappedRecord(chch);
								rec=(DomRecordImpl) rec.clone();	
								rec.setMetaData(DelegateRec.createMetaData(rec));
								njo=rec;
							}
						}
						else {
							// Other types need a public no-argument constructor; the new object is
							// filled recursively before it is set on the parent.
							njo=javaClass.newInstance();
							if (_debug_) System.err.println("NEW OBJECT:"+njo.getClass());
							generateObject(el,njo,nbi);
						}
						
						setObject(jo,mappedName,wmet,njo,p);
					} catch (Throwable iex) {
						if (!ignoreErrors){
							if (javaClass == SimpleTimeZone.class) {
								System.err.println("javaClass="+javaClass+" : "+iex.toString());
							}
							else {
								System.err.println("javaClass="+javaClass);
								iex.printStackTrace();
							}
						}
					}
					// Failures building a single child are printed unless ignore-errors is set and
					// do not stop the remaining siblings.
					break;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					String val=ch.getNodeValue();
					// Text between elements is not stored.
					if (val.length() == 0) break;
					if (_debug_) System.err.println("TEXT ["+val+"]");
					break;
				case Node.COMMENT_NODE:
					break;
				default:
					// Node types other than element, text, CDATA and comment end processing of
					// this node through the outer catch.
					System.err.println("Node type non-supporte:"+ch.getNodeType());
					throw new IllegalArgumentException(ch.getNodeName());
			}
    	   }
    	}
		catch(Throwable bigt){
			// The property name being processed when the failure occurred helps locate the bad
			// element.
			System.err.println(bigt+" : "+currentProperty);
			if (!ignoreErrors) bigt.printStackTrace();
			if (errors == null) errors = new ArrayList();
			errors.add(bigt);
		}
		if (_debug_) System.err.println("END GENERATE for:"+node.getNodeName());
}
	
	// NDList targets take the whole Properties; beans receive it through every writer whose first
	// parameter is java.util.Properties, with invocation errors ignored.
	void setAttributes(Object obj,BeanInfo bi,Properties p){
		if (p == null) return;
		if ( obj instanceof NDList) ((NDList)obj).setProperties(p);	
		else {
			if (bi == null) return;
			PropertyDescriptor [] pd=bi.getPropertyDescriptors();
			for (int i=0;i<pd.length;i++){
				Method m=pd[i].getWriteMethod();
				if (m == null) continue;
				Class [] pa=m.getParameterTypes();
				if (pa[0].getName().equals("java.util.Properties")){
					Object [] pars=new Object[1];
					pars[0]=p;
					try {
						m.invoke(obj,pars);
					}
					catch(Throwable e){}
				}
			}	
		}
	}
	
	void setValue(Object obj,String name,Method write,String val,Class arg,Properties p){
		if (_debug_) System.err.println("SET VAL "+obj.getClass().getName()+":"+val+":arg:"+arg+" method:"+write);
		
		// Primitive writers need the text parsed into the matching wrapper, e.g. "42" for an int
		// writer becomes Integer 42.
		if (arg!=null && arg.isPrimitive()){
			String type=arg.getName(); 
			Object [] pa=new Object[1];
			// Blank text leaves the primitive property at its current value.
			if (val.trim().length() == 0) return;

			// A malformed number throws from these calls, outside the try below, and reaches the
			// catch in generateObject.
			if (type.equals("boolean")) pa[0]=Boolean.valueOf(val);
			if (type.equals("byte")) pa[0]=Byte.valueOf(val);
			if (type.equals("char")) pa[0]=new Character(val.charAt(0));
			if (type.equals("short")) pa[0]=Short.valueOf(val);
			if (type.equals("int")) pa[0]=Integer.valueOf(val);
			if (type.equals("long")) pa[0]=Long.valueOf(val);
			if (type.equals("float")) pa[0]=Float.valueOf(val);
			if (type.equals("double")) pa[0]=Double.valueOf(val);
			if (_debug_) System.err.println("SET primitive:"+type+" to:"+pa[0]);
			try {
				write.invoke(obj,pa);
			}
			catch(Throwable t){
				if (!ignoreErrors) t.printStackTrace();
			}
			return;
		}

		// Without a writer, the value is added to an NDList, List or Map target; empty text
		// becomes null, except in a Map where it is stored as "".
		if (write == null){
			if (val.length() == 0) val=null;
			if (obj instanceof NDList) {
				if (name.equals("N-u-l-l")) name=name;
				((NDList)obj).add(new NDEntry(name,val,p));
			}
			else if (obj instanceof List) ((List)obj).add(val);
			else if (obj instanceof Map) {
				if (val==null) val=new String("");
				((Map)obj).put(name,val);
			}
		}
		else {
			Object [] pa=new Object[1];

			// javaLangVal returns the same string object for types it cannot convert; an empty
			// element of such a type is then replaced by a new default instance, e.g. <address/>
			// for an Address writer gives new Address().
			if (arg != null) {
				pa[0]=javaLangVal(val,arg.getName());
				// The identity test relies on javaLangVal returning its argument unchanged.
				if (pa[0] ==  val && val != null 
					&& val.length() == 0 && !arg.equals(Object.class)){
					try{
						pa[0]=arg.newInstance();
					}
					catch(Exception x) {
						if (!ignoreErrors) x.printStackTrace();
						pa[0]=null;
					}
				}
			}
			else pa[0]=val;
			try {
				write.invoke(obj,pa);
			} catch (Throwable e) {
				Throwable t=e;
				// Write failures are reported for every field except "description-bundle", which
				// is reported only in debug mode.
				if (_debug_ || !"description-bundle".equals(name)) {
					System.err.println("XMLJava failed for field '"+name+"' - param is "+(pa[0] == null ? "null" : pa[0].getClass().getName())+" : [ "+pa[0]+" ] - object is "+(obj == null? "null" : obj.getClass().getName())+" : "+t.toString());
				}
				if (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException)t).getTargetException();
				}
				if (_debug_) t.printStackTrace();
			}
		}
	}

	void setObject(Object obj,String name,Method write,Object val,Properties p){
		if (_debug_) System.err.println("SET-OBJECT on "+obj.getClass().getName()+":"+obj
			+" name "+name+" wmet "+write+" val "+val);
		
		// Same fallback as in setValue, also covering Set targets.
		if (write == null){
			if (val instanceof String && (((String)val).length() == 0)) val=null;
			if (obj instanceof NDList) ((NDList)obj).add(new NDEntry(name,val,p));
			else if (obj instanceof List) ((List)obj).add(val);
			else if (obj instanceof Set) ((Set)obj).add(val);
			else if (obj instanceof Map) {
				if (val==null) val=new String("");
				((Map)obj).put(name,val);
			}
		}
		else {
			Object [] pa=new Object[1];
			pa[0]=val;

			try {
				write.invoke(obj,pa);
			} catch (IllegalArgumentException t) {
				// We assume we want to add to the array.
				if (t.getMessage().equals("Argument Type Mismatch")) {
					// When the writer takes an array but got a single value, the value is retried
					// wrapped in a one-element array of its own runtime class; this path runs only
					// when the exception message equals "Argument Type Mismatch".
					Class[] pars = write.getParameterTypes();
					if (pars[0].isArray()) {
						try {
							Object arr = Array.newInstance(val.getClass(),1);
							Array.set(arr,0,val);
							pa[0]=arr;
							write.invoke(obj,pa);
						} catch (Exception ex) {
							if (!ignoreErrors) ex.printStackTrace();
						}
					}
				}
				else if (!ignoreErrors) t.printStackTrace();
			}
			catch(Throwable t){
				if (!ignoreErrors){
					System.err.println(val.getClass().getName());
					t.printStackTrace();
				}
			}
		} 
	}
	
	// Collects values for a map-all property from every source tag mapped to it, e.g. with insc
	// and socialSecurity both mapped to instance-identifier, both tags are read. A "JavaClass"
	// comment on the first element of a tag overrides the element class for that tag. Returns the
	// tag it was given.
	String getMappedValList(List vals,Node node,String tag,Class javaClass){
		Iterator it=allMaps.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry ent=(Map.Entry)it.next();
			if (tag.equals(ent.getValue())){
				String mtag=(String)ent.getKey();
				NodeList nit=((Element)node).getElementsByTagName(mtag);
				if (_debug_) System.err.println("GET_MAPPED_VAL_LIST "+" node "+node.getNodeName()+
					" tag "+tag+" mtag "+mtag+" size "+nit.getLength());
				if (nit.getLength() == 0) continue;
				Node nd = nit.item(0);
				Class specJavaClass=getJavaClass(nd);
				if (specJavaClass != null) javaClass = specJavaClass;
				getValList(vals,node,mtag,javaClass);
			}
		}
		return tag;
	}

	String getValList(Collection vals,Node node,String tag,Class javaClass){
		return getValList(vals,node,tag,javaClass,null);
	}
	
	String getValList(Collection vals,Node node,String tag,Class javaClass,Method met){
		if (_debug_) System.err.println("GET_VAL_LIST "+" node "+node.getNodeName()+
			" tag "+tag+" class "+javaClass+" collection "+vals.getClass().getName());
		NodeList nit=null;

		// A tag matches descendants at any depth, while a null tag takes the node's direct
		// children.
		if (tag != null) {
			nit=((Element)node).getElementsByTagName(tag);
		} else nit=node.getChildNodes();
		int aSize=nit.getLength();
		boolean parentUsed=false;
		// When nothing matches, elements named like the node itself are searched, first under the
		// node and then under its parent.
		if (aSize == 0) {
			if (_debug_) System.err.println("\ttry search with "+node.getNodeName());
			nit=((Element)node).getElementsByTagName(node.getNodeName());
			aSize=nit.getLength();
			if (aSize == 0) {
				if (_debug_) System.err.println("\ttry search on parent "+
						node.getParentNode().getNodeName()+
						" with "+node.getNodeName());
				nit=((Element)node.getParentNode()).getElementsByTagName(node.getNodeName());
				aSize=nit.getLength();
				parentUsed=true;
			}
		}
		// Elements of an Object, List or Set type are typed individually from their own
		// "JavaClass" comments.
		boolean objList=javaClass.getName().equals("java.lang.Object") || List.class.isAssignableFrom(javaClass) 
			|| Set.class.isAssignableFrom(javaClass);
		if (_debug_) System.err.println("GET_VAL_LIST - objList:"+objList+" node "+node.getNodeName()+
			" tag "+tag+" children "+aSize);
		for (int i=0;i<aSize;i++){
			Node nd=nit.item(i);
			// Without the parent search only direct children of node count, so deeper elements
			// with the same tag are excluded.
			if (!parentUsed && nd.getParentNode() != node) continue;
			if (parentUsed && !nd.getNodeName().equals(node.getNodeName())) continue;
		    int t=nd.getNodeType(); 
			if (_debug_) System.err.println("GET_VAL_LIST " + tag +" name:"+nd.getNodeName()+" type "+t);
			if (t == Node.COMMENT_NODE || t == Node.CDATA_SECTION_NODE 
				|| t == Node.TEXT_NODE) continue;

			if (tag==null) tag=nd.getNodeName();
			String val=getValue(nd);

			if (val != null) {
				// The text "N-u-l-l" stands for a null entry.
				if (val.equals("N-u-l-l")) vals.add(null);
				else vals.add(val);
			}
			else {
				try {
					Class jc=javaClass;
					boolean foundClass=false;
					// If we find an object array, we check if there is a JavaElementTypeMeta annotation.
					if (met!=null && Collection.class.isAssignableFrom(jc) && ignoreAnnotations){
						// When the writer's collection parameter carries JavaElementTypeMeta, the
						// class it names types the elements.
						JavaElementTypeMeta jt=met.getAnnotation(JavaElementTypeMeta.class);
						try {
							if (jt!=null) {
								jc=Class.forName(jt.value());
								foundClass=true;
							}
						} catch(Throwable e) {
						}
					}
					if (_debug_) System.err.println("GET_VAL_LIST - javaClass:"+jc+" foundClass "+foundClass);

					// An element without a "JavaClass" comment becomes an NDList filled from its
					// children.
					if (objList && !foundClass) {
						jc=getJavaClass(nd);
						if (_debug_) System.err.println("GET_VAL_LIST - getJavaClass:"+jc);
						if (jc == null) {
							Object o=new NDList();
							generateObject(nd,o,null);
							vals.add(o);
							continue;
						}
						boolean vectArg=List.class.isAssignableFrom(jc);
						boolean setArg=Set.class.isAssignableFrom(jc);
						// A nested array, list or set is filled from the element's own children;
						// for "[Lx.Y;" the element class is x.Y.
						if (jc.isArray() || vectArg  || setArg) {
							boolean primArg=true;
							String jcn=jc.getName();
							if (jcn.charAt(1) == 'L'){
								primArg=false;
								int index=jcn.indexOf(';');
								if (index > 0) jcn=jcn.substring(2,index);
								else jcn=jcn.substring(2);
								jc=Class.forName(jcn); 
							}
							ArrayList subvals=new ArrayList();
							getValList(subvals,nd,null,jc);
							if (vectArg){
								List lst=(List)jc.newInstance();
								lst.addAll(subvals);
								vals.add(lst);
							}
							else if (setArg){
								Set lst = null;
								// The Set interface cannot be instantiated, so HashSet is used for
								// it.
								if (jc.equals(Set.class)) lst = new HashSet();
								else lst=(Set)jc.newInstance();
								lst.addAll(subvals);
								vals.add(lst);
							}
							else {
								Object oa=null;
								if (primArg){
									oa=getPrimArray(subvals,jcn.charAt(1));
								}
								else {
									oa=getTypedArray(subvals,jc);
								}
								vals.add(oa);
							}
							continue;
						}
					}
	
					Object njo=jc.newInstance();
					BeanInfo nbi=Introspector.getBeanInfo(jc);
					generateObject(nd,njo,nbi);
					vals.add(njo);
				} catch (Exception iex) {
					if (!ignoreErrors) iex.printStackTrace();
					vals.add(null);
				}
			}
		}
		// Returns the tag used, which for a null tag is the name of the first element found.
		return tag;
	}

	// Fills vals with one entry per direct child element, keyed by tag: text children give
	// Strings, others give objects of javaClass. For an Object value type the class comes from
	// each element's "JavaClass" comment, or NDList when there is none. A child that fails to
	// build is stored as null.
	void getValMap(Map vals,Node node,Class javaClass){
		NodeList nit=node.getChildNodes();
		int aSize=nit.getLength();
		// Only a declared value type of exactly Object enables per-element class lookup.
		boolean objList=javaClass.getName().equals("java.lang.Object");

		for (int i=0;i<aSize;i++){
			Node nd=nit.item(i);
			if (nd.getParentNode() != node) continue;
			int t=nd.getNodeType(); 
			if (t == Node.COMMENT_NODE || t == Node.CDATA_SECTION_NODE 
				|| t == Node.TEXT_NODE) continue;

			String tag=nd.getNodeName();
			String val=getValue(nd);

			if (val != null) {
				vals.put(tag,val);
			}
			else {
				try{
					Class jc=javaClass;
					if (objList) {
						jc=getJavaClass(nd);
						if (jc == null) {
							Object o=new NDList();
							generateObject(nd,o,null);
							vals.put(tag,o);
							continue;
						}
						// True when jc is List or one of its supertypes, e.g. Collection; such
						// values are rebuilt as a list of jc.
						boolean vectArg=jc.isAssignableFrom(Class.forName("java.util.List"));
						if (jc.isArray() || vectArg) {
							boolean primArg=true;
							String jcn=jc.getName();
							if (jcn.charAt(1) == 'L'){
								primArg=false;
								int index=jcn.indexOf(';');
								if (index > 0) jcn=jcn.substring(2,index);
								else jcn=jcn.substring(2);
								jc=Class.forName(jcn); 
							}
							ArrayList subvals=new ArrayList();
							getValList(subvals,nd,null,jc);
							if (vectArg){
								List lst=(List)jc.newInstance();
								lst.addAll(subvals);
								vals.put(tag,lst);
							}
							else {
								Object oa=null;
								if (primArg){
									oa=getPrimArray(subvals,jcn.charAt(1));
								}
								else {
									oa=getTypedArray(subvals,jc);
								}
								vals.put(tag,oa);
							}
							continue;
						}
					}
	
					Object njo=jc.newInstance();
					BeanInfo nbi=Introspector.getBeanInfo(jc);
					generateObject(nd,njo,nbi);
					vals.put(tag,njo);
		
				} catch (Exception iex) {
					vals.put(tag,null);
				}
			}
		}
	}

	// Builds a primitive array from string values, where type is the JVM code: for vals ["1","2"]
	// and 'I' it returns int[]{1,2}. An unknown code returns null.
	Object getPrimArray(List vals,char type){
		int sz=vals.size();
		if (_debug_) System.err.println("getPrimArray():"+sz+" type:"+type+" "+vals);
		switch(type){
			case 'B': 
				// A byte array takes the bytes of the first value in the platform charset; an
				// empty string gives null.
				String bas=(String)vals.get(0);
				byte[] ya=null;
				if (bas.length() > 0) ya=bas.getBytes();
				return ya;
			case 'C':
				char [] ca=new char[sz];
				// Each char element is the first character of its string.
				for (int j=0;j <sz ;j++) ca[j]=((String) vals.get(j)).charAt(0);
				return ca;
			case 'D': 
				double [] da=new double[sz];
				for (int j=0;j <sz ;j++) da[j]=Double.valueOf((String) vals.get(j)).doubleValue();
				return da;
			case 'F': 
				float [] fa=new float[sz];
				for (int j=0;j <sz ;j++) fa[j]=Float.valueOf((String) vals.get(j)).floatValue();
				return fa;
			case 'I': 
				int [] ia=new int[sz];
				for (int j=0;j <sz ;j++){
					ia[j]=Integer.parseInt((String) vals.get(j));
				}
				return ia;
			case 'J': 
				long [] la=new long[sz];
				for (int j=0;j <sz ;j++) la[j]=Long.parseLong((String) vals.get(j));
				return la;
			case 'S': 
				short [] sa=new short[sz];
				for (int j=0;j <sz ;j++) sa[j]=Short.parseShort((String) vals.get(j));
				return sa;
			case 'Z': 
				boolean [] ba=new boolean[sz];
				for (int j=0;j <sz ;j++) {
					ba[j]=Boolean.valueOf((String) vals.get(j)).booleanValue();
					if (_debug_) System.err.println("\t["+vals.get(j)+"]->"+ba[j]
						+" equals "+"true".equals(vals.get(j)));
				}
				return ba;
			default: return null;
		}
	}
	
	// Turns a list into an array of jclass, converting strings for the wrapper types. For jclass
	// Integer and values ["3",null,"5"] it returns Integer[]{3,null,5}. It returns null when the
	// values do not fit jclass or a conversion fails.
	Object getTypedArray(List val,Class jclass){
		if (_debug_) System.err.println("getTypedArray"+" class "+jclass.getName()+" from ["+val+"] size "+val.size());
		// The first item that is not the null marker gives the stored class; an empty list or one of
		// null markers only counts as text.
		Object first=null;
		for (int i=0;first==null && i<val.size();i++) first=val.get(i);
		if (first==null) first="";
		// Values must be instances of jclass, or strings for a wrapper or String target; strings
		// for a Class target are rejected.
		if (!jclass.isAssignableFrom((first.getClass()))
			&& !(first instanceof String && finalVals.get(jclass.getName()) != null
				&& !jclass.equals(Class.class)))
		{
			if (_debug_) System.err.println("getTypedArray array element class:" + first.getClass().getName() + " and expected class:" + jclass.getName() + " are not the same, returning null");
			return null;
		}
		String className=null;
		String storedClass = first.getClass().getName();
		boolean asString=false;
		
		// Whether the first value is a String decides if later values are parsed or cast.
		if (storedClass.equals("java.lang.String")) asString=true;
		
		if (jclass != null) className=jclass.getName();
		else className=storedClass;
		
		int size=val.size();
		// Only the listed wrapper and String types are converted; for Class, and for any other
		// type, the generic array below is used.
		if (finalVals.get(className) != null) {
			try {
				if (className.equals("java.lang.String")){
					String [] o=new String [size];
					for (int i=0;i<size;i++) o[i]=(String)val.get(i);
					return o;
				}
				if (className.equals("java.lang.Double")){
					Double [] o=new Double [size];
					for (int i=0;i<size;i++) {
						if (asString && val.get(i)!=null) o[i]=new Double((String)val.get(i));
						else o[i]=(Double)val.get(i);
					}
					return o;
				}
				if (className.equals("java.lang.Float")){
					Float [] o=new Float [size];
					for (int i=0;i<size;i++) {
						if (asString && val.get(i)!=null) o[i]=new Float((String)val.get(i));
						else o[i]=(Float)val.get(i);
					}
					return o;
				}
				if (className.equals("java.lang.Integer")){
					Integer [] o=new Integer [size];
					for (int i=0;i<size;i++) {
						if (asString && val.get(i)!=null) o[i]=new Integer((String)val.get(i));
						else o[i]=(Integer)val.get(i);
					}
					return o;
				}
				if (className.equals("java.lang.Long")){
					Long [] o=new Long [size];
					for (int i=0;i<size;i++){
						if (asString && val.get(i)!=null) o[i]=new Long((String)val.get(i));
						else o[i]=(Long)val.get(i);
					}
					return o;
				}
				if (className.equals("java.lang.Boolean")){
					Boolean [] o=new Boolean[size];
					for (int i=0;i<size;i++) {
						if (asString && val.get(i)!=null) o[i]=new Boolean((String)val.get(i));
						else o[i]=(Boolean)val.get(i);
					}
					return o;
				}
				if (className.equals("java.lang.Byte")){
					Byte [] o=new Byte [size];
					for (int i=0;i<size;i++) {
						if (asString && val.get(i)!=null) o[i]=new Byte((String)val.get(i));
						else o[i]=(Byte)val.get(i);
					}
					return o;
				}
				if (className.equals("java.lang.Character")){
					Character [] o=new Character [size];
					for (int i=0;i<size;i++) {
						if (asString && val.get(i)!=null) o[i]=new Character(((String)val.get(i)).charAt(0));
						else o[i]=(Character)val.get(i);
					}
					return o;
				}
				if (className.equals("java.lang.Short")){
					Short [] o=new Short [size];
					for (int i=0;i<size;i++) {
						if (asString && val.get(i)!=null) o[i]=new Short((String)val.get(i));
						else o[i]=(Short)val.get(i);
					}
					return o;
				}
			}
			catch(Throwable t){
				return null;
			}
		}

		// Generic path: the list is copied into a new array of jclass.
		Object o=Array.newInstance(jclass,size);
		
        return val.toArray((Object []) o);
   }
	
	// Converts element text to a value of className. Wrapper and String types are parsed and
	// return null when parsing fails. Date text goes through ISOTime and File text becomes a File.
	// Any other class gets the same string back, which setValue relies on.
	Object javaLangVal(String val,String className){
		if (_debug_) System.err.println("javaLangVal("+val+","+className+")");
		if (finalVals.get(className) != null){
			try{
				if (className.equals("java.lang.String"))
					return val;
				if (className.equals("java.lang.Double"))
					return new Double(val);
				if (className.equals("java.lang.Float"))
					return new Float(val);
				if (className.equals("java.lang.Integer"))
					return new Integer(val);
				if (className.equals("java.lang.Long"))
					return new Long(val);
				if (className.equals("java.lang.Boolean"))
					return new Boolean(val);
				if (className.equals("java.lang.Byte"))
					return new Byte(val);
				if (className.equals("java.lang.Character"))
					return new Character(val.charAt(0));
				if (className.equals("java.lang.Short"))
					return new Short(val);
				// Both "java.lang.String" and "class java.lang.String" resolve to String.class.
				if (className.equals("java.lang.Class")){
					if (val.startsWith("class ")) val = val.substring(6);
					return Class.forName(val);
				}
				return val;
			}
			catch(Throwable t){
				return null;
			}
		}
		else if (className.equals("java.util.Date")){
			// Date text that ISOTime cannot convert is returned as the plain string.
			Object ret = new ISOTime().convert(val);
			if (ret != null) return ret;
		} else if (className.equals("java.io.File")) {
			return new File(val);
		}
		return val;
	}
	
	// Collects an element's attributes as name/value pairs when attributes are being managed;
	// returns null when off or when there are none.
	Properties getAttributes(Node node){
		if (!manageAttributes) return null;
		NamedNodeMap attrs=node.getAttributes();
		int len = attrs != null ? attrs.getLength() : 0;
		if (len != 0){
			Properties p=new Properties();
			for (int i=0;i<len;i++){
				Attr at=(Attr)attrs.item(i);
				p.put(at.getName(),at.getValue());
			}
		return p;
		}
		
		return null;
	}
	
	// Scans direct children for a "JavaClass" comment and loads the class it names. A name
	// starting with '[' is an array: "[Lx.Y;" gives an array of x.Y and "[I" gives int[]. An
	// unloadable class returns null after a message, and so does an element with no such comment.
	Class getJavaClass(Node node){
		NodeList nl=node.getChildNodes();
		int len=nl.getLength();
		Node child=null;

		for (int i=0;i<len;i++){
			child=nl.item(i);
			if (_debug_) System.err.println("\tget-java-class node "+child.getNodeName()+
				" mark "+javaClassMark);
			try{
				if (child != null && child instanceof Comment){
					String cm=((Comment)child).getData();
					if (_debug_) System.err.println("\t\tget-java-class "+cm+" startsWith "
							+cm.startsWith(javaClassMark));
					// The mark must open the comment text exactly, with no leading space.
					if (cm.startsWith(javaClassMark)) {
						cm=cm.substring(javaClassMark.length());
						// An array code not in the list below yields null.
						if (cm.charAt(0) == '['){
							switch (cm.charAt(1)){
								case 'L':
									int index=cm.indexOf(';');
									if (index > 0) cm=cm.substring(2,index);
									else cm=cm.substring(2);
									return Array.newInstance(Class.forName(cm),0).getClass();
								case 'B': return new byte [0].getClass();
								case 'C': return new char [0].getClass();
								case 'D': return new double [0].getClass();
								case 'F': return new float [0].getClass();
								case 'I': return new int [0].getClass();
								case 'J': return new long [0].getClass();
								case 'S': return new short [0].getClass();
								case 'Z': return new boolean [0].getClass();
							}
							return null;
						}
						return Class.forName(cm);
					}
				}
			}
			catch(ClassNotFoundException e) {
				System.err.println("get-java-class "+e);
				return null;
			}
			catch(ClassCastException e){
				System.err.println("get-java-class "+e);
				continue;
			}
		}
		return null;
	}
   
	// Finds the writer for the bean property named after the tag, e.g. "first-name" becomes
	// property firstName; it returns null when there is no such property, when the property has no
	// writer, or when introspection fails.
	Method getWriteMethod(String name,BeanInfo bi){
			String jname=toJavaEncodingName(name, false);
			try{
				PropertyDescriptor [] pd=bi.getPropertyDescriptors();
				for (int i=0;i<pd.length;i++){
					if (pd[i].getName().equals(jname)){
						Method mt = pd[i].getWriteMethod();
						if (_debug_) System.err.println("WriteMethod for:"+jname+":"+mt);
						return mt;
					}
				}
			}
			catch(Throwable e){}
			if (_debug_) System.err.println("WriteMethod for:"+jname+":null");
			return null;
	}

	// Returns the collection that values for a list or set property are added to: the one returned
	// by the getter if it is a collection, otherwise a new instance of the property type. Any
	// failure gives a new ArrayList.
	Collection getList(Object bean,String name,BeanInfo bi){
		Collection list=null;
		
		String jname=toJavaEncodingName(name, false);
		
		if (_debug_) System.err.println("getList on "+bean+" name "+name);
		
		try {
			// The class is loaded by name; when it is absent, the catch returns a plain ArrayList.
			Class pojo = Class.forName("zenvizo.im.pojo.PojoBase");
			if (!pojo.isAssignableFrom(bean.getClass())){
				PropertyDescriptor [] pd=bi.getPropertyDescriptors();
				for (int i=0;i<pd.length;i++){
					if (pd[i].getName().equals(jname)){
						Method mt = pd[i].getReadMethod();
						if (_debug_) System.err.println("GetList ReadMethod for:"+jname+":"+mt);
						Object ol=mt.invoke(bean,(Object[])null);
						if (_debug_) {
							System.err.print("GetList found:"+ol);
							if (ol != null) System.err.println(" class "+ol.getClass().getName());
							else System.err.println();
						}
						// An existing collection is reused, so its current contents stay and new
						// values are appended.
						if (ol != null && ol instanceof Collection){
							list=(Collection)ol;
						} else {
							list=(Collection)pd[i].getPropertyType().newInstance();
						}
						return list;
					}
				}
				// A bean without the named property gets a fresh ArrayList.
				return new ArrayList();
			}
		} catch(Throwable x) {
			return new ArrayList();
		}
		
		try {
			PropertyDescriptor [] pd=bi.getPropertyDescriptors();
			for (int i=0;i<pd.length;i++){
				if (pd[i].getName().equals(jname)){
					Method mt = pd[i].getReadMethod();
					if (_debug_) System.err.println("ReadMethod for:"+jname+":"+mt);
					
					Object ol=mt.invoke(bean,(Object[])null);
					if (ol != null && ol instanceof Collection) {
						list=(Collection)ol;
						if (list != null) return list;
					}
					else {
						return (Collection) pd[i].getPropertyType().newInstance();
					}	
	
					String cn=bean.getClass().getName();
					int dot=cn.lastIndexOf(".");
					cn=cn.substring((dot+1));
					cn=Character.toLowerCase(cn.charAt(0))+cn.substring(1);
					Class clazz=Class.forName("zenvizo.im.util.BidirectionalList");
					Class[] args={Object.class,String.class};
	
					Constructor con=clazz.getDeclaredConstructor(args);
					Object[] pars={bean,cn};
					list=(List)con.newInstance(pars);
				}
			}
		}catch (Throwable t){
			if (!ignoreErrors) t.printStackTrace();
		}

		if (list == null) {
			if (_debug_) System.err.println("List for:"+bean.getClass().getName()+
													" "+jname+":null");
			return new ArrayList();
		}
		return list;
	}
	
	Set getSet(Object bean,String name,BeanInfo bi){
		return new HashSet();
	}
	
	// Converts a hyphenated tag to Java naming: each hyphen is dropped and the next character
	// upper-cased, e.g. "first-name" gives "firstName". With className set the first character is
	// also upper-cased, e.g. "my-bean" gives "MyBean".
	String toJavaEncodingName(String tag, boolean className) {
		int len = tag.length();
		StringBuffer sb = new StringBuffer(len);
		boolean changed = false;
		for (int i=0; i<len; i++){
			if (i == 0 && className) {
				sb.append(Character.toUpperCase(tag.charAt(i)));
			}
			else if (changed){
				changed=false;
				sb.append(Character.toUpperCase(tag.charAt(i)));
			}
			else if (tag.charAt(i)=='-'){
				changed=true;
			}
			else {
				sb.append(tag.charAt(i));
			}
		}
		return sb.toString();
	}
	
	// Formats the last document's doctype as PUBLIC "pub" "sys" or just "sys"; it returns null
	// when both ids are missing, when there is no doctype, or before any parse.
	public String getDoctype(){
		try {
			DocumentType dtd=document.getDoctype();
			String sys=dtd.getSystemId();
			String pub=dtd.getPublicId();
			if (sys == null && pub == null) return null;
			else {
				StringBuffer sb=new StringBuffer();
				if (pub != null){
					sb.append("PUBLIC \"");
					sb.append(pub).append('"');
					if (sys != null) sb.append(' ');
				}
			
				if (sys != null) sb.append('"').append(sys).append('"');
				return sb.toString();
			}
		}
		catch(Exception e){
			return null;
		}
		
	}

	public void setDebug(boolean b){
		_debug_=b;
	}
	
	// Iterator over throwables recorded by generateObject, or null when none has been recorded.
	public Iterator errors(){
		try {
			return errors.iterator();
		} catch(Exception e){
			return null;
		}
	}
	
	// A non-empty root "version" attribute is passed as a String to a specificationVersion writer,
	// if the target has one; failures are ignored.
	void setSpecVersion(Element root,Object target){
		String sv=root.getAttribute("version");
		if (sv == null || sv.length() == 0) return;

		try {
			BeanInfo bi=Introspector.getBeanInfo(target.getClass());
			PropertyDescriptor [] pd=bi.getPropertyDescriptors();
			for (int i=0;i<pd.length;i++){
				if (pd[i].getName().equals("specificationVersion")){
					Method mt = pd[i].getWriteMethod();
					if (mt == null) return;
					Object[] pars=new Object[1];
					pars[0]=sv;
					mt.invoke(target,pars);
					return;
				}
			}
		}catch(Throwable e){
			return;
		}
	}
	
	// Converts the file named by the first argument, into a new instance of the class named by the
	// second when one is given, prints the result and serializes it back with JavaXML. The format
	// calls register lookup packages, keep comments so "JavaClass" hints are read, and map two
	// tags to one property.
	public static void main(String [] args) throws Exception{
		XMLJava conv=new XMLJava();
		conv._debug_=true;
		conv.setFormat("package.1=zenvizo.server.deploy");
		conv.setFormat("package.2=zenvizo.server.deploy.runtime");
		conv.setFormat("package.3=zenvizo.adt");
		conv.setFormat("package.4=zenvizo.adt.assembler");
		conv.setFormat("package.5=zenvizo.im.pojo");
		conv.setFormat("package.6=zenvizo.port.dmp");
		conv.setFormat("ignore-comments=false");
		conv.setFormat("map-all.socialSecurity=instance-identifier");
		conv.setFormat("map-all.insc=instance-identifier");
		
		Object out;
		if (args.length == 1){
			out=conv.convert(FileContent.getContent(args[0]));
			System.err.println("Parse ok in "+out);
			System.err.println(out);
			conv._debug_=false;
			System.err.println((new JavaXML()).convert(out));
		} else {
			Object output=Class.forName(args[1]).newInstance();
			out=conv.convert(FileContent.getContent(args[0]),output);
			System.err.println(out);
			System.err.println((new JavaXML()).convert(out));
		}
	}
	
}
