/*
 * Turns a Java object graph or an NDList into XML text in two passes: a convert method first
 * builds an empty DOM Document, then a recursive family of generate methods fills it, and toXML
 * finally prints the tree into a StringBuffer. The generate methods pick a layout from the value's
 * runtime kind: array, NDList, DOM record, Map, Set, List, simple value, or a bean read through
 * introspection. Options parsed by setFormat are kept in instance fields and steer every stage,
 * from element naming and exclusion to indentation, header, DTD or XSD, and CDATA. Cycle detection
 * passes a path string of the objects above the current one down each call. The indentation depth
 * toRight is instance state changed while printing, so conversions on one instance share it.
 */
package zenvizo.convert;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.util.ClassVersion;
import zenvizo.util.MimeType;
import zenvizo.util.XmlTransient;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The converter accepts any Object or an NDList and produces a String; on the Object path, a mime
 * subtype of x-dom returns the built Document instead of text.
 */
@ClassVersion(date={"15/12/2009","13/04/2010","02/02/2011","02/02/2012","05/06/2012","19/09/2016","04/04/2017","21/06/1018","29/08/2018","29/11/2018","15/10/2020"},
reason={"normalize() converts to HTML all special characters as accents...",
"setFormat() added date-time=iso to covert to iso format as for pojo","Added processing of BigInteger, BigDecimal and null char",
"Added generate-transient format","Added use-cdata if a value needs normalisation","generateArray() for [B the value and the ase64 ttribute were set on the parent. Fixed generateDomRecord() for meta data attributes.",
"generate all DomElement attributes even if they're empty","Added xml-version format which defaults to 1.0","Added use-cdata-nl option (uses CDATA if \n detected)",
"The chars < 32 in the nodes values were not escaped","system.err.println(e) conditionned by debug"
})
public  /*@zenvizo2.binding:component*/ class JavaXML  extends AbstractConverter  implements     Converter
{

  // Input types registered with setAccepted by both constructors.
  static  final     String[]    inType     ={"java.lang.Object", "zenvizo.data.NDList"} ;
  static  final     String[]    outType    ={"java.lang.String"} ;
  // Output mime types registered with setAccepted by both constructors.
  static final String[]  outMime={"application/xml","text/xml"} ;
  
  
     // Entries have the form class.property. Each Object conversion passes them to addExclude,
     // which splits at the last dot; for example, "java.util.LinkedList.first" hides the property
     // first only for that class.
     static final    String[]	 screenField={"zenvizo.connector.ScreenField.dim",
                                             "zenvizo.connector.ScreenField.bold",
                                             "zenvizo.connector.ScreenField.blink",
                                             "zenvizo.connector.ScreenField.printable",
                                             "zenvizo.connector.ScreenField.signed",
                                             "zenvizo.connector.ScreenField.transmitable",
                                             "zenvizo.connector.ScreenField.graphic",
                                             "zenvizo.connector.ScreenField.repeatable",
                                             "zenvizo.connector.ScreenField.writable",
                                             "zenvizo.connector.ScreenField.readable",
                                             "zenvizo.connector.ScreenField.protected",
                                             "zenvizo.connector.ScreenField.modified",
                                             "zenvizo.connector.ScreenField.bright",
                                             "zenvizo.connector.ScreenField.autoSkip",
                                             "zenvizo.connector.ScreenField.doubleWidth",
                                             "zenvizo.connector.ScreenField.doubleHeight",
                                             "zenvizo.connector.ScreenField.mandatory",
                                             "zenvizo.connector.ScreenField.reverse",
                                             "zenvizo.connector.ScreenField.numeric",
                                             "zenvizo.connector.ScreenField.invisible",
                                             "zenvizo.connector.ScreenField.underline",
                                             "zenvizo.connector.ScreenField.blocking",
                                             "zenvizo.connector.ScreenField.full",
                                             "zenvizo.connector.ScreenField.BGColor",
                                             "zenvizo.connector.TerminalIndexedRecord.embededMetaData",
                                             "zenvizo.connector.TerminalIndexedRecord.empty",
                                             "java.util.ArrayList.empty",
                                             "java.util.LinkedList.last",
                                             "java.util.LinkedList.first"
                                             } ;
     // When set, names both the root element and the DOCTYPE, instead of the name taken from the
     // input's name or class.
     String rootName=null;                                       
     // Bean property renames collected from "map." keys, looked up by the introspected property
     // name before any exclusion test.
     HashMap            maps ;
     // Filled from "map-all." keys and looked up by the lower-cased, hyphenated simple class name
     // of an array item or property value; a hit makes that name the element tag instead of the
     // property or array tag.
     HashMap        allMaps ;
     // Maps a class name, or " " for every class, to an ArrayList of names; when present, only
     // listed names are written.
     HashMap        visible ;
     // Same layout as visible, but listed names are skipped; it keeps growing across conversions
     // until resetExclude.
     HashMap        exclude ;
     // When true, the static XMLSerializableClass field is not read, so the real class name is
     // used; once set from a mime parameter, nothing here clears it.
     boolean    ignoreXMLSer=false;
// Turns on trace output to System.err.
public boolean _debug_ = false ;

    // When true, the header is omitted, entity references are expanded into their children, and CR
    // and LF are written as numeric references.
    boolean canonical ;
    // Cleared when the dtd option names an external id or literal text, which removes
    // standalone="yes" from the header.
    boolean standalone = true;

    // One indentation unit of indent spaces; null turns off per-level indentation.
    String 		tab = null ;
    // When false, element names go through toXMLEncodingName and are lower-cased.
    boolean allowJavaEncodingName=true ;
    boolean isoDateTime=false ;
    String xmlVersion="1.0" ;
    boolean xmlHeader=true ;
    // Written only into the XML declaration; the result is a Java String, so no byte encoding
    // happens here.
    String  encoding="ISO-8859-1" ;
    boolean generateAll=false ;
    boolean generateTransient=false ;
    // Controls all newline and indentation handling in toXML; setFormat turns it off for a zero or
    // negative indent.
    boolean format=true ;
    boolean newLine=true ;
    int     indent=1 ;
    int     initialIndent=0 ;
    // Spaces put in front of every line, built from initial-indent.
    String  initialTab = "" ;
    // When true, elements with no child nodes print as a self-closing "/>" tag.
    boolean condensed = false ;
    // When true, each attribute after the first goes on its own line, padded to start under the
    // first one.
    boolean alignParams=false ;
    // When true, "JavaClass" comments recording runtime class names are added to the tree.
    boolean addComments=true ;
    // Current nesting depth used by toXML: it rises on entering a non-root element or comment and
    // falls on leaving, so the root prints at depth 0.
    int   toRight = 0;
    // Text printed after the XML declaration; set directly by a "<!" dtd option or built during
    // conversion.
    String dtd ;
    String dtdFormat ;
    // xsdFormat is appended as is to the root start tag, and while it is set both standalone="yes"
    // and the DTD are left out.
    String xsd ;
    String xsdFormat ;
    // When set, toXML writes an element's children in the order of its DTD content model.
    DTDContent dtdContent ;
    // When true, text and attribute values are written with no escaping or CDATA.
    boolean allowNoNormalize ;
    // Turns on cycle detection that compares class name and identity hash along the current path.
    boolean checkCircular ;
    // Stricter cycle detection that compares class name only along the current path.
    boolean checkStrictCircular ;
    // Wraps text in CDATA whenever escaping would change it.
    boolean useCdata;
    // Also wraps text in CDATA when it contains a newline.
    boolean useCdata4nl ;
    
    
    // Exact class names whose instances become a text node via toString; only the presence of a
    // key matters.
    static HashMap        finalVals ;
    // DOM record attribute names that are dropped from output and do not by themselves make an
    // element worth writing.
    static HashMap        domInternalAtts ;
	static  final     String[]    fvn={"java.lang.String", "java.lang.Double", "java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean",
	"java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Class", "org.apache.axis.types.UnsignedInt",
        "org.apache.axis.types.UnsignedShort", "org.apache.axis.types.UnsignedLong",
        "org.apache.axis.types.UnsignedByte", "org.apache.axis.types.Time"}	;
	static  final     String[]    dia={"assembler","extractor","formatter","parser","padding","javaType",
	"record-position","record-length","xmlns:xi","xmlns:xsi","length","position","justify","touched","indent","noxml"} ;
	
	
        static {
          // Builds the two lookup tables once per class load; each value is "", since callers only
          // test for a non-null get.
          finalVals = new HashMap() ;
          for(int i=0;i<fvn.length;i++)finalVals.put(fvn[i],"") ;
          domInternalAtts=new HashMap() ;
          for(int i=0;i<dia.length;i++)domInternalAtts.put(dia[i],"") ;
        }
     

  // Registers the accepted types and mime types; the root name then comes from the input.
  public JavaXML(){
    super() ;
    setAccepted("in","type",inType) ;
    setAccepted("out","type",outType) ;
    setAccepted("out","mime",outMime) ;
  }

  // Same as the default constructor, but fixes the root and DOCTYPE name.
  public     JavaXML(String name){
    super() ;
    setAccepted("in","type",inType) ;
    setAccepted("out","type",outType) ;
    setAccepted("out","mime",outMime) ;
    rootName = name ;
  }
  
  @Override
  public void setFormat(String f){
          // Unknown keys are ignored. For most true/false keys any other value leaves the field
          // unchanged, but allow-unnormalize, check-circular, check-strict-circular, use-cdata and
          // use-cdata-nl treat anything other than true as false.
          Properties p = NDList.ParseProperties(f) ;
          for(Enumeration e=p.keys();e.hasMoreElements();){
            String key=(String)e.nextElement() ;
            if(key.equals("allow-java-encodings")){
               if(p.getProperty(key).equals("true"))allowJavaEncodingName=true ;
               else if(p.getProperty(key).equals("false"))allowJavaEncodingName=false ;
            } else if(key.equals("generate-all")){
               if(p.getProperty(key).equals("true"))generateAll=true ;
               else if(p.getProperty(key).equals("false"))generateAll=false ;
            } else if(key.equals("generate-transient")){
               if(p.getProperty(key).equals("true"))generateTransient=true ;
               else if(p.getProperty(key).equals("false"))generateTransient=false ;
            } else if(key.equals("new-line")){
               // new-line can only be switched off here.
               if(p.getProperty(key).equals("false"))newLine=false ;
            } else if(key.equals("indent")){
               // An unparsable value keeps the previous indent before the sign test below.
               try{
                 indent=Integer.parseInt(p.getProperty(key)) ;
               } catch(Exception e1){
               }
               // For example, indent=0 sets format to false, so tab ends up null and no newlines
               // or indentation are printed.
               if(indent <= 0){
                 indent = 0 ;
                 format=false ;
               } else {
                 format=true ;
               }
            } else if(key.equals("initial-indent")){
               try{
                 // An unparsable value keeps the previous initialIndent.
                 initialIndent=Integer.parseInt(p.getProperty(key)) ;
               } catch(Exception e1){
               }
               // A value of 3 gives an initialTab of three spaces and sets format back to true,
               // even if an indent key turned it off. Which setting wins depends on the order keys
               // come out of the Properties table.
               if(initialIndent < 0){
                 initialIndent = 0 ;
                 format=false ;
               } else {
                 format=true ;
                 StringBuilder isb = new StringBuilder() ;
                 for(int ii=0;ii<initialIndent;ii++)isb.append(' ') ;
                 initialTab = isb.toString() ;
               }
            } else if(key.equals("dtd")){
               // Four forms are accepted: false, internal, an external id that starts with SYSTEM
               // or PUBLIC, or literal markup that starts with "<!".
               dtdFormat=p.getProperty(key) ;
               if(dtdFormat.equals("false")){
                 dtdFormat=null ;
                 dtd=null ;
               } else if(dtdFormat.equals("internal")){
               } else if(dtdFormat.startsWith("SYSTEM ") || dtdFormat.startsWith("PUBLIC ")){
                // The DOCTYPE line for an external id is only assembled at conversion time, once
                // the root name is known.
                standalone = false ;
               } else if(dtdFormat.startsWith("<!")){
                standalone=false ;
                dtd=dtdFormat ;
               } else throw new IllegalArgumentException("dtd="+dtdFormat) ;
            } else if(key.equals("class-comments")){
              if(p.getProperty(key).equals("true"))addComments=true ;
              else if(p.getProperty(key).equals("false"))addComments=false ;
            } else if(key.startsWith("map.")){
              if(maps == null)maps = new HashMap() ;
              // The key text after "map." is the property name and the value is the name written
              // instead.
              maps.put(key.substring("map.".length()),p.get(key)) ;
            } else if(key.equals("xml-header")){
              if(p.getProperty(key).equals("true"))xmlHeader=true ;
              else if(p.getProperty(key).equals("false"))xmlHeader=false ;
            } else if(key.equals("encoding")){
              encoding = p.getProperty(key) ;
            } else if(key.equals("condensed")){
              if(p.getProperty(key).equals("true"))condensed=true ;
              else if(p.getProperty(key).equals("false"))condensed=false ;
            } else if(key.equals("align-param")){
              if(p.getProperty(key).equals("true"))alignParams=true ;
              else if(p.getProperty(key).equals("false"))alignParams=false ;
            } else if(key.equals("exclude")){
              // One class.property entry per call, added on top of earlier exclusions.
              addExclude(p.getProperty(key)) ;
            } else if(key.equals("xsd")){
              // Any value other than false is later inserted as is into the root start tag.
              xsdFormat = p.getProperty(key) ;
              if(xsdFormat.equals("false")){
                 xsdFormat=null ;
                 xsd=null ;
               }
            } else if(key.startsWith("map-all.")){
              if(allMaps == null)allMaps = new HashMap() ;
              // The key text after "map-all." is the lower-cased, hyphenated simple class name to
              // look for.
              allMaps.put(key.substring("map-all.".length()),p.get(key)) ;
            } else if(key.equals("allow-unnormalize")){
              if(p.getProperty(key).equals("true"))allowNoNormalize=true ;
              else allowNoNormalize=false ;
            } else if(key.equals("check-circular")){
              if(p.getProperty(key).equals("true"))checkCircular=true ;
              else checkCircular=false ;
            } else if(key.equals("check-strict-circular")){
              if(p.getProperty(key).equals("true"))checkStrictCircular=true ;
              else checkStrictCircular=false ;
            } else if(key.equals("date-time")){
              // date-time can only switch ISO dates on.
              if(p.getProperty(key).equals("iso"))isoDateTime=true ;
            } else if(key.equals("use-cdata")){
              if(p.getProperty(key).equals("true"))useCdata=true ;
              else useCdata=false ;
            } else if(key.equals("use-cdata-nl")){
              if(p.getProperty(key).equals("true"))useCdata4nl=true ;
              else useCdata4nl=false ;
            } else if(key.equals("xml-version")){
              xmlVersion=p.getProperty(key) ;
            }
          }
          // Rebuilt after every key is read, so indent and initial-indent can come in any order;
          // for example, indent=4 gives a tab of four spaces and resets the depth to 0.
          if(format && indent > 0){
           StringBuffer stab=new StringBuffer();
           for(int i=0;i<indent;i++)stab.append(' ');
           tab = stab.toString() ;
           toRight=0 ;
         } else tab=null ;
  }
  
  // Reports whether elements are written even for null values and empty arrays.
  public boolean isGenerateAll(){
     return generateAll ;
  }
  
  public void setGenerateAll(boolean b){
    // Goes through setFormat only when the value changes, which also recomputes the tab.
    if(b != generateAll)setFormat("generate-all="+Boolean.toString(b)) ;
  }

  // Drops every exclusion, including the screenField entries added during earlier conversions.
  void resetExclude(){
    exclude = null ;
  }
  
  // Splits the entry at its last dot and records it in exclude.
  void addExclude(String what){
    if(exclude == null)exclude = new HashMap() ;
    if(_debug_)System.err.println("EXL "+what) ;
    addConstraint(exclude,what);
  }
  
  // Drops every visibility restriction.
  void resetVisible(){
    visible = null ;
  }
  
  // Splits the entry at its last dot and records it in visible.
  void addVisible(String what){
    if(visible == null)visible = new HashMap() ;
    addConstraint(visible,what);
  }
  
  // For example, "java.util.ArrayList.empty" files "empty" under the key "java.util.ArrayList",
  // while "price" with no dot is filed under " " and applies to every class. A repeated name is
  // not added again.
  private void addConstraint(HashMap tbl,String what){
    String cn=" " ;
    String val=what;
    int ind = what.lastIndexOf('.');
    if(ind != -1){
      cn = what.substring(0,ind) ;
      val = what.substring(ind+1) ;
    }
    java.util.ArrayList vals = (java.util.ArrayList)tbl.get(cn) ;
    if(vals == null){
      vals = new java.util.ArrayList() ;
      vals.add(val) ;
      tbl.put(cn,vals) ;
    } else if(! vals.contains(val))vals.add(val);
  
  }
  
  // Looks first under the class name, then under the " " key that applies to every class; a null
  // table never matches.
  private boolean hasConstraint(HashMap tbl,String cn,String what){
    if(tbl != null){
      java.util.ArrayList constr = (java.util.ArrayList)tbl.get(cn) ;
      if(constr != null && constr.contains(what))return true ;
      constr = (java.util.ArrayList)tbl.get(" ") ;
      if(constr != null && constr.contains(what))return true ;
    }
   return false;
  }
  
  /*@zenvizo2.binding:interface*/Object convert(NDList in,
        String mi, Object oo, String mimeout){
   // The depth and tab are rebuilt on every call, because toRight keeps its value from the
   // previous conversion on this instance.
   if(format && indent > 0){
           StringBuffer stab=new StringBuffer();
           for(int i=0;i<indent;i++)stab.append(' ');
           tab = stab.toString() ;
           toRight=0 ;
         } else tab=null ;
	// The builder is used only to create an empty Document; the parsing flags have no effect on a
	// tree built in memory.
	DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance() ;
	factory.setNamespaceAware(true);
	factory.setIgnoringComments(true);
	factory.setCoalescing(true);
	Document doc=null ;
	
	try {
		DocumentBuilder parser=factory.newDocumentBuilder();
		doc=parser.newDocument();
		
	} catch(Exception x){
		// A failure to configure the builder is reported as an IllegalArgumentException that
		// carries the cause's text.
		throw new IllegalArgumentException(x.toString()) ;
	}
       	 // Starts the cycle path with the list itself; it is null when no cycle check is on.
       	 String refs=addProcessed(in,null)   ;        
         // Passing the Document as parent makes the list's element the document element, named
         // after the list or "ZenvizoData".
         generateXML(in,doc,doc,null,refs);        
         // Cleared so NDList output keeps its natural child order.
         dtdContent=null ;
         if(dtdFormat != null){
           if(dtdFormat.equals("internal")){
             // JavaDTD derives the DTD text from the same list, and toXML prints it after the XML
             // declaration.
             JavaDTD dtdConv = new JavaDTD() ;
             dtd = (String)dtdConv.convert(in,null);
           } else if(dtdFormat.startsWith("SYSTEM ") || dtdFormat.startsWith("PUBLIC ")){
            // The name is chosen in this order: rootName, then the list's name, then
            // "ZenvizoData".
            String name=null ;
            if(rootName != null){
              name = rootName ;
            } else if(in.getName() != null){
              name = in.getName() ;
            } else name = "ZenvizoData" ;
            StringBuffer sbDtd = new StringBuffer() ;
            sbDtd.append("<!DOCTYPE ") ;
            if(!allowJavaEncodingName){
              name = toXMLEncodingName(name).toLowerCase() ;
            }
            // For example, a root named Order with dtd=SYSTEM "order.dtd" gives <!DOCTYPE Order
            // SYSTEM "order.dtd">.
            sbDtd.append(name).append(' ').append(dtdFormat).append('>') ;
            dtd=sbDtd.toString() ;
          }
         }
	StringBuffer sb = new StringBuffer();
        // Prints the finished tree with the current format settings.
        toXML(doc,sb);
        return sb.toString();
    }

/*@zenvizo2.binding:interface*/@Override
public Object convert(Object in,Object oo){
    // Uses application/xml as the output mime type, so text is always returned.
    return convert(in,null,oo,"application/xml") ;
    }
/*@zenvizo2.binding:interface*/@Override
public Object convert(Object in,
        String mi, Object oo, String mimeout){
    // A null input is rejected before any state changes.
    if(in == null)throw new NullPointerException("input") ;
   if(format && indent > 0){
           StringBuffer stab=new StringBuffer();
           for(int i=0;i<indent;i++)stab.append(' ');
           tab = stab.toString() ;
           toRight=0 ;
         } else tab=null ;
        // NDList input goes to the list converter, which ignores the mime parameters and always
        // returns text.
        if(in instanceof NDList)return convert((NDList)in,null,null,mimeout);
        boolean returnDocument=false ;
        try {
          // For example, "application/x-dom" makes the Document itself the result, and a parameter
          // XMLSerializableClass=ignore sets ignoreXMLSer. Any Throwable from parsing or lookup is
          // swallowed and leaves both flags as they were.
          MimeType mt = new MimeType(mimeout) ;
          if("x-dom".equals(mt.getSubType()))returnDocument=true ;
          if(mt.getParameter("XMLSerializableClass").equals("ignore"))ignoreXMLSer=true ;
        } catch(Throwable e){}
	DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance() ;
	factory.setNamespaceAware(true);
	factory.setIgnoringComments(true);
	factory.setCoalescing(true);
	Document doc=null ;
	try {
		DocumentBuilder parser=factory.newDocumentBuilder();
		doc=parser.newDocument();
		
	} catch(Exception x){
		throw new IllegalArgumentException(x.toString()) ;
	}
       // The class name comes from the class's public static XMLSerializableClass field when it
       // can be read, and otherwise from the real runtime class.
       String cn = null ;
       if(ignoreXMLSer) {
           	cn = in.getClass().getName();
        } else {
		try {
       	  cn = (String)in.getClass().getField("XMLSerializableClass").get(null);
	       } catch(Throwable fex){
          	cn = in.getClass().getName();
                } 
         } 
	String rn = rootName ;
       	if(rn == null){
       	  // For example, "x.y.Order" gives "Order", and "[Lx.y.Order;" gives "Order;" and then
       	  // "Order". "[I" has no dot and still starts with '[', so the innermost component type
       	  // name "int" is used.
       	  rn = cn.substring(cn.lastIndexOf('.')+1);
          if(rn.endsWith(";"))rn = rn.substring(0,rn.length()-1) ;
          if(rn.startsWith("[")){
            Class ct = in.getClass() ;
            while(ct.isArray())ct = ct.getComponentType() ;
            rn = ct.getName() ;
          }
          }
       	  if(!allowJavaEncodingName){
            // For example, "OrderLine" becomes "Order-line" and then "order-line".
            rn = toXMLEncodingName(rn) ;
            rn = rn.toLowerCase() ;
          }
	// The root element is created here, so generateJOXML writes the object's content inside it.
	Element data=doc.createElement(rn);
	doc.appendChild(data);
	// Re-added on each call; addConstraint ignores the duplicates.
	for(int idx=0;idx<screenField.length;idx++)addExclude(screenField[idx]);
	
	 String refs=addProcessed(in,null)   ;  
         generateJOXML(in,doc,data,rn,mimeout,refs);
         // With x-dom, the DOCTYPE and printing steps are skipped entirely.
         if(returnDocument)return doc ;
         dtdContent=null ;
         if(dtdFormat != null){
           if(dtdFormat.equals("internal")){
             // An internal DTD is not produced for plain objects, so any earlier DTD text is
             // cleared.
             dtd=null ;
             
           } else if(dtdFormat.startsWith("SYSTEM ") || dtdFormat.startsWith("PUBLIC ")){
            String name=null ;
            if(rootName != null){
              name = rootName ;
            } else {
              // Uses the simple runtime class name, without the XMLSerializableClass redirect that
              // the root name went through.
              name = in.getClass().getName() ;
              int idx = name.lastIndexOf('.');
              name = name.substring(idx+1) ;
            }
            StringBuffer sbDtd = new StringBuffer() ;
            sbDtd.append("<!DOCTYPE ") ;
            if(!allowJavaEncodingName){
              name = toXMLEncodingName(name).toLowerCase() ;
            }
            sbDtd.append(name).append(' ').append(dtdFormat).append('>') ;
            try {
              // The parsed external DTD lets toXML order children by each element's content model.
              dtdContent = new DTDContent(name,dtdFormat) ;
            } catch(SAXException sex){
              throw new IllegalArgumentException(sex.toString()) ;
            }
            dtd=sbDtd.toString() ;
          }
         }
	StringBuffer sb = new StringBuffer();
        toXML(doc,sb);
        return sb.toString();
 }
 
	// The order of tests matters: arrays go first, then NDList and DOM records, then Map, Set and
	// List, which get their entries plus their bean properties. Next come exact simple types, and
	// everything else is read as a bean.
	void generateJOXML(Object in,Document doc,Element parent,String tok,String m,String refs){
         
                 Class inClass=null;
		if(_debug_) System.err.println ("INNN "+in.getClass()+" array "+in.getClass().isArray()+" collection "+(in instanceof java.util.Collection)) ;  
                inClass = in.getClass() ;
		if(inClass.isArray()){
		  generateArray(in,doc,parent,tok,m,refs) ;
                  return;
		} 
		String cn=in.getClass().getName() ;

                if(in instanceof NDList){
                  generateXML((NDList)in,doc,parent,tok,refs);
                  return ;
                }
                
                if(in instanceof zenvizo.record.cci.DomMappedRecord){
                  in = zenvizo.record.DelegateRec.createIndexedRecord((zenvizo.record.cci.DomMappedRecord)in) ;
                  tok = ((zenvizo.record.cci.DomIndexedRecord)in).getRecordName() ;
                  generateDomRecord((zenvizo.record.cci.DomIndexedRecord)in,doc,parent,tok) ;
                  return;
                }
                
                if(in instanceof zenvizo.record.cci.DomIndexedRecord){
                  tok = ((zenvizo.record.cci.DomIndexedRecord)in).getRecordName() ;
                  generateDomRecord((zenvizo.record.cci.DomIndexedRecord)in,doc,parent,tok) ;
                  return;
                }
                
                // generateMap writes the entries; generateBean then adds the map object's own
                // readable properties to the same parent.
                if(in instanceof Map){
                  generateMap((Map)in,doc,parent,tok,m,refs) ;
                  generateBean(in,doc,parent,tok,m,refs) ;
                  return ;
                }
                
                if(in instanceof Set){
                  generateSet((Set)in,doc,parent,tok,m,refs) ;
                  generateBean(in,doc,parent,tok,m,refs) ;
                  return ;
                }
		
		if(in instanceof List){
		  generateList((List)in,doc,parent,tok,m,refs) ;
                  generateBean(in,doc,parent,tok,m,refs) ;
                  return;
		}
		
		
		 // The match is on the exact class name, so only the classes listed in fvn become a plain
		 // text node.
		 if(finalVals.get(cn) != null) {
			if(in instanceof Character && ((Character)in).charValue() == 0) {
			   // The null char has no printable form, so the word "null" is written in its place.
			   parent.appendChild(doc.createTextNode("null"));
			}
			else parent.appendChild(doc.createTextNode(in.toString()));
			return ;
		}
	
		
		// Anything not matched above has its properties read through introspection.
		generateBean(in,doc,parent,tok,m,refs);
	}
	
      // Writes one element for the list: its properties become attributes, and each entry becomes
      // a child named by its key. The finished element is appended to parent only at the end.
      void generateXML(NDList in,Document doc,Node parent,String defTok,String refs){
	
	if(_debug_)System.err.println("generateXML "+defTok+" size "+in.size()) ;
	String  tok=defTok ;
	
	// The tag is the caller's token, then the list's name, then "ZenvizoData".
	if(tok==null || tok.length()==0){
	  tok = in.getName() ;
	  if(tok==null || tok.length()==0)tok=new String("ZenvizoData") ;
	}
		if(_debug_)System.err.println("generateXML "+tok+" size "+in.size()) ;
	Element data=doc.createElement(tok) ;
        // The class comment is the first child, ahead of every entry.
        if(addComments)data.appendChild(doc.createComment("JavaClass "+in.getClass().getName())) ;
        Properties p = in.getProperties() ;
        
        
        // A null property set throws NullPointerException in the loop; it is caught, so the
        // element simply has no attributes.
        try {
        for(Enumeration e=p.propertyNames();e.hasMoreElements();){
          String name=(String)e.nextElement() ;
          data.setAttribute(name,p.getProperty(name)) ;
        }
        
        } catch(NullPointerException e){}
        String cn=in.getClass().getName() ;
	int j=in.size();
	// The index is advanced by hand, so every continue below must increment ind first, or the loop
	// would never end.
	for(int ind=0;; ) {
		if(ind >= j)break;
	String	name=(String)((NDEntry)in.get(ind)).getKey() ;
	if(name == null){
          // A null key still gets an element, under this placeholder name.
          name = "N-u-l-l" ;
        }
        // Filtering uses the list's class name together with the entry key.
        if(exclude != null && hasConstraint(exclude,cn,name)){
           ind++;
           continue ;
        }
        if(visible!= null && ! hasConstraint(visible,cn,name)){
          ind++ ;
          continue ;
        }
	
        NDEntry ent = (NDEntry)in.get(ind) ;
        if(ent == null){
          ind++ ;
          continue ;
        }
        Object val = ent.getValue() ;
        Properties att=ent.getProperties() ;
        // An entry is written when its value is non-null, when it has attributes, or when
        // generateAll is set. A null value with no attributes is otherwise dropped.
        boolean generate=false;
        if(generateAll)generate=true ;
        if(val != null)generate=true ;
        else if(att != null && att.size() > 0)generate=true ;
        if(generate){
        	if(_debug_ && val != null)System.err.println("generateXML "+defTok+" elem "+val.getClass().getName()) ;
                // A nested list becomes its own element named by the key; an ancestor seen again
                // is skipped.
                if(val != null && val instanceof NDList){
                   if(isProcessed(val,refs)){
                       ind++ ;
                       continue ;
                    }
                   String refs2=addProcessed(val,refs);
                   generateXML((NDList)val,doc,data,name,refs2);
                } else {
                        // Any other value gets an element named by the key, with the entry's
                        // properties as attributes.
                        Element field=doc.createElement(name) ;
                        if(att != null){
                        for(Enumeration fe=att.propertyNames();fe.hasMoreElements();){
                          String fname = (String)fe.nextElement() ;
                          field.setAttribute(fname,att.getProperty(fname)) ;
                        }
                        }
               
                       
                        if(val != null){
                                if(val instanceof String)field.appendChild(doc.createTextNode((String)val));
                                else if(val instanceof byte[]) {
                                    Base64Encoder b64=new Base64Encoder((byte[])val);
                                    field.setAttribute("content-type","base64");
                                    field.appendChild(doc.createTextNode(b64.processString()));
                                } 
                                else if(val.getClass().isArray()){
                                   if(addComments)field.appendChild(doc.createComment("JavaClass "+val.getClass().getName())) ;
                                   // A cycle found here skips only this entry.
                                   if(isProcessed(val,refs)){
                                       ind++ ;
                                       continue ;
                                    }
                                   String refs2=addProcessed(val,refs);
                                  // For example, key "items" holding an array gives one <items-e>
                                  // element per item inside <items>.
                                  generateJOXML(val,doc,field,name+"-e",null,refs2) ;
                                }
                                 else {
                                    if(isProcessed(val,refs)){
                                       ind++ ;
                                       continue ;
                                    }
                                    String refs2=addProcessed(val,refs);
                                    // Other values are dispatched again, keeping the key as their
                                    // tag.
                                    generateJOXML(val,doc,field,name,null,refs2);
                                }
                        }
                        // Appended even when the value is null, in which case only the attributes
                        // show.
                        data.appendChild(field) ;
                }
           }
           ind++;
        }
        parent.appendChild(data) ;
      }

   // Works like generateXML for DOM records, but copies raw attributes and adds the metadata
   // record key as xmd-recordKey. It needs the DomIndexedRecordImpl and DomElementImpl
   // implementations, because it casts to them.
   void generateDomRecord(zenvizo.record.cci.DomIndexedRecord in,Document doc,Node parent,String defTok){
	  if(_debug_)System.err.println("generateDomRecord "+defTok+" size "+in.size()+" MD "+in.getMetaData()+" root "+((zenvizo.record.DomElementImpl)in).isRoot()+" name "+in.getRecordName()) ;
	  String  tok=defTok ;
	
	if(tok==null || tok.length()==0){
	  tok = in.getRecordName() ;
	  if(tok==null || tok.length()==0)tok=new String("ZenvizoData") ;
	}
		if(_debug_)System.err.println("generateDomRecord "+tok+" size "+in.size()) ;
	Element data=doc.createElement(tok) ;
         // Attribute failures from a null table are handled the same way as in generateXML.
         Properties p = ((zenvizo.record.DomIndexedRecordImpl)in).getRawAttributes() ;
        
        
        try {
        for(Enumeration e=p.propertyNames();e.hasMoreElements();){
          String name=(String)e.nextElement() ;
          data.setAttribute(name,p.getProperty(name)) ;
        }
        
        } catch(NullPointerException e){}
        if(in.getMetaData() != null)
        {                                                                                             							zenvizo.record.cci.DomMetaData md=in.getMetaData() ;
         if(md.getRecordKey() != null)data.setAttribute("xmd-recordKey",md.getRecordKey());
         }        
        String cn=in.getClass().getName() ;
	int j=in.size();
	// Here ind++ is in the loop header, so a plain continue is enough.
	for(int ind=0; ind < j ; ind++) {
          zenvizo.record.cci.DomElement elem=(zenvizo.record.cci.DomElement)in.get(ind) ;
          String	name=elem.getElementName() ;
	  if(name == null) {
	    name="N-u-l-l" ;
          }
          if(exclude != null && hasConstraint(exclude,cn,name)){
           continue ;
          }
          if(visible != null && ! hasConstraint(visible,cn,name)){
          continue ;
          }
          if(_debug_)System.err.println("generateDomRecord "+defTok+" elem "+elem.getClass().getName()) ;
          if(elem instanceof zenvizo.record.cci.DomIndexedRecord){
	    // A nested record becomes a child element named by the element name, and its own children
	    // are written recursively.
	    generateDomRecord((zenvizo.record.cci.DomIndexedRecord)elem,doc,data,name) ;
	   } else {
	     Properties att=((zenvizo.record.DomElementImpl)elem).getRawAttributes() ;
	     String val=(String)((zenvizo.record.cci.DomData)elem).getValue() ;
	     
             // An element is written when its value is non-empty, when generateAll is set, or when
             // it has a non-empty attribute outside domInternalAtts. For example, an element whose
             // only attribute is length="10" is left out.
             boolean generate=false;
             if(generateAll)generate=true ;
             if(val != null && val.length()>0)generate=true ;
             else if(att != null && att.size() > 0){
                for(Enumeration fe=att.propertyNames();fe.hasMoreElements();){
                  String fname = (String)fe.nextElement() ;
                  if(att.getProperty(fname).length()<=0) continue ;
                  if(domInternalAtts.get(fname) != null)continue ;
                  generate=true ;
                  break ;
                }
                }
                
                if(generate){
                        Element field=doc.createElement(name) ;
                        if(att != null){
                        for(Enumeration fe=att.propertyNames();fe.hasMoreElements();){
                          String fname = (String)fe.nextElement() ;
                          // Internal attributes are dropped even when the element is written for
                          // other reasons.
                          if(domInternalAtts.get(fname) == null)field.setAttribute(fname,att.getProperty(fname)) ;
                        }
                        }
                        field.appendChild(doc.createTextNode(val));
                        data.appendChild(field) ;
                }
           }
        }
        parent.appendChild(data) ;
      }
      
    

    // Prints a node and its subtree recursively. In format mode, toRight tracks depth: a null node
    // undoes the increment its caller expected, and each closed element decrements it.
    public void toXML(Node node,StringBuffer sb){

    // is there anything to do?
    if(node == null) {
        if(format)toRight--;
        return ;
    }

    // print according to node type
    int type = node.getNodeType();
    boolean root=false ;
    boolean tagClosed = false ;
    switch(type) {

        // print document
        case Node.DOCUMENT_NODE: {
            // The initial tab also goes in front of the XML declaration.
            sb.append(initialTab) ;
            
            if(! canonical && xmlHeader){
               sb.append("<?xml version=\""+xmlVersion+"\" encoding=\"") ;
               sb.append(encoding).append("\"") ;
               // standalone="yes" appears only when no external DTD or XSD is in use.
               if(standalone && xsdFormat == null)sb.append(" standalone=\"yes\" ?>") ;
               else sb.append("?>") ;
            }
            // The DTD goes on its own line after the header, and only when no XSD is used.
            if(dtd != null && xsdFormat==null){
                sb.append(nl).append(dtd) ;
            }
	    
            toXML(((Document)node).getDocumentElement() ,sb);
            break;
        }

        // print element with attributes
        case Node.ELEMENT_NODE: {
	    if(format){
	      // Non-root elements go one level deeper. For example, with indent 2 and depth 3, the
	      // start tag follows initialTab plus six spaces, on a fresh line unless the buffer
	      // already ends with one.
	      if(node.getParentNode().getNodeType() != Node.DOCUMENT_NODE)toRight++ ;
	      else root=true ;
	      if(newLine && sb.length()>= 1 && sb.charAt(sb.length()-1) != nlc)sb.append(nl);
	      sb.append(initialTab) ;
	      if(tab != null)for(int i=0;i<toRight;i++)sb.append(tab);
	    }
            sb.append('<');
            String nodeName = node.getNodeName();
            sb.append(nodeName);
            // Attributes are sorted with AttrComparator so the output order does not depend on the
            // DOM map.
            Attr attrs[] = sortAttributes(node.getAttributes());
            String mytab="" ;
            if(alignParams && attrs.length>0){
                 // The pad width is the column just after the tag name. For example, "  <order"
                 // right after a newline gives 8, so each later attribute lines up under the first
                 // one.
                 int lastNl = sb.lastIndexOf(nl) ;
                 int nbsp = sb.length()-lastNl-1 ;
                 StringBuffer mysb = new StringBuffer();

                 for(int i=0;i<nbsp;i++) 
                 mysb.append(" ") ;
                 
                 mytab=mysb.toString() ;
            }
            
            for(int i = 0; i < attrs.length; i++) {
                Attr attr = attrs[i];
                sb.append(' ');
                sb.append(attr.getNodeName());
                sb.append("=\"");
                // Attributes are escaped but never put in CDATA.
                sb.append(allowNoNormalize ? attr.getNodeValue() : escape(attr.getNodeValue()));
                sb.append('"');
                if(alignParams && i<attrs.length-1)sb.append(nl).append(mytab) ;
            }
	    
              // The XSD text is attached only to the document element.
              if(root && xsdFormat != null){
             sb.append(' ').append(xsdFormat) ;
            }
            
	    // The depth is undone here because the closing-tag step is skipped. For the root, toRight
	    // goes from 0 to -1, so no newline follows.
	    if(condensed && node.getChildNodes().getLength()==0) {
	    sb.append("/>") ;
	    tagClosed = true ;
	    toRight-- ;
	    if(format && toRight >=0)sb.append(nl);
	    } else {
            sb.append('>');
	    tagClosed = false ;
	    }
            NodeList children = node.getChildNodes();
            if(children != null){
             int len = children.getLength();
	     
            	// With a DTD model and more than one child, children are written one model name at
            	// a time, each name's matches in document order. Children whose names are not in
            	// the model are not written, and nothing is written when the model has no entry
            	// for the element.
            	if(dtdContent != null && len>1){
	    	 if(! allowJavaEncodingName)
            	    nodeName = toXMLEncodingName(nodeName) ;
                 DTDContent.Element elem = dtdContent.getElement(nodeName) ;
	         if(elem != null){
	            while(elem.hasNext()){
	               String ename = (String)elem.next() ;
	               for (int i = 0; i < len; i++) {
	                  Node cld = children.item(i) ;
	                  if(cld.getNodeName().equals(ename))toXML(cld,sb); 
	               }
	            }
	         }
	    	} else for (int i = 0; i < len; i++) {
                  toXML(children.item(i),sb);
                }
            }
            break;
        }
	
        // handle entity reference nodes
        case Node.ENTITY_REFERENCE_NODE: {
            // Canonical output expands the reference's children; otherwise the reference is
            // printed as &name;.
            if (canonical) {
                NodeList children = node.getChildNodes();
                if (children != null) {
                    int len = children.getLength();
                    for (int i = 0; i < len; i++) {
                        toXML(children.item(i) ,sb);
                    }
                }
            } else {
                sb.append('&');
                sb.append(node.getNodeName());
                sb.append(';');
            }
            break;
        }

        // print cdata sections
        case Node.CDATA_SECTION_NODE: {
            // CDATA and text nodes both go through normalize, which decides on escaping or CDATA.
            sb.append(normalize(node.getNodeValue()));
            break;
        }

        // print text
        case Node.TEXT_NODE: {
            sb.append(normalize(node.getNodeValue()));
            break;
        }

        // print processing instruction
        case Node.PROCESSING_INSTRUCTION_NODE: {
	    if(format){
	      // Processing instructions get their own indented line and end with a newline.
	      if(sb.charAt(sb.length()-1) != nlc)sb.append(nl);
	      sb.append(initialTab) ;
	      if(tab != null)for(int i=0;i<toRight;i++)sb.append(tab);
            }
            sb.append("<?");
            sb.append(node.getNodeName());
            String data = node.getNodeValue();
            if(data != null && data.length() > 0) {
                sb.append(' ');
                sb.append(data);;
            }
            sb.append("?>");
	    if(format)sb.append(nl) ;
            break;
        }
	
	 // print COMMENT section
        case Node.COMMENT_NODE: {
	    if(format){
	     // A comment is indented one level deeper than its element, then the depth is restored.
	     toRight++ ;
	     if(sb.charAt(sb.length()-1) != nlc)sb.append(nl);
	     sb.append(initialTab) ;
	     if(tab != null)for(int i=0;i<toRight;i++)sb.append(tab);
	     }
            sb.append("<!--");
	    StringBuffer comment=new StringBuffer(((Comment)node).getData()) ;
            sb.append(comment);
            sb.append("-->");
            if(format){sb.append(nl); toRight-- ;}
            break;
        }
	
        default:
            // Any node type not handled above stops printing with an exception.
            throw new IllegalArgumentException(node.toString()) ;
    }

    // The closing tag is indented only when the content ended with a newline, so text-only
    // elements close on the same line, as in <name>Bob</name>.
    if (type == Node.ELEMENT_NODE && ! tagClosed) {
       	  if(format){
	    if(sb.charAt(sb.length()-1) == nlc){
	      sb.append(initialTab) ;
	      if(tab != null)for(int i=0;i<toRight;i++)sb.append(tab);
            }
	    toRight--;
        }
        sb.append("</");
        String nodeName = node.getNodeName();
        sb.append(nodeName);
        sb.append('>');
	// The root leaves toRight at -1 here, so the document ends with no trailing newline.
	if(format && toRight >=0)sb.append(nl);
    }

  }
  
  // Each uppercase letter after the first becomes '-' plus its lowercase form, and '$' becomes
  // '_'. For example, "OrderLine$Item" gives "Order-line_-item". The loop ends when charAt runs
  // past the end, so "" gives "".
  private String toXMLEncodingName(String tag){
    StringBuffer sb = new StringBuffer() ;
    int i=0;
    try {
      for(;;i++){
        char c = tag.charAt(i);
        if(i>0 && Character.isUpperCase(c)){
          sb.append('-') ;
          sb.append(Character.toLowerCase(c)) ;
        } else {
          if (c == '$')c = '_';
          sb.append(c) ;
        }
      }
    } catch(IndexOutOfBoundsException e){
    }
    return sb.toString() ;
  }

  // Returns escaped text unless a CDATA option applies. Text goes into CDATA when use-cdata or
  // use-cdata-nl is on and escaping would change it, or when it has a newline and use-cdata-nl is
  // on. For example, "a<b" with use-cdata gives <![CDATA[a<b]]>, while "x\ny" with only use-cdata
  // stays escaped.
  private String normalize(String s) {

        if(allowNoNormalize)return s ;
	String escaped=escape(s) ;
	// A null input yields "", since escape treats null as empty.
	if(s == null)return escaped ;
	boolean differs = escaped.length() != s.length() ;
	boolean hasnl = (s.indexOf('\n') >= 0) ;
	
	if(!(useCdata || useCdata4nl))return escaped ;
	if(!(differs || hasnl))return escaped ;
	if(hasnl && !useCdata4nl)return escaped ;
	StringBuilder sb = new StringBuilder() ;
        // The unescaped text goes inside CDATA; any "]]>" in it is split across two sections.
        sb.append("<![CDATA[").append(s.replace("]]>","]]]]><![CDATA[>")).append("]]>") ;
        return sb.toString() ;
    }
    
   // Escapes <, >, & and " as entities, and writes tab, controls, DEL and non-ASCII characters as
   // decimal references; the apostrophe is kept. For example, 'ä' gives "&#228;".
   private String  escape(String s){
    StringBuffer str = new StringBuffer();
    int len = (s != null) ? s.length() : 0;
    for (int i = 0; i < len; i++) {
      char ch = s.charAt(i);
      switch (ch) {
	case '<': {
	  str.append("&lt;");
	  break;
	}
	case '>': {
	  str.append("&gt;");
	  break;
	}
	case '&': {
	  str.append("&amp;");
	  break;
	}
	case '"': {
	  str.append("&quot;");
	  break;
	}
	
	case 9: {
	 str.append("&#9;");break;
	}
	
	case '\r':
	case '\n': {
        // In canonical mode, CR and LF become &#13; and &#10;. Otherwise they fall through to
        // default, where codes below 32 end up as the same references.
        if (canonical) {
           str.append("&#");
           str.append(Integer.toString(ch));
           str.append(';');
           break;
         }
	 // otherwise handled like any other character
        }
	 
        default: {
	// printable ASCII is kept as is, anything else becomes a character reference
	if (ch < 0x7f && ch >= 32 ) {
          str.append(ch);
           }
           else {
             // The full code point is used, so a surrogate pair such as U+1F600 becomes
             // "&#128512;", and the low half is skipped by the extra i++.
             int cp = s.codePointAt(i);
             str.append("&#");
             str.append(Integer.toString(cp));
             str.append(';');
             if(cp > 0xffff)i++;
           }
        }
        
        }
}
  return str.toString() ;
  }
   
   // Copies a null or empty map to an empty array, otherwise sorts the attributes with
   // AttrComparator.
   private  Attr[] sortAttributes(NamedNodeMap attrs) {

        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr array[] = new Attr[len];
        for (int i = 0; i < len; i++) {
            array[i] = (Attr)attrs.item(i);
        }
        Arrays.sort(array, new AttrComparator());
        return array;

    }
    
	// Writes each array item as a sibling element named tok under parent, so parent holds the
	// sequence. For example, int[]{1,2} with tok "n" gives <n>1</n><n>2</n>. A byte array instead
	// becomes one Base64 element.
	void generateArray(Object in,Document doc,Element parent,String tok,String m,String refs){
        
		if(_debug_) System.err.println("generate array:" + tok +" on "+parent.getTagName()) ;
		Element data = null ;
		Class inClass=in.getClass() ;
                if(in instanceof byte[]) {
                         data=doc.createElement(tok) ;
			 parent.appendChild(data);
                         Base64Encoder b64=new Base64Encoder((byte[])in);
                          data.appendChild(doc.createTextNode(b64.processString()));
                          data.setAttribute("content-type","base64");
                          return ;
		} 
		String cn=inClass.getName() ;
		cn.charAt(1);
               Object	arg[] =null ; 
                 // Primitive items are turned into Strings, which are then written as plain text
                 // nodes.
                 if(inClass.getComponentType().isPrimitive()){
                   int size=Array.getLength(in);
		     arg = new String[size] ;
		     for(int i=0;i<arg.length;i++){
                     arg[i]=Array.get(in,i).toString() ;
                     }
		} else arg =(Object[])in;
		for (int i=0;i<arg.length;i++){
                  if(_debug_) System.err.println("\t<"+tok+">") ;
                   data = null ;
                     // A class listed in allMaps supplies the tag instead of tok, for example
                     // "order-line" for an item of class OrderLine.
                     if(allMaps != null && arg[i] != null){
                          String compName = arg[i].getClass().getName() ;
                          int dot = compName.lastIndexOf(".") ;
                          if(dot>0)compName = toXMLEncodingName(compName.substring(dot+1)).toLowerCase() ;
                          if(allMaps.get(compName) != null){
                             data=doc.createElement(compName) ;
                          }
                     }
                     // A null item still produces an empty element, so positions are kept.
                     if(data == null)data=doc.createElement(tok) ;
			   if(arg[i] != null) {
			    if(arg[i].getClass().isArray()){
			    	// A cycle found on an element leaves that element empty, as a null one.
			    	if(isProcessed(arg[i],refs)){
			    	   parent.appendChild(data);
			    	   continue ;
			    	}
			        if(addComments)data.appendChild(doc.createComment("JavaClass "+arg[i].getClass().getName())) ;
			    	String refs2=addProcessed(arg[i],refs);
				// A nested array goes inside the item's element with tag tok+"-e". For example,
				// String[][] with tok "m" gives <m><m-e>…</m-e></m>.
				generateJOXML(arg[i],doc,data,tok+"-e",m,refs2) ;
			     }
			     else       {
			     	if(isProcessed(arg[i],refs)){
			    	   parent.appendChild(data);
			    	   continue ;
			    	}
			    	 String refs2=addProcessed(arg[i],refs);
		             generateJOXML(arg[i],doc,data,tok,m,refs2);
		     }
		   }
		  parent.appendChild(data);
		}
	}
	
	// Writes each entry as a child named by its key. A non-String key or a null value throws
	// inside the per-entry try, and that entry is skipped. Exclusion uses the map's class name and
	// the key.
	void generateMap(Map in,Document doc,Element parent,String tok,String m,String refs){
		Element data = null ;
		Class inClass=in.getClass() ;
		String cn=inClass.getName() ;
		for(java.util.Iterator	e=in.keySet().iterator();e.hasNext();) {
			try {
			String  key=(String)e.next();
			if(exclude != null && hasConstraint(exclude,cn,key) || 
			 visible!= null && ! hasConstraint(visible,cn,key))continue ;
			Object  val=in.get(key) ;
			// Array values are wrapped in a container named by the key, with items tagged
			// key+"-e".
			if(val.getClass().isArray()) {
			 if(isProcessed(val,refs)){
			    	continue ;
			 }
			Element container=doc.createElement(key) ;
			if(addComments)container.appendChild(doc.createComment("JavaClass "+val.getClass().getName())) ;
	       		 String refs2=addProcessed(val,refs);
			generateJOXML(val,doc,container,key+"-e",m,refs2);
			parent.appendChild(container);
			} else {
			  if(isProcessed(val,refs)){
			    	continue ;
			  }	
			  data=doc.createElement(key) ;
	       		  String refs2=addProcessed(val,refs);
			 generateJOXML(val,doc,data,key,m,refs2);
			 // Other values are kept only if they produced child nodes, so values that write
			 // nothing leave no empty element.
			 if(data.hasChildNodes())parent.appendChild(data);
			}
			} catch(Exception e1){
			}
		}
		// The class comment follows the entries.
		if(addComments)parent.appendChild(doc.createComment("JavaClass "+inClass.getName())) ;
	}
	
	
	// Wraps each item in an element tagged with the last dotted segment of tok plus "-e"; for
	// example, tok "items" gives <items-e>. A failure on one item is caught, and that item is
	// dropped.
	void generateList(List in,Document doc,Element parent,String tok,String m,String refs){
		Element data = null ;
		Class inClass=in.getClass() ;
		tok = tok.substring(tok.lastIndexOf('.')+1) ;
		boolean first=true;
		for(java.util.Iterator	e=in.iterator();e.hasNext();) {
			try {
			Object  val=e.next();
			// Created before the null test, so a null item gives an empty element.
			data=doc.createElement(tok+"-e") ;
			 if(val != null) {
			 if(val.getClass().isArray()) {
			   // An item that is already an ancestor is left out entirely.
			   if(isProcessed(val,refs)){
			    	continue ;
			    }
			 	Element container=doc.createElement(tok+"-e") ;
			 	if(addComments)container.appendChild(doc.createComment("JavaClass "+val.getClass().getName())) ;
                                String refs2=addProcessed(val,refs);
				// An array item is written into its wrapper with tag tok+"-e-e".
				generateJOXML(val,doc,data,tok+"-e-e",m,refs2);
		         } else {
			   if(isProcessed(val,refs)){
			    	continue ;
			   }
		           String refs2=addProcessed(val,refs);
		           try {
		             // Items whose class name contains ".pojo." are not wrapped. The first one
		             // writes into parent itself, and each later one goes into a new tok element
		             // added beside parent under parent's parent.
		             if(val.getClass().getName().indexOf(".pojo.") != -1){
		               Element pn=null ;
		               if(first){
		                 first=false ;
		                 pn=parent ;
		               } else {
		                  pn=doc.createElement(tok) ;
		                 parent.getParentNode().appendChild(pn);
		               }
		               	  
		                generateJOXML(val,doc,pn,tok,m,refs2);
		               continue ;
		              }
		            } catch(Throwable e1){
		            }
		              generateJOXML(val,doc,data,tok+"-e",m,refs2);
                  
		         }
  		       }
			  parent.appendChild(data);
			} catch(Exception e1){
			}
		}
		if(addComments)parent.appendChild(doc.createComment("JavaClass "+inClass.getName())) ;
	}
	
	// Works like generateList for sets; items come out in the set's iteration order.
	void generateSet(Set in,Document doc,Element parent,String tok,String m,String refs){
		if(_debug_)System.err.println("generateSet tok="+tok) ;
		Element data = null ;
		Class inClass=in.getClass() ;
		tok = tok.substring(tok.lastIndexOf('.')+1) ;
		boolean first=true ;
		for(java.util.Iterator	e=in.iterator();e.hasNext();) {
			try {
			Object  val=e.next();
		        if(_debug_)System.err.println("\telement "+val) ;
			data=doc.createElement(tok+"-e") ;
			 if(val != null) {
			 if(val.getClass().isArray()) {
			   if(isProcessed(val,refs)){
			    	continue ;
			 }
			 	Element container=doc.createElement(tok+"-e") ;
			 	if(addComments)container.appendChild(doc.createComment("JavaClass "+val.getClass().getName())) ;
                                String refs2=addProcessed(val,refs);
				generateJOXML(val,doc,data,tok+"-e-e",m,refs2);
		         } else {
			   if(isProcessed(val,refs)){
			    	continue ;
			   }
		           String refs2=addProcessed(val,refs);
		           try {
		             if(val.getClass().getName().indexOf(".pojo.") != -1){
		               Element pn=null ;
		               if(first){
		                 first=false ;
		                 pn=parent ;
		               } else {
		                 pn=doc.createElement(tok) ;
		                 parent.getParentNode().appendChild(pn);
		               }
		               	  
		                generateJOXML(val,doc,pn,tok,m,refs2);
		               continue ;
		              }
		            } catch(Throwable e1){
		            }
		              generateJOXML(val,doc,data,tok+"-e",m,refs2);
                  
		         }
  		       }
			  parent.appendChild(data);
			} catch(Exception e1){
			}
		}
		if(addComments)parent.appendChild(doc.createComment("JavaClass "+inClass.getName())) ;
	}

	
	// Big numbers and File values become text. Everything else is introspected, and each readable
	// property becomes a child named by the property, with exclusion, transient and cycle rules
	// applied. The XMLSerializableClass field can redirect introspection to another class.
	void generateBean(Object in,Document doc,Element parent,String tok,String m,String refs){
		Element	data=null ;
		if(in instanceof java.math.BigDecimal || in instanceof java.math.BigInteger){
		  parent.appendChild(doc.createTextNode(in.toString()));
		  return ;
		}
		Class inClass=in.getClass() ;
                if(File.class.equals(inClass)){
                  parent.appendChild(doc.createTextNode(in.toString()));
                  return ;
                 }
		String cn=inClass.getName() ;
	        
		if(_debug_)System.err.println("1. generateBean inClass="+inClass+" cn="+cn);
		if(!ignoreXMLSer){ 
		try {
		  cn = (String)inClass.getField("XMLSerializableClass").get(null);
		  // If the field cannot be read or the class cannot be loaded, the real class and its name
		  // stay in use.
		  inClass = Class.forName(cn) ;
		} catch(Throwable e){
		}
		}
		if(_debug_)System.err.println("2. inClass="+inClass+" cn="+cn);
		try {
			BeanInfo bi=Introspector.getBeanInfo(inClass) ;
			PropertyDescriptor[] pd=bi.getPropertyDescriptors() ;
			if(_debug_)System.err.println("PD "+pd + " " + pd.length) ;
			// Introspection always reports the class property, so a length of one means there is
			// nothing to write, not even the class comment.
			if(pd.length == 1)return ;
			for(int i=0;i< pd.length;i++) {
				java.lang.reflect.Method met=pd[i].getReadMethod() ;
                                if(_debug_)System.err.println("FLD "+pd[i].getName()+ " : "+(met == null?"Method nulle...":met.getName())) ;
				if(met != null) { 
                                        String pName = pd[i].getName() ;
                                        if(maps != null){
                                            // Renaming happens before the exclusion test, so
                                            // exclusions must use the mapped name.
                                            String mappedName = (String)maps.get(pName);
                                            if(mappedName != null)pName = mappedName ;
                                        }
                                       if(exclude != null && hasConstraint(exclude,cn,pName)){
                                          continue ;
                                        }
                                       if(visible!= null && ! hasConstraint(visible,cn,pName)){
                                          continue ;
                                        }
                                        try {
                                          // An XmlTransient annotation on the getter hides the
                                          // property.
                                          XmlTransient trans=met.getAnnotation(XmlTransient.class);
                                           if(trans != null){
                                            continue ;
                                          }
                                          // Only a public field with the property's name can be
                                          // found here; when lookup fails, the property is kept.
                                          java.lang.reflect.Field fld=inClass.getField(pName);
                                          if(!generateTransient && Modifier.isTransient(fld.getModifiers())){
                                            continue ;
                                           }
                                        } catch(Throwable e){
                                        }
					if(in instanceof java.util.Collection){
                                              // For collections, the empty property is skipped so
                                              // that isEmpty is not written.
                                              if("empty".equals(pd[i].getName()))continue ;
                                        }
                                           
			    		Class	propClass=pd[i].getPropertyType();
					// The class property is replaced by a comment on parent.
					if(met.getName().equals("getClass")){  
					  if(addComments)parent.appendChild(doc.createComment("JavaClass "+cn)) ;
				  } else if((in instanceof java.util.Collection) && met.getName().equals("getSize")) ;
					else {
					 if(_debug_)   System.err.print("invoking:"+met.getName()+" on ");
					 String sv=null ;
					 if(_debug_ && in != null){
						if(_debug_)  System.err.print( " class "+ in.getClass().getName()) ;
						sv = ""+in ;
						if(sv.length()>150)sv=sv.substring(0,150) ;
					 }
					 if(_debug_)    System.err.println(" with value "+sv) ;
					Object pv=null ;
					try {
					  // A getter that throws leaves pv null, so the property is skipped unless
					  // generateAll is set.
					  pv=met.invoke(in);
				        } catch(Throwable x){
				        	if(_debug_)System.err.println("got invoke error: "+x);
				        }
					if(_debug_)System.err.println("pName:"+pName+" pv:"+pv);
				        // A property is written when its value is non-null and not an empty array,
				        // or whenever generateAll is set.
				        if(pv != null && (!pv.getClass().isArray() || Array.getLength(pv) != 0) || generateAll){
				           if(!allowJavaEncodingName)pName = toXMLEncodingName(pName) ;
				           // A null value or empty array gives an empty element with the
				           // property's name.
				           if(pv == null || (pv.getClass().isArray() && Array.getLength(pv) == 0)){
                                             data=doc.createElement(pName) ;  
                                             parent.appendChild(data);
                                           }
				           else {
                                             // A Properties value becomes attributes on the parent
                                             // element, not a child.
                                             if(pv instanceof Properties){ // attributes
                                              Enumeration e = ((Properties)pv).propertyNames() ;
                                              while(e.hasMoreElements()){
                                                String n = (String)e.nextElement() ;
                                                String v = ((Properties)pv).getProperty(n) ;
                                                parent.setAttribute(n,v) ;
                                              }
                                            } else if(pv instanceof NDList){
                                          	if(isProcessed(pv,refs)){
                                                continue ;
                                                }
                                              String refs2 =	addProcessed(pv,refs);
                                              generateXML((NDList)pv,doc,parent,pName,refs2) ; 
                                            }
			                    else {
			                    if((pv instanceof java.util.Date) || (pv instanceof java.sql.Timestamp)){
			                      try {
			                        // Dates are printed in ISO CALENDAR_DATE_AND_TIME form when
			                        // the owner's class name contains ".pojo." or date-time=iso is
			                        // set. If conversion throws, the date continues down the
			                        // generic path below.
			                        if(in.getClass().getName().indexOf(".pojo.") != -1 || isoDateTime){						       									       		       		java.util.Date date=(java.util.Date)pv ;
		                                data=doc.createElement(pName) ;  
                                                parent.appendChild(data);
		                                ISOTime conv=new ISOTime();
		                                conv.setFormat("format=CALENDAR_DATE_AND_TIME");
	                                        String sd=(String)conv.convert(date);
	                                        data.appendChild(doc.createTextNode(sd)); 
	                                        continue ;
	                                      }
	                                    } catch(Throwable e){
	                                    } 
				                    }  
				                    // Object arrays are looped over here. A primitive array fails
				                    // the cast and goes to generateJOXML, whose array handling
				                    // writes one pName element per item directly under parent.
				                    // Other values are wrapped in a one-slot array so the loop
				                    // handles both.
				                    Object	apv[]=null;
                                                    if(pv.getClass().isArray()) {
                                                    	try {
		                                          apv=(Object[])pv;
		                                        } catch(ClassCastException ccx) {
		                                        if(isProcessed(pv,refs)){
                                                          continue ;
                                                        }
                                                        String refs2 =	addProcessed(pv,refs);
		                                        generateJOXML(pv,doc,parent,pName,m,refs2);
                                                        continue;
                                                        }
		                                    } else {
							apv=new Object[1] ;
							apv[0]=pv;
						    }
				// Each item gets its own element appended before its content. A null item or a
				// cycle leaves that element empty.
				for(int ind=0;ind < apv.length;ind++){
                                   data = null ;
                                    if(allMaps != null && apv[ind] != null){
                                          String compName = apv[ind].getClass().getName() ;
                                          int dot = compName.lastIndexOf(".") ;
                                          if(dot>0)compName = toXMLEncodingName(compName.substring(dot+1)).toLowerCase() ;
                                           if(allMaps.get(compName) != null){
                                             data=doc.createElement(compName) ;
                                          }
                                     }
                                      if(data == null)data=doc.createElement(pName) ; 
                                                parent.appendChild(data);
					   if(apv[ind] != null) {
					    if(apv[ind].getClass().isArray()){
					    if(isProcessed(apv[ind],refs)){
                                                continue ;
                                            }
                                            if(addComments)data.appendChild(doc.createComment("JavaClass "+apv[ind].getClass().getName())) ;
                                            String refs2 =	addProcessed(apv[ind],refs);
				              		generateJOXML(apv[ind],doc,data,pName+"-e",m,refs2);
				             }
				             else {
		      	           		if(isProcessed(apv[ind],refs)){
                               		continue ;
                               }
                                       String refs2 =	addProcessed(apv[ind],refs);
				       generateJOXML(apv[ind],doc,data,pName,m,refs2);
				              }
				   } 
				   }
			                    }
		         }
			}
		}
			}
				
			}
		  
		} catch(Exception e) {
		 // An introspection failure prints its stack trace and abandons the bean's remaining
		 // properties.
		 e.printStackTrace();
		} 
	}
        
        // Returns the path extended by this object, or null when no cycle check is on. For
        // example, ":x.y.Node@1b6d3586:" grows to ":x.y.Node@1b6d3586:x.y.Leaf@4554617c:". Only
        // ancestors are recorded, so an object reached through two sibling branches is written
        // twice.
        private String addProcessed(Object val,String refs){
          if((checkStrictCircular || checkCircular)  && val != null){
            StringBuilder sb = null ;
            if(refs == null){
               sb = new StringBuilder(":") ;
            } else sb = new StringBuilder(refs) ;
            sb.append(val.getClass().getName()) ;
            if(!checkStrictCircular)sb.append('@').append(Integer.toHexString(System.identityHashCode(val))) ;
            sb.append(':') ;
            if(_debug_)System.err.println("addProcessed "+val+" "+val.getClass().getName()+" path "+sb.toString()) ;
            return sb.toString() ;
          } else return null ;
        }
        
        // Looks for the object's ":class@hash:" token in the current path. In strict mode the
        // token is just ":class:", so a Node whose child is another Node stops at the second one.
        private boolean isProcessed(Object val,String refs){
          if((checkStrictCircular || checkCircular) && val != null){
             StringBuilder sb = new StringBuilder(":") ;
             sb.append(val.getClass().getName()) ;
             if(!checkStrictCircular)sb.append('@').append(Integer.toHexString(System.identityHashCode(val))) ;
             sb.append(':') ;
             boolean processed = refs.indexOf(sb.toString()) != -1 ;
             if(_debug_ && processed)System.err.println("Already processed "+val+" " + val.getClass().getName()) ;
             return processed ;
          } else return false ; 
        }
	
     // Platform line separator used for every newline written.
     private String nl=System.getProperty("line.separator") ;
     // The last character of the separator, '\n' for both "\n" and "\r\n", used to test whether
     // the buffer already ends a line.
     private char nlc=System.getProperty("line.separator").charAt(System.getProperty("line.separator").length()-1) ;
}
