/*
 * Converts records in both directions between the older connector record kinds (message, XML,
 * object and property records) and the DOM-based DomIndexedRecordImpl with its DomMetaDataImpl.
 * update picks a branch by the old record's class. It copies old metadata into the DOM metadata's
 * properties and rebuilds each field as a DOM element with xmd- prefixed attributes. regress picks
 * a branch by the DOM metadata's numeric type and rebuilds the matching old record, stripping
 * those prefixes and mapping class names back. Both directions share the static lookup tables,
 * which are paired by index. The MessageQualifier overloads run each direction on a clone of the
 * qualifier, and main drives these conversions from the command line.
 */
package zenvizo.record;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMetaData;
import zenvizo.connector.ObjectDescription;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.XMLMetaData;
import zenvizo.connector.XMLNode;
import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectMetaData;
import zenvizo.connector.cci.PropertyField;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMetaData;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.XMLFormatter;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

import org.w3c.dom.Node;

/**
 * Only static methods and constant tables, with no per-instance state; every array below is read
 * by both update and regress, so the paired ones must keep matching indexes and lengths.
 */
@SuppressWarnings({
    "unchecked","deprecation","boxing","serial", "BooleanMethodIsAlwaysInverted"
})
@ClassVersion(date={"06/03/2009", "09/03/2010", "10/02/2012",
                    "29/05/2012", "19/04/2013"},
              reason={"V4 added hierachy (root/group) for group delimiter parser",
                      "Xml attrs like xmlns:xi, xml:base which shouldn't be in the old MQ properties anyway, received a xmd-field- prefix when updated which, caused a namespace not declared Exception in the toString()",
                      "Fixed the regress/update of schema attributs",
                      "generate-all managed for tupple (property) records",
                      "regress/createField : gestion des messages resolus (i.e. pas d'attributs 'href' ni 'xml:base')"
                     })
public class Updater
{
    // matching table for update/regress
    final static String[] oldConv =
    {
        "zenvizo.convert.SeparatorExtractor",
        "zenvizo.convert.SeparatorFormatter",
        "zenvizo.convert.FixedLengthExtractor",
        "zenvizo.convert.FixedLengthFormatter",
        "zenvizo.convert.XMLExtractor",
        "zenvizo.convert.XMLFormatter",
        "zenvizo.convert.PropertyExtractor",
        "zenvizo.convert.PropertyFormatter",
        // old hprim
        "zenvizo.convert.SeparatorExtractor",
        "zenvizo.convert.SeparatorExtractor",
        "zenvizo.convert.SeparatorFormatter",
        "zenvizo.convert.SeparatorFormatter",

    };

    // newConv[i] is the DOM-side parser or assembler class for oldConv[i]. Forward lookups scan
    // oldConv and stop at the first match, so the old separator extractor, listed at indexes 0, 8
    // and 9, always becomes DelimiterParser at index 0. Indexes 8 to 11 are reached only by the
    // reverse scan in populateMeta, which turns GroupDelimiterParser or HealthDelimiterParser back
    // into the separator extractor, and their assemblers back into the separator formatter.
    final static String[] newConv =
    {
        "zenvizo.record.DelimiterParser",
        "zenvizo.record.DelimiterAssembler",
        "zenvizo.record.PatternParser",
        "zenvizo.record.PatternAssembler",
        "zenvizo.record.XmlParser",
        "zenvizo.record.XmlAssembler",
        "zenvizo.record.TupleParser",
        "zenvizo.record.TupleAssembler",
        "zenvizo.record.GroupDelimiterParser",
        "zenvizo.record.HealthDelimiterParser",
        "zenvizo.record.GroupDelimiterAssembler",
        "zenvizo.record.HealthDelimiterAssembler",
    };
    // Bean property names that getMetaDataProperties does not copy; "class" is the property every
    // bean gets from getClass, while validator, key, type, extractor and formatter are moved by
    // update through dedicated setters or explicit puts.
    static final String[] skipProps = { "validator", "extractor", "formatter",
        "key", "type", "class", "empty" };
    // oldProps[i] is renamed to newProps[i] when old metadata is copied, so characterSetMap
    // arrives as encoding and separator as delimiter, the names populateMeta reads back on
    // regress.
    static final String[] oldProps = { "characterSetMap", "separator" };
    static final String[] newProps = { "encoding", "delimiter" };
    // Indexed by the old integer javaType: 0 and 1 give "string", 2 gives "binary". The reverse
    // scan in populateMeta takes the first match, so "string" always regresses to 0 and an old
    // value of 1 comes back as 0; an index above 2 throws and that property alone is dropped.
    static final String[] javaTypes = { "string", "string", "binary" };
    // Qualifier des messages
    final static String[] messageTypes = { "user", "pattern", "delimiter" };
    // skipped for custom xml configuration properties
    static final String[] skipNewProps =
    {
        "validator",
        "extractor",
        "formatter",
        "assembler",
        "parser",
        "encoding",
        "recognize",
        "content",
        "recordName",
        "recordKey",
        "separator",
        "repetitor",
        "escape",
        "quote",
        "indent",
        "tab",
        "xmlns:xi",
        "xmlns:xsi",
        "xsi:schemaLocation",
        "generate-all",
        "header"
    };
    // go into MD and not into FD
    static final String[] knownProps =
    {
        "minOccurs",
        "maxOccurs"
    };
// ******************************************************
    // Transformations de record
// ******************************************************
    public static MessageQualifier update(MessageQualifier old, String key) throws Exception
    {
        // A qualifier that already holds a DOM record is returned unchanged; otherwise the
        // converted record is set on a clone, so the caller's qualifier object keeps pointing at
        // its old record.
        IndexedRecord rec = old.getRecord();
        if(rec instanceof DomIndexedRecordImpl)
            return(old);

        DomIndexedRecordImpl xrec = update(rec, key);

        MessageQualifier newMq = (MessageQualifier)old.clone();
        newMq.setRecord(xrec);
        return(newMq);
    }

