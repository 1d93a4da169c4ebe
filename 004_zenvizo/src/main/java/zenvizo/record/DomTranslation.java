/*
 * Turns a record's underlying DOM node back into an XML string. unresolveXmlStructure walks only
 * the root's direct element children and asks isData whether each one has element children. Leaf
 * entries are written as plain elements holding getData's text, and nested ones become
 * included-external wrappers around an xi:include. formatAttributes writes attributes in one of
 * three modes chosen by its type argument, and all attribute values and text pass through
 * escapeXml. The static NL separator is empty unless main sets it to the platform line separator
 * first, so other callers get the whole document on one line.
 */
package zenvizo.record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.process.bi.DBConnector;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.Serialization;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DomTranslation
 * <pre>
 * convert a meta data structure back to standard xml: data entries are written
 * as plain elements, sub-records as &lt;included-external&gt; elements holding an
 * &lt;xi:include href="jeedi/&lt;recordKey&gt;/&lt;recordName&gt;"/&gt; reference.
 * </pre>
 */
public class DomTranslation
{
    /**
     * Separator written after each output line; it is static and mutable, so setting it changes
     * every later conversion in the process.
     */
    static String NL = ""; 
    
    /**
     * Builds the result in one StringBuilder: the declaration, the root start tag with its
     * attributes copied as they are, one entry per child element, then the root end tag. Text,
     * comment and other non-element children of the root are dropped.
     */
    public static String unresolveXmlStructure(DomRecord rec)
    {
	Node root = DelegateRec.getRaw(rec);
	System.err.println(root.getClass().getName()+" "+root+" document "+( root instanceof Document ));
	// The declaration always names ISO-8859-1 whatever characters the data holds; the result is
	// returned as a Java string, so any byte encoding is up to the caller.
	final String head = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>";
	StringBuilder sb = new StringBuilder(head);
	sb.append(NL).append('<').append(root.getNodeName());
	formatAttributes(root,0,sb);
	sb.append('>').append(NL);
	NodeList nl = root.getChildNodes();
	int len = nl.getLength();
	for (int i=0;i<len;i++)
	{
	    Node ch = nl.item(i);
	    if (ch.getNodeType() != Node.ELEMENT_NODE) continue;
	    // Example: <PID.3>123</PID.3> has only a text child, so it is written back as the same
	    // element; an element with element children becomes an include reference instead.
	    if (isData(ch))
	    {
		sb.append('<').append(ch.getNodeName());
		formatAttributes(ch,0,sb);
		String data = getData(ch);
		// getData gives null when the element has no text or CDATA child, and such an entry is
		// written as a self-closing tag such as <PID.4/>.
		if (data != null)
		{
		    // Text is escaped so markup characters in the value do not break the output.
		    sb.append('>').append(escapeXml(data)).append("</");
		    sb.append(ch.getNodeName()).append('>');
		}
		else
		{
		    sb.append("/>");
		}
		sb.append(NL);
	    }
	    else
	    {
		// Mode 1 keeps only the name, recordName and required flag on the wrapper; mode 2 turns
		// recordKey and recordName into the href of the include.
		sb.append("<included-external");
		formatAttributes(ch,1,sb);
		sb.append('>').append(NL);
		sb.append("<xi:include ");
		formatAttributes(ch,2,sb);
		sb.append("/>").append(NL);
		sb.append("</included-external>").append(NL);
	    } 
	}
	sb.append("</").append(root.getNodeName()).append('>').append(NL);
	return sb.toString();
    }
    
    /**
     * True for an element with no children or with only text, CDATA, comment and similar nodes;
     * any element child makes it a sub-record.
     */
    private static boolean isData(Node node)
    {
	NodeList nl = node.getChildNodes();
	int len = nl.getLength();
	if (len==0) return true;
	
	for (int i=0;i<len;i++)
	{
	    Node ch = nl.item(i);
	    ch.getNodeType();
	    if (ch.getNodeType()==Node.ELEMENT_NODE) return false;
	}
	return true;
    }

    /**
     * When several text or CDATA children occur, the last one wins, so text split around a comment
     * keeps only its tail; an element child anywhere yields null.
     */
    private static String getData(Node node)
    {
	NodeList nl = node.getChildNodes();
	final int len = nl.getLength();
	String data = null;
	for (int i=0;i<len;i++)
	{
	    Node ch = nl.item(i);
	    int type = ch.getNodeType();
	    if (type==Node.CDATA_SECTION_NODE || type==Node.TEXT_NODE)
	    {
		data = ch.getNodeValue();
	    }
	    else
	    if (type==Node.ELEMENT_NODE)
	    {
		return null;
	    }
	}
	return data;
    }

