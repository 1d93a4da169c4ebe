/*
 * Command-line tool that builds, converts and prints serialized message qualifiers. main copies
 * options into the generator's fields and runs the method chosen by -c. create reads an XML
 * description, turns its Information elements into fixed-length fields and its Sequence elements
 * into nested records through the recursive populate, and each resulting qualifier becomes its own
 * record in the list. create and fl2sep both write every qualifier plus a group key object as .ser
 * files under a timestamped temporary directory, pack them into groupName.jar and then remove that
 * directory. view, rec and xml only read a file and print it.
 */
package zenvizo.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import zenvizo.adt.mq.adapter.ZenvizoMessageKey;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.connector.convert.AsciiIso88591;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.Updater;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

public class MQGenerator
{
  /**
   * When set by -d, create and fl2sep print the root qualifier's display text once the jar is
   * written.
   */
  boolean debug;

  /**
   * Stored with setType on the root record and on every nested record made by create; fl2sep
   * ignores it and always uses 2.
   */
  int type = 1;

  String extractor = "zenvizo.convert.FixedLengthExtractor";

  String formatter = "zenvizo.convert.FixedLengthFormatter";

  /**
   * Name of the XML attribute giving each field's name; if empty, populate keeps the generated
   * _fld_N names.
   */
  String nameAttr = "Nom";

  /**
   * Name of the attribute giving each field's length; if empty, populate sets no positions or
   * lengths and every record length stays 0.
   */
  String lengthAttr = "Taille";

  /**
   * Attribute on a Sequence element whose value becomes the nested field's RepeatField setting.
   */
  String repeatFieldAttr = "PositionInformationRepetition";

  /**
   * Path whose first match becomes the root of the field walk in create; an empty or null path
   * uses the whole document.
   */
  String xpath = "Norme/Type";

  public static void main(String[] args)
      throws Exception
  {
    String cmd = null;
    String file = null;
    String recordName = null;
    String groupName = null;

    MQGenerator gen = new MQGenerator();
    for (int i = 0; i < args.length; i++)
    {
      // A value option is read only when another argument follows it, so a trailing option without
      // a value is ignored, as is any unknown argument.
      if ("-c".equals(args[i]) && i < args.length - 1)
        cmd = args[++i];
      else if ("-f".equals(args[i]) && i < args.length - 1)
        file = args[++i];
      else if ("-n".equals(args[i]) && i < args.length - 1)
        recordName = args[++i];
      else if ("-g".equals(args[i]) && i < args.length - 1)
        groupName = args[++i];
      else if ("-name".equals(args[i]) && i < args.length - 1)
        gen.nameAttr = args[++i];
      else if ("-length".equals(args[i]) && i < args.length - 1)
        gen.lengthAttr = args[++i];
      else if ("-repeat".equals(args[i]) && i < args.length - 1)
        gen.repeatFieldAttr = args[++i];
      else if ("-xpath".equals(args[i]) && i < args.length - 1)
        gen.xpath = args[++i];
      else if ("-d".equals(args[i]))
        gen.debug = true;
      else if ("-type".equals(args[i]) && i < args.length - 1)
        gen.type = Integer.parseInt(args[++i]);
      else if ("-extractor".equals(args[i]) && i < args.length - 1)
        gen.extractor = args[++i];
      else if ("-formatter".equals(args[i]) && i < args.length - 1)
        gen.formatter = args[++i];
    }
    // A missing or unknown -c value does nothing; every command builds a File from the -f
    // argument.
    if ("view".equals(cmd))
      gen.view(new File(file));
    else if ("rec".equals(cmd))
      gen.viewRecord(new File(file), groupName);
    else if ("create".equals(cmd))
      gen.create(recordName, groupName, new File(file));
    else if ("xml".equals(cmd))
      gen.xml(new File(file));
    else if ("fl2sep".equals(cmd))
      gen.fl2sep(recordName, groupName, new File(file));
  }