    public static DomIndexedRecordImpl update(IndexedRecord rec, String key) throws Exception
    {
        // A DOM record passes through as is; the branches below each handle one old record class,
        // and any other class yields null.
        if(rec instanceof DomIndexedRecordImpl)
            return((DomIndexedRecordImpl)rec);

        // The new record and its metadata are linked before any branch runs, because addField
        // reads xrec.getMetaData() for key fallbacks while fields are being added.
        DomIndexedRecordImpl xrec = new DomIndexedRecordImpl();
        DomMetaDataImpl xmd = new DomMetaDataImpl();
        xrec.setRecordShortDescription(rec.getRecordShortDescription());
        xrec.setMetaData(xmd);
        int size = rec.size();

        if(rec instanceof MessageIndexedRecord)
        {
            xrec.setRecordName(rec.getRecordName());
            MessageIndexedRecord mrec = (MessageIndexedRecord)rec;
            MessageMetaData md = mrec.getMetaData();

            // A null key falls back to the old metadata key; the result drives the naming rules
            // below and becomes the record key.
            if(key == null)
                key = md.getKey();

            String val = md.getValidator();
            xmd.setValidator(val);
            // message types 1 and 2 are swapped between the old and the new metadata
            boolean pad = (md.getType() == 1);
            // pad is true only for old type 1, which becomes new type 2, and only then are padding
            // characters copied. Any old type other than 1 or 2 becomes 5 and starts with the old
            // formatter and extractor as assembler and parser, which the naming rules below may
            // replace.
            if(pad)
                xmd.setType(2);
            else if(md.getType() == 2)
                xmd.setType(1);
            else
            {
                xmd.setType(5);
                xmd.setAssembler(md.getFormatter());
                xmd.setParser(md.getExtractor());
            }

            Properties mdProp = getMetaDataProperties(md, pad);
            // Only the text after the first dot is tested by the naming rules, e.g. key
            // "A.HL7_X_MSG" gives realKey "HL7_X_MSG", which selects the health delimiter classes;
            // a key without a dot is used whole.
            int dot = key.indexOf('.');
            String realKey;
            if(dot < 0)
                realKey = key;
            else
                realKey = key.substring(dot + 1);

            // The introspected bean properties go in first, so the explicit puts below win over
            // any entry with the same name.
            xmd.putAll(mdProp);
            val = md.getExtractor();

            // Keeping the exact old extractor class name lets populateMeta restore it verbatim on
            // regress, instead of going through the reverse table scan, which returns the first
            // oldConv match.
            if(val != null)
                xmd.putProperty("extractor", val);

            // Rules are tried in order: HL7_, HPRIM_ or PROP_ names ending _MSG; the same prefixes
            // ending _GRP; then a root or group hierarchy or any _MSG or _GRP suffix. Only when
            // none applies is the old extractor translated through the tables. Each rule branch
            // sets both parser and assembler and turns on field recognition.
            if(((realKey.indexOf("HL7_") != -1) || (realKey.indexOf("HPRIM_") != -1) || (realKey.indexOf("PROP_") != -1))
                && realKey.endsWith("_MSG"))
            {
                xmd.setParser("zenvizo.record.HealthDelimiterParser");
                xmd.setAssembler("zenvizo.record.HealthDelimiterAssembler");
                xmd.putProperty("recognizeFields", "true");

            }
            else if(((realKey.indexOf("HL7_") != -1) || (realKey.indexOf("HPRIM_") != -1)  || (realKey.indexOf("PROP_") != -1))
                     && realKey.endsWith("_GRP"))
            {
                xmd.setParser("zenvizo.record.GroupDelimiterParser");
                xmd.setAssembler("zenvizo.record.GroupDelimiterAssembler");
                xmd.putProperty("recognizeFields", "true");
            }
            else if(("root".equals(mdProp.getProperty("hierarchy")) || "group".equals(mdProp.getProperty("hierarchy"))) || (realKey.endsWith("_MSG") || realKey.endsWith("_GRP")))
            {
                xmd.setParser("zenvizo.record.GroupDelimiterParser");
                xmd.setAssembler("zenvizo.record.GroupDelimiterAssembler");
                xmd.putProperty("recognizeFields", "true");
            }
            else if(val != null)
                for(int i = 0; i < oldConv.length; i++)
                    if(oldConv[i].equals(val))
                    {
                        xmd.setParser(newConv[i]);
                        break;
                    }

            // A parser can still be missing when the extractor is null or not in oldConv; this
            // only prints a warning and conversion goes on.
            if(xmd.getParser() == null)
                System.err.println("Warning:MESSAGE [" + key + "/" + rec.getRecordName() + "] Unknown parser : " + val);

            val = md.getFormatter();

            if(val != null)
                xmd.putProperty("formatter", val);

            // realKey is a suffix of key, so these endsWith tests agree with the rules above; the
            // formatter is translated through the tables only when no group or health rule already
            // set the assembler, and only when a formatter exists.
            if(!(((key.indexOf("HL7_") != -1) || (key.indexOf("HPRIM_") != -1) || (key.indexOf("PROP_") != -1))
                 && key.endsWith("_MSG")) && !(((key.indexOf("HL7_") != -1) || (key.indexOf("HPRIM_") != -1)  || (key.indexOf("PROP_") != -1))
                                               && key.endsWith("_GRP")) && !key.endsWith("_MSG") && !key.endsWith("_GRP") && !("root".equals(mdProp.getProperty("hierarchy")) || "group".equals(mdProp.getProperty("hierarchy"))) && (val != null))
                for(int i = 0; i < oldConv.length; i++)
                    if(oldConv[i].equals(val))
                    {
                        xmd.setAssembler(newConv[i]);
                        break;
                    }

            if(xmd.getAssembler() == null)
                System.err.println("Warning:MESSAGE [" + key + "/" + rec.getRecordName() + "] Unknown assembler : " + val);

            xmd.setKey(md.getKey());

            // Field descriptions and values share index i; addField turns each pair into a data
            // element or an included sub-record carrying xmd- attributes.
            for(int i = 0; i < size; i++)
            {
                FieldDescription fd = (FieldDescription) md.get(i);
                addField(xrec, fd, mrec.get(i), pad);
            }

            xrec.resetTouched();
            xmd.setRecordKey(key);
            xrec.recordStructure();
        }
        else if(rec instanceof XMLIndexedRecord)
        {
            XMLIndexedRecord xold = (XMLIndexedRecord)rec;
            XMLMetaData md = xold.getMetaData();

            if(key == null)
                key = md.getKey();

            /**
             * @todo defines newConv property once for all
             */
            xmd.setParser("zenvizo.record.XmlParser");
            xmd.setAssembler("zenvizo.record.XmlAssembler");
            xmd.setKey(md.getKey());
            xmd.setType(0);
            xmd.setRecordKey(key);
            xmd.setValidator(md.getValidator());

            // The old DTD string carries its kind as a four-character prefix: "dtd=a.dtd" stores
            // "a.dtd" under dtd, and "xsd=a.xsd" stores "a.xsd" under schema; regress puts the
            // same prefix back, and a string with neither prefix is dropped.
            if(md.getDtd() != null)
            {
                String dtd = md.getDtd();

                if(dtd.startsWith("dtd="))
                    xmd.put("dtd", dtd.substring(4));
                else if(dtd.startsWith("xsd="))
                    xmd.put("schema", dtd.substring(4));
            }

            // An indent of 1 is stored as indent=true alone, while larger values also store tab,
            // e.g. 3 gives tab "3"; regress reads a missing tab as 1, so both cases round-trip.
            if(md.getIndent() > 0)
            {
                xmd.put("indent", "true");

                if(md.getIndent() > 1)
                    xmd.put("tab", Integer.toString(md.getIndent()));
            }

            if(md.getGenerateAll())
                xmd.put("generate-all", "true");

            if(!md.getXmlHeader())
                xmd.put("header", "false");

            String val = md.getCharacterSetMap();

            if((val != null) && (val.length() > 0))
                xmd.put("encoding", val);

            // These three settings move from the old record's attributes into metadata and are
            // cleared on the passed-in record before formatting, so they stay out of the stored
            // structure. Any non-empty cdata-encoding is kept here, but regress restores it only
            // when it is "true".
            val = xold.getAttribute("xmlns");
            xold.setAttribute("xmlns", null);

            if("false".equals(val))
                xmd.put("xmlns", "false");

            val = xold.getAttribute("noxml");
            xold.setAttribute("noxml", null);

            if("false".equals(val))
                xmd.put("noxml", "false");

            val = xold.getAttribute("cdata-encoding");
            xold.setAttribute("cdata-encoding", null);

            if((val != null) && (val.length() > 0))
                xmd.put("cdata-encoding", val);

            // The whole old XML record is formatted to text and kept as the metadata's XML
            // structure; the DOM record is then emptied, so an XML record leaves update with its
            // layout only in metadata.
            Properties p = new Properties();
            p.put("allow-java-encodings", "true");
            XMLFormatter xfor = new XMLFormatter();
            String struct = (String)xfor.format(xold, p, null);
            xmd.setXmlStructure(struct);
            xrec.empty();
        }
        else if(rec instanceof ObjectIndexedRecord)
        {
            xrec.setRecordName(rec.getRecordName());
            ObjectIndexedRecord oir = (ObjectIndexedRecord)rec;
            ObjectMetaData md = oir.getMetaData();

            if(key == null)
                key = md.getKey();

            // Type 3 marks object records for regress; nested ObjectIndexedRecord values become
            // sub-records through addObjectField's recursion.
            xmd.setType(3);
            xmd.setRecordKey(key);

            String val = md.getClassName();

            if(val != null)
                xmd.putProperty("className", val);

            for(int i = 0; i < size; i++)
            {
                ObjectDescription fd = md.get(i);
                addObjectField(xrec, fd, oir.get(i));
            }

            xrec.resetTouched();
            xrec.recordStructure();
        }
        else if(rec instanceof PropertyIndexedRecord)
        {
            xrec.setRecordName(rec.getRecordName());
            PropertyIndexedRecord xold = (PropertyIndexedRecord)rec;
            PropertyMetaData md = xold.getMetaData();

            /**
             * @todo defines newConv property once for all
             */
            xmd.setParser("zenvizo.record.TupleParser");
            xmd.setAssembler("zenvizo.record.TupleAssembler");
            xmd.setKey(md.getKey());
            // Type 4 marks property records. The separator goes in as a one-element array, and
            // regress reads back only element 0.
            xmd.setType(4);
            xmd.setRecordKey(key);
            xmd.setValidator(md.getValidator());

            String val = md.getSeparator();

            if(val != null)
            {
                String[] sep = { val };
                xmd.put("delimiter", sep);
            }

            val = md.getLineSeparator();

            if(val != null)
                xmd.putProperty("line-separator", val);

            int ival = md.getPosition();

            if(ival > 0)
                xmd.putProperty("position", Integer.toString(ival));

            ival = md.getLength();

            if(ival > 0)
                xmd.putProperty("length", Integer.toString(ival));

            // Header and footer are each stored twice: as a metadata property and as a
            // pseudo-field named record-header or record-footer placed before and after the named
            // fields. Regress finds them by these names and lifts their values back.
            if(md.getHeader() != null)
            {
                DomDataImpl dd = (DomDataImpl)xrec.addData("record-header");
                xmd.putProperty("header", md.getHeader());
                dd.setValue(md.getHeader());
            }

            // generate-all is always written, as "true" or "false"; regress only acts when it
            // reads "false".
            xmd.putProperty("generate-all", Boolean.toString(md.getGenerateAll()));

            // Only field names are copied; the property record's values are not carried into the
            // new record.
            for(int i = 0; i < size; i++)
            {
                PropertyField fd = md.get(i);
                xrec.addData(fd.getName());
            }

            if(md.getFooter() != null)
            {
                DomDataImpl dd = (DomDataImpl)xrec.addData("record-footer");
                xmd.putProperty("footer", md.getFooter());
                dd.setValue(md.getFooter());
            }

            xrec.resetTouched();
            xrec.recordStructure();
        }
        else
            return(null);

        // resetTouched runs here for every branch that reaches this line, including XML, which
        // doesn't call it inside its own branch.
        xrec.resetTouched();
        return(xrec);
    }

