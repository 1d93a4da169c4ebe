/*
 * Loads every message qualifier from a jar into an in-memory data engine and uses it to parse a
 * text file line by line. Each line goes through the JBP/RAW qualifier first. Its COMMON/TRAMBO
 * value then picks the MBO qualifier that parses the Message value, and the result is printed as
 * XML and reassembled. parse looks up a qualifier by key and name and parses content into its
 * record, and toXml turns a record's string form into indented XML.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.system.data.DataEngineManager;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

public class MQUtility
{
  
  public static void main(String[] arg)
    throws Exception
  {
    // arg[0] is the jar of qualifiers and arg[1] the text file, one message per line.
    DataEngineManager mgr = loadMessageQualifier(new File(arg[0]));
    File file = new File(arg[1]);
    BufferedReader reader = new BufferedReader(new FileReader(file));
    String line;
    while ((line = reader.readLine()) != null)
    {
      DomMappedRecord raw = parse(mgr, "JBP", "RAW", line);
      String type = (String)raw.getFirstValue("COMMON/TRAMBO");
      String msg = (String)raw.getFirstValue("Message");
      DomMappedRecord pm = parse(mgr, "MBO", type, msg);
      System.out.println("PM (" + type + ") : " + toXml(pm));
      System.out.println("ASSEMBLE=[" + pm.assemble() + "]");
      System.out.println("---------------------------------");
    }
  }

  public static DomMappedRecord parse(DataEngineManager mgr, String key, String name, String content)
    throws Exception
  {
    MessageQualifier mq = (MessageQualifier)mgr.get(key, name);
    DomIndexedRecordImpl record = (DomIndexedRecordImpl)mq.getRecord();
    record.parse(content);
    DomMappedRecord rec = DelegateRec.createMappedRecord(record);
    rec.setMetaData(record.getMetaData());
    return rec;
  }
  public static DataEngineManager loadMessageQualifier(File jar)
    throws Exception
  {
    DataEngineAdmin admin = new DataEngineAdmin();
    // An in-memory H2 database backs the data engine, so nothing is written to disk.
    admin.setJdbcDriver("org.h2.Driver");
    admin.setUrl("jdbc:h2:mem:repository");
    admin.setUser("sa");
    admin.setPassword("");

    DomDataEngineManager mgr = admin.create();
    
    List entries = JarUtility.ListJar(jar);
    int sz = entries.size();
    ArrayList<String> keys = new ArrayList<String>();
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<MessageQualifier> mqs = new ArrayList<MessageQualifier>();
    for (int i=0; i<sz; i++)
    {
      String entry = (String)entries.get(i);
      String name;
      String key;
      // Entries are expected as key/name.ser, with the group key as the first path segment; an
      // entry without '/' makes substring throw StringIndexOutOfBoundsException.
      int sep = entry.indexOf("/");
      key = entry.substring(0, sep);
      if ("META-INF".equals(key))
    	  continue;
      name = entry.substring(sep+1);
      if (name.endsWith(".ser"))
        name = name.substring(0, name.length() - 4);
      // Keeps every .ser entry except the group's KEY_ file; the name without .ser is decoded with
      // fromHexString.
      if (!entry.endsWith("KEY_"+key+".ser") && entry.endsWith(".ser"))
      {
        keys.add(key);
        names.add(StringUtility.fromHexString(name));
        byte[] content = JarUtility.getContent(jar, entry);
        MessageQualifier mq = (MessageQualifier)Serialization.getBufferedObject(content);
        mqs.add(mq);
      }
    }
    // The three lists grow together, so index i of keys, names and qualifiers describes one entry.
    mgr.put(keys.toArray(new String[keys.size()]),
            names.toArray(new String[names.size()]),
            mqs.toArray(new MessageQualifier[mqs.size()]));
    // the message manager, which resolves the includes (jeedi/KEY/NAME.xml), reads the qualifiers put
    ((StandaloneDomDataEngineManager)mgr).reloadDE();
    
    return mgr;
  }
  
  /**
   * Reparses the record's string form as XML and reassembles it without header or attributes,
   * indented, with CDATA encoding enabled.
   */
  public static String toXml(DomMappedRecord pm)
    throws Exception
  {
    DomMappedRecord record = DelegateRec.createMappedRecord();
    XmlParser parser = new XmlParser();
    parser.parse(pm.toString(), record, new Properties());
    record.setMetaData(new DomMetaDataImpl());
    record.getMetaData().putProperty("header", "false");
    record.getMetaData().putProperty("noattribute", "true");
    record.getMetaData().putProperty("indent", "true");
    record.getMetaData().putProperty("tab", "2");
    record.getMetaData().putProperty("cdata-encoding", "true");
    return (String)new XmlAssembler().assemble(record, null, null);
  }

}
