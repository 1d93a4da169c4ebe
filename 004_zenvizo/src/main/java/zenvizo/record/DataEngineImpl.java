/*
 * Exposes record lookup, message recognition, duplicate detection, parsing, formatting and
 * transformer lookup by forwarding each call to one DataEngineStandalone built in the constructor.
 * The constructor overloads choose the backing store for that engine: a JDBC connection, a data
 * source or a repository directory. The record getters turn blank or definition-less names into
 * fresh records without a lookup. Otherwise they split an optional "name/key" form, ask the
 * standalone engine and set this facade on the result. Remote exceptions raised by the delegate
 * become null, false or nothing instead of being thrown. The static main and createConnection
 * helpers load the engine from a JDBC resource XML file and exercise it from the command line.
 */
package zenvizo.record;

import java.util.MissingResourceException;

import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.OldStyleDataEngine;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.system.data.MessageIterator;
import zenvizo.server.system.data.MessageWriter;
import zenvizo.sql.StandaloneContext;
import zenvizo.transform.Transformer;

/**
 * Data engine delegating all record, recognition and transformer work
 * to an embedded {@link DataEngineStandalone}.
 */
public class DataEngineImpl implements DataEngine, OldStyleDataEngine
{
    /**
     * Single delegate used by every method. It is set once by whichever constructor runs, and
     * those constructors report a creation failure as an IllegalArgumentException.
     */
    DataEngineStandalone des;

    public DataEngineImpl()
    {
        // No backing store is given, so the standalone engine's getConnection and getRepositoryDir
        // throw NullPointerException whenever they are called.
        des = new DataEngineStandalone();
    }

    public DataEngineImpl(java.sql.Connection con, boolean dbg)
    {
        // The same connection is returned for every repository access, and dbg becomes the
        // engine's debug flag.
        des = new DataEngineStandalone(con, dbg);
    }

    public DataEngineImpl(javax.sql.DataSource ds, boolean dbg)
    {
        // A data source takes precedence in the engine's getConnection and supplies a new
        // connection on each call.
        des = new DataEngineStandalone(ds, dbg);
    }

    public DataEngineImpl(String dir, boolean dbg)
    {
        // Only the repository directory is supplied here; no connection or data source is given.
        des = new DataEngineStandalone(dir, dbg);
    }

    /**
     * Returns a mapped record for a stored definition, or a fresh unbound record when no
     * definition is requested. Only records fetched from the standalone engine get this facade set
     * as their data engine.
     */
    public javax.resource.cci.MappedRecord getMappedRecord(String name, String key)
            throws MissingResourceException
    {
        // A null or empty name yields a record with new empty metadata and no record name, and
        // nothing is looked up.
        if (name == null || name.length() == 0)
        {
            // empty record
            DomMappedRecordImpl r = new DomMappedRecordImpl();
            r.setMetaData(new zenvizo.record.DomMetaDataImpl());
            return r;
        }
        // With no key and no slash there is nothing to look up, so only the name is recorded. For
        // example, name "ADM" with key null gives an empty record named ADM.
        if ((key == null || key.length() == 0) && name.indexOf("/") == -1)
        {
            // named record without a stored definition
            DomMappedRecordImpl dr = new DomMappedRecordImpl();
            dr.setMetaData(new zenvizo.record.DomMetaDataImpl());
            dr.setRecordName(name);
            return dr;
        }

        // A slash after the first character overrides any key argument: "ADM/HPRIM_22_MSG" with
        // key "X" becomes name "ADM" and key "HPRIM_22_MSG". A leading slash (index 0) is not
        // split, so the whole name goes to the lookup with the original key.
        int slash = name.indexOf("/");
        if (slash > 0)
        {
            // OPTIONALY spécifies a key with the record name
            key = name.substring(slash + 1);
            name = name.substring(0, slash);
        }
        // The standalone engine returns a clone of the record its superclass holds. The cast to
        // DomRecordImpl is what allows this facade to be set on it.
        DomRecordImpl rec = (DomRecordImpl) des.getDomMappedRecord(name, key);
        rec.setDataEngine(this);
        return (javax.resource.cci.MappedRecord) rec;
    }

