/*
 * Converts between LDIF text and the record tree. parse reads each blank-line-separated block of
 * the text into a child record of an indexed record named "ldap". assemble writes such a tree, or
 * one single record, back as LDIF. Both methods accept an indexed record or a mapped record
 * wrapping one, and both copy per-call options from the Properties argument into instance fields.
 * Base64 values are decoded on parse and tagged with encoding=base64 so that assemble encodes them
 * again. main is a command-line driver that parses a file and prints it as XML, LDIF, a dump or an
 * XPath result.
 */
package zenvizo.record;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.apache.commons.codec.binary.Base64;

@ClassVersion(
        date = {"25/03/2016","02/02/2018"},
        reason = {
            "assemble : if value contains LF or CR, it is base64 encoded + line-separator=system",
            "attributs charset (parse / assemble) + encode-non-ascii (assemble)"
        }
        )
public class LdifCodec implements RecordParser, RecordAssembler {
    // Separator used by assemble unless the line-separator property selects another one.
    static final String defaultnl = "\r\n";
    // Separator for the current assemble call; it is set at the start of the call and read by the
    // private assemble.
    String nl;

    // When true, values containing CR or LF are written as plain text instead of being base64
    // encoded.
    boolean displayNlEntryAsText;
    // Longest output line, counting the attribute name, colons and space; a longer value is folded
    // onto continuation lines that begin with one space.
    static final int MAX_LENGTH = 77;
    // Charset that turns decoded base64 bytes into text in parse and gives the bytes of non-ASCII
    // values in assemble; null means the platform default.
    String charset;
    // Set by the encode-non-ascii property; values with bytes above 127 are then written as
    // base64.
    boolean encodeNonAscii;
    // Set by the no-line-break property; values are then written on one line whatever their
    // length.
    boolean noLineBreak;

    // ==============
    // -- parsing
    // ==============