    public static MessageQualifier regress(MessageQualifier upd) throws Exception
    {
        // Deep regression is the default, so included sub-records are rebuilt as nested messages
        // rather than left as name and key references.
        return(regress(upd, true));
    }

    public static MessageQualifier regress(MessageQualifier upd, boolean deep)
    throws Exception
    {
        IndexedRecord rec = upd.getRecord();

        // A qualifier whose record is not a DOM record is returned unchanged, with no clone.
        if(!(rec instanceof DomIndexedRecordImpl))
            return(upd);

        IndexedRecord old = regress((DomIndexedRecordImpl)rec, deep);
        MessageQualifier newMq = (MessageQualifier)upd.clone();

        // When the regressed record has no name of its own, the qualifier's name fills it before
        // the record goes into the clone.
        if(old.getRecordName() == null)
            old.setRecordName(upd.getName());

        newMq.setRecord(old);
        return(newMq);
    }

    public static IndexedRecord regress(DomIndexedRecordImpl xrec, boolean deep)
    throws Exception
    {
        IndexedRecord old = null;

        // Regression reads the live metadata and, for XML records, removes entries from the live
        // attributes, so it holds the record's lock to keep these changes consistent with other
        // users of the same record.
        synchronized(xrec)
        {
            DomMetaDataImpl xmd = (DomMetaDataImpl)xrec.getMetaData();
            // The numeric type written by update picks the old record kind: 5, 1 and 2 become
            // message records, 0 XML, 3 object and 4 property records.
            int type = xmd.getType();

            if((type == 5) || (type == 1) ||
               (type == 2))
            {
                old = DelegateCon.createMessageIndexedRecord();
                MessageMetaData md = ((MessageIndexedRecord)old).getMetaData();
                // populateMeta swaps types 1 and 2 back, maps 5 to old type 0, and restores the
                // extractor and formatter, preferring the exact names update stored.
                populateMeta(xmd, md);

                md.setRecordKey(xmd.getRecordKey());
                int size = xrec.size();

                // createField appends one FieldDescription to md per element and returns that
                // field's value, so descriptions and values stay at the same index.
                for(int i = 0; i < size; i++)
                {
                    Object element = createField((DomElementImpl)xrec.get(i), md,
                                                 deep);
                    old.add(element);
                }

                // special management for this non deterministic message (i.e. sub message depending on message name)
                if("HPRIM-MED".equals(xmd.getRecordKey()))
                {
                    // Set after populateMeta so these override whatever extractor and formatter
                    // were derived from the metadata for this record key.
                    md.setFormatter("zenvizo.record.HprimMedCodec");
                    md.setExtractor("zenvizo.record.HprimMedCodec");
                }
            }
            else if(type == 0)
            {
                XMLIndexedRecord xold = DelegateCon.createXMLIndexedRecord();
                old = xold;
                XMLMetaData md = xold.getMetaData();
                md.setKey(xmd.getKey());
                md.setRecordKey(xmd.getRecordKey());

                // If both dtd and schema are present, dtd wins and schema is ignored.
                if(xmd.getProperty("dtd") != null)
                {
                    md.setDtd("dtd=" + xmd.getProperty("dtd"));
                    // dtd and schema are kept in the shared metadata, so a second regression of
                    // the same record still sees the DTD or schema setting.
                }
                else if(xmd.getProperty("schema") != null)
                {
                    md.setDtd("xsd=" + xmd.getProperty("schema"));
                }

                if("true".equals(xmd.getProperty("indent")))
                {
                    int tab = 1;
                    String val = xmd.getProperty("tab");

                    if((val != null) && (val.length() > 0))
                        tab = Integer.parseInt(val);

                    md.setIndent(tab);
                }

                if("true".equals(xmd.getProperty("generate-all")))
                    md.setGenerateAll(true);

                if("false".equals(xmd.getProperty("header")))
                    md.setXmlHeader(false);

                if(xmd.getProperty("encoding") != null)
                    md.setCharacterSetMap(xmd.getProperty("encoding"));

                if(xmd.getValidator() != null)
                    md.setValidator(xmd.getValidator());

                int size = xrec.size();

                // Each child becomes either an XMLNode or a nested XMLIndexedRecord appended to
                // xold, in element order.
                for(int i = 0; i < size; i++)
                {
                    createXmlField((DomElementImpl)xrec.get(i), xold, deep);
                }

                // remove unused instructions
                Properties p = xrec.getAttributes();

                // Removing through the iterator drops the configuration keys listed in
                // skipNewProps without breaking the iteration; what is left is handed to the old
                // record as its attributes below.
                if(p != null)
                {
                    Iterator it = p.keySet().iterator();

                    while(it.hasNext())
                    {
                        String key = (String)it.next();

                        for(int i = 0; i < skipNewProps.length; i++)
                            if(skipNewProps[i].equals(key))
                            {
                                it.remove();
                                break;
                            }
                    }
                }

                // These restore the three attributes that update moved into metadata; xmlns and
                // noxml come back only as "false", and cdata-encoding only as "true".
                String val = xmd.getProperty("xmlns");

                if((val != null) && "false".equals(val))
                    xold.setAttribute("xmlns", "false");

                val = xmd.getProperty("noxml");

                if("false".equals(val))
                    xold.setAttribute("noxml", "false");

                val = xmd.getProperty("cdata-encoding");

                if("true".equals(val))
                    xold.setAttribute("cdata-encoding", "true");

                // getAttributes may return null here.
                if(p != null)
                {
                    // schema and dtd already went into the old metadata's DTD string, so they are
                    // removed before the remaining entries become attributes.
                    p.remove("schema");
                    p.remove("dtd");
                    p.remove("xmlns");
                    xold.setAttributes(p);
                }
            }
            else if(type == 3)
            {
                ObjectIndexedRecord oold = DelegateCon.createObjectIndexedRecord();
                old = oold;
                ObjectMetaData md = oold.getMetaData();
                md.setKey(xmd.getKey());
                md.setRecordKey(xmd.getRecordKey());

                String val = xmd.getProperty("className");

                // An empty className is treated like a missing one and leaves the old metadata's
                // class name unset.
                if((val != null) && (val.length() > 0))
                    md.setClassName(val);

                int size = xrec.size();

                for(int i = 0; i < size; i++)
                {
                    Object element = createObjectField((DomElementImpl)xrec.get(i), md,
                                                       deep);
                    oold.add(element);
                }
            }
            else if(type == 4)
            {
                PropertyIndexedRecord xold = DelegateCon.createPropertyIndexedRecord();
                old = xold;
                PropertyMetaData md = xold.getMetaData();
                md.setKey(xmd.getKey());
                md.setRecordKey(xmd.getRecordKey());

                if(xmd.getProperty("line-separator") != null)
                    md.setLineSeparator(xmd.getProperty("line-separator"));

                // delimiter is held as an array, the form update stored; only its first entry is
                // used.
                String[] sep = (String[])xmd.get("delimiter");

                if((sep != null) && (sep.length > 0))
                    md.setSeparator(sep[0]);

                String val = xmd.getProperty("position");

                if((val != null) && (val.length() > 0))
                    md.setPosition(Integer.parseInt(val));

                val = xmd.getProperty("length");

                if((val != null) && (val.length() > 0))
                    md.setLength(Integer.parseInt(val));

                val = xmd.getProperty("generate-all");

                if("false".equals(val))
                    md.setGenerateAll(false);

                int size = xrec.size();

                // The record-header and record-footer pseudo-fields return to metadata. Every
                // other element becomes a String field whose value is an empty string, so field
                // values are not carried over.
                for(int i = 0; i < size; i++)
                {
                    DomDataImpl elem = (DomDataImpl)xrec.get(i);

                    if("record-header".equals(elem.getName()))
                        md.setHeader((String)elem.getValue());
                    else if("record-footer".equals(elem.getName()))
                        md.setFooter((String)elem.getValue());
                    else
                    {
                        old.add("");
                        PropertyField fd = md.addField();
                        fd.setName(elem.getElementName());
                        fd.setJavaType("java.lang.String");
                    }
                }
            }

            // Name and description are copied for every branch; regress(MessageQualifier) fills a
            // null name from the qualifier afterwards.
            old.setRecordName(xrec.getRecordName());
            old.setRecordShortDescription(xrec.getRecordShortDescription());
        }

        return(old);
    }

// ******************************************************
    // Transformations unitaires
// ******************************************************