    /**
     * Type 0 copies every attribute with its escaped value; types 1 and 2 pick out only the xmd-
     * attributes named in their switches and drop all others.
     */
    private static void formatAttributes(Node node, int type, StringBuilder sb)
    {
	NamedNodeMap attrs = node.getAttributes();
	final int alen = attrs!=null ? attrs.getLength() : 0;
	String key=null, recName=node.getNodeName();
	for (int i=0;i<alen;i++)
	{
	    // A space is written before the first attribute only if the node has attributes; each
	    // attribute written also leaves a trailing space before the closing bracket.
	    if (i==0) sb.append(' ');
	    Attr at = (Attr)attrs.item(i);
	    String name = at.getName();
	    String val = at.getValue();
	    
	    if (type==0) sb.append(name).append("=\"").append(escapeXml(val)).append("\" ");
	    else
	    if (type==1) 
	    {
		switch (name)
		{
		    // The value written is the element's name, not the attribute's value.
		    case "xmd-name": { sb.append("name=\"").append(node.getNodeName()); sb.append("\" "); break; }
		    case "xmd-recordName": 
		    { 
			sb.append("recordName=\"").append(escapeXml(val)).append("\" "); break; 
		    }
		    case "xmd-field-required": { sb.append(name).append("=\"").append(escapeXml(val)).append("\" "); break; }
		}
	    }
	    else
	    if (type==2)
	    {
		switch (name)
		{
		    case "xmd-recordName": { recName = val; break; }
		    case "xmd-recordKey": { key = val; break; }
		}
	    }
	}
	// The name is the element's own unless xmd-recordName renames the record; a missing
	// recordKey writes the text "null" in the path.
	if (type==2) 
	{
	   sb.append("href=\"jeedi/").append(escapeXml(String.valueOf(key))).append('/').append(escapeXml(recName));	
	   sb.append("\" ");
	}
    }
    
    /**
     * Only the four characters <, >, & and the double quote are replaced; apostrophes and control
     * characters pass through unchanged.
     */
    private static String escapeXml(String s)
    {
	StringBuilder out = new StringBuilder(s.length());
	for (int i=0;i<s.length();i++)
	{
	    char c = s.charAt(i);
	    switch (c)
	    {
		case '<': out.append("&lt;"); break;
		case '>': out.append("&gt;"); break;
		case '&': out.append("&amp;"); break;
		case '"': out.append("&quot;"); break;
		default: out.append(c);
	    }
	}
	return out.toString();
    }

    /**
     * Diagnostic entry point: args[0] selects the database for DBConnector, and args[1] optionally
     * replaces the default message name PID under key HL7_SEG. The OBJ column is deserialized into
     * a MessageQualifier whose record must be a DomIndexedRecord; its meta data structure, its
     * toString form and the unresolved XML are then printed to stderr in turn.
     */
    public static void main(String[] args) throws Exception
    {
	// Set before converting so the printed XML has one element per line.
	NL = System.getProperty("line.separator");
	Connection con = DBConnector.getConnection(args[0],null);
	PreparedStatement ps = con.prepareStatement(
	    "select OBJ from ZENVIZO_MSGQ where MKEY=? AND NAME=?");
	String key = "HL7_SEG";
	String name = "PID";
	if (args.length>1) name = args[1];
	ps.setString(1,key);
	ps.setString(2,name);
	ResultSet rs = ps.executeQuery();
	rs.next();
	byte[] buff = rs.getBytes(1);
	MessageQualifier mq = (MessageQualifier)Serialization.getBufferedObject(buff);
	DomIndexedRecord dix = (DomIndexedRecord)mq.getRecord();
	rs.close();
	ps.close();
	System.err.println("MetaData 1 "+dix.getMetaData());
	if (dix.getMetaData()!=null) 
	    System.err.println( dix.getMetaData().getXmlStructure() );
	System.err.println(); System.err.println(); System.err.println(); System.err.println();
	System.err.println(dix.toString());	
	System.err.println(); System.err.println(); System.err.println(); System.err.println();
	String unr = unresolveXmlStructure(dix);
	System.err.println(); System.err.println(); System.err.println(); System.err.println();
	System.err.println(unr);
    }
}
