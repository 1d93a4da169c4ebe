/*
 * Serializes the NDList held by an XML record into an XML document string. format resets its
 * per-call fields, reads the dtd, header, indent and charset from the record's metadata, and then
 * lets the caller's Properties override them. It then writes the header and an optional DOCTYPE
 * and hands the root list to toXML. toXML recurses depth-first through nested lists and records,
 * using the fields format, tab, toRight and dtdContent that format prepared. All names pass
 * through toXMLEncodingName and attribute values through normalize; because this state lives in
 * instance fields, concurrent calls on one instance would share it.
 */
package zenvizo.convert;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlMetaData;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

import org.xml.sax.SAXException;

/**
 *
 * Convert a Record of type XmlIndexedRecord (or XmlMappedRecord) to a String
 * containing an XML representation of the underlying NDList. The parameters
 * properties and container of the method format are managed as follows:
 * <ul>
 * <li> If the parameter properties is not null, it's passed to indicate the
 * behavior of the formatter. The recognized properties are:
 * <ul>
 * <li>ascii: passed to the escape method of the record. The valid values for
 * ascii are true or false (true is default)
 * <li>indent: number of spaces per nesting level, 0 or less disables the
 * formatting
 * <li>allow-java-encodings: when true, the element names are kept as they
 * are, otherwise they are converted, see {@link #toXMLEncodingName}
 * <li>generate-all
 * <li>xml-header: whether the &lt;?xml header is written
 * <li>allow-short-null: whether null values are written as empty elements
 * </ul>
 * <li> If the container parameter is not null, it must be a StringBuffer; it
 * is cleared and the formatter writes in it, in other cases the formatter
 * allocates a new StringBuffer.
 * </ul>
 *
 * <p> The metadata of the record gives the dtd, the xml header, the indent and
 * the character set map used for the encoding. When the dtd is an inline DTD,
 * the child elements are written in the order it declares.
 *
 */
@ClassVersion(reason = "MetaData.CharacterSetMap can be also a charset",
        date = "24/08/2021")
public class XMLFormatter implements Formatter {

    /**
     * nlc is the last character of the line separator, '\n' on common platforms, so toXML can test
     * whether the buffer already ends a line.
     */
    private String nl = System.getProperty("line.separator");
    private char nlc = nl.charAt(nl.length() - 1);
    String dtd;
    boolean generateAll;
    boolean xmlHeader = true;
    int indent = 1;
    boolean allowJavaEncodings = false;
    /**
     * Whether line breaks and indentation are written; it is cleared whenever indent resolves to 0
     * or less.
     */
    boolean format;
    /**
     * Current nesting depth: each non-root toXML call raises it on entry and lowers it after its
     * closing tag, and it is the number of tab units written before a start tag.
     */
    int toRight = 0;
    boolean newLine = true;
    boolean shortNull = true;
    String encoding = "ISO-8859-1";
    /**
     * One indentation unit of indent spaces, or null when formatting is off; for example, indent 2
     * gives two spaces, so an element at depth 3 is preceded by six spaces.
     */
    String tab;

    // if stand alone xml
    boolean standalone = true;
    /**
     * Declared child order taken from an inline DTD; it is null for no dtd, internal or
     * SYSTEM/PUBLIC, and then children are written in list order.
     */
    DTDContentJdk dtdContent;