    /*
       1) Recuperer la liste des methodes supportees par _md_
       2) Recuperer la valeur de ces methodes et l'ajouter aux Proprietes
    */
    static Properties getMetaDataProperties(Object md, boolean pad)
    throws Exception
    {
        // Bean introspection lists each readable property of the old metadata. Every value passes
        // through the skip list, the special cases, default filtering, string conversion and
        // renaming before landing in result. An exception on one property is printed, and only
        // that property is lost.
        BeanInfo bi = Introspector.getBeanInfo(md.getClass());
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();
        Properties result = new Properties();

        for(int i = 0; i < pd.length; i++)
        {
            String name = pd[i].getName();
            boolean skip = false;

            try
            {
                for(int j = 0; j < skipProps.length; j++)
                    if(skipProps[j].equals(name))
                    {
                        skip = true;
                        break;
                    }

                if(skip)
                    continue;

                // Properties with no getter are skipped.
                Method met = pd[i].getReadMethod();

                if(met == null)
                    continue;

                Object o = met.invoke(md, (Object[])null);

                if(o == null)
                    continue;

                // A config property array is flattened: each entry becomes its own name and value
                // pair rather than one property named after the array.
                if(o instanceof ConfigProperty[])
                {
                    ConfigProperty[] cp = (ConfigProperty[])o;

                    for(int j = 0; j < cp.length; j++)
                        result.put(cp[j].getConfigPropertyName(),
                                   cp[j].getConfigPropertyValue());

                    continue;
                }

                if("javaType".equals(name))
                {
                    name = "javaType";
                    // The old integer becomes a type name through javaTypes, e.g. 2 gives
                    // "binary".
                    o = javaTypes[((Integer)o).intValue()];
                }
                else if("padding".equals(name))
                {
                    // Padding is kept only for padded messages (old type 1) and is encoded with
                    // toAttribute, the form populateMeta decodes with toCharAttribute.
                    if(pad)
                    {
                        Character cp = (Character)o;
                        o = DomMetaDataImpl.toAttribute(cp);
                    }
                    else
                        continue;
                }
                else if("position".equals(name))
                    name = "record-position";
                else if("length".equals(name))
                    name = "record-length";

                // Integers of -1 and false booleans count as unset and are left out, e.g. an old
                // length of -1 never reaches the metadata. Position and length were renamed just
                // above to record-position and record-length, the names populateMeta reads, which
                // keeps them apart from per-field position and length.
                if(((o instanceof Integer) &&
                    (((Integer)o).intValue() == -1)) ||
                   ((o instanceof Boolean) && !((Boolean)o).booleanValue()))
                    continue;

                // Scalars are stored as text, e.g. Integer 5 becomes "5" and Character ';' becomes
                // ";"; arrays and other objects keep their own type.
                if((o instanceof Number) || (o instanceof Boolean) ||
                   (o instanceof Character))
                    o = o.toString();

                // The rename runs after the special cases, so e.g. separator is stored under
                // delimiter with whatever value its getter returned.
                for(int j = 0; j < oldProps.length; j++)
                    if(oldProps[j].equals(name))
                    {
                        name = newProps[j];
                        break;
                    }

                result.put(name, o);
            }
            catch(Exception x)
            {
                System.err.println(name + " : " + x.toString());
            }
        }

        return(result);
    }