  public void create(String recordName, String groupName, File file)
      throws Exception
  {
    DomMappedRecordImpl record = (DomMappedRecordImpl)DelegateRec.createMappedRecord();
    new XmlParser().parse(FileContent.getContent(file), record, new Properties());

    DomIndexedRecord xml = record.getIndexedRecord();
    if (xpath != null && xpath.length() > 0)
    {
      // Only the first element matched by xpath is used, and its children define the root record's
      // fields.
      DomElement[] elements = (DomElement[])record.get(xpath);
      xml = ((DomMappedRecordImpl)elements[0]).getIndexedRecord();
    }

    MessageIndexedRecord mir = DelegateCon.createMessageIndexedRecord();
    mir.setRecordName(recordName);
    
    // groupName is the record key for the root and all nested records, and also names the temp
    // subdirectory, the key file and the jar.
    mir.getMetaData().setRecordKey(groupName);
    mir.getMetaData().setType(type);
    mir.getMetaData().setExtractor(extractor);
    mir.getMetaData().setFormatter(formatter);
    mir.getMetaData().setPadding(' ');
    mir.getMetaData().setPosition(0);
    
    MessageQualifier mq = new MessageQualifier();
    mq.setRecord(mir);
    mq.setEnable(true);
    // The list starts with the root qualifier, and populate appends one qualifier per Sequence, so
    // every nested record is written as its own .ser file.
    ArrayList<MessageQualifier> list = new ArrayList<MessageQualifier>();
    list.add(mq);
    
    populate(mir, xml, list);


    ZenvizoMessageKey jmk = new ZenvizoMessageKey(groupName);
    jmk.setEnable(true);
    
    // The millisecond timestamp gives each run its own scratch directory, which holds
    // tmp/group/record.ser before jarring.
    File tmpdir = new File("tmp_" + System.currentTimeMillis());
    tmpdir.mkdirs();
    File grp = new File(tmpdir, groupName);
    grp.mkdirs();
    ArrayList<String> fileList = new ArrayList<String>();
    for (int i=0; i<list.size(); i++)
    {
      // Files are named after record names, so two records with the same name share one file and
      // the later write replaces the earlier.
      File output = new File(grp, list.get(i).getRecord().getRecordName() + ".ser");
      // Marked for deletion at JVM exit as well as being removed with the directory after the jar
      // is built.
      output.deleteOnExit();
      Serialization.writeObject(list.get(i), output);
      fileList.add(output.getAbsolutePath());
    }
    
    // MQUtility.loadMessageQualifier skips an entry with this KEY_ name when it loads qualifiers
    // from a jar.
    File keyFile = new File(grp, "KEY_"+groupName + ".ser");
    keyFile.deleteOnExit();
    Serialization.writeObject(jmk, keyFile);
    fileList.add(keyFile.getAbsolutePath());
    JarUtility.CreateJar(groupName + ".jar", fileList, tmpdir.getAbsolutePath());
    FileUtility.RemoveDirectory(tmpdir, false, true);
    
    if (debug)
      System.out.println(mq.display());
  }

