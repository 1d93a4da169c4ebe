/*
 * Splits a string or byte array into the fields of a record tree using fixed lengths and positions
 * from element attributes and record metadata, storing each field's value in its data element.
 * parse walks the record's components in order and calls extract for each; extract reads the
 * shared two-slot cursor info, where info[0] is the current read offset and info[1] the next
 * field's start or -1. Sub-records are cut out as one slice, turned into a string and parsed
 * recursively by a new instance of this class, possibly several times when a repeat count is set.
 * After the walk the record is validated and its "length" attribute set to the total extracted
 * size.
 */
package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * MnFPatternParser parse a record with a length and position on a string to set in DomData values.
 */

@ClassVersion (date = {"03/05/2011","27/02/2017","28/02/2017","10/03/2017"},
               reason = {"The encoding property can ba a class name or charset name",
                         "correction : error when getting first position of a subrecord, now adding the current field position to the record position",
                         "correction : error when the first position of the record was > 0, now adding delta when parsing fields. Sub-records CANNOT start at position > 0",
                         "new class for Map'n'Flow : adding 'repeat' attribute in order to manage sub message repeat"})

public class MnFPatternParser extends PatternProcessor implements RecordParser
  {
/**
 * Parses string making the delimiters or length positional
 * @param data String to parse
 * @param record DomRecord record at top level or within recursion
 * @param prop Properties parameters to parse data
 * @return true if at least one component has been extracted
 * @see RecordParser
 */
  @Override public boolean parse (Object data, DomRecord record, Properties prop) throws MissingResourceException, ParseException
    {
    boolean extracted = false;
    boolean first = false;

    // A mapped record is parsed through its underlying indexed record, so all positions and
    // metadata below come from the indexed view.
    DomRecordImpl xrec = (DomRecordImpl) record;
    DomIndexedRecordImpl xir = null;
    if (xrec instanceof DomIndexedRecordImpl)
      xir = (DomIndexedRecordImpl) xrec;
    else
      xir = (DomIndexedRecordImpl) (((DomMappedRecordImpl) xrec).getIndexedRecord());
    DomMetaDataImpl md = (DomMetaDataImpl) xir.getMetaData();

    int level = 0;
    // A missing or non-numeric "parse-level" leaves level at 0; level only sets trace indentation.
    try {level = Integer.parseInt (prop.getProperty ("parse-level"));} catch (Exception e) {}
    boolean trace = "true".equals (prop.getProperty ("parse-trace")) || "true".equals (md.getProperty ("parse-trace"));

    if (trace)
      {
      System.err.println(); tab (level);
      System.err.println("---------------------------------------------------------------------------------"); tab (level);
      System.err.println ("MnfPatternParser parse:[" + record.getElementName() + "]"); tab (level);
      System.err.println (record.getRecordName() + "-start"); tab (level);
      System.err.println ("data           :[" + data + "]");tab (level);
      System.err.println ("properties     :" + prop); tab (level);
      System.err.println ("meta           :" + md);
      }

    // extract positions
    int [] info = new int [2];
    // info[0] starts at the record's declared "record-position", or 0 when it is absent; a
    // malformed value throws NumberFormatException.
    String val = md.getProperty ("record-position");
    if (val != null)
      info[0] = Integer.parseInt (val);
    else
      info[0] = 0;
    if (trace) {tab (level); System.err.println ("record-position:[" + info[0] + "] (" + val + ")");}

    val = md.getProperty ("record-length");
    if (val != null)
      info[1] = Integer.parseInt (val);
    else
      info[1] = -1;

    if (trace) {tab (level); System.err.println ("record-length  :[" + info[1] + "] (" + val + ")");}

    // The "encoding" value is first tried as the class name of a CharacterSetMap whose charset
    // name is used; failing that it must be a valid charset name, else it becomes null and bytes
    // are decoded with the platform default.
    String encoding = md.getProperty ("encoding");
    if (trace) {tab (level); System.err.println ("encoding       :[" + encoding + "]");}

    if (encoding != null) try
      {
      // check if a CharacterSetMap object is used
      CharacterSetMap coder = null;
      coder = (CharacterSetMap) Class.forName (encoding).newInstance();
      encoding = coder.getCharsetName();
      }

    catch (Exception e)
      {
      try {Charset.forName (encoding);} catch (Exception ee) {encoding = null;}
      }

    int size = xir.size();
    int extractedLength = 0;

    // A private copy of the properties receives this record's "allows-truncate" setting, so it
    // applies to this record's extracts without changing the caller's properties.
    Properties pall = new Properties();
    pall.putAll (prop);
    if (md.getProperty ("allows-truncate") != null)
      pall.put ("allows-truncate", md.getProperty ("allows-truncate"));

    // Field positions are relative to the record's first position, so delta shifts each of them to
    // an absolute offset in data.
    int delta = getFirstPosition (xir); // offset added to the relative positions

    for (int i = 0; i < size; i ++)
      {
      DomElementImpl component = (DomElementImpl) xir.get (i);

      int pos = -1;
      int len = -1;

      int repeat = 1;

      // For a sub-record, its position is its own first position plus its "xmd-position", and its
      // length is the sum of its fields; both are written back as attributes before parsing.
      if (component instanceof DomIndexedRecordImpl) // is a record : determine the length
        {
        pos = getFirstPosition ((DomIndexedRecordImpl)component); // relative
        pos += Integer.parseInt (component.getAttribute ("xmd-position"));
        len = getRecordLength ((DomIndexedRecordImpl)component); // compute

        component.setAttribute ("xmd-position", Integer.toString (pos));
        component.setAttribute ("xmd-length", Integer.toString (len));

        try
          {
          // A missing or invalid "xmd-repeat" means a single occurrence; otherwise the slice
          // covers repeat copies, e.g. a length of 10 with repeat 3 gives 30.
          repeat = Integer.parseInt (component.getAttribute ("xmd-repeat"));
          len *= repeat;
          }

        catch (Exception e) {repeat = 1;}
        }

      else
        {
        pos = Integer.parseInt (component.getAttribute ("xmd-position"));
        len = Integer.parseInt (component.getAttribute ("xmd-length"));
        }

      pos += delta;
      // Only the first component moves the read cursor forward by its absolute position; later
      // components follow from where extract left info[0].
      if (i ==0 && pos > 0) info[0] += pos; // else already done !!!

      // A field with no usable length ends where the next component starts: e.g. next
      // "xmd-position" 12, repeat 1 and delta 4 set info[1] to 16. When the next position is
      // missing or not positive, or this is the last component, info[1] is -1 and the field takes
      // the rest of the data.
      if (len < 0 && i < size -1)
        { // next element position is supposed to be of this (in case of truncation)
        DomElementImpl next = (DomElementImpl) xir.get (i + 1);
        val = next.getAttribute ("xmd-position");
        info [1] = -1;
        if (val != null)
          {
          int np = Integer.parseInt (val) * repeat;
          if (np > 0)
            info [1] = np + delta;
          }
        }

      else
        {
        info [1] = -1;
        }

      Object s = null;

      try
        {
        if (trace)
          {tab (level + 1); System.err.println(); tab (level + 1);
          System.err.println ("extract    : info[0]:" + info [0] + " info[1]:" + info [1] + " pos:" + pos + " len:" + len); tab (level + 1);
          System.err.println ("data       :[" + data.toString() + "]");
          if (data instanceof String) {tab (level + 1); System.err.println ("data length:" + ((String) data).length());}
          }

        s = extract (data, info, component, pall, pos, len, level);
        
        // Kept only for the trace line below.
        int previousExtractedLength = extractedLength;
        // The extracted length counts characters for String data and bytes for byte[] data.
        if (s instanceof String)
          extractedLength += ((String)s).length();
        else if (s instanceof byte [])
          extractedLength += ((byte []) s).length;
        
        if (trace) {tab (level + 1); System.err.println ("extracted  :[" + s + "] extractedLength:" + extractedLength + " (previous:" + previousExtractedLength + ")");}
        }

      catch (Exception e) // StringIndexOutOfBoundsException thrown
        {
        String name = null;
        if (component instanceof DomIndexedRecordImpl)
          name = ((DomIndexedRecordImpl) component).getRecordName();
        else
          name = ((DomDataImpl) component).getName();

        int idx = pos < 0 ? info [0] : pos;

        // Any extraction failure becomes a ParseException naming the 1-based entry and its name;
        // the error offset is the absolute position or, for sequential fields, the current cursor.
        ParseException pax = new ParseException ("Parse error in entry " + (i+1) + " (" + name + ")", idx);
        pax.initCause (e);
        throw pax;
        }

      if (component instanceof DomIndexedRecordImpl)
        {
        String substr = null;

        if (s instanceof String)
          substr = (String) s;

        else if (s instanceof byte [])
          {
          if (encoding != null)
            {
            try {substr = new String ((byte []) s, encoding);}
            catch (UnsupportedEncodingException x) {substr = new String ((byte []) s);}
            }

          else
            substr = new String ((byte []) s);
          }

        // The first occurrence fills the existing sub-record; each further one is an empty copy of
        // its structure inserted right after, and i and size grow so the outer loop skips the
        // inserted copies.
        for (int j = 0; j < repeat; j++)
          { // to be tested
          DomIndexedRecordImpl sub = null;

          if (j == 0)
            {
            sub = (DomIndexedRecordImpl) component;
            }

          else // to be tested
            {
            sub = (DomIndexedRecordImpl) ((DomIndexedRecordImpl) component).cloneStructure();
            sub.clearValues();

            if (i == size -1)
              {
              xir.add (sub); // added at the end
              size++;
              i++;
              }

            else
              {
              size++;
              i++;  // next time will add after
              xir.add (i, sub);
              }

            sub = (DomIndexedRecordImpl) xir.get (i);
            }

          DomMetaDataImpl submd = (DomMetaDataImpl) sub.getMetaData();

          String parser = null;
          
          // Sub-records are always parsed by a new instance of this same class.
          if (parser == null) parser = this.getClass().getName();

          RecordParser extractor = null;

          try
            {
            extractor = (RecordParser) Class.forName (parser).newInstance();
            // When tracing, the child gets a deeper level and tracing turned on in its metadata;
            // both are restored after it returns.
            if (trace) {prop.setProperty("parse-level", (level + 1) + ""); submd.putProperty ("parse-trace", "true");}
            extractor.parse (substr, sub, prop);
            
            String sl = sub.getAttribute("length");
            // Between repeats, the child's "length" attribute tells how many characters it
            // consumed, so the next occurrence is parsed from the remainder.
            if (sl != null && j < repeat -1)
              substr = substr.substring(Integer.parseInt(sl));
            if (trace) {prop.setProperty ("parse-level", level + ""); submd.remove ("parse-trace");}
            }

          catch (ClassNotFoundException e) {throw new MissingResourceException (e.toString(), parser, md.getKey());}
          catch (IllegalAccessException e) {throw new MissingResourceException (e.toString(), parser, md.getKey());}
          catch (InstantiationException e) {throw new MissingResourceException (e.toString(), parser, md.getKey());}
          } // end for repeat
        } // end DomIndexedRecord

      else // simple data
        {
        // Padding is stripped on the side opposite the justification: right-justified values lose
        // leading pad characters, all others lose trailing ones.
        char pad = DomMetaDataImpl.toCharAttribute (component.getAttribute ("xmd-padding"));

        String v = null;

        String justify = component.getAttribute ("xmd-justify");

        if (s instanceof String)
          {
          if ("right".equals (justify))
            v = StringUtility.trimLeft ((String) s, pad);
          else
            v = StringUtility.trimRight ((String) s, pad);
          }

        else if (s instanceof byte [])
          {
          if (encoding != null)
            {
            try {v = new String ((byte []) s, encoding);}
            catch (UnsupportedEncodingException x) {v = new String ((byte []) s);}
            }

          else
            v = new String ((byte []) s);

          if ("right".equals (justify))
            v = StringUtility.trimLeft (v, pad);
          else
            v = StringUtility.trimRight (v, pad);
          }

        else // ie. usable data
          {
          ((DomDataImpl) component).setValue (s);

          if (trace) {tab (level + 1); System.err.println ("setValue of '" + component.getElementName() + "' to [" + v + "] (1)");}
          continue; // to next component
          }

        ((DomDataImpl) component).setValue (v);

        if (trace) {tab (level + 1); System.err.println ("setValue of '" + component.getElementName() + "' to [" + v + "] (2)");}
        }

      extracted = true;
      } // end for

    if (trace)
      {
      tab (level);
      System.err.println (record.getRecordName() + "-end extracted length:" + extractedLength);
      tab (level);
      System.err.println("---------------------------------------------------------------------------------");
      }

    // validate supplementary fields
    boolean supplementaryFields = false;

    if (first)
      {
      prop.remove ("first-level");
      }

    // Validation runs on the indexed record after all fields are set, whatever the extraction
    // result.
    ValidatorWrap.validateRecord (xir, prop, supplementaryFields);

    // The caller reads this attribute to know how much of its input this record consumed, as in
    // the repeat handling above.
    record.setAttribute ("length", Integer.toString (extractedLength));

    return extracted;
    } // end method


  // Returns the slice of data for one component and advances info[0]. A negative pos means
  // sequential reading from info[0]; otherwise pos is absolute, and a non-positive len means
  // reading up to info[1]. Data that is neither a String nor a byte array is returned unchanged.
  private Object extract (Object data, int [] info, DomElementImpl rec /*which code to use*/,
                          Properties p, int pos, int len, int level)
    {
    String s = null;

    if (pos < 0) // use of length and position
      {
      if (data instanceof String)
        {
        try
          {
          if (len > 0) // length defined
            {
            // Sequential fixed-length read: with data "ABCDEFGHIJ", info[0] 3 and len 5 the value
            // is "DEFGH" and info[0] becomes 8.
            s = ((String) data).substring (info[0], info[0] + len);
            }

          else // len < 0: (readable optional field)
            {
            s = ((String) data).substring (info[0]);
            len = s.length(); // for info[0] increment
            }

          info[0] += len;
          return s;
          }

        catch (StringIndexOutOfBoundsException sie)
          {
          // With allows-truncate, a short input gives whatever remains, or "" past the end,
          // instead of failing. info[0] is advanced by what was read.
          if (p != null && "true".equals (p.getProperty ("allows-truncate")))
            {
            if (((String) data).length() > info[0])
              s = ((String) data).substring (info[0]);
            else
              s = "";

            len = s.length();
            info[0] += len;

            return s;
            }

          throw sie;
          }
        } // end String

      else if (data instanceof byte [])
        {
        // A byte field without a length takes every remaining byte after the cursor.
        if (len <= 0)
          len = ((byte []) data).length - info[0];

        byte [] buf = new byte [len];

        System.arraycopy (data, info[0], buf, 0, len);
        info[0] += len;
        return buf;
        } // end byte []

      } // end pos < 0

    else // positionnal formats
      {
      // 'pos' is the absolute position
      if (len <= 0) // uses info[1] that contains the next position (or -1 if last element of the record)
        {
        if (data instanceof String)
          { // info[1] is next element position
          try
            {
            // Values of 1 or less, including -1, mean no known end, so the rest is taken and the
            // cursor is not moved.
            if (info[1] <= 1) // no next position known : takes the rest
              s = ((String) data).substring (info[0]);
            else
              {
              s = ((String) data).substring (info[0], info[1]);
              // Sets the cursor to the next field's start, info[1].
              info[0] += info[1] - info[0];
              }

            return s;
            }

          catch (StringIndexOutOfBoundsException sie)
            {
            if (p != null && "true".equals (p.getProperty ("allows-truncate")))
              {
              // Truncated input with no known end yields an empty value rather than the partial
              // remainder.
              if (info[1] == -1)
                {
                s = ""; // value not found but just because 'data' is not long enough
                // When truncated and no next position is known, an empty value is returned.
                return s;
                }

              if (((String) data).length() > info[0])
                {
                s = ((String) data).substring (info[0]);
                info[0] += info[1] - info[0];
                }

              else
                s = "";

              return s;
              }

            throw sie;
            } // end catch
          }

        else if (data instanceof byte [])
          {
          // Bytes run to the end of the array when no next position is known, otherwise up to
          // info[1].
          if (info[1] == -1) len = ((byte []) data).length - info[0];  // or last is a record that is concerned by recomputing !!!
          else len = info[1] -  info[0];
          byte [] buf = new byte [len];
          System.arraycopy (data, info[0], buf, 0, len);
          info[0] += len;
          return buf;
          }
        }

      else // len > 0
        {
        // For absolute fields the cursor still advances by len, keeping info[0] in step for any
        // later sequential field.
        info[0] += len;
        if (data instanceof String)
          {
          try
            {
            // Absolute read: pos 4 and len 3 on "ABCDEFGHIJ" give "EFG".
            return ((String) data).substring (pos, pos + len);
            }

          catch (StringIndexOutOfBoundsException sie)
            {
            // With truncation allowed, a field that starts inside the data gets what remains, and
            // one past the end gets an empty string.
            if (p != null && "true".equals (p.getProperty ("allows-truncate")))
              {
              // if pos > length
              if (((String) data).length() > pos)
                s = ((String) data).substring (pos);
              else
                s = "";
              return s;
              }

            throw sie;
            } // catch
          }

        else if (data instanceof byte [])
          {
          byte [] buf = new byte [len];
          System.arraycopy (data, pos, buf, 0, len);
          return buf;
          }
        }
      } // end position

    return data;
    }

/**
 * return the start position of a record from the first element by reading the 'position' attribute
 */

  public static int getFirstPosition (DomIndexedRecordImpl rec)
    {
    // A non-negative "record-position" in the metadata takes precedence over any element
    // attribute.
    DomMetaDataImpl md = (DomMetaDataImpl) rec.getMetaData();
    String val = md.getProperty ("record-position");
    if (val != null)
      {
      int pos = Integer.parseInt (val);
      if (pos >= 0) return pos;
      }

    int sz = rec.size();

    // Only the first element is examined: a nested record recurses into its own first position, a
    // simple element returns its "position" attribute. An empty record gives -1.
    for (int i = 0; i < sz; i++)
      {
      DomElementImpl el = (DomElementImpl) rec.get (i);
      if (el instanceof DomIndexedRecordImpl)
        return getFirstPosition ((DomIndexedRecordImpl) el);

      else
        {
        val = el.getAttribute ("position");
        return Integer.parseInt (val);
        }
      }

    return -1;
    }


/**
 * return the length of a record by adding the lengthes of the sub-elements
 */

  public static int getRecordLength (DomIndexedRecordImpl rec)
    {
    // A non-negative "record-length" in the metadata is returned directly without summing the
    // elements.
    DomMetaDataImpl md = (DomMetaDataImpl) rec.getMetaData();
    String val = md.getProperty ("record-length");
    if (val != null)
      {
      int len = Integer.parseInt (val);
      if (len >= 0) return len;
      }

    int sz = rec.size();
    int res = 0;

    // adds the length of each element

    for (int i = 0; i < sz; i++)
      {
      DomElementImpl el = (DomElementImpl) rec.get (i);
      if (el instanceof DomIndexedRecordImpl)
        {
        res += getRecordLength ((DomIndexedRecordImpl) el);
        }

      else
        {
        val = el.getAttribute ("length");
        if (val == null) return -1;
        int len = Integer.parseInt (val);
        if (len < 0) return -1; // means that cannot be processed
        res += len;
        }
      }

    return res;
    }


  // Indents trace output by one tab per nesting level.
  private void tab (int level)
    {
    for (int i = 0; i < level; i++)
      System.err.print ("\t");
    }
  }