    // Turns one old field description into a DOM element of xrec. A field with a record name
    // becomes an included-external sub-record holding an xi:include reference. Any other field
    // becomes a data element, and its content is copied only when it is a String. Metadata is then
    // written as attributes: recognized fields get only recognition attributes, and the rest get
    // layout and config properties.
    static void addField(DomRecordImpl xrec, FieldDescription fd, Object content,
                         boolean pad)
    {
        DomElementImpl node = null;
        String val = fd.getRecordName();

        if(val != null)
        {
            node = (DomElementImpl)xrec.addRecord("included-external");
            node.setAttribute("name", fd.getName());
            node.setAttribute("recordName", val);

            DomElementImpl xi = (DomElementImpl)((DomRecordImpl)node).addData("xi:include");
            String key = fd.getRecordKey();

            if(key == null)
                key = xrec.getMetaData().getRecordKey();

            // The reference path is "jeedi/" + key + "/" + record name + ".xml", e.g. key UDM and
            // record adr give "jeedi/UDM/adr.xml", which createField splits back at the last slash
            // and last dot. A null field key falls back to the record key.
            StringBuffer sb = new StringBuffer("jeedi/");
            sb.append(key).append('/').append(val).append(".xml");
            xi.setAttribute("href", sb.toString());
        }
        else
        {
            node = (DomElementImpl)xrec.addData(fd.getName());

            if(content != null)
                if(content instanceof String)
                    ((DomDataImpl)node).setValue(content);
        }

        // Ajout d'un ' xmd-' devant tous les attributs de MetaData
        // (pour eviter les conflits avec les attributs des sous-enregistrements)
        if(fd.getRecognize())
        {
            // The recognizer key falls back to the enclosing record's metadata key when the field
            // has none.
            node.setAttribute("xmd-recognize", "true");

            if(fd.getRecognizerKey() != null)
                node.setAttribute("xmd-key", fd.getRecognizerKey());
            else
                node.setAttribute("xmd-key", xrec.getMetaData().getKey());
        }
        else
        {
            // -1 means unset for position and length, so such values produce no attribute.
            int ival = fd.getPosition();

            if(ival != -1)
                node.setAttribute("xmd-position", Integer.toString(ival));

            ival = fd.getLength();

            if(ival != -1)
                node.setAttribute("xmd-length", Integer.toString(ival));

            // Any non-zero justify is written as "right"; createField maps any justify attribute
            // back to 1.
            ival = fd.getJustify();

            if(ival != 0)
                node.setAttribute("xmd-justify", "right");

            if(pad)
            {
                String padstr = null;
                char padchar = fd.getPadding();

                // Letters, digits and space are written literally, e.g. '0' stays "0", while any
                // other padding character is encoded with toAttribute.
                if(!Character.isLetterOrDigit(padchar) &&
                   (padchar != ' '))
                    padstr = DomMetaDataImpl.toAttribute(padchar);
                else
                    padstr = Character.toString(padchar);

                node.setAttribute("xmd-padding", padstr);
            }

            if(fd.getConfigProperties() != null)
                for(int i = 0; i < fd.getConfigProperties().length; i++)
                {
                    ConfigProperty cp = fd.getConfigProperties()[i];

                    try
                    {
                        Object cpv = cp.getConfigPropertyValue();
                        String v = null;

                        // A null config value is written as an empty string, so the attribute
                        // still exists and regress gets a property with an empty value.
                        if(cpv == null)
                            v = "";
                        else
                            v = cpv.toString();

                        String cpn = cp.getConfigPropertyName();

                        // The prefix depends on the name: "required" becomes xmd-field-required,
                        // minOccurs becomes xmd-minOccurs, and a qualified name such as xmlns:xi
                        // keeps no prefix. A failing property is skipped without any message.
                        String pref = "xmd-field-";
                        // known properties directly access the 'real' XML conf
                        for(int j = 0; j < knownProps.length; j++)
                            if(cpn.equals(knownProps[j]))
                            {
                                pref = "xmd-";
                                break;
                            }

                        // qualified names (e.g. xmlns:xi) are kept as is
                        if(cpn.indexOf(":") != -1)
                            pref = "";

                        node.setAttribute(pref + cpn, v);
                    }
                    catch(Exception e)
                    {
                    }
                }
        }
    }

    // Mirrors an object record as DOM elements. A nested ObjectIndexedRecord value becomes a
    // sub-record with className, name and key attributes and recurses into its own fields. Any
    // other value becomes a data element holding the value's toString, with type and accessor
    // metadata written as xmd- attributes.
    static void addObjectField(DomRecordImpl xrec, ObjectDescription fd,
                               Object content)
    {
        boolean isNode = false;

        if(content != null)
            if(content instanceof ObjectIndexedRecord)
                isNode = true;

        DomElementImpl node = null;

        if(isNode)
        {
            node = (DomElementImpl)xrec.addRecord(fd.getName());

            ObjectIndexedRecord oir = (ObjectIndexedRecord)content;
            int size = oir.size();
            ObjectMetaData omd = oir.getMetaData();

            String val = omd.getClassName();

            if(val != null)
                node.setAttribute("className", val);

            val = oir.getRecordName();

            if(val != null)
                node.setAttribute("name", val);

            val = omd.getKey();

            if(val != null)
                node.setAttribute("key", val);

            for(int i = 0; i < size; i++)
            {
                ObjectDescription ifd = omd.get(i);
                addObjectField((DomRecordImpl)node, ifd, oir.get(i));
            }
        }
        else
        {
            node = (DomElementImpl)xrec.addData(fd.getName());

            if(content != null)
                ((DomDataImpl)node).setValue(content.toString());

            // Ajout d'un ' xmd-' devant tous les attributs de MetaData
            // (pour eviter les conflits avec les attributs des sous-enregistrements)
            String val = fd.getJavaType();

            // Empty strings are treated like null here, so no attribute is written for them.
            if((val != null) && (val.length() != 0))
                node.setAttribute("xmd-javaType", val);

            boolean bval = fd.getByReference();

            if(bval)
                node.setAttribute("xmd-reference", "true");

            val = fd.getSetterName();

            if((val != null) && (val.length() != 0))
                node.setAttribute("xmd-setter", val);

            val = fd.getGetterName();

            if((val != null) && (val.length() != 0))
                node.setAttribute("xmd-getter", val);
        }
    }

// ******************************************************
    // Transformations de metadata
// ******************************************************
    static void populateMeta(DomMetaDataImpl xmd, MessageMetaData md)
    {
        // The DOM metadata's explicit fields are copied into a fresh Properties first, and its own
        // map entries are added after, so a map entry with the same name overrides them. The
        // result goes through the Properties overload, which also serves nested sub-messages in
        // createField.
        Properties propmd = new Properties();
        int type = xmd.getType();
        propmd.put("type", Integer.toString(type));

        String val = xmd.getKey();

        if(val != null)
            propmd.put("key", val);

        val = xmd.getParser();

        if(val != null)
            propmd.put("parser", val);

        val = xmd.getAssembler();

        if(val != null)
            propmd.put("assembler", val);

        val = xmd.getValidator();

        if(val != null)
            propmd.put("validator", val);

        propmd.putAll(xmd);
        populateMeta(propmd, md);
    }

