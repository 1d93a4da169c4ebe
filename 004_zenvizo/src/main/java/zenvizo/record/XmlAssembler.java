/*
 * Serializes the DOM node held by a DomRecord into an XML string made of an optional XML
 * declaration, an optional DOCTYPE and the element tree. The record-based assemble reads
 * formatting options from the record's metadata into instance fields, writes the header, then
 * hands the node to printNode, which recurses through the children. During that walk, checkEmpty
 * decides which elements are dropped, while checkSkipAttr and checkDropAttr filter attributes.
 * Text is escaped, passed through an optional FormatString, or wrapped in CDATA according to
 * cdata-encoding and xml-text-encoding. The Node-based assemble writes any node indented by two
 * spaces without consulting metadata.
 */
package zenvizo.record;

import java.nio.charset.Charset;
import java.util.Properties;

import zenvizo.convert.CharEntity;
import zenvizo.convert.DTDContentJdk;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FormatString;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Assembler to output the XML data content.
 * principal attributes can be added to property meta-data, like
 * <ul>
 * <li> indent[=true]           > indent content
 * <li> initial-indent[="string"]   > initial string fed each line (if indent=true)
 * <li> xmlns[=boolean]     > default TRUE, if set to FALSE the xmlns:xi and xmlns:xsi attributes are dropped
 * <li> noxml[=boolean]     > default TRUE, if set to FALSE the attributes length, position and xml:base are dropped
 * <li> generate-all[=boolean]  > default false, if set to TRUE for empty nodes an XML tag is generated anyway
 * <li> generate-all-attributes[=..]> default false, if set to TRUE every XML attributes is generated
 * <li> cdata-encoding[=boolean]> default FALSE, if set to TRUE text encodes into CDATA blocks<br>
 * <li> xml-text-encoding[=boolean]> default TRUE, if set to FALSE no mapping to not xml chars <br>
 * <li> condensed[=boolean]  > default TRUE, if set to FALSE childless nodes are closed by an end tag
 * <li> tab[=n]     > tab replaced by n blancs (if indent=true) default is a blank single character. For 0 no tab is added.
 * </ul>
 * When assembling a node without children and condensed is true (default),
 * the tag is condensed in XML format for readability as in <pre>
 * &lt;node att=&quot;1&quot; &gt;
 *   &lt;child&gt; value &lt;/child&gt;
 * &lt;/node&gt;
 * &lt;node/&gt; 
 * </pre>
 * otherwise it is followed by &lt;/node&gt;
 */
