/*
 * Pretty-prints XML. XmlParser first reads the text into a DomMappedRecord. The record's metadata
 * then receives the indentation, tab width, header flag and an optional string formatter class
 * name. XmlAssembler finally writes the record back out as text. main reads the XML from a file
 * chosen by arguments and prints the formatted result.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomMappedRecord;

public class XmlFormater
{
  /**
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception
  {
    String file=null;
    int tab=2;
    String formater=null;
    boolean header=false;

    // A single argument is taken as the file path; otherwise flags are read, and -acc picks
    // XmlAccents so text is escaped for &, < and >.
    if ( args.length == 1 ) file=args[0];
    else {
      for ( int i = 0 ; i< args.length ; i++ )
      {
        if ( "-f".equals(args[i]) && i<args.length-1 ) file=args[++i];
        else if ( "-t".equals(args[i]) && i<args.length-1 ) tab=Integer.parseInt(args[++i]);
        else if ( "-h".equals(args[i]) ) header=true;
        else if ( "-format".equals(args[i]) && i<args.length-1 ) formater=args[++i];
        else if ( "-acc".equals(args[i]) ) formater="zenvizo.util.XmlAccents";
      }
    }
    File f=new File(StringUtility.parseSystemProperty(file));
    String xml=new String(FileContent.getContent(new FileInputStream(f)));
    System.out.println(format(xml,tab,header,formater));
  }

  public static String format(String xml,int tab, boolean header)
  {
    return format(xml,tab,header,null);
  }
  
  /**
   * formater is a class name stored as the "stringFormatter" property, and tab is stored as text,
   * e.g. 2 becomes "2".
   */
  public static String format(String xml,int tab, boolean header, String formater)
  {
    try
    {
      DomMappedRecord record = DelegateRec.createMappedRecord();
 
      XmlParser parser = new XmlParser();
      parser.parse(xml,record,new Properties());
      // The options are put on the metadata after parsing, just before the record is handed to
      // XmlAssembler.
      record.setMetaData(new DomMetaDataImpl());
      record.getMetaData().putProperty("indent","true");
      record.getMetaData().putProperty("tab",""+tab);
      record.getMetaData().putProperty("header",""+header);
      if ( formater != null ) record.getMetaData().putProperty("stringFormatter",formater);          

      XmlAssembler assembler = new XmlAssembler();
      xml = (String)assembler.assemble(record,null,null);
      // Leading and trailing whitespace of the assembled output is trimmed.
      return xml.trim();
    }
    catch(Exception e)
    {
    }
    // If parsing or assembling throws, the input XML is returned unchanged.
    return xml;
  }
}
