/*
 * Removes schema prefixes from an XML message; main also reads a file, parses the normalized XML
 * into a mapped record and prints the reassembled result.
 */
package zenvizo.record;

import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.MessageNormalizer;
import zenvizo.util.FileContent;

public class NamespaceNormalizer implements MessageNormalizer
  {
  @Override public String normalize (String msg)
    {
    return XmlUtility.dropSchemaPrefix (msg);
    }


  public static void main (String [] args) throws Exception
    {
    // Expects the file path as the first argument and decodes it with the platform default
    // charset.
    String xml =  new String (FileContent.getContent (args[0]));

    NamespaceNormalizer nn = new NamespaceNormalizer();

    xml = nn.normalize (xml);
    
    System.err.println (xml);

    DomMappedRecord rec = DelegateRec.createMappedRecord();

    rec.parse (xml);

    System.err.println (rec.assemble());
    }

  }