    @Override
    public Object format(Record record, Properties prop, Object container) throws IllegalArgumentException {
        XmlIndexedRecord xir;
        // A mapped record is unwrapped to its indexed form so the rest of the method handles one
        // record type.
        if (record instanceof XmlMappedRecord) {
            // this case is just theorical
            xir = ((XmlMappedRecord) record).getIndexedRecord();
        } else {
            xir = (XmlIndexedRecord) record;
        }
        boolean ascii = true;
        String s;
        // new Boolean never throws: "true" in any case gives true and any other text gives false,
        // so "yes" turns ascii off.
        if (prop != null && (s = prop.getProperty("ascii")) != null) {
            try {
                ascii = new Boolean(s).booleanValue();
            } catch (Exception e) {
            }
        }
        xir.escape(ascii);
        // These fields are reset so that a reused instance starts each call from the defaults
        // before metadata and properties are applied.
        dtd = null;
        generateAll = false;
        xmlHeader = true;
        indent = 1;
        newLine = true;
        format = true;
        toRight = 0;
        encoding = "ISO-8859-1";
        standalone = true;

        // dtd=, xml-header=, indent=, generate-all=
        XmlMetaData md = xir.getMetaData();
        if (md != null) {
            dtd = md.getDtd();
            if (dtd != null) {
                // "dtd=<!ELEMENT ...>" keeps the markup after the prefix, while any "xsd=" value
                // drops the DTD entirely, so no DOCTYPE is written.
                if (dtd.startsWith("dtd=")) {
                    dtd = dtd.substring(4);
                } else if (dtd.startsWith("xsd=")) {
                    dtd = null;
                }
            }
            // The remaining value must be "internal", a SYSTEM/PUBLIC identifier or inline markup
            // starting "<!"; anything else throws. Only the internal and no-dtd cases keep
            // standalone="yes".
            if (dtd != null && !dtd.equals("internal")) {
                if (dtd.startsWith("SYSTEM ") || dtd.startsWith("PUBLIC ")) {
                    standalone = false;
                } else if (!dtd.startsWith("<!")) {
                    throw new IllegalArgumentException("dtd=" + dtd);
                } else {
                    standalone = false;
                }
            }
            generateAll = md.getGenerateAll();
            xmlHeader = md.getXmlHeader();
            indent = md.getIndent();
            if (indent <= 0) {
                indent = 0;
                format = false;
                newLine = false;
            }            
            // The map value is first tried as the name of a CharacterSetMap class; if loading,
            // instantiating or casting fails, the value is used directly as the charset name, e.g.
            // "UTF-8".
            if (   xir.getMetaData().getCharacterSetMap() != null) {
                try {
                    CharacterSetMap csm = (CharacterSetMap) Class.forName(xir.getMetaData().getCharacterSetMap()).newInstance();
                    encoding = csm.getCharsetName();
                } catch (Exception e) {
                    encoding = xir.getMetaData().getCharacterSetMap();
                }
            }
        }

        if (prop != null) {
            String s1;

            // A property indent overrides metadata in both directions: "0" switches formatting
            // off, and "4" switches it back on even if metadata disabled it. A non-numeric value
            // leaves the metadata setting unchanged.
            if ((s1 = prop.getProperty("indent")) != null) {
                try {
                    indent = Integer.parseInt(s1);
                    if (indent <= 0) {
                        indent = 0;
                        format = false;
                        newLine = false;
                    } else {
                        format = true;
                        newLine = true;
                    }
                } catch (Exception e) {
                }
            }
            if ((s1 = prop.getProperty("allow-java-encodings")) != null) {
                try {
                    allowJavaEncodings = new Boolean(s1).booleanValue();
                } catch (Exception e) {
                }
            }
            if ((s1 = prop.getProperty("generate-all")) != null) {
                try {
                    generateAll = new Boolean(s1).booleanValue();
                } catch (Exception e) {
                }
            }
            if ((s1 = prop.getProperty("xml-header")) != null) {
                try {
                    xmlHeader = new Boolean(s1).booleanValue();
                } catch (Exception e) {
                }
            }
            if ((s1 = prop.getProperty("allow-short-null")) != null) {
                try {
                    shortNull = new Boolean(s1).booleanValue();
                } catch (Exception e) {
                }
            }

        }
        // Builds the indent unit once per call so toXML only repeats it toRight times.
        if (format && indent > 0) {
            StringBuffer stab = new StringBuffer();
            for (int i = 0; i < indent; i++) {
                stab.append(' ');
            }
            tab = stab.toString();
            toRight = 0;
        } else {
            tab = null;
        }

        dtdContent = null;
        // The record must also be a MessageRecordBuilder whose raw object is the NDList being
        // written.
        NDList ndl = (NDList) ((MessageRecordBuilder) xir).getRaw();
        String name = ndl.getName();
        // An unnamed root list gets a default element name, which is then encoded like every other
        // name.
        if (name == null) {
            name = "ZenvizoData";
        }
        name = toXMLEncodingName(name);
        StringBuffer sb = null;
        // The caller's buffer is cleared first, so its earlier content is lost and only this
        // document remains.
        if (container != null) {
            sb = (StringBuffer) container;
            sb.setLength(0);
        } else {
            sb = new StringBuffer();
        }
        if (dtd != null) {
            boolean noDtd = false;
            // For "internal", the DTD text is generated from the list itself and written verbatim;
            // it is not parsed, so children keep list order.
            if (dtd.equals("internal")) {
                JavaDTD dtdConv = new JavaDTD();
                dtd = (String) dtdConv.convert(ndl, null);
                noDtd = true;
            } else if (dtd.startsWith("SYSTEM ") || dtd.startsWith("PUBLIC ")) {
                // reference an external DTD, its content is not parsed
                StringBuffer sbDtd = new StringBuffer();
                // For example, root "order" with dtd SYSTEM "order.dtd" yields <!DOCTYPE order
                // SYSTEM "order.dtd">.
                sbDtd.append("<!DOCTYPE ");
                sbDtd.append(name).append(' ').append(dtd).append('>');
                dtd = sbDtd.toString();
                noDtd = true;
            }
            if (!noDtd) {
                try {
                    // The inline DTD is parsed against the root name so toXML can follow the
                    // declared order; a SAXException is rethrown as IllegalArgumentException with
                    // the original as its cause.
                    dtdContent = new DTDContentJdk(name, dtd);
                } catch (SAXException sex) {
                    IllegalArgumentException iax = new IllegalArgumentException(sex.toString());
                    iax.initCause(sex);
                    throw iax;
                }
            }
        }
        // The DTD or DOCTYPE is emitted only together with the header, so xml-header=false also
        // drops it.
        if (xmlHeader) {
            sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"");
            if (standalone) {
                sb.append(" standalone=\"yes\" ?>");
            } else {
                sb.append("?>");
            }
            if (dtd != null) {
                sb.append(nl).append(dtd);
            }
        }

