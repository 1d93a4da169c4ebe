/*
 * Decodes a byte array into a DOM indexed record. First it builds a RecordFormat from the
 * field-xmd-* attributes of each element that is not a nested record: type, length, decimal
 * position, array flag and array length. It then lets that format decode the bytes, and writes
 * each decoded value back into the matching elements as a trimmed string. A run of same-named
 * array elements yields a single array field; its decoded items fill consecutive elements of that
 * name, and extra elements are inserted when the data holds more items. A mapped record is handled
 * through its indexed record, and main runs the parser on a byte file and prints the record before
 * and after.
 */
package zenvizo.record;

import com.ibm.as400.access.AS400Array;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400Float8;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ArrayFieldDescription;
import com.ibm.as400.access.BinaryFieldDescription;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.FloatFieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * parse a byte[] with a DomIndexedRecord to load it with data
 */
public class DQParser extends PatternProcessor implements RecordParser
{
  /**
   * Returns true once every field has been copied, and throws ParseException when data is null, is
   * not a byte[], or fails to decode; prop is not read here.
   */
  public boolean parse(Object data,
                       DomRecord record,
                       Properties prop)
              throws MissingResourceException,
                     ParseException
  {
    boolean extracted = false;
    // Any record that is not a DomIndexedRecordImpl must be a DomMappedRecordImpl, otherwise a
    // ClassCastException is thrown.
    DomRecordImpl xrec = (DomRecordImpl)record;
    DomIndexedRecordImpl xir = null;

    if (xrec instanceof DomIndexedRecordImpl)
      xir = (DomIndexedRecordImpl)xrec;
    else
      xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();

    RecordFormat recordFormat = new RecordFormat();
    // Holds the name of the array currently being described, so that following elements with the
    // same name add no further field description.
    String arrayName = null;
    for (int i=0, size=xir.size(); i<size; i++)
    {
      DomElementImpl component = (DomElementImpl)xir.get(i);

      if (!(component instanceof DomIndexedRecordImpl))
      {
        if (DQAssembler.debug) System.err.println("PAR: cp["+i+"]="+component);
        String type = component.getAttribute("field-xmd-type");
        // Both prefixes are 10 characters long, so one substring(10) works for either, for example
        // "java.math.BigDecimal" becomes "BigDecimal".
        if (type.startsWith("java.lang.") || type.startsWith("java.math."))
        {
          type = type.substring(10);
        }
        int length = 0;
        // A missing or non-numeric attribute makes parseInt throw, which leaves the value at 0;
        // the same holds for the decimal position and array length below.
        try {length = Integer.parseInt(component.getAttribute("field-xmd-length"));} catch (Exception x) {}
        int decimalPos = 0;
        try {decimalPos = Integer.parseInt(component.getAttribute("field-xmd-decimal-pos"));} catch (Exception x) {}
        boolean isArray = "true".equals(component.getAttribute("field-xmd-array"));
        int arrayLength = 0;
        try {arrayLength = Integer.parseInt(component.getAttribute("field-xmd-array-length"));} catch (Exception x) {}
        // For three consecutive "amt" elements marked as an array, only the first creates an
        // ArrayFieldDescription and the other two are skipped; any non-array element clears
        // arrayName, so a later run of the same name starts a new description.
        if (!(isArray && component.getElementName().equals(arrayName)))
        {
          Object o = null;
          if (isArray)
          {
            arrayName = component.getElementName();
            Object o1 = null;
            if ("String".equals(type))
            {
              o1 = new AS400Text(length);
            }
            else if ("Integer".equals(type))
            {
              o1 = new AS400Bin4();
            }
            else if ("Long".equals(type))
            {
              o1 = new AS400Bin8();
            }
            else if ("Float".equals(type))
            {
              o1 = new AS400Float4();
            }
            else if ("Double".equals(type))
            {
              o1 = new AS400Float8();
            }
            else if ("BigDecimal".equals(type))
            {
              o1 = new AS400PackedDecimal(length, decimalPos);
            }
            // The item count comes from the first element's field-xmd-array-length and not from
            // how many elements the run has.
            o = new ArrayFieldDescription(new AS400Array((AS400DataType)o1, arrayLength), component.getElementName());
          }
          else
          {
            arrayName = null;
            if ("String".equals(type))
            {
              // Length is the byte length of the text field.
              o = new CharacterFieldDescription(new AS400Text(length), component.getElementName());
            }
            else if ("Integer".equals(type))
            {
              o = new BinaryFieldDescription(new AS400Bin4(), component.getElementName());
            }
            else if ("Long".equals(type))
            {
              o = new BinaryFieldDescription(new AS400Bin8(), component.getElementName());
            }
            else if ("Float".equals(type))
            {
              o = new FloatFieldDescription(new AS400Float4(), component.getElementName());
            }
            else if ("Double".equals(type))
            {
              o = new FloatFieldDescription(new AS400Float8(), component.getElementName());
            }
            else if ("BigDecimal".equals(type))
            {
              // Packed decimal with length digits, of which decimalPos are fractional; it decodes
              // to a BigDecimal.
              o = new PackedDecimalFieldDescription(new AS400PackedDecimal(length, decimalPos), component.getElementName());
            }
          }
          // Fields are laid out in the order they are added, so element order fixes each field's
          // byte offset within the data.
          recordFormat.addFieldDescription((FieldDescription)o);

          if (DQAssembler.debug)
          {
            String t = ((FieldDescription)o).getDataType().getClass().getName();
            // "com.ibm.as400.access." is 21 characters, so only the short class name is printed.
            if (t.startsWith("com.ibm.as400.access.")) t = t.substring(21);
            System.err.print("PAR: FD["+i+"]="+((FieldDescription)o).getFieldName()+" type="+t);
            if (((FieldDescription)o).getDataType() instanceof AS400Text)
            {
              int x = ((AS400Text)((FieldDescription)o).getDataType()).getByteLength();
              System.err.print(" len="+x);
            }
            if (((FieldDescription)o).getDataType() instanceof AS400Array)
            {
              int x = ((AS400Array)((FieldDescription)o).getDataType()).getNumberOfElements();
              System.err.print(" array size="+x);
            }
            System.err.println();
          }
        }
      }
    }

    // The format is built before the input is checked, so any ClassCastException from the records
    // above comes first.
    if (data == null)
    {
      System.err.println("can't parse a null record !!!");
      throw new ParseException("can't parse a null record", 0);
    }
    if (!(data instanceof byte[]))
    {
      System.err.println("can't parse a "+data.getClass().getName()+" record !!!");
      throw new ParseException("can't parse a "+data.getClass().getName()+" record", 0);
    }
    try
    {
      // The record decodes the whole byte array according to the field descriptions added above.
      Record rec = recordFormat.getNewRecord((byte[])data);
      int nbFields = rec.getNumberOfFields();
      String lastType = null;
      String lastLength = null;
      String lastIsArray = null;
      String lastArraySize = null;
      String lastDecimalPos = null;
      String lastJustify = null;
      String lastPadding = null;

      // copy values to the indexedRecord
      for (int i=0, idx=0; i<nbFields; i++)
      {
        // An array field decodes to an Object[] holding one entry per item.
        Object obj = rec.getField(i);
        String name = rec.getRecordFormat().getFieldDescription(i).getFieldName();

        if (!obj.getClass().isArray())
        {
          // Nested indexed records have no field in the format, so their elements are passed over.
          while (xir.get(idx) instanceof DomIndexedRecordImpl) idx++;
          // idx walks the record's elements in step with the fields, which is valid because fields
          // were created from those elements in the same order.
          DomElementImpl component = (DomElementImpl)xir.get(idx);
          String justify = component.getAttribute("field-justify");
          // Without attributes a value is treated as left-justified and padded with spaces.
          if (justify == null) justify = "left";
          String padding = component.getAttribute("field-padding");
          if (padding == null) padding = " ";
          // The value is stored as text, for example Integer 42 becomes "42".
          String value = obj.toString();
          value = parseValue(value, justify, padding);

          ((DomDataImpl)component).setValue(value);
          idx++;
        }
        else
        {
          // Each item fills the next element of that name; the metadata of the last existing
          // element is remembered so that inserted elements can copy it.
          Object[] tab = (Object[])obj;

          for (int j=0; j<tab.length; j++)
          {
            while (idx < xir.size() && xir.get(idx) instanceof DomIndexedRecordImpl) idx++;
            DomElementImpl component = idx < xir.size() ? (DomElementImpl)xir.get(idx) : null;
            // A name mismatch means the data has more items than the record holds elements for
            // this array. A new element is inserted at idx (appended past the end), copying the metadata of the last real
            // array element.
            if (component == null || !name.equals(component.getElementName()))
            {
              // we reach the end of the array
              component = (DomElementImpl)(component == null ? xir.addData(name) : xir.addData(idx, name));
              // Inserted elements copy the remembered metadata so that later assembly treats them
              // like the original elements; justify and padding are copied only for String items.
              component.setAttribute("field-xmd-type", lastType);
              if (lastLength != null) component.setAttribute("field-xmd-length", lastLength);
              if (lastIsArray != null) component.setAttribute("field-xmd-array", lastIsArray);
              if (lastArraySize != null) component.setAttribute("field-xmd-array-length", lastArraySize);
              if (lastDecimalPos != null) component.setAttribute("field-xmd-decimal-pos", lastDecimalPos);
              if ("String".equals(lastType) || "java.lang.String".equals(lastType))
              {
                if (lastJustify != null) component.setAttribute("field-justify", lastJustify);
                if (lastPadding != null) component.setAttribute("field-padding", lastPadding);
              }
            }
            else
            {
              // Remembers this element's metadata, with the same defaults as scalar fields, for
              // any elements inserted later in this array.
              lastType = component.getAttribute("field-xmd-type");
              lastLength = component.getAttribute("field-xmd-length");
              lastIsArray = component.getAttribute("field-xmd-array");
              lastArraySize = component.getAttribute("field-xmd-array-length");
              lastDecimalPos = component.getAttribute("field-xmd-decimal-pos");
              lastJustify = component.getAttribute("field-justify");
              if (lastJustify == null) lastJustify = "left";
              lastPadding = component.getAttribute("field-padding");
              if (lastPadding == null) lastPadding = " ";
            }
            String value = tab[j].toString();
            // All items are trimmed with the remembered justify and padding.
            value = parseValue(value, lastJustify, lastPadding);
            ((DomDataImpl)component).setValue(value);
            idx++;
          }
        }
      }
    }
    catch (Exception x)
    {
      x.printStackTrace();
      // Any decoding or copying failure becomes a ParseException at offset 0 that carries only the
      // original message.
      throw new ParseException(x.getMessage(), 0);
    }
    extracted = true;

    return extracted;
  }