    static void populateMeta(Properties prop, MessageMetaData md)
    {
        // remove eventual 'xmd-' prefix
        Properties tmp = new Properties();
        // The xmd- prefix is stripped into a copy, e.g. xmd-position becomes position. If both the
        // prefixed and the plain name exist, whichever the iteration visits last wins.
        Iterator it = prop.keySet().iterator();

        while(it.hasNext())
        {
            String pn = (String)it.next();
            Object val = prop.get(pn);

            if(pn.startsWith("xmd-"))
                pn = pn.substring(4);

            tmp.put(pn, val);
        }

        prop = tmp;

        String val = prop.getProperty("type");
        // type must be present and numeric; a missing or non-numeric value throws
        // NumberFormatException. Old type 1 and 2 swap back, and every other value, including 5,
        // becomes 0.
        int type = Integer.parseInt(val);

        // message types 1 and 2 are swapped between the new and the old metadata
        if(type == 1)
            md.setType(2);
        else if(type == 2)
            md.setType(1);
        else
            md.setType(0);

        md.setKey(prop.getProperty("key"));

        // An explicit extractor, stored by update, wins. Otherwise the parser goes through the
        // reverse table scan, e.g. GroupDelimiterParser matches index 8 and yields the separator
        // extractor.
        val = prop.getProperty("extractor");

        if(val != null)
            md.setExtractor(val);
        else
        {
            val = prop.getProperty("parser");

            if(val != null)
            {
                for(int i = 0; i < newConv.length; i++)
                    if(newConv[i].equals(val))
                    {
                        md.setExtractor(oldConv[i]);
                        break;
                    }

                if(md.getExtractor() == null)
                    System.err.println("Unknown parser : [" + val + "]");
            }
        }

        val = prop.getProperty("formatter");

        if(val != null)
            md.setFormatter(val);
        else
        {
            // assembler is removed from the working copy here rather than read, unlike parser
            // above.
            val = (String)prop.remove("assembler");

            if(val != null)
            {
                for(int i = 0; i < newConv.length; i++)
                    if(newConv[i].equals(val))
                    {
                        md.setFormatter(oldConv[i]);
                        break;
                    }

                if(md.getFormatter() == null)
                    System.err.println("Unknown assembler : " + val);
            }
        }

        md.setValidator(prop.getProperty("validator"));
        md.setRepetitor(prop.getProperty("repetitor"));
        md.setEscape(prop.getProperty("escape"));
        md.setQuote(prop.getProperty("quote"));
        md.setCharacterSetMap(prop.getProperty("encoding"));

        // Property records store the delimiter as an array; a plain string, e.g. from a
        // sub-message's attributes, is parsed by DomMetaDataImpl.parseDelimiter.
        Object delim = prop.get("delimiter");

        if(delim != null)
        {
            if(delim instanceof String[])
                md.setSeparator((String[])delim);
            else
                md.setSeparator(DomMetaDataImpl.parseDelimiter((String)delim));
        }

        val = prop.getProperty("padding");

        if(val != null)
        {
            char ch = DomMetaDataImpl.toCharAttribute(val);
            md.setPadding(ch);
        }

        val = prop.getProperty("javaType");

        if(val != null)
            for(int i = 0; i < javaTypes.length; i++)
                if(javaTypes[i].equals(val))
                {
                    md.setJavaType(i);
                    break;
                }

        val = prop.getProperty("recognizeFields");

        // Only the exact value "true" turns on field recognition; any other value leaves it
        // unchanged.
        if((val != null) && "true".equals(val))
            md.setRecognizeFields(true);

        // record position/length
        val = prop.getProperty("record-position");

        if(val != null)
            md.setPosition(Integer.parseInt(val));

        val = prop.getProperty("record-length");

        if(val != null)
            md.setLength(Integer.parseInt(val));

        // Every key not in skipNewProps becomes a config property declared as java.lang.String.
        // This includes keys already consumed above, such as type, key, delimiter or padding, and
        // values that are not strings, such as a delimiter array. No array is set when nothing
        // remains.
        ArrayList list = new ArrayList();
        Iterator it1 = prop.keySet().iterator();

        while(it1.hasNext())
        {
            String key = (String)it1.next();
            boolean skip = false;

            for(int i = 0; i < skipNewProps.length; i++)
                if(skipNewProps[i].equals(key))
                {
                    skip = true;
                    break;
                }

            if(skip)
                continue;

            ConfigProperty cp = new ConfigProperty();
            cp.setConfigPropertyName(key);
            cp.setConfigPropertyValue(prop.get(key));
            cp.setConfigPropertyType("java.lang.String");
            list.add(cp);
        }

        if(list.size() > 0)
            md.setConfigProperty((ConfigProperty[])list.toArray(new ConfigProperty[
                                                                                      0]));
    }