    @Override
    public boolean parse(Object data, DomRecord record, Properties prop) throws MissingResourceException, ParseException {
        // A missing or empty charset property sets the field to null, so a charset from an earlier
        // call does not carry over.
        if ( !StringUtility.isEmpty(prop.getProperty("charset")) ) {
            charset = prop.getProperty("charset");
        } else {
            charset = null;
        }

        // The data argument must be a String; the whole text is read line by line.
        LineNumberReader in = new LineNumberReader(new StringReader((String) data));

        // Clearing first makes the parsed entries replace any earlier content of the record.
        record.clear();
        String line = null;
        String fullLine = null;
        DomIndexedRecordImpl dir = null;
        // A mapped record is filled through its underlying indexed record; any other DomRecord
        // type fails the cast.
        if (record instanceof DomIndexedRecordImpl) {
            dir = (DomIndexedRecordImpl) record;
        } else {
            dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) record).getIndexedRecord();
        }

        dir.setRecordName("ldap");
        // rec is the entry being filled. fullLine holds the attribute line being gathered, folded
        // continuations included, and is stored only once the next attribute line, a blank line or
        // the end of input shows it is complete. fullLine is non-null only while rec is non-null.
        DomIndexedRecordImpl rec = null;

        try {
            while ((line = in.readLine()) != null) {
                // Comment lines are dropped even when they sit between a line and its
                // continuation.
                if (line.startsWith("#")) {
                    continue;
                }

                // A blank line ends the current entry: the pending attribute is stored, and rec
                // and fullLine are cleared so the next attribute line opens a new entry.
                if (line.length() == 0) {
                    if (fullLine != null) {
                        boolean base64 = false;
                        int sep = fullLine.indexOf(':');
                        String key = fullLine.substring(0, sep);
                        String value = fullLine.substring(sep + 1);
                        // A second colon right after the separator, as in "description::
                        // <base64>", marks a base64 value; it is decoded, and the element is
                        // tagged encoding=base64.
                        if (value.startsWith(":")) {
                            base64 = true;
                            value = value.substring(1);
                        }
                        value = value.trim();
                        if (base64) {
                            byte[] buff = Base64Coder.decode(value.toCharArray());
                            if (charset != null) {
                                value = new String(buff, charset);
                            } else {
                                value = new String(buff);
                            }
                        }
                        // Each objectClass value renames the entry record, so with several
                        // objectClass lines the last one gives the name; the value is also kept as
                        // ordinary data.
                        if ("objectClass".equalsIgnoreCase(key)) {
                            rec.setRecordName(value);
                        }
                        DomData el = rec.addData(key);
                        el.setValue(value);
                        if (base64) {
                            el.setAttribute("encoding", "base64");
                        }
                    }
                    rec = null;
                    fullLine = null;

                    continue;
                }
                // The version header becomes an attribute of the outer record, not data of an
                // entry.
                if (line.startsWith("version: ")) {
                    String version = line.substring(9).trim();
                    dir.setAttribute("version", version);
                    continue;
                }
                // The first attribute line at the start or after a blank line creates a new child
                // record named LDIF.
                if (rec == null) {
                    rec = (DomIndexedRecordImpl)dir.addRecord("LDIF");
                }
                // A line beginning with a space continues the previous one, and only that single
                // space is removed: "cn: abc" followed by " def" gives "cn: abcdef".
                if (line.startsWith(" ")) {
                    fullLine += line.substring(1);

                    continue;
                }

                // A new attribute line completes the previous one, which is stored now; here a
                // gathered line without any colon is dropped.
                if (fullLine != null) {
                    boolean base64 = false;
                    int sep = fullLine.indexOf(':');
                    if (sep != -1) {
                        String key = fullLine.substring(0, sep);
                        String value = fullLine.substring(sep + 1);
                        if (value.startsWith(":")) {
                            base64 = true;
                            value = value.substring(1);
                        }
                        value = value.trim();
                        if (base64) {
                            byte[] buff = Base64Coder.decode(value.toCharArray());
                            if (charset != null) {
                                value = new String(buff, charset);
                            } else {
                                value = new String(buff);
                            }
                        }

                        if ("objectClass".equalsIgnoreCase(key)) {
                            rec.setRecordName(value);
                        }
                        DomData el = rec.addData(key);
                        el.setValue(value);
                        if (base64) {
                            el.setAttribute("encoding", "base64");
                        }
                    }
                    // The current line starts gathering and may still receive continuation lines.
                    fullLine = line;
                } else {
                    fullLine = line;
                }
            }

            // When the text does not end with a blank line, the last attribute of the final entry
            // is still pending and is stored here.
            if (fullLine != null) {
                boolean base64 = false;
                int sep = fullLine.indexOf(':');
                String key = fullLine.substring(0, sep);
                String value = fullLine.substring(sep + 1);
                if (value.startsWith(":")) {
                    base64 = true;
                    value = value.substring(1);
                }
                value = value.trim();
                if (base64) {
                    if (charset != null) {
                        value = new String(Base64Coder.decode(value.toCharArray()), charset);
                    } else {
                        value = Base64Coder.decode(value);
                    }
                }
                if ("objectClass".equalsIgnoreCase(key)) {
                    rec.setRecordName(value);
                }
                DomData el = rec.addData(key);
                el.setValue(value);
                if (base64) {
                    el.setAttribute("encoding", "base64");
                }

            }
            in.close();
        } catch (IOException iox) {
            // A read error is only printed; parse still returns true with the entries built so
            // far.
            iox.printStackTrace();
        }

        return true;
    }

    // ==============
    // -- assembling
    // ==============
    @Override
    public Object assemble(DomRecord record, Properties prop, Object container) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();
        DomIndexedRecordImpl dir = null;
        // As in parse, a mapped record is written through its indexed record.
        if (record instanceof DomIndexedRecordImpl) {
            dir = (DomIndexedRecordImpl) record;
        } else {
            dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) record).getIndexedRecord();
        }

        // The separator is chosen again on each call: CRLF by default, LF for "unix-separator",
        // the platform separator for "system".
        nl = defaultnl;
        if ("unix-separator".equals(prop.getProperty("line-separator"))) {
            nl = "\n";
        } else if ("system".equals(prop.getProperty("line-separator"))) {
            nl = System.getProperty("line.separator");
        }

        if ("true".equals(prop.getProperty("display-nl-entry-as-text"))) {
            displayNlEntryAsText = true;
        }
        
        if ( !StringUtility.isEmpty(prop.getProperty("charset")) ) {
            charset = prop.getProperty("charset");
        } else {
            charset = null;
        }
        
        if ( "true".equalsIgnoreCase(prop.getProperty("encode-non-ascii"))) {
            encodeNonAscii = true;
        }
        if ( "true".equalsIgnoreCase(prop.getProperty("no-line-break"))) {
            noLineBreak = true;
        }

        // A record named ldap or ad is a container like the one parse builds, and each of its
        // child records is written as one entry; any other record is written itself as a single
        // entry.
        if (!"ldap".equalsIgnoreCase(dir.getRecordName()) && ! "ad".equalsIgnoreCase(dir.getRecordName()) ) {
            assemble(dir, sb, !"ldif".equalsIgnoreCase(dir.getRecordName()));
        } else {
            for (int i = 0; i < dir.size(); i++) {
                // Data placed directly under the container is not an entry and is skipped.
                if (dir.get(i) instanceof DomDataImpl) {
                    continue;
                }
                DomIndexedRecordImpl rec = (DomIndexedRecordImpl) dir.get(i);
                assemble(rec, sb, true);
            }
        }
        return sb.toString();
    }

    // Writes one entry in this order: the dn line, then an objectClass line taken from the record
    // name when the entry has no objectClass data, then every other data element with a non-null
    // value, and last an empty line that separates it from the next entry.
    private void assemble(DomIndexedRecord rec, StringBuilder sb, boolean processDn) throws IllegalArgumentException {
        String name = null;
        String objectClass = null;
        // This first pass only finds dn and objectClass, so dn is written first wherever it sits
        // in the record.
        for (int j = 0; j < rec.size(); j++) {
            DomData elem = (DomData) rec.get(j);
            if ("dn".equals(elem.getName())) {
                name = (String) elem.getValue();
            } else if ("objectClass".equalsIgnoreCase(elem.getName())) {
                objectClass = (String) elem.getValue();
            }
        }
        if (name != null) {
            sb.append("dn: ").append(name).append(nl);
        }
        if (objectClass == null) {
            sb.append("objectClass: ").append(rec.getRecordName()).append(nl);
        }
        for (int j = 0; j < rec.size(); j++) {
            DomData elem = (DomData) rec.get(j);
            if ("dn".equals(elem.getName())) {
                continue;
            }

            if (elem.getValue() == null) {
                continue;
            }

            // size counts the characters already on the current output line, here the name and its
            // colon, and decides where folding starts.
            int size = elem.getName().length() + 1;
            sb.append(elem.getName()).append(":");
            boolean b64 = false;
            String value;
            // encoding=base64, as set by parse, means the stored value is decoded text and is
            // encoded here; encoded=base64 means the value is already base64 and is written
            // unchanged after the double colon.
            if ("base64".equals(elem.getAttribute("encoding"))) {
                sb.append(":");
                size++;
                value = Base64Coder.encode((String) elem.getValue());
                b64 = true;
            } else if ("base64".equals(elem.getAttribute("encoded"))) {
                sb.append(":");
                size++;
                value = (String) elem.getValue();
            } else {
                value = (String) elem.getValue();
            }
            // A value holding LF (10) or CR (13) is base64 encoded and gets the extra colon unless
            // display-nl-entry-as-text is set.
            if ( !displayNlEntryAsText && value != null && ( value.indexOf(10) != -1 || value.indexOf(13) != -1) ) {
                sb.append(":");
                size++;
                value = Base64Coder.encode(value);
                b64 = true;

            }
            // -- encode-non-ascii
            if (!b64 && encodeNonAscii && value != null) {
                // A value counts as non-ASCII when any byte of its platform-default encoding is
                // above 127.
                boolean needs = false;
                byte[] buff = value.getBytes();
                for (int i = 0; i < buff.length; i++) {
                    if ((0XFF & buff[i]) > 127) {
                        needs = true;
                        break;
                    }
                }
                
                if (needs) {
                    try {
                        // The bytes are taken again in the configured charset when one is set. If
                        // that charset is unknown, the exception is printed and the value stays
                        // plain, because the extra colon is added only after encoding succeeds.
                        if (charset != null) {
                            buff = value.getBytes(charset);
                        }
                        byte[] encodedBytes = Base64.encodeBase64(buff);
                        value = new String(encodedBytes);
                        sb.append(":");
                        size++;
                        b64 = true;
                    } catch (Exception x) {
                        System.err.println(x);
                    }
                }
            }

            // Counts the space after the colon or colons.
            size++;
            sb.append(" ");
            if ( noLineBreak ) {
                sb.append(value);
            } else {
                // Example: for name cn and a plain 100-character value, size is 4 for "cn: ", so
                // the first line takes 73 characters to reach 77. size then becomes 1 for the
                // leading space of the continuation line, which holds the remaining 27 characters.
                while ((value.length() + size) > MAX_LENGTH) {
                    String v = value.substring(0, MAX_LENGTH - size);
                    sb.append(v).append(nl).append(" ");
                    value = value.substring(MAX_LENGTH - size);
                    size = 1;
                }
                if (value.length() > 0) {
                    sb.append(value);
                }
            }
            sb.append(nl);
        }
        sb.append(nl);
    }
    
    // =======
    // -- main
    // =======
    public static void main(String[] args) throws Exception {
        // With one argument, that file is read as bytes in the platform charset and printed as
        // XML. Otherwise the options -c command, -f file, -xpath expression, -cs file charset and
        // -attr name=value are read; -attr stores the pair as a metadata property.
        DomMappedRecord rec = DelegateRec.createMappedRecord();
        DomMetaDataImpl md = new DomMetaDataImpl();
        md.setParser("zenvizo.record.LdifCodec");
        md.setAssembler("zenvizo.record.LdifCodec");
        rec.setMetaData(md);

        String cmd = null;
        String incharset = null;
        String infile = null;
        String xpath = null;
        String content = null;

        if (args.length == 1) {
            content = new String(FileContent.getContent(args[0]));

        } else {
            for (int i = 0; i < args.length; i++) {
                // An option given as the last argument has no value and is ignored.
                if ("-c".equals(args[i]) && i < args.length - 1) {
                    cmd = args[++i];
                }else if ("-f".equals(args[i]) && i < args.length - 1) {
                    infile = args[++i];
                } else if ("-xpath".equals(args[i]) && i < args.length - 1) {
                    xpath = args[++i];
                } else if ("-cs".equals(args[i]) && i < args.length - 1) {
                    incharset = args[++i];
                } else if ("-attr".equals(args[i]) && i < args.length - 1) {
                    String s = args[++i];
                    int eq = s.indexOf('=');
                    // An -attr value without "=", or with nothing before it, is ignored.
                    if (eq > 0) {
                        String n = s.substring(0, eq);
                        String v = s.substring(eq + 1);
                        md.putProperty(n, v);
                    }
                }
            }
            if (infile != null) {
                if (incharset != null) {
                    content = FileContent.getContentAsString(infile, incharset);
                } else {
                    content = FileContent.getContentAsString(infile);
                }

            }
        }

        if (content != null) {
            rec.parse(content);

            // With no -c, or with -c xml, the parsed tree is printed as indented XML; the charset
            // property, if set, becomes the XML encoding.
            if (cmd == null || "xml".equals(cmd)) {

                DomIndexedRecord dir = DelegateRec.createIndexedRecord(rec);
                dir.setMetaData( new DomMetaDataImpl() );
                dir.getMetaData().putProperty("indent", "true");
                dir.getMetaData().putProperty("tab", "2");
                dir.getMetaData().putProperty("cdata-encoding", "true");
                if ( md.getProperty("charset") != null) {
                    dir.getMetaData().putProperty("encoding", md.getProperty("charset"));
                }


                String xml = (String) new XmlAssembler().assemble(dir, null, null);
                System.out.println(xml);
                System.out.println();


            } else if ("ldif".equals(cmd)) {
                // With -c ldif, the parsed record is assembled again and printed as LDIF.
                System.out.println(rec.assemble());
            } else if ("test".equals(cmd)) {
                // With -c test, each entry's name and values are listed, and an entry is printed
                // in full when one of its values equals the fixed DN below.
                DomIndexedRecord dir = DelegateRec.createIndexedRecord(rec);
                for (int j = 0; j < dir.size(); j++) {
                    DomIndexedRecord elem = (DomIndexedRecord) dir.get(j);
                    System.out.println("DOM " + j + " : " + elem.getRecordName());
                    for (int i = 0; i < elem.size(); i++) {
                        if (elem.get(i) instanceof DomData) {
                            System.out.println("\tvalue[" + i + "] : ATTR " + ((DomData) elem.get(i)).getName() + " = [" + ((DomData) elem.get(i)).getValue() + "]");
                            if ("cn=Default Password Policy,cn=Password Policies,cn=config".equals(((DomData) elem.get(i)).getValue())) {
                                System.out.println("=========================================================");
                                System.out.println(elem.toString());
                                System.out.println("=========================================================");
                            }
                        } else {
                            System.out.println("\telem[" + i + "]=" + elem.get(i).getClass().getName() + " [" + elem.get(i) + "]");
                        }
                    }
                }
            } else if ("xpath".equals(cmd) && xpath != null) {
                // With -c xpath, each match is printed: data as its value, a mapped record as its
                // assembled text, anything else as its class and text.
                DomElement[] elem = (DomElement[]) rec.get(xpath);
                for (int i = 0; i < elem.length; i++) {
                    if (elem[i] instanceof DomData) {
                        System.out.println("value = [" + ((DomData) elem[i]).getValue() + "]");
                    } else if (elem[i] instanceof DomMappedRecord) {
                        System.out.println("value = [" + ((DomMappedRecord) elem[i]).assemble() + "]");
                    } else {
                        System.out.println("elem[" + i + "]=" + elem[i].getClass().getName() + " [" + elem[i] + "]");
                    }
                }
            }
        } else {
            // Nothing is parsed unless -f or a single file argument supplies content.
            System.err.println("no content - stop");

        }
    }


}