  /**
   * Builds a separator-based message qualifier from the fields of a serialized
   * fixed-length one and packs it into a jar.
   */
  public void fl2sep(String recordName, String groupName, File file)
      throws Exception
  {
    // The input must hold a serialized MessageQualifier whose record is a MessageIndexedRecord, or
    // the casts fail.
    MessageQualifier sourceQualifier = (MessageQualifier)Serialization.readObject(file);
    
    
    MessageIndexedRecord mir = DelegateCon.createMessageIndexedRecord();
    mir.setRecordName(recordName);
    
    mir.getMetaData().setRecordKey(groupName);
    // Type, extractor, formatter and the ';' separator are fixed here, whatever -type, -extractor
    // or -formatter was given.
    mir.getMetaData().setType(2);
    mir.getMetaData().setExtractor("zenvizo.convert.SeparatorExtractor");
    mir.getMetaData().setFormatter("zenvizo.convert.SeparatorFormatter");
    mir.getMetaData().setSeparator(";");
    
    MessageQualifier mq = new MessageQualifier();
    mq.setRecord(mir);
    mq.setEnable(true);
    ArrayList<MessageQualifier> list = new ArrayList<MessageQualifier>();
    list.add(mq);
    
    MessageIndexedRecord sourceRecord = (MessageIndexedRecord)sourceQualifier.getRecord();
    MsgMetaData mmd = sourceRecord.getMetaData();
    // Only the field names of the source's top level are copied: every field becomes a String, and
    // no lengths, positions or nested record types carry over.
    for (int i=0; i<mmd.size(); i++)
    {
      MsgField fld = mir.getMetaData().addField();
      fld.setName(((FieldDescription)mmd.get(i)).getName());
      fld.setJavaType("String");
      // One null value is added per field so the value slots stay aligned with the metadata
      // fields.
      mir.add(null);
      System.err.println("add field '" + ((FieldDescription)mmd.get(i)).getName() + "'");
    }

    ZenvizoMessageKey jmk = new ZenvizoMessageKey(groupName);
    jmk.setEnable(true);
    
    File tmpdir = new File("tmp_" + System.currentTimeMillis());
    tmpdir.mkdirs();
    File grp = new File(tmpdir, groupName);
    grp.mkdirs();
    ArrayList<String> fileList = new ArrayList<String>();
    for (int i=0; i<list.size(); i++)
    {
      File output = new File(grp, list.get(i).getRecord().getRecordName() + ".ser");
      output.deleteOnExit();
      Serialization.writeObject(list.get(i), output);
      fileList.add(output.getAbsolutePath());
    }
    
    File keyFile = new File(grp, "KEY_"+groupName + ".ser");
    keyFile.deleteOnExit();
    Serialization.writeObject(jmk, keyFile);
    fileList.add(keyFile.getAbsolutePath());
    JarUtility.CreateJar(groupName + ".jar", fileList, tmpdir.getAbsolutePath());
    FileUtility.RemoveDirectory(tmpdir, false, true);
    
    if (debug)
      System.out.println(mq.display());
  }