    // Rebuilds one old field description from a DOM element and appends it to md, returning the
    // field's value. For a data element this is its value. For a nested or included record it is a
    // rebuilt sub-message when deep is set, and null otherwise. Attributes consumed here are
    // removed from attr, so later steps see only what is left.
    static Object createField(DomElementImpl node, MessageMetaData md,
                              boolean deep)
    {
        Object item = null;
        FieldDescription fd = new FieldDescription();
        Properties attr = node.getAttributes();

        if(attr == null)
            attr = new Properties();

        String name = null;

        if(node instanceof DomDataImpl)
            name = ((DomDataImpl)node).getName();
        else
        {
            // A record's name comes from its name attribute, falling back to its record name;
            // removing the attribute keeps it out of the leftovers.
            name = (String)attr.remove("name");

            if(name == null)
                name = ((DomIndexedRecordImpl)node).getRecordName();
        }

        // The type comes from field-xmd-type, then javaType, then defaults to java.lang.String;
        // record elements have it overwritten below.
        String val = attr.getProperty("field-xmd-type");

        if(val == null)
            val = (String)attr.remove("javaType");

        if(val == null)
            val = "java.lang.String";

        fd.setJavaType(val);

        val = (String)attr.remove("position");

        if(val != null)
            fd.setPosition(Integer.parseInt(val));

        val = (String)attr.remove("length");

        if(val != null)
            fd.setLength(Integer.parseInt(val));

        val = (String)attr.remove("padding");

        if(val != null)
        {
            char ch = DomMetaDataImpl.toCharAttribute(val);
            fd.setPadding(ch);
        }

        val = (String)attr.remove("justify");

        // Any justify value, whatever its text, sets right justification (1).
        if(val != null)
            fd.setJustify(1);

        {
            // Known validation attributes become typed config properties: field-required as
            // Boolean, maxlength and minlength as Integer, and values, range and dateformat as
            // String, each with the field- prefix dropped.
            ArrayList l = new ArrayList();
            val = (String)attr.remove("field-required");

            if(val != null)
            {
                ConfigProperty cp = new ConfigProperty();
                cp.setConfigPropertyName("required");
                cp.setConfigPropertyType("java.lang.Boolean");
                cp.setConfigPropertyValue(val);
                l.add(cp);
            }

            val = (String)attr.remove("field-maxlength");

            if(val != null)
            {
                ConfigProperty cp = new ConfigProperty();
                cp.setConfigPropertyName("maxlength");
                cp.setConfigPropertyType("java.lang.Integer");
                cp.setConfigPropertyValue(val);
                l.add(cp);
            }

            val = (String)attr.remove("field-minlength");

            if(val != null)
            {
                ConfigProperty cp = new ConfigProperty();
                cp.setConfigPropertyName("minlength");
                cp.setConfigPropertyType("java.lang.Integer");
                cp.setConfigPropertyValue(val);
                l.add(cp);
            }

            val = (String)attr.remove("field-values");

            if(val != null)
            {
                ConfigProperty cp = new ConfigProperty();
                cp.setConfigPropertyName("values");
                cp.setConfigPropertyType("java.lang.String");
                cp.setConfigPropertyValue(val);
                l.add(cp);
            }

            val = (String)attr.remove("field-range");

            if(val != null)
            {
                ConfigProperty cp = new ConfigProperty();
                cp.setConfigPropertyName("range");
                cp.setConfigPropertyType("java.lang.String");
                cp.setConfigPropertyValue(val);
                l.add(cp);
            }

            val = (String)attr.remove("field-dateformat");

            if(val != null)
            {
                ConfigProperty cp = new ConfigProperty();
                cp.setConfigPropertyName("dateformat");
                cp.setConfigPropertyType("java.lang.String");
                cp.setConfigPropertyValue(val);
                l.add(cp);
            }

            // minOccurs/maxOccurs
            for(int i = 0; i < knownProps.length; i++)
            {
                // minOccurs and maxOccurs are read without prefix, matching the xmd- form addField
                // writes for them; empty values are ignored.
                val = (String)attr.remove(knownProps[i]);

                if((val != null) && (val.length() > 0))
                {
                    ConfigProperty cp = new ConfigProperty();
                    cp.setConfigPropertyName(knownProps[i]);
                    cp.setConfigPropertyType("java.lang.String");
                    cp.setConfigPropertyValue(val);
                    l.add(cp);
                }
            }

            // remaining properties
            if(!(node instanceof DomRecordImpl))
                for(Iterator iter = attr.entrySet().iterator(); iter.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    // Only data elements reach this loop. Record elements skip it, so attributes
                    // like href, key or recognize, read further down, are not turned into config
                    // properties. A field- prefix is stripped, e.g. field-pattern becomes pattern.
                    String key = (String)entry.getKey();

                    if(key.startsWith("field-"))
                        key = key.substring(6);

                    val = (String)entry.getValue();
                    ConfigProperty cp = new ConfigProperty();
                    cp.setConfigPropertyName(key);
                    cp.setConfigPropertyType("java.lang.String");
                    cp.setConfigPropertyValue(val);
                    l.add(cp);
                }

            if(l.size() > 0)
                fd.setConfigProperties((ConfigProperty[])l.toArray(new ConfigProperty[l.size()]));
        }

        if(node instanceof DomRecordImpl)
        {
            // regression de record imbrique
            DomElementImpl ref = null;
            String elemName = node.getElementName();

            // For an included-external record, ref is its first child, the xi:include element, and
            // that child's attributes replace attr for the steps below.
            if("included-external".equals(elemName))
            {
                ref = (DomElementImpl)((DomIndexedRecordImpl)node).get(0);
                attr = ref.getAttributes();
            }
            else
                ref = node;

            // Every nested or included record is described as a message record, whatever type was
            // read from the attributes above.
            fd.setJavaType("zenvizo.connector.MessageIndexedRecord");

            val = attr.getProperty("recognize");

            if(val != null)
                fd.setRecognize(true);

            val = attr.getProperty("key");

            if(val != null)
                fd.setRecognizerKey(val);

            // For "jeedi/UDM/adr.xml", idx is the last slash and dot the last period, giving
            // record name "adr", and the key runs from after "jeedi/" up to idx, giving "UDM".
            // This branch never builds a sub-message, even when deep is set.
            val = attr.getProperty("href");

            if(val != null)
            {
                // jeedi/UDM/adr.xml
                int idx = val.lastIndexOf("/");
                int dot = val.lastIndexOf(".");
                fd.setRecordName(val.substring(idx + 1, dot));
                fd.setRecordKey(val.substring("jeedi/".length(), idx));
            }
            else if(attr.getProperty("xml:base") != null)
            {
                // The base path is split the same way, except that the key is the segment between
                // the previous slash and idx, e.g. "UDM" in "jeedi/UDM/adr.xml", and an explicit
                // recordName attribute overrides the name taken from the path.
                val = attr.getProperty("xml:base");

                // base="jeedi/UDM/adr.xml"
                int idx = val.lastIndexOf("/");
                int dot = val.lastIndexOf(".");

                String recName = attr.getProperty("recordName");

                if(recName == null)
                    recName = val.substring(idx + 1, dot);

                fd.setRecordName(recName);

                if(!deep)
                {
                    int kidx = val.lastIndexOf("/", idx - 1);
                    fd.setRecordKey(val.substring(kidx + 1, idx));
                }
                else
                {
                    // create sub-message for full re-generation
                    MessageIndexedRecord sub = DelegateCon.createMessageIndexedRecord();
                    // The sub-message gets its metadata from ref's attributes, with prefixes
                    // stripped by populateMeta, and its fields from ref's children, recursing with
                    // the same depth. It becomes this field's value, while fd keeps only the name.
                    sub.setRecordName(recName);

                    MessageMetaData submd = sub.getMetaData();
                    populateMeta(attr, submd);

                    DomIndexedRecordImpl xrec = (DomIndexedRecordImpl)ref;
                    int size = xrec.size();

                    for(int i = 0; i < size; i++)
                    {
                        Object element = createField((DomElementImpl)xrec.get(i),
                                                     submd, deep);
                        sub.add(element);
                    }

                    item = sub;
                }
            }
            else
            {
                DomRecordImpl record = (DomRecordImpl)node;
                // An inline nested record takes its name from itself or its recordName attribute,
                // and its key from its metadata or its xmd-recordKey attribute.
                String recName = record.getRecordName();

                if(recName == null)
                    recName = attr.getProperty("recordName");

                fd.setRecordName(recName);

                String k = record.getMetaData().getRecordKey();

                if(k == null)
                    k = record.getAttribute("xmd-recordKey");

                if(!deep)
                    fd.setRecordKey(k);
                else
                {
                    // create sub-message for full re-generation
                    fd.setRecordKey(k);

                    MessageIndexedRecord sub = DelegateCon.createMessageIndexedRecord();
                    sub.setRecordName(recName);

                    MessageMetaData submd = sub.getMetaData();
                    populateMeta(attr, submd);

                    DomIndexedRecordImpl xrec = (DomIndexedRecordImpl)ref;
                    int size = xrec.size();

                    for(int i = 0; i < size; i++)
                    {
                        Object element = createField((DomElementImpl)xrec.get(i),
                                                     submd, deep);
                        sub.add(element);
                    }

                    item = sub;
                }
            }
        }
        else if(node instanceof DomDataImpl)
        {
            // champ standard
            item = ((DomDataImpl)node).getValue();
        }

        // fd is appended after any recursion, and nested descriptions went into the sub-message's
        // own metadata, so md keeps one entry per element of the parent record.
        fd.setName(name);
        md.add(fd);
        return item;
    }

    // Rebuilds one object-record entry from a DOM element. A sub-record becomes a new
    // ObjectIndexedRecord, with key and className from its attributes and recursively built
    // children, and is returned as the value. A data element becomes a described leaf whose value
    // is returned. Either way one ObjectDescription is appended to md.
    static Object createObjectField(DomElementImpl node, ObjectMetaData md,
                                    boolean deep)
    {
        Object item = null;
        ObjectDescription fd = new ObjectDescription();
        Properties attr = node.getAttributes();

        if(attr == null)
            attr = new Properties();

        String name = null;
        boolean isRecord = false;

        if(node instanceof DomDataImpl)
            name = ((DomDataImpl)node).getName();
        else
        {
            isRecord = true;
            name = attr.getProperty("name");

            if(name == null)
                name = ((DomIndexedRecordImpl)node).getRecordName();
        }

        if(isRecord)
        {
            DomIndexedRecordImpl xrec = (DomIndexedRecordImpl)node;
            ObjectIndexedRecord oir = DelegateCon.createObjectIndexedRecord();
            ObjectMetaData imd = oir.getMetaData();

            oir.setRecordName(name);

            String val = attr.getProperty("key");

            if((val != null) && (val.length() > 0))
                imd.setKey(val);

            val = attr.getProperty("className");

            if((val != null) && (val.length() > 0))
                imd.setClassName(val);

            int size = xrec.size();

            for(int i = 0; i < size; i++)
            {
                Object element = createObjectField((DomElementImpl)xrec.get(i),
                                                   imd, deep);
                oir.add(element);
            }

            item = oir;
        }
        else
        {
            fd.setName(name);

            // A missing or empty javaType defaults to java.lang.String, and only the exact value
            // "true" marks a reference.
            String val = attr.getProperty("javaType");

            if((val == null) || (val.length() == 0))
                val = "java.lang.String";

            fd.setJavaType(val);

            val = attr.getProperty("reference");

            if("true".equals(val))
                fd.setByReference(true);

            val = attr.getProperty("setter");

            if((val != null) && (val.length() > 0))
                fd.setSetterName(val);

            val = attr.getProperty("getter");

            if((val != null) && (val.length() > 0))
                fd.setGetterName(val);

            if(node instanceof DomDataImpl)
                item = ((DomDataImpl)node).getValue();
        }

        md.add(fd);
        return item;
    }