    /**
     * Follows the same name and key rules as getMappedRecord, producing indexed records instead of
     * mapped ones.
     */
    public javax.resource.cci.IndexedRecord getIndexedRecord(String name, String key)
            throws MissingResourceException
    {
        if (name == null || name.length() == 0)
        {
            // create empty record
            DomIndexedRecordImpl r = new DomIndexedRecordImpl();
            r.setMetaData(new zenvizo.record.DomMetaDataImpl());
            return r;
        }
        if ((key == null || key.length() == 0) && name.indexOf("/") == -1)
        {
            // named record without a stored definition
            DomIndexedRecordImpl dr = new DomIndexedRecordImpl();
            dr.setMetaData(new zenvizo.record.DomMetaDataImpl());
            dr.setRecordName(name);
            return dr;
        }
        int slash = name.indexOf("/");
        if (slash > 0)
        {
            // OPTIONALY spécifies a key with the record name
            key = name.substring(slash + 1);
            name = name.substring(0, slash);
        }
        DomRecordImpl rec = (DomRecordImpl) des.getDomIndexedRecord(name, key);
        rec.setDataEngine(this);
        return (javax.resource.cci.IndexedRecord) rec;
    }

    /**
     * Returns the name the standalone engine recognises for the message under the given prefix. A
     * RemoteException also yields null, so a null result does not distinguish "not recognised"
     * from a delegate failure.
     */
    public String identify(Object message, String prefix) throws MissingResourceException
    {
        try
        {
            return des.recognize(message, prefix);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Same as the single-prefix form, but hands the delegate several prefixes to try.
     */
    public String identify(Object message, String[] prefixes)
            throws MissingResourceException
    {
        try
        {
            return des.recognize(message, prefixes);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Shorthand for the four-argument form with update set to false.
     */
    public boolean isDuplicate(Object message, String type, long timeout)
    {
        return isDuplicate(message, type, timeout, false);
    }

    /**
     * On a RemoteException the message counts as not a duplicate.
     */
    public boolean isDuplicate(Object message, String type, long timeout, boolean update)
    {
        try
        {
            return des.isDuplicate(message, type, timeout, update);
        }
        catch (java.rmi.RemoteException rx)
        {
            return false;
        }
    }

    /**
     * Variant that passes table, user, address and key explicitly, with doCommit forwarded
     * unchanged. Failures also report false.
     */
    public boolean isDuplicate(Object message, String tableName, long timeout, String user, String addr,
                               String key, boolean doCommit)
    {
        try
        {
            return des.isDuplicate(message, tableName, timeout, user, addr, key, doCommit);
        }
        catch (java.rmi.RemoteException rx)
        {
            return false;
        }
    }

    /**
     * Remote failures are swallowed, so the caller cannot tell whether the reset took place.
     */
    public void resetDuplicate(Object message, String tableName)
    {
        try
        {
            des.resetDuplicate(message, tableName);
        }
        catch (java.rmi.RemoteException x)
        {
        }
    }

    // ********************** OLD Style *******************************

    public MessageIterator getOSMessageIterator(Object message, String prefix)
            throws MissingResourceException
    {
        // The old-style methods below return the delegate's objects as they are and map a
        // RemoteException to null.
        try
        {
            return des.getMessageIterator(message, prefix);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    
    public MessageWriter getOSMessageWriter(String prefix)
            throws MissingResourceException
    {
        try
        {
            return des.getMessageWriter(prefix);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }
    

    /**
     * Makes the same delegate call as identify(Object, String), under the old-style name.
     */
    public String recognizeOS(Object message, String prefix)
            throws MissingResourceException
    {
        try
        {
            return des.recognize(message, prefix);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Unlike getIndexedRecord, there are no name/key shortcuts and no data engine is set. Records
     * of the four connector types are cloned before they are returned; any other type, or null, is
     * returned exactly as the delegate produced it.
     */
    public javax.resource.cci.IndexedRecord getOSIndexedRecord(String name, String key)
            throws MissingResourceException
    {
        try
        {
            javax.resource.cci.IndexedRecord ir = des.getIndexedRecord(name, key);
            if (ir instanceof zenvizo.connector.cci.MsgIndexedRecord)
                ir = (javax.resource.cci.IndexedRecord)
                        ((zenvizo.connector.cci.MsgIndexedRecord) ir).clone();
            else if (ir instanceof zenvizo.connector.cci.XmlIndexedRecord)
                ir = (javax.resource.cci.IndexedRecord)
                        ((zenvizo.connector.cci.XmlIndexedRecord) ir).clone();
            else if (ir instanceof zenvizo.connector.cci.PropertyIndexedRecord)
                ir = (javax.resource.cci.IndexedRecord)
                        ((zenvizo.connector.cci.PropertyIndexedRecord) ir).clone();
            else if (ir instanceof zenvizo.connector.cci.ObjectIndexedRecord)
                ir = (javax.resource.cci.IndexedRecord)
                        ((zenvizo.connector.cci.ObjectIndexedRecord) ir).clone();
            return ir;
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Mapped counterpart of getOSIndexedRecord, with the same cloning rule for the four connector
     * record types.
     */
    public javax.resource.cci.MappedRecord getOSMappedRecord(String name, String key)
            throws MissingResourceException
    {
        try
        {
            javax.resource.cci.MappedRecord ir = des.getMappedRecord(name, key);
            if (ir instanceof zenvizo.connector.cci.MsgMappedRecord)
                ir = (javax.resource.cci.MappedRecord)
                        ((zenvizo.connector.cci.MsgMappedRecord) ir).clone();
            else if (ir instanceof zenvizo.connector.cci.XmlMappedRecord)
                ir = (javax.resource.cci.MappedRecord)
                        ((zenvizo.connector.cci.XmlMappedRecord) ir).clone();
            else if (ir instanceof zenvizo.connector.cci.PropertyMappedRecord)
                ir = (javax.resource.cci.MappedRecord)
                        ((zenvizo.connector.cci.PropertyMappedRecord) ir).clone();
            else if (ir instanceof zenvizo.connector.cci.ObjectMappedRecord)
                ir = (javax.resource.cci.MappedRecord)
                        ((zenvizo.connector.cci.ObjectMappedRecord) ir).clone();
            return ir;
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Passes null properties; the three-argument overload lets the caller supply them.
     */
    public javax.resource.cci.Record extractOS(Object message, javax.resource.cci.Record record)
            throws MissingResourceException, java.text.ParseException,
                   java.io.UnsupportedEncodingException
    {
        try
        {
            return des.extract(message, record, null);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    public javax.resource.cci.Record extractOS(Object message, javax.resource.cci.Record record,
                                               java.util.Properties prop)
            throws MissingResourceException, java.text.ParseException,
                   java.io.UnsupportedEncodingException
    {
        try
        {
            return des.extract(message, record, prop);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Recognition and extraction happen in a single delegate call. Parse and encoding exceptions
     * propagate, while remote errors give null.
     */
    public javax.resource.cci.Record recognizeAndExtractOS(Object message, String prefix)
            throws MissingResourceException, java.text.ParseException,
                   java.io.UnsupportedEncodingException
    {
        try
        {
            return des.recognizeAndExtract(message, prefix);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Passes null properties, as extractOS does; the byte-array variants below follow the same
     * pattern.
     */
    public String formatStringOS(javax.resource.cci.Record record)
            throws MissingResourceException, IllegalArgumentException,
                   java.io.UnsupportedEncodingException
    {
        try
        {
            return des.formatString(record, null);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    public String formatStringOS(javax.resource.cci.Record record, java.util.Properties prop)
            throws MissingResourceException, IllegalArgumentException,
                   java.io.UnsupportedEncodingException
    {
        try
        {
            return des.formatString(record, prop);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    public byte[] formatBytesOS(javax.resource.cci.Record record)
            throws MissingResourceException, IllegalArgumentException,
                   java.io.UnsupportedEncodingException
    {
        try
        {
            return des.formatBytes(record, null);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    public byte[] formatBytesOS(javax.resource.cci.Record record, java.util.Properties prop)
            throws MissingResourceException, IllegalArgumentException,
                   java.io.UnsupportedEncodingException
    {
        try
        {
            return des.formatBytes(record, prop);
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Like records, transformers get this facade set as their data engine before they are
     * returned.
     */
    public Transformer getTransformer(String name)
            throws MissingResourceException
    {
        try
        {
            Transformer t = des.getTransformer(name);
            t.setDataEngine(this);
            return t;
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Looks a transformer up by prefix and cc instead of by name, then sets the data engine the
     * same way.
     */
    public Transformer getTransformer(String prefix, String cc)
            throws MissingResourceException
    {
        try
        {
            Transformer t = des.getTransformer(prefix, cc);
            t.setDataEngine(this);
            return t;
        }
        catch (java.rmi.RemoteException rx)
        {
            return null;
        }
    }

    /**
     * Forwarded straight to the delegate, with no exception handling.
     */
    public String[] searchTransformer(String hprimPrefix, String otherPrefix)
    {
        return des.searchTransformer(hprimPrefix, otherPrefix);
    }

    /**
     * Returns the calling thread's context loader, so the result depends on which thread makes the
     * call.
     */
    public ClassLoader getClassLoader()
    {
        return Thread.currentThread().getContextClassLoader();
    }

    public void resetRegressed()
    {
        des.resetRegressed();
    }

    public zenvizo.connector.data.MessageManager getMessageManager()
    {
        return des.getMessageManager();
    }

    /**
     * Command-line driver in which args[0] names a JDBC resource XML file used to open the
     * connection. "stop" as args[1] only reports load time, and "equals" compares a record with
     * its clone. With three or more arguments, args[1] is KEY/NAME and args[2] the file to parse,
     * print, then assemble or transform. With one argument, a CSV record is filled and assembled.
     */
    public static void main(String[] args) throws Exception
    {
        boolean raf = false;
        long t0 = System.currentTimeMillis();
        System.err.println("START-TIME " + new java.util.Date());
        // createConnection reads the file as a JdbcResource and opens a connection through either
        // a data source or a driver.
        java.sql.Connection con = createConnection(args[0]);
        System.err.println("CON " + con);
        DataEngineImpl mgr = new DataEngineImpl(con, false);
        System.err.println("LOADED-TIME " + new java.util.Date() +
                           " in " + (System.currentTimeMillis() - t0) + " ms.");
        if (args.length > 1 && "stop".equalsIgnoreCase(args[1]))
            return;

        // Defaults used by the "equals" branch; they are replaced from args[1] when three or more
        // arguments are given.
        String key = "HPRIM_22_MSG";
        String name = "ADM";
        String file = null;
        if (raf)
        {
            DomMappedRecord recm = (DomMappedRecord) mgr.getMappedRecord(name, key);
            recm.put("ipp", "0506123J");
            recm.put("identity/name", "TESTNAME");
            DomData data = (DomData) recm.getFirst("Dossier");
            System.err.println(recm.assemble());
            System.err.println(((DomRecordImpl) recm).toXml());
            return;
        }
        if (args != null && args.length == 2 && "equals".equals(args[1]))
        {
            DomMappedRecord r1 = (DomMappedRecord) mgr.getMappedRecord(name, key);
            DomMappedRecord r2 = (DomMappedRecord) mgr.getMappedRecord(name, key);
            r2 = (DomMappedRecord) r1.clone();
            System.err.println("EQUALS " + r1.equals(r2));
            return;
        }
        boolean empty = true;
        System.err.println("Empty " + empty + " args " + args.length);
        if (args.length > 2)
        {
            file = args[2];
            // Here the key comes before the slash, the reverse of getMappedRecord's "name/key"
            // form. For example, "HPRIM_22_MSG/ADM" gives key HPRIM_22_MSG and name ADM.
            int slash = args[1].indexOf("/");
            key = args[1].substring(0, slash);
            name = args[1].substring(slash + 1);
        }
        else if (args.length == 1)
        {
            DomMappedRecord recm;
            // With only the configuration argument, a "csv" record under key "CSV" gets sample
            // values in its header and statistiques sub-records and is then assembled.
            recm = (DomMappedRecord) mgr.getMappedRecord("csv", "CSV");
            System.err.println("TRACE " + recm.getMetaData().get("assemble-trace"));
            DomMappedRecord head = (DomMappedRecord) recm.getFirstValue("header");
            DomMappedRecord stat = (DomMappedRecord) recm.getFirstValue("statistiques");
            head.put("Date", "Date");
            stat.put("NomDomaine", "sample.example");
            System.err.println(recm.assemble());
            return;
        }
        System.err.println("RECORD " + key + "/" + name);
        DomIndexedRecordImpl rec = (DomIndexedRecordImpl) mgr.getIndexedRecord(name, key);
        System.err.println("RECORD \t" + rec);
        System.err.println("MD " + rec.getMetaData());
        DomMetaData md = rec.getMetaData();
        // The engine is stored in the metadata only when the metadata type is not 0.
        if (md.getType() != 0)
            md.put("data-engine", mgr);
        // Trace and generate-all options are set on the metadata before parse, so they are in
        // force while it runs.
        md.put("parse-trace", "true");
        md.put("assemble-trace", "true");
        md.put("generate-all", "true");
        System.err.println("FILE " + file);
        String content = new String(zenvizo.util.FileContent.getContent(file));
        System.err.println("CONTENT [" + content + "]");
        System.err.println("Parsing  -------------------------------------");
        rec.parse(content);
        DomMappedRecordImpl dm = (DomMappedRecordImpl) DelegateRec.createMappedRecord(rec);
        // These output options are set after parsing and before the first toXml call.
        md.put("trim-spaces", "true");
        md.put("noxml", "true");
        md.put("xmlns", "false");
        md.put("header", "false");
        md.put("identity-attr", "false");
        md.put("generate-all-attributes", "false");
        md.put("generate-all", "true");
        md.put("indent", "true");
        md.put("noattribute", "true");
        System.err.println("Print xml  -------------------------------------\n");
        System.err.println(((DomRecordImpl) rec).toXml());
        System.err.println("PARSED\n" + rec);
        // The same record is printed a second time with generate-all turned off, for comparison.
        md.put("generate-all", "false");
        System.err.println("SIMPLE\n" + ((DomRecordImpl) rec).toXml());
        System.err.println("TOTAL SIZE " + rec.size());
        System.out.println("continue : ");
        // Blocks on standard input so the output can be read before the run continues.
        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        br.readLine();
        // args[3] is a stylesheet file. args[4], if present, is a KEY/NAME output record for the
        // transform; otherwise out stays null.
        if (args.length > 3)
        {
            String conf = new String(zenvizo.util.FileContent.getContent(args[3]));
            DomRecordImpl out = null;
            if (args.length > 4)
            {
                int slash = args[4].indexOf("/");
                key = args[4].substring(0, slash);
                name = args[4].substring(slash + 1);
                out = (DomRecordImpl) mgr.getIndexedRecord(name, key);
            }
            XsltTransformer transfo = new XsltTransformer();
            transfo.setStylesheet(conf);
            DomRecord res;
            res = (DomRecord) transfo.transform(rec, out);
            System.err.println("APRES TRANSFO \n" + res);
        }
        else
        {
            // Without a stylesheet, the parsed record is assembled back into a string with tracing
            // on.
            rec.getMetaData().put("assemble-trace", "true");
            rec.getMetaData().put("appendLength", "10000");
            content = (String) rec.assemble();
            System.err.println("ASSEMBLED [" + content + "]");
            System.out.println("exit : ");
            br.readLine();
            // A null assembly result triggers a dump of the record as XML, as text, as a clone,
            // and rebuilt from its raw DOM node.
            if (content == null)
            {
                System.err.println("FINISH-TIME " + new java.util.Date());

                System.err.println("Print xml  -------------------------------------");
                System.err.println(((DomRecordImpl) rec).toXml());
                System.err.println("TO-STRING 2 \n" + rec);
                System.err.println("TO-STRING 3 \n" + rec.clone());
                DomMappedRecord dmr = new DomMappedRecordImpl((org.w3c.dom.Node) rec.getRaw());
                System.err.println("TO-STRING 3 \n" + dmr);
                System.err.println("ZPID EXISTS " + dmr.getFirst("ZPID"));
            }
        }
    }

    /**
     * Prints each record's name and non-empty size, indenting one more space per level. A mapped
     * record is rewrapped as an indexed one around the same raw DOM node so it can be walked by
     * index. DomData leaves are skipped, and untouched sub-records are reported without descending
     * into them.
     */
    private static void printRecursiveSize(DomRecord rec, String tab)
    {
        if (tab == null)
            tab = "";
        DomIndexedRecordImpl pr = null;
        if (rec instanceof DomIndexedRecord)
            pr = (DomIndexedRecordImpl) rec;
        else
            pr = new DomIndexedRecordImpl((org.w3c.dom.Node) ((DomMappedRecordImpl) rec).getRaw());
        System.err.println(tab + pr.getRecordName() + " : " + pr.sizeNotEmpty());
        int sz = pr.size();
        for (int i = 0; i < sz; i++)
        {
            DomElement de = (DomElement) pr.get(i);
            if (de instanceof DomData)
                continue;
            DomIndexedRecordImpl sub = (DomIndexedRecordImpl) pr.get(i);
            if (!sub.isTouched())
            {
                System.err.println(tab + " " + pr.getRecordName() + " : NotTouched");
                continue;
            }
            printRecursiveSize((DomIndexedRecordImpl) pr.get(i), tab + " ");
        }
    }


    /**
     * Reads the XML file, converts it to a JdbcResource through the zenvizo.server.deploy.runtime
     * package, and lets StandaloneContext prepare the environment. prepareEnv yields either a
     * DataSource, which gives a connection directly, or a Driver. In the Driver case the URL is
     * removed from the filled properties and only the remaining properties are passed to connect.
     */
    public static java.sql.Connection createConnection(String conf) throws Exception
    {
        byte[] xml = zenvizo.util.FileContent.getContent(conf);
        zenvizo.convert.XMLJava conv = new zenvizo.convert.XMLJava();
        conv.setFormat("package.1=zenvizo.server.deploy.runtime");
        JdbcResource res = (JdbcResource) conv.convert(xml);
        java.util.Properties prop = new java.util.Properties();
        new StandaloneContext();
        Object drv = StandaloneContext.prepareEnv(res, (String) null, prop);
        if (drv instanceof javax.sql.DataSource)
            return ((javax.sql.DataSource) drv).getConnection();
        else
        {
            java.sql.Driver driver = (java.sql.Driver) drv;
            String driverUrl = (String) prop.remove("driver-url");
            return driver.connect(driverUrl, prop);
        }
    }

    /**
     * Uses the same connection logic, starting from an already loaded resource and without
     * creating a StandaloneContext instance.
     */
    public static java.sql.Connection createConnection(JdbcResource res) throws Exception
    {
        java.util.Properties prop = new java.util.Properties();
        Object drv = StandaloneContext.prepareEnv(res, (String) null, prop);
        if (drv instanceof javax.sql.DataSource)
            return ((javax.sql.DataSource) drv).getConnection();
        else
        {
            java.sql.Driver driver = (java.sql.Driver) drv;
            String driverUrl = (String) prop.remove("driver-url");
            return driver.connect(driverUrl, prop);
        }
    }
}
