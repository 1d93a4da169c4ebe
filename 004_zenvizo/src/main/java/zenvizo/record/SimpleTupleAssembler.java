/*
 * Writes a flat record as text, one line of name, separator and value per data element, between an
 * optional header line and footer line. A mapped record is unwrapped to its indexed form. The
 * output is appended to a caller-supplied StringBuffer when one is given. Separators come from the
 * record metadata unless props override them.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.StringUtility;

/**
 * Assemblage d'un record DomIndexedRecord en String simple
 * field1=value1
 * field2=value2
 */

public class SimpleTupleAssembler
        extends TupleProcessor
        implements RecordAssembler {

  /**
   * Assemble un enregistrement de type DomRecord en String en fonction des caracteristiques.
   * field1=value1
   * field2=value2
   * @param record DomRecord
   * @param props Properties in/out
   * @param container StringBuffer in/out
   * @throws IllegalArgumentException if some data is missing
   * @return Object String du contenu assemblé
   */
  public Object assemble(DomRecord record, Properties props, Object container)
      throws IllegalArgumentException {
    DomIndexedRecordImpl xir;
    boolean first = false;
    if (record instanceof DomMappedRecordImpl)
      xir = (DomIndexedRecordImpl) ( (DomMappedRecordImpl) record).
          getIndexedRecord();
    else
      xir = (DomIndexedRecordImpl) record;
    StringBuffer sb;
    // A non-null container must be a StringBuffer. The returned String holds the whole buffer,
    // including anything it already contained.
    if (container != null)
      sb = (StringBuffer)container;
    else
      sb = new StringBuffer();
    String val;

    DomMetaDataImpl xmd = (DomMetaDataImpl) xir.getMetaData();
    // props is created when null, and first-level is set only when absent. first remembers that
    // this call set the mark, so only this call removes it at the end.
    if (props == null)
    {
      props = new Properties();
      props.put("first-level","true");
      first = true;
    }
    else if (props.get("first-level") == null)
    {
      props.put("first-level","true");
      first = true;
    }

    String lineSeparator = xmd.getProperty("lineSeparator");
    // A value in props wins over the metadata. If neither defines one, assembly fails, and each
    // value goes through parseSystemProperty before use.
    if (props != null && props.getProperty("lineSeparator") != null)
      lineSeparator = props.getProperty("lineSeparator");
    if (lineSeparator == null)
      throw new IllegalArgumentException("Record has no line separator defined");
    lineSeparator = StringUtility.parseSystemProperty(lineSeparator);

    String separator = xmd.getProperty("separator");
    if (props != null && props.getProperty("separator") != null)
      separator = props.getProperty("separator");
    if (separator == null)
      throw new IllegalArgumentException("Record has no separator defined");
    separator = StringUtility.parseSystemProperty(separator);

    int i;
    int size = xir.size();
    val = xmd.getProperty("header");
    if (val != null)
      sb.append(val).append(lineSeparator);

    for (i = 0; i < size; i++)
    {
      // Every element must be a DomDataImpl; any other element type throws ClassCastException.
      DomDataImpl data = (DomDataImpl) xir.get(i);
      sb.append(data.getName());
      val = (String)data.getValue();
      // With separator = and a newline as the line separator, name a and value 1 give a=1; a null
      // value gives just a.
      if (val != null)
      {
        sb.append(separator);
        sb.append(val);
      }
      sb.append(lineSeparator);
    } // end for i
    val = xmd.getProperty("footer");
    if (val != null)
      sb.append(val).append(lineSeparator);
    if (first)
      props.remove("first-level");
    return sb.toString();
  }


}