    // Appends one DOM element to an old XML record, recursing through sub-records.
    static void createXmlField(DomElementImpl node, XMLIndexedRecord rec,
                               boolean deep)
    {
        Properties prop = node.getAttributes();

        if(node instanceof DomDataImpl)
        {
            String javaType = null;

            if(prop != null)
                javaType = (String)prop.get("_javaType");

            if("XmlIndexedRecord".equals(javaType))
            {
                // TODO: get rid off this dummy object
                XMLIndexedRecord old = DelegateCon.createXMLIndexedRecord();
                old.setRecordName(((DomDataImpl)node).getName());

                if(prop != null)
                    old.setAttributes(prop);
            }
            else
            {
                // An ordinary data element becomes a new node obtained from rec.add(), then
                // receives the element's attributes, name and value.
                XMLNode xn = (XMLNode)rec.add();

                if(prop != null)
                    xn.setAttributes(prop);

                xn.setName(((DomDataImpl)node).getName());
                xn.setValue(((DomDataImpl)node).getValue());
            }
        }
        else
        {
            // A sub-record becomes a separate XMLIndexedRecord without its javaType attribute, is
            // filled with all its children first, and is then appended to rec.
            DomIndexedRecordImpl xrec = (DomIndexedRecordImpl)node;
            XMLIndexedRecord old = DelegateCon.createXMLIndexedRecord();
            old.setRecordName(xrec.getRecordName());

            if(prop != null)
            {
                prop.remove("javaType");
                old.setAttributes(prop);
            }

            int size = xrec.size();

            for(int i = 0; i < size; i++)
            {
                createXmlField((DomElementImpl)xrec.get(i), old, deep);
            }

            rec.add(old);
        }
    }

// ************************************************************
    // transformations d'enreg
// ************************************************************
    public static Record createIndexedRecord()
    {
        // A fresh record paired with new, empty metadata, ready for a parser or structure to be
        // set.
        DomIndexedRecordImpl xrec = new DomIndexedRecordImpl();
        xrec.setMetaData(new DomMetaDataImpl());
        return(xrec);
    }

    public static Record createMappedRecord()
    {
        DomMappedRecordImpl xrec = new DomMappedRecordImpl();
        xrec.setMetaData(new DomMetaDataImpl());
        return(xrec);
    }

    public static Record createMappedRecord(IndexedRecord ir)
    {
        DomIndexedRecordImpl xrec = (DomIndexedRecordImpl)ir;
        // The mapped view shares the indexed record's raw DOM node and metadata object rather than
        // copying them; ir must be a DomIndexedRecordImpl or the cast throws ClassCastException.
        DomMappedRecordImpl mrec = new DomMappedRecordImpl((Node)xrec.getRaw());
        mrec.setMetaData(xrec.getMetaData());
        mrec.setRecordShortDescription(xrec.getRecordShortDescription());
        return(mrec);
    }

    public static void createEmptyDocument(IndexedRecord rec, boolean resolve)
    {
        // Non-DOM records are ignored. For DOM records the raw node is cleared first, so
        // createEmptyDocument rebuilds the document from the metadata instead of reusing the old
        // one.
        if(!(rec instanceof DomIndexedRecordImpl))
            return;

        ((DomIndexedRecordImpl)rec).setRaw(null);
        ((DomIndexedRecordImpl)rec).createEmptyDocument(resolve);
    }

    public static void beforeSerialization(IndexedRecord rec)
    {
        // Only DOM records have serialization hooks; any other record is left untouched.
        if(!(rec instanceof DomIndexedRecordImpl))
            return;

        ((DomIndexedRecordImpl)rec).beforeSerialization();
    }

    public static void afterSerialization(IndexedRecord rec)
    {
        // Counterpart of beforeSerialization, likewise ignored for non-DOM records.
        if(!(rec instanceof DomIndexedRecordImpl))
            return;

        ((DomIndexedRecordImpl)rec).afterSerialization();
    }

    // Command-line driver. "xml" builds a sample XML DOM record, regresses it twice and updates it
    // back. "-" parses the file named in args[1] with tuple classes, waits for Enter and parses it
    // again. Any other first argument names a serialized qualifier to update. That qualifier is
    // then saved, used to parse args[1], or turned into an empty document and regressed.
    public static void main(String[] args) throws Exception
    {
        DomIndexedRecordImpl xrec = null;
        MessageQualifier xmq = null;
        MessageQualifier smq = null;

        if(args[0].equals("-") || args[0].equals("xml"))
        {
            if(args[0].equals("xml"))
            {
                xrec = new DomIndexedRecordImpl();
                xrec.setRecordName("MY-NAME");

                DomMetaDataImpl xmd = new DomMetaDataImpl();
                xrec.setMetaData(xmd);

                /**
                 * @todo defines newConv property once for all
                 */
                xmd.setParser("zenvizo.record.XmlParser");
                xmd.setAssembler("zenvizo.record.XmlAssembler");
                xmd.setRecordKey("MY-KEY");
                // xml
                xmd.put("generate-all", "true");
                xmd.put("encoding", "ISO-8859-1");
                xmd.put("cdata-encoding", "true");
                // data
                DomDataImpl dd = (DomDataImpl)xrec.addData("data");
                dd.setValue("value");
                System.err.println("META " + xmd);
                System.err.println(xrec);

                // regress runs twice on the same record, and both runs see the same metadata.
                IndexedRecord old = regress(xrec, true);
                System.err.println("REGRESSED " + regress(xrec, true));
                // The regressed XML record is converted back under key MY-KEY, which the next
                // lines print assembled and as metadata for comparison.
                xrec = update(old, "MY-KEY");
                System.err.println("UPDATED  " + xrec.assemble());
                System.err.println("UPDATED  " + xrec);
                System.err.println("META " + xrec.getMetaData());
            }
            else
            {
                xrec = new DomIndexedRecordImpl();

                DomMetaDataImpl xmd = new DomMetaDataImpl();
                xmd.setParser("zenvizo.record.TupleParser");
                xmd.setAssembler("zenvizo.record.TupleAssembler");
                xmd.setProperty("separator", "=");
                xmd.setProperty("lineSeparator", System.getProperty("line.separator"));
                xmd.setProperty("header", "HEADER");
                xmd.setProperty("footer", "FOOTER");
                xrec.setMetaData(xmd);

                // The file is parsed once to learn its layout; the values are cleared and the
                // resulting text is stored as the metadata structure before the second parse.
                String content = new String(FileContent.getContent(new File(args[1])));
                xrec.parse(content);
                xrec.clearValues();
                xmd.setXmlStructure(xrec.toString());
                System.err.println(xmd.getXmlStructure());
                System.err.println("Modif?...");

                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                in.readLine();
                content = new String(FileContent.getContent(new File(args[1])));
                xrec.parse(content);
                System.err.println(xrec);
                System.err.println(xrec.assemble());
            }
        }
        else
        {
            smq = (MessageQualifier)FileUtility.ReadSerialized(new File(args[0]));

            // A null key makes update take the key from the old metadata.
            xmq = update(smq, null);

            xrec = (DomIndexedRecordImpl)xmq.getRecord();
            System.err.println(xrec.getMetaData().getXmlStructure());

            if(args.length > 1)
            {
                if("save".equals(args[1]))
                {
                    // "save" writes the converted qualifier next to the input, with ".2" appended
                    // to its file name.
                    File out = new File(args[0] + ".2");
                    FileUtility.WriteSerialized(out, xmq);
                    return;
                }

                String content = new String(FileContent.getContent(args[1]));

                xrec.parse(content);
                // trim is set only after parsing, so it affects just the assembly printed below.
                xrec.getMetaData().putProperty("trim", "true");

                String ass = xrec.assemble().toString();
                System.err.println(ass);
            }
            else
            {
                xrec.createEmptyDocument(false);
                regress(xmq);
            }
        }
    }
}
