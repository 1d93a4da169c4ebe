/*
 * Reads and rewrites text made of lines, fields and subfields. Lines are picked by an optional
 * prefix (segment) and an optional equality test on one field. A field, or one subfield of it, is
 * then pulled out by its 1-based position. accepted() reads one value through getFieldValue() and
 * matches it against the values list. getLinkedFiles() and getAllFieldValues() collect a value
 * from every matching line, and modifyFieldValue() writes the whole text back with the chosen
 * field replaced. All settings are plain mutable fields, set through setters, setup() or main(),
 * and are read on every call, so one instance should not be reconfigured while another thread is
 * using it.
 */
package zenvizo.util;

import com.Ostermiller.util.CSVParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import zenvizo.jms.filter.DestinationFileFilter;

/**
 * This class provides support for separated files (segments, fields and subfields).
 */
@ClassVersion(date={"22/05/2019","19/06/2019","20/06/2019","24/09/2019","14/12/2021","25/02/2022"},
reason={"bug fixed : modifyFieldValue() now uses subFieldSeparator",
"old fashion for regression",
"ignoreSubfields + modifyFieldValue adds subfield if not exists",
"segment can be null",
"bug fixed : CSVParser.close was never called",
"getAllFieldValues"})
public class SeparatorParser
implements DestinationFileFilter, LinkExtractor {
   
   // null means any messages
   protected String segment;
   
   // Splits each line into fields that are numbered from 1. The default pipe and caret separators
   // can be replaced through the setters or the -fs and -sfs options.
   protected String fieldSeparator	= "|";
   protected String subFieldSeparator	= "^";
   
   // 1-based field position used by getFieldValue, getLinkedFiles and the modify methods;
   // getAllFieldValues uses it only when fieldsNumber is null.
   protected int fieldNumber;
   // Several 1-based field positions for getAllFieldValues; when non-null it takes precedence over
   // fieldNumber there.
   protected int[] fieldsNumber;
   // 1-based subfield position. At 0 or below, getFieldValue returns the whole field, while
   // getLinkedFiles and getAllFieldValues return the first subfield as long as subFieldSeparator
   // is non-empty.
   protected int subfieldNumber;
   // Read only by the subfield-aware modifyFieldValue; when set, the whole target field is
   // replaced by the new value.
   protected boolean ignoreSubfields;
   
   // Pipe-separated list of values that accepted() accepts. Besides literal values, the tokens
   // "*", "$" and "!" have special meanings in accepted(File).
   protected String values;
   protected boolean debug;
   
   // Written after every output line by the modify methods. Input is read with readLine, which
   // already accepts \n, \r or \r\n.
   protected String lineSeparator = "\r\n";
   
   // When non-empty, a line is skipped if it has at least conditionNumber fields and field
   // conditionNumber does not equal this value, compared case-sensitively.
   protected String conditionValue;
   protected int conditionNumber;
   
   // Selects modifyFieldValueOld, which replaces the whole field and never looks at subfields.
   protected boolean old;
   
   // Returns the extracted field value when any token in values matches it, otherwise null. For
   // example, values "ADT|$" with field value "oru" returns "oru", because "$" matches any
   // non-empty value. An empty field value is accepted only by "!" or "*". Literal tokens are
   // compared ignoring case, but the original field value is what gets returned.
   public String accepted(File file) {
      try {
         String fieldValue = getFieldValue(new FileReader(file));
         if(debug) System.err.println("field-value for file "+file.getName()+" : ["+fieldValue+"]");
         if (fieldValue == null) return null;
         // The values list is always split on '|', whatever fieldSeparator is set to.
         String[] v = StringUtility.toArray(values, "|", true);
         for (int i = 0; i < v.length; i++)
            if (v[i].equalsIgnoreCase(fieldValue) || "*".equals(v[i])
                  || "$".equals(v[i]) && fieldValue.length() > 0
                  || "!".equals(v[i]) && fieldValue.length() == 0)
               return fieldValue;
         return null;
      } catch (Exception e) {
         System.err.println("error SeparatorParser.accepted("+file.getName()+") : "+e.toString());
         if (debug) e.printStackTrace();
         return null;
      }
   }
   
   // Unlike the File overload, only case-insensitive literal matches and "*" accept here. A "$" or
   // "!" token is compared as a literal string.
   public String accepted(String content) {
      try {
         String fieldValue = getFieldValue(new StringReader(content));
         if(debug) System.err.println("field-value for string : ["+fieldValue+"]");
         if (fieldValue == null) return null;
         String[] v = StringUtility.toArray(values, "|", true);
         for (int i = 0; i < v.length; i++)
            if (v[i].equalsIgnoreCase(fieldValue) || "*".equals(v[i]))
               return fieldValue;
         return null;
      } catch (Exception e) {
         System.err.println("error SeparatorParser.accepted(content) : "+e.toString());
         return null;
      }
   }
   
   // Returns the value from the first matching line that has the requested field, and ignores all
   // later lines. A line whose field has too few subfields is skipped and the scan goes on.
   // Closing the BufferedReader also closes the wrapped reader, so the callers that pass a
   // FileReader never close it themselves.
   protected String getFieldValue(Reader reader) {
      String value = null;
      BufferedReader br = null;
      try {
         br = new BufferedReader(reader);
         for (String line=br.readLine(); line!=null; line=br.readLine()) {
            // This is a prefix test, so segment "PID" also matches a line that starts with "PIDX".
            if ((segment==null) || line.startsWith(segment)) {
               String[] fields = StringUtility.toArray(line, fieldSeparator, true);
               // Example with conditionNumber 3 and conditionValue "X": the line "A|B|Y" is
               // skipped, while "A|B" passes because it has no third field to test.
               if (!StringUtility.isEmpty(conditionValue)) {
                  // case of empty conditionValue => condition passes
                  if (fields.length >= conditionNumber) {
                     String condition = fields[conditionNumber-1];
                     
                     if(!conditionValue.equals(condition)) continue;
                  }
                  // else => condition passes
               }
               // Lines that are too short for fieldNumber are skipped instead of raising an error.
               if (fields.length >= fieldNumber) {
                  String field = fields[fieldNumber-1];
                  // For example, field "12^34^56" with subfieldNumber 2 yields "34".
                  if (subfieldNumber > 0) {
                     String[] values = StringUtility.toArray(field, subFieldSeparator, true);
                     if (values.length >= subfieldNumber)
                        return values[subfieldNumber-1];
                     else if(debug) System.err.println("warn : field ["+field+"] has only "+values.length+" values - subfield number "+subfieldNumber+" does not exists");
                  }
                  else
                     return field;
               }
            }
         } // end-for
         // Still null here, because every successful extraction returns straight out of the loop.
         return value;
      }
      catch (Exception e) {
         if(debug) {
            System.err.println("error parsing content :");
            e.printStackTrace();
         }
         return value;
      }
      finally {
         try {
            if (br != null) br.close();
         } catch (Exception e) {
            // not important
         }
      }

   }
   
   @Override
   public String[] getLinkedFiles(File file) {
      ArrayList<String> list = new ArrayList<String>();
      FileReader reader = null;
      try {
         reader = new FileReader(file);
         return getLinkedFiles(reader);
      }
      catch (IOException e) {
         if(debug) {
            System.err.println("error parsing content :");
            e.printStackTrace();
         }
      }
      finally {
         try {
            if (reader != null) reader.close();
         } catch (Exception e) {
            // not important
         }
      }
      return list.toArray(new String[list.size()]);
   }
   
   // Same line selection and condition as getFieldValue, but it collects one value from every
   // qualifying line instead of stopping at the first. Here subfields are split whenever
   // subFieldSeparator is non-empty. For field "a^b", subfieldNumber 0 adds "a", 2 adds "b", and 3
   // adds nothing for that line.
   public String[] getLinkedFiles(Reader reader) {
      ArrayList<String> list = new ArrayList<String>();
      
      BufferedReader br = null;
      try {
         br = new BufferedReader(reader);
         for (String line=br.readLine(); line!=null; line=br.readLine()) {
            if ((segment==null) || line.startsWith(segment)) {
               String[] fields = StringUtility.toArray(line, fieldSeparator, true);
               if (!StringUtility.isEmpty(conditionValue)) {
                  // case of empty conditionValue => condition passes
                  if (fields.length >= conditionNumber) {
                     String condition = fields[conditionNumber-1];

                     if(!conditionValue.equals(condition)) continue;
                  }
                  // else => condition passes
               }
               if (fields.length >= fieldNumber) {
                  String field = fields[fieldNumber-1];
                  // Setting an empty subFieldSeparator makes the whole field be collected,
                  // whatever subfieldNumber is.
                  if (!StringUtility.isEmpty(subFieldSeparator)) {
                     String[] values = StringUtility.toArray(field, subFieldSeparator, true);
                     if (values.length >= subfieldNumber)
                        if(subfieldNumber > 0)
                           list.add(values[subfieldNumber-1]);
                        else
                           list.add(values[0]);
                  }
                  else
                     list.add(field);
               }
            }
         } // end-for
      }
      catch (Exception e) {
         if(debug) {
            System.err.println("error parsing content :");
            e.printStackTrace();
         }
      }
      finally {
         try {
            if (br != null) br.close();
         } catch (Exception e) {
            // not important
         }
      }
      return list.toArray(new String[list.size()]);
   }
   
   // Produces one row per qualifying line. With fieldsNumber set, each row holds the listed fields
   // that exist on that line, in list order. With fieldsNumber null, each row holds the single
   // fieldNumber value. Subfield selection follows the same rules as getLinkedFiles.
   public String[][] getAllFieldValues(Reader reader) {
      ArrayList<String[]> list = new ArrayList<String[]>();
      BufferedReader br = null;
      try {
         br = new BufferedReader(reader);
         for (String line=br.readLine(); line!=null; line=br.readLine()) {
            if ((segment==null) || line.startsWith(segment)) {
               String[] fields = StringUtility.toArray(line, fieldSeparator, true);
               if (!StringUtility.isEmpty(conditionValue)) {
                  // case of empty conditionValue => condition passes
                  if (fields.length >= conditionNumber) {
                     String condition = fields[conditionNumber-1];
                     
                     if(!conditionValue.equals(condition)) continue;
                  }
                  // else => condition passes
               }
               if(fieldsNumber != null) {
                  ArrayList<String> x = new ArrayList<String>();
                  for(int i=0; i<fieldsNumber.length; i++) {
                     // Missing fields are dropped rather than left as gaps, so columns can shift.
                     // For example, fieldsNumber {2,5} on the line "A|B|C" gives the row ["B"].
                     if (fields.length >= fieldsNumber[i]) {
                        String field = fields[fieldsNumber[i]-1];
                        if (!StringUtility.isEmpty(subFieldSeparator)) {
                           String[] values = StringUtility.toArray(field, subFieldSeparator, true);
                           if (values.length >= subfieldNumber)
                              if(subfieldNumber > 0)
                                 x.add(values[subfieldNumber-1]);
                              else
                                 x.add(values[0]);
                        }
                        else
                           x.add(field);
                     }
                  }
                  // The row is added even when it is empty, so every qualifying line produces
                  // exactly one row in this branch.
                  list.add(x.toArray(new String[x.size()]));
               } else if (fields.length >= fieldNumber) {
                  String field = fields[fieldNumber-1];
                  if (!StringUtility.isEmpty(subFieldSeparator)) {
                     String[] values = StringUtility.toArray(field, subFieldSeparator, true);
                     if (values.length >= subfieldNumber)
                        if(subfieldNumber > 0) {
                           list.add(new String[] { values[subfieldNumber-1] } );
                        }
                        else {
                           list.add(new String[] { values[0] } );
                        }
                  }
                  else {
                     list.add(new String[] { field });
                  }
               }
            }
         } // end-for
      }
      catch (Exception e) {
         if(debug) {
            System.err.println("error parsing content :");
            e.printStackTrace();
         }
      }
      finally {
         try {
            if (br != null) br.close();
         } catch (Exception e) {
            // not important
         }
      }
      return list.toArray(new String[list.size()][]);
   }
   
   // Convenience wrapper: if the file cannot be opened, the error is logged and null is returned.
   public String getFieldValue(File file) {
      try {
         return getFieldValue(new FileReader(file));
      } catch (Exception e) {
         System.err.println("error SeparatorParser.getFieldValue("+file.getName()+") : "+e.toString());
         return null;
      }
   }
   
   public String getFieldValue(String content) {
      try {
         return getFieldValue(new StringReader(content));
      } catch (Exception e) {
         System.err.println("error SeparatorParser.getFieldValue(content) : "+e.toString());
         return null;
      }
   }
   
   // Returns null when the file cannot be opened, but an empty array when it opens and nothing
   // matches.
   public String[][] getAllFieldValues(File file) {
      try {
         return getAllFieldValues(new FileReader(file));
      } catch (Exception e) {
         System.err.println("error SeparatorParser.getAllFieldValues("+file.getName()+") : "+e.toString());
         return null;
      }
   }
   
   public String[][] getAllFieldValues(String content) {
      try {
         return getAllFieldValues(new StringReader(content));
      } catch (Exception e) {
         System.err.println("error SeparatorParser.getAllFieldValues(content) : "+e.toString());
         return null;
      }
   }
   
   // throws exception if file cannot be read
   public String modifyFieldValue(File file, String newValue)
   throws IOException {
      // Opening errors are not caught here and reach the caller as IOException. The old flag
      // chooses whole-field replacement over subfield-aware replacement.
      if(old)
         return modifyFieldValueOld(new FileReader(file), newValue);
      else
         return modifyFieldValue(new FileReader(file), newValue);
   }
   
   // throws exception if content cannot be read
   public String modifyFieldValue(String content, String newValue)
   throws IOException {
      // Same dispatch on the old flag as the File overload, with the content read from a string.
      if(old)
      return modifyFieldValueOld(new StringReader(content), newValue);
      else
         return modifyFieldValue(new StringReader(content), newValue);
   }
   
   // Rebuilds the entire text. Every line that starts with segment, or every line when segment is
   // null, has field fieldNumber rewritten, not only the first such line. conditionValue is not
   // consulted here. All other lines are copied unchanged, and each output line, including the
   // last, ends with lineSeparator.
   private String modifyFieldValue(Reader reader, String newValue)
   throws IOException {
      BufferedReader br = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Characters are encoded with the platform default charset and decoded again by
      // baos.toString(), which also uses the default, so the text comes back out unchanged.
      PrintWriter pw = new PrintWriter(baos);
      try {
         br = new BufferedReader(reader);
         for (String line=br.readLine(); line!=null; line=br.readLine()) {
            if ((segment==null) || line.startsWith(segment)) {
               String[] fields = StringUtility.toArray(line, fieldSeparator, true);
               for(int i = 0; i < fields.length; i++) {
                  if(i > 0) pw.print(fieldSeparator);
                  // If a line has fewer fields than fieldNumber, no field is added and the line is
                  // written back as it was.
                  if(i != (fieldNumber-1))
                     pw.print(fields[i]);
                  else {
                     if(ignoreSubfields)
                        pw.print(newValue);
                     else {
                        // Example with new value "X": field "a^b" and subfieldNumber 2 gives
                        // "a^X". subfieldNumber 4 gives "a^b^^X", with separators padded so that X
                        // becomes the fourth subfield. subfieldNumber 0 leaves the field
                        // unchanged.
                        String[] values = StringUtility.toArray(fields[i], subFieldSeparator, true);
                        boolean done = false;
                        for(int ii = 0; ii < values.length; ii++) {
                           if(ii > 0) pw.print(subFieldSeparator);
                           if(ii != (subfieldNumber-1))
                              pw.print(values[ii]);
                           else {
                              pw.print(newValue);
                              done = true;
                           }
                        }
                        // Padding is added only when the subfield was not found and its position
                        // lies past the last existing subfield.
                        if(!done && (subfieldNumber > values.length)) {
                           for(int j = values.length; j < subfieldNumber; j++)
                              pw.print(subFieldSeparator);
                           pw.print(newValue);
                        }
                     }
                  }
               }
               pw.print(lineSeparator);
            } // end-if
            else {
               pw.print(line + lineSeparator);
            }
         } // end-for
         // Pushes the buffered characters into baos so that toString sees the complete output.
         pw.flush();
         pw.close();
      }
      finally {
         try {
            if (br != null) br.close();
         } catch (Exception e) {
            // not important
         }
      }
      return baos.toString();
   }
   
   // Same line handling as modifyFieldValue, but field fieldNumber is replaced as a whole,
   // ignoring subfields and ignoreSubfields.
   private String modifyFieldValueOld(Reader reader, String newValue)
   throws IOException {
      BufferedReader br = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(baos);
      try {
         br = new BufferedReader(reader);
         for (String line=br.readLine(); line!=null; line=br.readLine()) {
            if ((segment==null) || line.startsWith(segment)) {
               String[] fields = StringUtility.toArray(line, fieldSeparator, true);
               for(int i = 0; i < fields.length; i++) {
                  if(i > 0) pw.print(fieldSeparator);
                  if(i != (fieldNumber-1))
                     pw.print(fields[i]);
                  else
                     pw.print(newValue);
               }
               pw.print(lineSeparator);
            } // end-if
            else {
               pw.print(line + lineSeparator);
            }
         } // end-for
         pw.flush();
         pw.close();
      }
      finally {
         try {
            if (br != null) br.close();
         } catch (Exception e) {
            // not important
         }
      }
      return baos.toString();
   }
   
   public String getSegment() {
      return segment;
   }
   public void setSegment(String in_segment) {
      segment = in_segment;
   }
   
   public String getFieldSeparator() {
      return fieldSeparator;
   }
   public void setFieldSeparator(String in_fieldSeparator) {
      fieldSeparator = in_fieldSeparator;
   }
   
   public String getSubFieldSeparator() {
      return subFieldSeparator;
   }
   public void setSubFieldSeparator(String in_subFieldSeparator) {
      subFieldSeparator = in_subFieldSeparator;
   }
   
   public int getFieldNumber() {
      return fieldNumber;
   }
   public void setFieldNumber(int in_fieldNumber) {
      fieldNumber = in_fieldNumber;
   }
   
   public int[] getFieldsNumber() {
      return fieldsNumber;
   }
   // Stores the caller's array itself, so later changes to that array change which fields
   // getAllFieldValues reads.
   public void setFieldsNumber(int[] fieldsNumber) {
      this.fieldsNumber = fieldsNumber;
   }
   
   // Joins the positions with commas, so {2,5} becomes "2,5". Returns null when no positions are
   // set. It is the inverse of setFieldsNumberStr.
   public String getFieldsNumberStr() {
      if(fieldsNumber == null) return null;
      StringBuilder sb = new StringBuilder();
      for(int i = 0; i < fieldsNumber.length; i++) {
         if(i > 0) sb.append(",");
         sb.append(fieldsNumber[i]);
      }
      return sb.toString();
   }
   // Each comma-separated item must parse as an int, otherwise a NumberFormatException is thrown.
   public void setFieldsNumberStr(String fieldsNumberStr) {
      String[] t = StringUtility.toArray(fieldsNumberStr, ",");
      fieldsNumber = new int[t.length];
      for(int j = 0; j < t.length; j++)
         fieldsNumber[j] = Integer.parseInt(t[j]);
   }
   
   public int getSubfieldNumber() {
      return subfieldNumber;
   }
   public void setSubfieldNumber(int in_subfieldNumber) {
      subfieldNumber = in_subfieldNumber;
   }
   
   public boolean isIgnoreSubfields() {
      return ignoreSubfields;
   }
   public void setIgnoreSubfields(boolean ignoreSubfields) {
      this.ignoreSubfields = ignoreSubfields;
   }
   
   public String getValues() {
      return values;
   }
   public void setValues(String in_values) {
      values = in_values;
   }
   
   public boolean isDebug() {
      return debug;
   }
   public void setDebug(boolean d) {
      debug = d;
   }
   
   public String getConditionValue() {
      return conditionValue;
   }
   public void setConditionValue(String v) {
      this.conditionValue = v;
   }
   
   public int getConditionNumber() {
      return conditionNumber;
   }
   public void setConditionNumber(int v) {
      this.conditionNumber = v;
   }
   
   public String getLineSeparator() {
      return lineSeparator;
   }
   public void setLineSeparator(String lineSeparator) {
      this.lineSeparator = lineSeparator;
   }
   
   public boolean isOld() {
      return old;
   }
   public void setOld(boolean old) {
      this.old = old;
   }
   
   // Reads a comma-separated list of key=value settings, parsed with CSVParser, so a quoted item
   // may contain commas. For example, "segment=PID,fieldNumber=3,values=A|B" sets three
   // properties. Keys are matched ignoring case. Only six properties can be set this way, and
   // unknown keys are ignored. Every parsed item is echoed to stderr.
   public void setup(String format) {
      CSVParser csvp = null;
      try {
         csvp = new CSVParser(new StringReader(format), ',');
         String[][] values = csvp.getAllValues();
         for(int i = 0; i < values.length; i++)
            for(int j = 0; j < values[i].length; j++) {
               String value = values[i][j];
               System.err.println("value["+i+"]["+j+"]=["+value+"]");
               int eq = value.indexOf('=');
               // Splits at the first '=', so a value may itself contain '='. An item that has no
               // '=' or starts with '=' is ignored.
               if(eq > 0) {
                  String key = value.substring(0, eq);
                  String val = value.substring(eq+1);
                  if("segment".equalsIgnoreCase(key)) {
                     setSegment(val);
                  } else if("fieldSeparator".equalsIgnoreCase(key)) {
                     setFieldSeparator(val);
                  } else if("subFieldSeparator".equalsIgnoreCase(key)) {
                     setSubFieldSeparator(val);
                  } else if("fieldNumber".equalsIgnoreCase(key)) {
                     setFieldNumber(Integer.parseInt(val));
                  } else if("subfieldNumber".equalsIgnoreCase(key)) {
                     setSubfieldNumber(Integer.parseInt(val));
                  } else if("values".equalsIgnoreCase(key)) {
                     setValues(val);
                  }
               }
            } // end-for
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new RuntimeException(e);
      } finally {
         try {
            if(csvp != null) csvp.close();
         } catch (Exception e) {
            // not important
         }
      }
   }
   
   // Options are applied in the order given, so later ones override earlier ones. -build replaces
   // the parser and discards any settings given before it. An option that needs an argument is
   // ignored when it comes last, and unknown arguments are ignored as well.
   public static void main(String[] args)
   throws Exception {
      if(args.length == 0) {
         usage();
         return ;
      }
      
      boolean testValues = false;
      boolean getFieldValue = false;
      boolean getAllFieldsValue = false;
      boolean getLinkedFile = false;
      String newValue = null;
      
      SeparatorParser parser = new SeparatorParser();
      File file = null;
      for(int i = 0; i < args.length; i++)
         if("-f".equals(args[i]) && (i < args.length-1)) {
            file = new File(args[++i]);
         } else if("-prop".equals(args[i]) && (i < args.length-1)) {
            i++;
            BeanProperties.setProperties(StringUtility.parseSystemProperty(args[i]), parser, false);
         } else if("-s".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setSegment(args[i]);
         } else if("-ls".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setLineSeparator(StringUtility.escape(args[i]));
         } else if("-fs".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setFieldSeparator(args[i]);
         } else if("-sfs".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setSubFieldSeparator(args[i]);
         } else if("-fn".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setFieldNumber(Integer.parseInt(args[i]));
         } else if("-fns".equals(args[i]) && (i < args.length-1)) {
            i++;
            String[] t = StringUtility.toArray(args[i], ",");
            int[] v = new int[t.length];
            for(int j = 0; j < t.length; j++)
               v[j] = Integer.parseInt(t[j]);
            parser.setFieldsNumber(v);
         } else if("-sfn".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setSubfieldNumber(Integer.parseInt(args[i]));
         } else if("-v".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setValues(args[i]);
         } else if("-d".equals(args[i])) {
            parser.setDebug(true);
         } else if("-old".equals(args[i])) {
            parser.setOld(true);
         } else if("-isf".equals(args[i])) {
            parser.setIgnoreSubfields(true);
         } else if("-F".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setup(args[i]);
         } else if("-cv".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setConditionValue(args[i]);
         } else if("-cn".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser.setConditionNumber(Integer.parseInt(args[i]));
         } else if("-tv".equals(args[i])) {
            testValues = true;
         } else if("-fv".equals(args[i])) {
            getFieldValue = true;
         } else if("-afv".equals(args[i])) {
            getAllFieldsValue = true;
         } else if("-ln".equals(args[i])) {
            getLinkedFile = true;
         } else if("-nv".equals(args[i]) && (i < args.length-1)) {
            i++;
            newValue = args[i];
         } else if("-build".equals(args[i]) && (i < args.length-1)) {
            i++;
            parser = (SeparatorParser)BeanProperties.GetInitializedObject(args[i]);
         } else if("-?".equals(args[i])) {
            usage();
            return ;
         }
      
      // A file is required. Without -f, only the usage text is printed.
      if(file == null) {
         usage();
         return ;
      }
      // Only one action runs, chosen in this order: -tv, -fv, -afv, -ln, -nv, and otherwise
      // accepted(). Both -tv and -ln call getLinkedFiles and differ only in how they print the
      // result.
      if(testValues) {
         String[] values = parser.getLinkedFiles(file);
         System.out.println("nbr of values="+values.length);
         for(int i = 0; i < values.length; i++)
            System.out.println("value["+i+"]=["+values[i]+"]");
      } else if(getFieldValue) {
         System.out.println("field-value=["+parser.getFieldValue(file)+"]");
      } else if(getAllFieldsValue) {
         String[][] values = parser.getAllFieldValues(file);
         System.out.println("nbr of values="+values.length);
         for(int i = 0; i < values.length; i++) {
            System.out.println("value["+i+"] :");
            for(int j = 0; j < values[i].length; j++)
               System.out.print("    ["+i+"]["+j+"]="+values[i][j]);
            System.out.println();
         }
      } else if(getLinkedFile) {
         String[] links = parser.getLinkedFiles(file);
         if(links != null) {
            for(int i = 0; i < links.length; i++)
               System.out.println("links["+i+"]="+links[i]);
         } else {
            System.out.println("no linked file found...");
         }
      } else if(newValue != null) {
         // Uses print rather than println, because the rebuilt text already ends every line with
         // lineSeparator.
         System.out.print(parser.modifyFieldValue(file, newValue));
      } else {
         String accepted = parser.accepted(file);
         System.out.println("accepted=["+accepted+"]");
      }
   }
   
   // Prints the usage summary to stderr. main calls it when no arguments are given, when -? is
   // given, or when no file was specified.
   private static void usage() {
      System.err.println("usage: <-f file>[-prop properties-file]");
      System.err.println("       [-build initialized-object]");
      System.err.println("       [-s segment][-fn field-number][-sfn sub-field-number]");
      System.err.println("       [-ls line-separator][-fs field-separator][-sfs sub-field-separator]");
      System.err.println("       [-v value][-d (debug)][-isf (ignore-sub-field)]");
      System.err.println("       [-cv condition-value][-cn condition-number]");
      System.err.println("       [-tv (test-value)][-fv (get-field-value)][-nv (new-value)]");
   }
}
