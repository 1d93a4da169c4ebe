/*
 * Decides whether an XML document, given as a file or as a string, is accepted by evaluating an
 * XPath on it and comparing the string result with a list of allowed values. It returns the
 * matched field value, or null when the document is rejected or cannot be read or parsed. Both
 * public accepted methods funnel into the private stream version. main builds a filter from flags,
 * optionally replacing it with one initialized by BeanProperties, and prints the result for one
 * file.
 */
package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.jms.filter.DestinationFileFilter;

import org.w3c.dom.Document;

public class XmlFilter implements DestinationFileFilter
{
  /**
   * May contain "{0}", which is replaced by xpathValue when that is not empty.
   */
  String xpath;
  String xpathValue;
  /**
   * Allowed values separated by "|"; each is compared ignoring case. The token "$" accepts any
   * non-empty value, and "!" accepts an empty one.
   */
  String values;
  boolean debug;

  public String getXpath()
  {
    return xpath;
  }

  public void setXpath(String xpath)
  {
    this.xpath = xpath;
  }

  public String getXpathValue()
  {
    return xpathValue;
  }

  public void setXpathValue(String xpathValue)
  {
    this.xpathValue = xpathValue;
  }

  public String getValues()
  {
    return values;
  }

  public void setValues(String values)
  {
    this.values = values;
  }

  public boolean isDebug()
  {
    return debug;
  }

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  /**
   * @param file
   * @return the matched value if the file is accepted otherwise null
   */
  public String accepted(File file)
  {
    // The stream is closed by try-with-resources; a file that cannot be opened is rejected with
    // null.
    try (InputStream input = new FileInputStream(file))
    {
      return accepted(input);
    }
    catch( IOException e )
    {
     return null;
    }
  }
  
  /**
   * @param content
   * @return the value if the content is accepted otherwise null
   */
  public String accepted(String content)
  {
    try
    {
      // The string is encoded with the platform default charset; a null content throws inside the
      // try and yields null.
      return accepted(new ByteArrayInputStream(content.getBytes()));
    }
    catch( Exception e )
    {
     return null;
    }
  }

  private String accepted(InputStream input)
  {
    try
    {
      String [] v = StringUtility.toArray(values,"|",true);

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // no external entities or DTDs are resolved while parsing
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db= dbf.newDocumentBuilder();
      Document xml= db.parse(input);

      XPathFactory xpf= XPathFactory.newInstance();
      XPath xp=xpf.newXPath();
      String myxpath = xpath;
      // Example: xpath "/order/item[@id='{0}']/status" with xpathValue "42" is evaluated as
      // "/order/item[@id='42']/status".
      if ( !StringUtility.isEmpty(xpathValue)) myxpath=StringUtility.replace(myxpath,"{0}",xpathValue);
      // With XPathConstants.STRING, a path that selects no node evaluates to "" under standard
      // XPath string conversion. For example, with values "NEW|!", a status of "new" returns "new"
      // (the document's own casing), and a missing node returns "", which the caller must tell
      // apart from the null of a rejection.
      String fieldValue  = (String)xp.evaluate(myxpath,xml,XPathConstants.STRING);

      if ( debug) System.err.println("fieldValue=["+fieldValue+"]");
      if ( fieldValue == null ) 
      {
        for ( int i=0 ; i<v.length ; i++ ) if ( "!".equals(v[i])) return "";
        return null;
      }
      else for ( int i = 0 ; i < v.length ; i++ ) if ( v[i].equalsIgnoreCase(fieldValue ) 
            || ( "$".equals(v[i]) && fieldValue.length()> 0) 
            || ( "!".equals(v[i]) && fieldValue.length()==0 ) ) return fieldValue;
      // No token matched, so the document is rejected.
      return null;
    }
    catch( Exception e )
    {
     // Parse and XPath errors reject the document; the trace is printed only in debug mode.
     if ( debug ) e.printStackTrace();
     return null;
    }
  }

  public static void main(String [] args)
    throws Exception
  {
    XmlFilter parser=new XmlFilter();
    File file=null;

    for ( int i =0 ; i< args.length ; i++ )
    {
      // -build replaces the whole parser, so options given before it are lost and only later
      // options apply to the new object.
      if ( "-f".equals(args[i]) && i<args.length-1 ) file = new File(args[++i]);
      else if ( "-x".equals(args[i]) && i<args.length-1 ) parser.setXpath(args[++i]);
      else if ( "-xv".equals(args[i]) && i<args.length-1 ) parser.setXpathValue(args[++i]);
      else if ( "-v".equals(args[i]) && i<args.length-1 ) parser.setValues(args[++i]);
      else if ( "-d".equals(args[i])) parser.setDebug(true);
      else if ( "-build".equals(args[i]) && i<args.length-1 ) parser=(XmlFilter)BeanProperties.GetInitializedObject(args[++i]);
    }

    // Without -f, only the usage text is printed.
    if ( file == null ) usage();
    else System.out.println("accepted=["+parser.accepted(file)+"]");

  }


  private static void usage()
  {
    System.err.println("usage: <-f file>[-prop properties-file]");
    System.err.println("       [-build initialized-object]");
    System.err.println("       [-v value][-d (debug)]");
  }




}