  /**
   * Walks xml's children in order, adding fields to mir and nested qualifiers to list. Information
   * elements become fixed-length fields placed at a running offset: lengths 3 and 5 give positions
   * 0 and 3 and a record length of 8. Sequence elements add no length to the offset.
   */
  private void populate(MessageIndexedRecord mir, DomIndexedRecord xml, ArrayList<MessageQualifier> list) throws Exception
  {
    AsciiIso88591 converter = new AsciiIso88591();
    int offset = 0;
    // create the fields.
    int fieldNumber=1;
    for (int i = 0; i<xml.size(); i++)
    {
      DomElement element = (DomElement)xml.get(i);
      String name = "_fld_" + fieldNumber;
      if (!StringUtility.isEmpty(nameAttr))
      {
        name = element.getAttribute(nameAttr);
        if (name == null)
          name = "_fld_" + fieldNumber;
        name = name.replace(' ', '_');
        name = name.replace('\'', '_');
        name = name.replace('(', '_');
        name = name.replace(')', '_');
        name = name.replace(':', '_');
        name = name.replace(',', '_');
        name = name.replace('!', '_');
        name = name.replace('?', '_');
        name = name.replace('\u00b0', '.');
        name = StringUtility.replace(name, ".", "");
        name = (String)converter.fromExternal(name);
      }
      // Elements that are neither Information nor Sequence are skipped, though a name is still
      // computed for them.
      if ("Information".equals(element.getElementName()))
      {
        MsgField fld = mir.getMetaData().addField();
        // Adding a null value next to each metadata field keeps values and fields at the same
        // index.
        mir.add(null);
        fld.setJustify(0);
        fld.setJavaType("String");
        fld.setPadding(' ');
        fld.setName(name);
        if (!StringUtility.isEmpty(lengthAttr))
        {
          // The field starts where the previous Information field ended; a missing or non-numeric
          // length makes Integer.parseInt throw NumberFormatException.
          fld.setPosition(offset);
          String length = element.getAttribute(lengthAttr);
          int len = Integer.parseInt(length);
          fld.setLength(len);
          offset += len;
        }
        fieldNumber++;
      }
      else if ("Sequence".equals(element.getElementName()))
      {
        DomIndexedRecord rec = (DomIndexedRecord)element;
        MessageIndexedRecord sub = DelegateCon.createMessageIndexedRecord();
        sub.setRecordName(name);
        // The nested record takes the parent's record key, so all records of one run share the
        // group key.
        sub.getMetaData().setRecordKey(mir.getMetaData().getRecordKey());
        sub.getMetaData().setType(type);
        sub.getMetaData().setExtractor(extractor);
        sub.getMetaData().setFormatter(formatter);
        sub.getMetaData().setPadding(' ');
        sub.getMetaData().setPosition(0);
        MessageQualifier mq = new MessageQualifier();
        mq.setRecord(sub);
        mq.setEnable(true);
        
        // The qualifier is added before the recursion, so list holds each parent before the
        // records nested inside it.
        list.add(mq);
        populate(sub, rec, list);
        
        // The parent field refers to the nested record by its group key and record name, not by a
        // position or length.
        MsgField fld = mir.getMetaData().addField();
        fld.setName(name);
        fld.setJavaType("zenvizo.connector.MessageIndexedRecord");
        fld.setRecordKey(mir.getMetaData().getRecordKey());
        fld.setRecordName(name);
        // The attribute value is parsed as an Integer, and a non-numeric value throws
        // NumberFormatException.
        if (repeatFieldAttr != null && element.getAttribute(repeatFieldAttr) != null)
        {
          String repeatValue = element.getAttribute(repeatFieldAttr);
          ConfigProperty[] configProperties = new ConfigProperty[1];
          configProperties[0] = new ConfigProperty();
          configProperties[0].setConfigPropertyName("RepeatField");
          configProperties[0].setConfigPropertyType("Integer");
          configProperties[0].setConfigPropertyValue(new Integer(repeatValue));
          fld.setConfigProperties(configProperties);
        }
        mir.add(null);
      }
    }
    // The length counts only Information fields at this level; nested records keep their own
    // length.
    mir.getMetaData().setLength(offset);
  }
  
  public void view(File file)
      throws Exception
  {
    MessageQualifier mq = (MessageQualifier)Serialization.readObject(file);
    System.out.println(mq.display());
  }

  public void viewRecord(File file, String groupName)
      throws Exception
  {
    MessageQualifier mq = (MessageQualifier)Serialization.readObject(file);
    // The record is printed only after Updater.update has processed the qualifier for the given
    // group.
    mq = Updater.update(mq, groupName);
    System.out.println(mq.getRecord().getClass().getName());
    System.out.println(mq.getRecord());
  }

  public void xml(File file)
      throws Exception
  {
    XmlParser parser = new XmlParser();
    DomIndexedRecord xml = DelegateRec.createIndexedRecord();
    Properties props = new Properties();
    parser.parse(FileContent.getContent(file), xml, props);
    viewXml(xml);
  }

  private void viewXml(DomIndexedRecord xml)
  {
    // New metadata is attached so the assembler indents its output, with the tab property set to
    // 2.
    xml.setMetaData(new DomMetaDataImpl());
    xml.getMetaData().putProperty("indent", "true");
    xml.getMetaData().putProperty("tab", "2");
    XmlAssembler assembler = new XmlAssembler();
    String xmlStr = (String)assembler.assemble(xml, null, null);
    System.out.println(xmlStr);
  }
}