@ClassVersion( 
date = {"04/01/2010", "19/01/2010", "04/02/2010", "29/08/2012", "31/01/2013", 
        "22/02/2013", "15/10/2014", "19/05/2015", "07/03/2018", "11/03/2019", 
        "13/09/2019"},
reason={"For the schema attribute of the root tag only the content is printed which allows more freedom to specify a schema : xmlns=\"http://www.hprim.org/hprimXML\"",
        "The attribute schema was printed as schema=... if not the root node -> superviser message view",
        "The encoding attribute was the name of a CharacterSetMap class, fixed to manage also a charset name",
        "Add method public String assemble(Node)",
        "Added xml-text-encoding format attribut, (default true). If set to false, charEntity does not convert special characters to well suited HTML chars, or CDATA sections. Added test for skipRootAttr.",
        "generate-all is tested now against true as otherwise all the xml tree was generated",
        "generate-all-attributes",
        "cdata-encoding was always set to true if a value was found, event if it was false",
        "When printing a text value, if cdata-encoding was set and getNeedsCdata was false the CDATA wasn't used. Th encoding for XML special chars like >, <...was not done by characterEntity, changed to apache. xml-text-encoding indicates to test before a CDATA encoding, if cdata-encoding is true. If an encoding is not necessary, the original value is used. If xml-text-encoding is not true but cdata-encoding is true, all the text ndes ar cdata encoded.",
        "condensed (default true)",
        "stringFormatter"
    }
)
public class  XmlAssembler
implements RecordAssembler
{
    DTDContentJdk   dtdContent;
    // Names dropped from the root element only, through checkDropAttr, unless
    // generate-all-attributes is on; a root xml-text-encoding="false" also switches text encoding
    // off before it is dropped.
    private static final String[] skipRootAttr = new String[] {"xml-text-encoding", "characterSetMap" };
    // att that are added by zenviZo to XML nodes
    private static final String[] skipZenvizoAttr = new String[]{"length", "position", "xml:base"};
    // Written before each element and before a closing tag whose element had element children, but
    // only when printNode receives a non-null prefix.
    private String nl = System.getProperty("line.separator");
    // When true, assemble passes initialIndent as the prefix to printNode, so elements start on
    // new lines; when false, the prefix is null and no line breaks are written.
    boolean indent = false;
    // Turned on by cdata-encoding="true"; printNode then writes text raw, either inside a CDATA
    // block or as is, instead of escaped.
    boolean cdataEncoding = false;   
    // Only matters with cdataEncoding: when true, CDATA is used only if escaping would change the
    // text; when false, every text node becomes a CDATA block.
    boolean xmlTextEncoding = true;   
    // Makes checkEmpty always answer false, so no element is dropped for lacking content.
    boolean generateAll;
    CharEntity charEntity;
    // Appended once per nesting level to the prefix; the tab property "3" makes it three spaces,
    // and "0" makes it empty, so nesting adds no indentation.
    String tab=" ";
    String initialIndent = "";
    boolean omitXmlns;
    boolean omitNoXml;
    // Lets the xmd-recordKey and xmd-recordName attributes through the filter that otherwise drops
    // every xmd- attribute.
    boolean identityAttr=false;
    // Set by noattribute="true"; every attribute of every element is then skipped.
    boolean omitAttributes; 
    // Taken from the metadata type; if it is still 0 at the document element, printNode reads it
    // from an xmd-type attribute instead.
    int     recordType;
    boolean generateAllAttributes;
    boolean trace;
    boolean condensed=true;
    // When present, its output replaces StringEscapeUtils.escapeXml for text nodes.
    FormatString stringFormatter;


    @Override
    public Object assemble(DomRecord record, java.util.Properties p, Object container)
    throws IllegalArgumentException 
    {
        dtdContent  = null;
        StringBuffer sb = new StringBuffer();
        // The record must be a DomElementImpl, because the DOM node to print is taken from its raw
        // value.
        Node node = (Node)((DomElementImpl)record).getRaw();
        try {
            boolean isDoc=false;
            Node which = node;
            // A node whose parent is the Document is the document element; only then can schema
            // attributes be added, otherwise the header is marked standalone.
            if (node.getParentNode() instanceof Document) {
               which = node.getParentNode();
               isDoc = true;
            }
            DomMetaDataImpl md = (DomMetaDataImpl) record.getMetaData();
            if (md != null)
                md.addAttributes(node);
            String dtd=null;
            Properties schema=null;
            String omitHeader="no";
            String standalone="no";
            String encoding=null;
            this.trace = false;
            if (md != null) {
                // Tracing is on if either the metadata property or the XML_ASSEMBLE_TRACE system
                // property is exactly "true".
                trace = "true".equals(md.getProperty("assemble-trace")) || 
                        "true".equals(System.getProperty("XML_ASSEMBLE_TRACE"));
                recordType = md.getType();
                // initial-indent is read only when indent is "true"; without indenting the prefix
                // stays null and initialIndent is ignored.
                if ("true".equals(md.getProperty("indent"))) {
                    indent = true;
                    String ii = md.getProperty("initial-indent");
                    if (ii!=null) initialIndent=ii;
                }
                try {
                    // The number becomes a run of spaces, so "4" gives four blanks per level; a
                    // value that is not an integer throws inside the try, and the previous tab is
                    // kept.
                    if (md.getProperty("tab") != null) {
                        int t=Integer.parseInt(md.getProperty("tab"));
                        StringBuffer ssbb = new StringBuffer();
                        for (int i=0;i<t; i++) {
                            ssbb.append(" ");
                        }
                        tab=ssbb.toString();
                    }
                }
                catch (Exception e ) {}
                // Each boolean option changes only when its property is exactly "true" or "false",
                // as tested; any other spelling leaves the field as it was.
                if ("true".equals(md.getProperty("generate-all"))) {
                    generateAll=true;
                }
                if ("true".equals(md.getProperty("generate-all-attributes"))) {
                    generateAllAttributes=true;
                }
                if ("false".equals(md.getProperty("xmlns")))
                    omitXmlns=true;           
                if ("false".equals(md.getProperty("noxml")))
                    omitNoXml=true;           
                if ("false".equals(md.getProperty("header")))
                    omitHeader="yes";
                if ("true".equals(md.getProperty("noattribute")))
                    omitAttributes=true;
                if ("true".equals(md.getProperty("cdata-encoding")))
                    cdataEncoding=true;
                if ("false".equals(md.getProperty("xml-text-encoding")))
                    xmlTextEncoding=false;
                if ("false".equals(md.getProperty("condensed")))
                    condensed=false;
                // An encoding name that Charset.forName rejects is reported on stderr and replaced
                // by the fallback below, so the header never names an unknown charset.
                encoding = md.getProperty("encoding");
                if (encoding != null) {
                    try {
                        Charset.forName(encoding);
                    }
                    catch (Exception ee) {
                        System.err.println("XmlAssembler  wrong encoding "+encoding+" in "+record.getRecordName()+" "+ee);
                        encoding=null;
                    }
                }
                // The fallback order is the document's input encoding, then the encoding from its
                // XML declaration, then the platform default charset.
                if (encoding == null) {
                    if (node.getOwnerDocument().getInputEncoding()!=null)
                        encoding=node.getOwnerDocument().getInputEncoding();
                    else if (node.getOwnerDocument().getXmlEncoding()!=null) {
                        encoding=node.getOwnerDocument().getXmlEncoding();
                    }                    
                    else {
                        encoding = Charset.defaultCharset().displayName();
                    }
                }
                if ("true".equals(md.getProperty("identity-attr")))
                    identityAttr=true; 
                // The value "internal" adds no DOCTYPE and only marks the header standalone; any
                // other value, such as SYSTEM 'a.dtd' for record rec, yields <!DOCTYPE rec SYSTEM
                // 'a.dtd'>. Schema attributes are looked up only when there is no dtd property.
                if (md.getProperty("dtd")!=null) {
                    String sdtd = md.getProperty("dtd");
                    if (sdtd!=null) {
                        if (sdtd.equals("internal")) {
                            standalone="yes";
                        }
                        else {
                            StringBuffer sbDtd = new StringBuffer();                    
                            sbDtd.append("<!DOCTYPE ");
                            sbDtd.append(record.getRecordName());
                            sbDtd.append(' ').append(sdtd).append('>');
                            dtd = sbDtd.toString();
                        }
                    }
                }
                else if (md.getProperty("schema")!=null) {
                    String s = md.getProperty("schema");
                    schema = XmlUtility.getSchemaAttr(s);
                }
                try {
                    // Any Throwable while building the formatter is ignored, which leaves
                    // stringFormatter unchanged.
                    stringFormatter = (FormatString)BeanProperties.GetInitializedObject(md.getProperty("stringFormatter"));
                }
                catch (Throwable e ) {}
            }
            else {
                // Without metadata, every option keeps its field value, and the header uses the
                // platform default charset.
                encoding = Charset.defaultCharset().displayName();
            }
            charEntity = new CharEntity(encoding);
            // trace can only be true when md is non-null, so md.getType() is safe here.
            if (trace) {
                System.err.println();
                System.err.println("XmlAssembler:record:["+record.getRecordName()+"]");
                System.err.println("\ttype            :["+md.getType()+"]");
                System.err.println("\tSchema          :["+schema+"]");
                System.err.println("\tgenerate-all    :["+generateAll+"]");
                System.err.println("\tcdata-encoding  :["+cdataEncoding+"]");
                System.err.println("\txml-txt-encoding:["+xmlTextEncoding+"]");
                System.err.println("\tinitial-indent  :["+initialIndent+"] ("+md.getProperty("initial-indent")+")");
                System.err.println("\tindent          :["+indent+"]");
                System.err.println("\ttab             :["+tab+"]");                                                             
            }               
            if (isDoc) {
                // Schema attributes are added only to a document element that carries neither
                // xmlns nor xmlns:xsi, so existing namespace declarations are not overwritten.
                if (schema != null && record.getAttribute("xmlns")==null && record.getAttribute("xmlns:xsi")==null) {
                    record.setAttributes(schema);
                }
            }
            else {
                standalone="yes";
            }
            // With encoding UTF-8 and standalone set, this writes <?xml version="1.0"
            // encoding="UTF-8" standalone="yes" ?>; header="false" suppresses the declaration.
            if ("no".equals(omitHeader)) {
                sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding);            
                sb.append("\"");
                if ("yes".equals(standalone))
                    sb.append(" standalone=\"yes\" ?>");
                else
                    sb.append("?>");           
            }
            // The DOCTYPE, when one was built, follows the declaration and precedes the root
            // element.
            if (dtd!=null) {
                if (!"no".equals(omitHeader) && indent)
                    sb.append(nl);  
                sb.append(dtd);          
            }
        }
        catch (Exception x) {
            x.printStackTrace();
            // Any failure while reading options or writing the header is printed and rethrown as
            // IllegalArgumentException with the original exception as its cause.
            IllegalArgumentException iax = new IllegalArgumentException(x.toString());
            iax.initCause(x);
            throw iax;
        } 
        // Printing runs outside the try block, so exceptions raised while walking the tree reach
        // the caller unwrapped.
        if (indent) {
            printNode(node, sb, initialIndent); 
        }
        else {
           printNode(node, sb, null); 
        }
        return sb.toString();
    }
    
    // Prints any DOM node without metadata; it sets indent to true, tab to two spaces and a
    // default-charset CharEntity on this instance, and those values stay for later calls.
    public String assemble(Node node) {
        StringBuffer sb = new StringBuffer();
        indent = true;
        tab="  ";
        charEntity = new CharEntity(Charset.defaultCharset().displayName());
        printNode(node, sb, "");
        return sb.toString();
    }

    /**
     * Print a node raw traversing all its children.
     * @param node  the node to be output.
     * @param sb    the output buffer.
     * @param tor   the current formatting characters if indent is true, (null) otherwise.
     * @return TRUE if an element tag was output, FALSE otherwise.
     */
    private boolean printNode(Node node, StringBuffer sb, String tor) {
        boolean isRoot=false;
        // Only at the document element, and only while recordType is 0, the first xmd-type
        // attribute supplies the type; a non-numeric value leaves it at 0.
        if (node.getParentNode() instanceof Document) {
           isRoot = true;
           if (this.recordType==0) {
                NamedNodeMap attrs = node.getAttributes();
                int alen = attrs != null ? attrs.getLength(): 0;
                for (int i=0; i<alen; i++) {
                    Attr at = (Attr)attrs.item(i);
                    if (at.getName().equals("xmd-type")) {
                        try {
                            recordType=Integer.parseInt(at.getValue());
                            break;
                        }
                        catch (Exception e) {
                            break; // unvalid
                        }
                    }
                }
           }
        }
        int type = node.getNodeType();
        // Comments are never written, and the false result keeps them from forcing a line break
        // before the parent's closing tag.
        if (type==Node.COMMENT_NODE) return false; 
        // Everything except text and CDATA is written as a tag; text and CDATA go to the value
        // branch below.
        if (type != Node.CDATA_SECTION_NODE && type != Node.TEXT_NODE)  {
            NamedNodeMap attrs = node.getAttributes();
            int alen = attrs != null ? attrs.getLength(): 0;
            NodeList chl = node.getChildNodes();   
            int nlen=chl != null ? chl.getLength():0; 

            // don't print empty nodes like <node></node>, but also <node att=""/
            try{
                // An element with xmd-touched="true" is always written; otherwise, one that
                // checkEmpty finds empty is dropped. A failing cast leaves the node to be printed.
                boolean isTouched = "true".equals(((Element)node).getAttribute("xmd-touched"));
                boolean isEmpty = checkEmpty(attrs, chl);
                boolean skip = !isTouched && isEmpty;
                if (skip) return false;
            }
            catch (Exception e){}
            if (tor!=null) sb.append(nl);
            if (tor!=null) sb.append(tor);
            sb.append('<');
            sb.append(node.getNodeName());
            
            // Attribute filters apply in order: noattribute drops all; xmd- names are dropped
            // unless generate-all-attributes is on or identity-attr keeps the two identity names;
            // then the xmlns and noxml name lists apply, then the root-only names, then empty
            // values.
            for (int i=0; i<alen; i++) {
                Attr at = (Attr)attrs.item(i);
                String an = at.getName();
                if (!omitAttributes) {
                    if (!generateAllAttributes) {
                        if (an.startsWith("xmd-")) {
                            if (!identityAttr) continue;
                            else {
                                if (!("xmd-recordKey".equals(an) || "xmd-recordName".equals(an)))
                                    continue;
                            }
                        }
                    }
                }
                else
                    continue;
                if (omitXmlns) {
                    if (an.equals("xmlns:xi") || an.equals("xmlns:xsi"))
                        continue;
                }
                if (omitNoXml) {
                    if (an.equals("length") || an.equals("position") || an.equals("xml:base"))
                        continue;
                }                
                if (isRoot && checkDropAttr(an)){
                    // A root attribute xml-text-encoding="false" turns off xmlTextEncoding for the
                    // text printed after it, then the attribute itself is dropped.
                    if ("xml-text-encoding".equals(an)) {
                        String val = at.getValue();
                        if ("false".equals(val))
                            xmlTextEncoding=false;
                    }
                    continue;
                }                
                String val = at.getValue();
                // Attributes with empty values are never written, even with
                // generate-all-attributes.
                if (val == null || val.length() == 0) {
                    continue;
                }
                sb.append(" ");
                // A schema attribute on the root, or one whose value contains xmlns=, is written
                // as its bare value, so schema='xmlns="urn:x"' becomes xmlns="urn:x".
                if ("schema".equals(an) && (isRoot || val.indexOf("xmlns=")!=-1))
                    sb.append(val);
                else {
                    sb.append(an).append("=\"");
                    sb.append(StringEscapeUtils.escapeXml(val)).append("\""); 
                }
            }
            // The start tag is closed here only when there are children; a childless element is
            // finished below as /> or ></name> according to condensed.
            if (nlen>0)
                sb.append(">");
            String newtor = tor;
            // Each level appends one tab to the prefix; a null prefix stays null, so unindented
            // output stays on one line.
            if (tor != null)
                newtor += tab;            
            boolean addNl=false;
            for (int i=0; i < nlen; i++) {
                Node ch=chl.item(i);
                type = ch.getNodeType();
                if (type==Node.COMMENT_NODE) continue;
                // Whitespace-only text is skipped only among several children; a lone such child
                // still reaches printNode, which drops it too but keeps the open and close tags,
                // giving <a></a>.
                if (nlen>1 && (type==Node.CDATA_SECTION_NODE || type==Node.TEXT_NODE) && isPadding(ch.getNodeValue()))
                    continue;
                // addNl records whether any child wrote an element; for text-only content, such as
                // <a>x</a>, the closing tag stays on the same line.
                if (printNode(ch, sb, newtor))
                    addNl=true;
            }
            if (nlen == 0) {
                if (condensed)
                    sb.append("/>");
                else
                    sb.append("></").append(node.getNodeName()).append(">");
            }
            else {
                if (tor != null && addNl==true) {
                    sb.append(nl); 
                    sb.append(tor);
                }
                sb.append("</");
                sb.append(node.getNodeName()).append(">");
            }
            return true;
        }
        else {
            String val = node.getNodeValue();
            // Null, empty or whitespace-only text is not written at all.
            if (isPadding(val)) 
                return false;
            String converted;
            if (stringFormatter!=null) 
                converted = stringFormatter.format(val);
            else
                converted = StringEscapeUtils.escapeXml(val);
            // With cdata-encoding on and xml-text-encoding on, "a<b" escapes to the longer
            // "a&lt;b", so <![CDATA[a<b]]> is written, while "abc" is unchanged and written raw.
            // With xml-text-encoding off, every text is wrapped. With cdata-encoding off, the
            // escaped or formatted text is written.
            if (cdataEncoding) {
                if (this.xmlTextEncoding) {
                    if (converted.length() > val.length()) {
                        sb.append("<![CDATA[");
                        sb.append(val);
                        sb.append("]]>");
                    }
                    else
                        sb.append(val); 
                }   
                else {
                    sb.append("<![CDATA[");
                    sb.append(val);
                    sb.append("]]>");               
                }
            }
            else {
                sb.append(converted);   
            }    
        }
        // Text never counts as an element, so it never moves the parent's closing tag to a new
        // line.
        return false;
    }

    /**
     * Check if the current Attribute has to be skipped from generation.
     * @param an the attribute name
     * @return TRUE if the attribute is not meaningful.
     */
    private boolean checkSkipAttr(String an) {
        // Used by checkEmpty to decide which attributes make an element worth keeping: with
        // generate-all-attributes every attribute counts, xmd- attributes never do, and the
        // length, position and xml:base names are ignored when recordType is non-zero.
        if (this.generateAllAttributes) return false;
        if (an.startsWith("xmd-")) return true;
        if (this.recordType !=0) 
            for (int i=0;i<skipZenvizoAttr.length; i++) {
                if (an.equals(skipZenvizoAttr[i])) 
                    return true;
            }
        if (omitXmlns) {
            if (an.equals("xmlns:xi") || an.equals("xmlns:xsi"))
                return true;
        }
        return false;
    }

    /**
     * Check an element is empty meaning that all its attributes are empty, or padding
     * and all its childs are either comments, or empty nodes or cdata or text with padding
     * only.
     * @param attrs global meaningful attribute set
     * @param chl   global child set
     * @return  TRUE if this node can be dropped.
     */
    private boolean checkEmpty(NamedNodeMap attrs, NodeList chl) {
        // Empty means no counted attribute with a non-empty value, and every child is a comment,
        // whitespace-only text or an empty element by the same test; <a x=""><b/> </a> is empty.
        // Descendants are judged by attributes and content alone.
        if (generateAll) return false;
        int alen=attrs != null ? attrs.getLength():0;
        int usefulAtt = 0;
        for (int i=0; i<alen; i++) {
            Attr at = (Attr)attrs.item(i);
            if (checkSkipAttr(at.getName()))
                continue;
            String val = at.getValue();
            if (val==null || val.length()==0) {
                continue;
            }
            usefulAtt++;
        }
        int nlen=chl != null ? chl.getLength():0; 
        // A single counted non-empty attribute keeps the element, whatever its children are.
        if (usefulAtt==0) {
            if (nlen==0) return true;
            for (int i=0; i<nlen; i++) {
                Node ch=chl.item(i);
                int type = ch.getNodeType();
                if (type==Node.COMMENT_NODE)
                    continue;
                if (type != Node.CDATA_SECTION_NODE && type != Node.TEXT_NODE)  {
                    boolean ret = checkEmpty(ch.getAttributes(), ch.getChildNodes());
                    if (ret==false)
                        return false;
                }
                else {
                    if (isPadding(ch.getNodeValue()))
                        continue;
                    else
                        return false;
                }
            }
            return true;
        }
        else
            return false;
    }
    
    /*
     * Check if a string id white space only. 
     * @param val
     * @return  TRUE if the string has ponly padding characters, FALSE otherwise.
     */
    private boolean isPadding(String val) {
        // Null and empty strings count as padding; only space, tab, line feed and carriage return
        // count as white space.
        if (val==null) return true; 
        int sz = val.length();
        if (sz==0)
            return true;
        for (int i=0;i<sz; i++) {
            char ch = val.charAt(i);
            if (ch == ' ' || ch == '\t' || ch == '\n' || ch=='\r')
                continue;
            return false;
        }
        return true;
    }
    /**
     * Check if an attribute is already served and wise to drop it.
     * @param att
     * @return TRUE if the current attribute ahs to be skipped.
     */
    private boolean checkDropAttr(String att){
        // Consulted only for attributes of the document element; a null name is always dropped.
        if (att==null) return true;
        if (this.generateAllAttributes) return false;
        for (int i=0; i<skipRootAttr.length; i++) {
            if (skipRootAttr[i].equals(att)) return true;
        }
        return false;
    }
    
    // Reads the file named by the first argument, parses it into a record with fresh metadata and
    // prints the assembled XML to stderr.
    public static void main(String args[]) throws Exception
    {
        byte[] cont = FileContent.getContent(args[0]);
        DomRecord rec = DelegateRec.createMappedRecord();
        rec.setMetaData(new DomMetaDataImpl());
        rec.getMetaData().putProperty("generate-all", "yes");   
        rec.getMetaData().putProperty("cdata-encoding", "true");  
        rec.parse(new String(cont));
        RecordAssembler ass = new XmlAssembler();
        System.err.println(ass.assemble(rec, null, null));
    }
}