        // The root call passes root=true so the depth is not raised, and the record's attributes
        // go on the root element.
        toXML(ndl, name, xir.getAttributes(), sb, true);
        return sb.toString();
    }

    /**
     * Writes one element for obj: NDLists and XML records become nested elements, null becomes an
     * empty element when shortNull is set, and any other value becomes text via toString.
     */
    void toXML(Object obj, String nodeName, Properties attr, StringBuffer sb, boolean root) {
        boolean endDone = false;

        // A newline is added only if the buffer does not already end with one, which avoids blank
        // lines between siblings, whose closing code has already written a line break.
        if (format) {
            if (!root) {
                toRight++;
            }
            if (newLine && sb.length() >= 1 && sb.charAt(sb.length() - 1) != nlc) {
                sb.append(nl);
            }
            if (tab != null) {
                for (int i = 0; i < toRight; i++) {
                    sb.append(tab);
                }
            }
        }
        sb.append('<').append(nodeName);
        // Attributes come out in Properties iteration order, which is hash order, not insertion
        // order.
        if (attr != null) {
            Iterator it = attr.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry ent = (Map.Entry) it.next();
                String an = (String) ent.getKey();
                String av = (String) ent.getValue();
                sb.append(' ');
                sb.append(an);
                sb.append("=\"");
                sb.append(normalize(av));
                sb.append('"');
            }
        }
        // A nested record, such as one produced by xsi:type, is unwrapped to its NDList just like
        // the root.
        if (obj != null && (obj instanceof NDList || obj instanceof XmlIndexedRecord
                || obj instanceof XmlMappedRecord)) {
            NDList ndl = null;
            if (obj instanceof NDList) {
                ndl = (NDList) obj;
            } else if (obj instanceof XmlIndexedRecord) {
                // nested xsi:type
                ndl = (NDList) ((MessageRecordBuilder) obj).getRaw();
            } else {
                ndl = (NDList) ((MessageRecordBuilder) ((XmlMappedRecord) obj).getIndexedRecord()).getRaw();
            }
            int sz = ndl.size();
            // An empty list closes itself and returns early, so it does its own newline and depth
            // decrement here instead of the common closing code.
            if (sz == 0) {
                sb.append("/>");
                if (format && toRight >= 0) {
                    sb.append(nl);
                    toRight--;
                }
                return;
            }
            sb.append('>');
            if (dtdContent != null) {
                // Re-encoding is harmless, because an encoded name keeps an upper case letter only
                // at its first position, so a second pass changes nothing.
                nodeName = toXMLEncodingName(nodeName);
                DTDContentJdk.Element elem = dtdContent.getElement(nodeName);
                if (elem != null) {
                    // For each child name the DTD declares, in that order, every entry whose
                    // encoded name matches is written; entries the DTD does not declare are
                    // omitted, and an element absent from the DTD gets no children.
                    while (elem.hasNext()) {
                        String ename = (String) elem.next();
                        ename = toXMLEncodingName(ename);
                        for (int i = 0; i < sz; i++) {
                            NDEntry ent = (NDEntry) ndl.get(i);
                            if (toXMLEncodingName(ent.getName()).equals(ename)) {
                                Object val = ent.getValue();
                                Properties p = null;
                                // A nested list's own properties take precedence over the entry's
                                // properties as the child's attributes.
                                if (val instanceof NDList) {
                                    p = ((NDList) val).getProperties();
                                }
                                if (p == null) {
                                    p = ent.getProperties();
                                }
                                toXML(val, ename, p, sb, false);
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < sz; i++) {
                    NDEntry ent = (NDEntry) ndl.get(i);
                    String ename = (String) ent.getKey();
                    ename = toXMLEncodingName(ename);
                    Object val = ent.getValue();
                    Properties p = null;
                    if (val instanceof NDList) {
                        p = ((NDList) val).getProperties();
                    }
                    if (p == null) {
                        p = ent.getProperties();
                    }
                    toXML(val, ename, p, sb, false);
                }
            }
            // When the last child ended a line, the closing tag is indented to the current depth
            // so it lines up with the start tag.
            if (format && sb.charAt(sb.length() - 1) == nlc && tab != null) {
                for (int i = 0; i < toRight; i++) {
                    sb.append(tab);
                }
            }
        } else if (obj == null && shortNull) {
            sb.append("/>");
            endDone = true;
        } else {
            // Text is appended exactly as toString returns it; only attribute values go through
            // normalize here.
            sb.append(">");
            if (obj != null) {
                sb.append(obj.toString());
            }
        }
        if (!endDone) {
            sb.append("</");
            sb.append(nodeName);
            sb.append('>');
        }
        if (format) {
            // Writes the line break and pops the depth after the closing tag; the root call takes
            // toRight from 0 to -1.
            if (toRight >= 0) {
                sb.append(nl);
                toRight--;
            }
        }
    }

    /*
     * Unless java encodings are allowed, a name mixing upper case and other
     * characters gets each upper case letter after the first character
     * replaced by '-' and the lower case letter.
     */
    private String toXMLEncodingName(String tag) {
        // For example, "orderLine" becomes "order-line" and "OrderLine" becomes "Order-line",
        // while "ORDER" and "order" are unchanged. Digits count as non-upper case, so "A1B"
        // becomes "A1-b".
        if (allowJavaEncodings) {
            return tag;
        }
        int len = tag.length();
        boolean upper = false;
        boolean lower = false;
        for (int i = 0; i < len; i++) {
            if (Character.isUpperCase(tag.charAt(i))) {
                upper = true;
            } else {
                lower = true;
            }
        }
        if (upper && lower) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < len; i++) {
                char c = tag.charAt(i);
                if (i > 0 && Character.isUpperCase(c)) {
                    sb.append('-');
                    sb.append(Character.toLowerCase(c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return tag;
    }

    /**
     * Escapes the characters that would break a double-quoted attribute value, e.g. a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;; a null value gives an empty string.
     */
    private String normalize(String s) {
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
                default:
                    str.append(ch);
            }
        }

        return str.toString();
    }

    /**
     * Reads the file named by the first argument, extracts it into a new indexed record, and
     * prints the metadata dtd and the re-formatted XML to standard error.
     */
    public static void main(String[] args) throws Exception {
        byte[] xml = FileContent.getContent(args[0]);
        XMLExtractor conv = new XMLExtractor();
        XmlIndexedRecord xir = DelegateCon.createXMLIndexedRecord();
        XmlMetaData md = xir.getMetaData();
        md.setValidator("");
        conv.extract(xml, xir, null);
        NDList ndl = (NDList) ((MessageRecordBuilder) xir).getRaw();
        System.err.println("DTD:" + md.getDtd());
        XMLFormatter form = new XMLFormatter();
        String output = (String) form.format(xir, null, null);
        System.err.println(output);
    }
}
