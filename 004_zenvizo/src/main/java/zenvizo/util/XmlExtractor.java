/*
 * Reads an XML file into a DomMappedRecord, looks up the configured xpath in it and returns the
 * value of each matching element as a string, treated as a linked file name. main takes the xpath
 * and the file path as its two arguments and prints the result.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;

public class XmlExtractor implements LinkExtractor
{
  String xpath;

  public String getXpath()
  {
    return xpath;
  }


  public void setXpath(String xpath)
  {
    this.xpath = xpath;
  }

  /**
   * extract linked files from content
   * @param file 
   * @return array of linked files (find in the content) (can be null)
   */
  @Override
  public String [] getLinkedFiles(java.io.File file) 
  {
    FileInputStream fis=null;
    ArrayList<String> list= new ArrayList<String>();

    try
    {
      fis=new FileInputStream(file);
      DomMappedRecord rec=DelegateRec.createMappedRecord();
      rec.setMetaData(new DomMetaDataImpl());
      ((DomRecordImpl)rec).parseXml(fis);
      // The xpath must be set beforehand. Each match is cast to DomData, and its value is expected
      // to be a String.
      DomElement[] de=(DomElement[])rec.get(xpath);
      if (de != null)
      {
        for ( int i=0 ; i<de.length; i++ )
        {
          DomData dd=(DomData)de[i];
          list.add((String)dd.getValue());
        }
      }
    }
    catch( Exception e )
    {
      // Any failure is printed, and the values gathered before it are still returned.
      e.printStackTrace();
    }
    finally
    {
      try { if ( fis != null ) fis.close(); } catch (Exception e2) { }
    }

    // An empty result is returned as null, not as an empty array.
    if ( list.size() == 0 ) return null;

    return list.toArray(new String [list.size()]);
  }
  public static void main(String [] args)
    throws Exception
  {
    XmlExtractor test = new XmlExtractor();
    test.setXpath(args[0]);
    String [] resp=test.getLinkedFiles(new File(args[1]));
    if ( resp == null ) System.out.println("resp is null...");
    else for ( int i=0 ; i<resp.length ; i++ ) System.out.println("resp["+i+"]="+resp[i]);
  }

}