  /**
   * Only the first character of padding is used; a "left" value, in any case, goes through
   * trimRight, and every other justification goes through trimLeft.
   */
  private String parseValue(String value,
                            String justify,
                            String padding)
  {
    if ("left".equalsIgnoreCase(justify))
      value = StringUtility.trimRight(value, padding.charAt(0));
    else
      value = StringUtility.trimLeft(value, padding.charAt(0));

    return value;
  }


  /**
   * args[0] names the binary data file, and the optional args[1] names an XML record description;
   * without it a test record from DQAssembler is used.
   */
  public static void main(String[] args)
         throws Exception
  {
    File file = new File(args[0]);
    byte[] buff = new byte[(int)file.length()];
    FileInputStream fis = new FileInputStream(file);
    fis.read(buff);
    fis.close();
    DomIndexedRecordImpl dir;

    if (args.length > 1)
    {
      String xml = new String(FileContent.getContent(args[1]));
      dir = new DomIndexedRecordImpl();
      dir.createMetaData();
      // createMetaData must run first so that getMetaData has an object on which to set
      // generate-all before the XML is parsed.
      dir.getMetaData().putProperty("generate-all", "true");
      dir.parse(xml);
    }
    else
    {
      dir = DQAssembler.getTestRecord(false);
    }
    System.err.println(dir.toString());
    DQParser parser = new DQParser();
    // The properties argument is passed as null.
    parser.parse(buff, dir, null);
    System.err.println(dir.toString());
  }
}
