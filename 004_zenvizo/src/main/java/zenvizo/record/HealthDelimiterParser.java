/*
 * Parses an HL7 message (text starting with "MSH") or an HPRIM message (text starting with "H")
 * into a record tree. It reads the five delimiter characters that follow the header tag and stores
 * them in the record metadata. It then passes the text to the inherited group-delimiter parse,
 * with the end of record forced to a newline. Before that it can normalize line ends, strip escape
 * sequences and, for HPRIM, join continuation lines. After the parse it merges a delimiter field
 * that came out as two fields, can turn line-break escapes into CRLF, restores the caller's
 * endOfRecord and drops untouched segments.
 */
package zenvizo.record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Base parser for health hl7 or hprim messages
 */
@ClassVersion( date = { "12/10/2012", "10/10/2014", "16/01/2018", "22/05/2020" }
     , reason = { "If the separators field is parsed as 2 fields it's set correctly"
                , "added hl7 or hprim and health-delimiters properties + processHealthLineBreak"
                , "After the parse added HealthUtility.removeEmptySegments() to remove the empty records that could be present in the initial record from the data engine"
                , "Added removeEscaped() to remove HL7 escaped values from DomData values (4.7)"} 
     )
public class HealthDelimiterParser 
extends GroupDelimiterParser
implements RecordParser
{

    public HealthDelimiterParser() {
        super();
    }

    // Callers pass a DomRecordImpl whose metadata is a DomMetaDataImpl. Data is either a String or
    // a byte array, and a byte array is decoded with the platform charset.
    public boolean parse(Object data, DomRecord record, Properties prop)
    throws MissingResourceException, ParseException
    {
        DomRecordImpl xrec = (DomRecordImpl)record;
        // "first-level" is added only when missing, so a value set by the caller is kept.
        // HealthUtility.removeEmptySegments runs at the end only while this key is present.
        if (prop == null) { prop = new Properties(); prop.put("first-level", "true"); }
        else if (prop.get("first-level")==null) prop.put("first-level", "true");

        String sdata = null;
        if (data instanceof String)
        {
            sdata = (String)data;
        }
        else if (data instanceof byte[])
        {
            sdata = new String((byte[])data);
        }
        DomMetaDataImpl mmd = (DomMetaDataImpl)xrec.getMetaData();
        boolean trace = "true".equals(mmd.get("parse-trace"));
        String healthEscapeParse = mmd.getProperty("health-escape-parse");

        // Normalization is skipped when either the metadata or the call properties set normalize
        // to "false".
        boolean noNormalize = "false".equals(mmd.get("normalize")) || "false".equals(prop.get("normalize"));
        if (!noNormalize)
        {
            sdata = HealthNormalizer.normalize(sdata);
        }
        // "remove" deletes escape sequences from the raw text. Clearing the flag keeps the later
        // line-break pass from running on values that are already cleaned.
        if ("remove".equals(healthEscapeParse))
        {
            sdata = removeEscaped(sdata);
            healthEscapeParse = null;
        }

        // Spec of fixed positions - work only string begin with "H" or "MSH"
        boolean hprim = false, hl7 = false;
        // off is the length of the header tag, so the delimiter characters start right after it.
        int off = 0;
             // "H" is tested before "MSH". Text with any other start is rejected, and the
             // exception message shows at most its first ten characters.
             if (sdata.startsWith("H")) { off = 1; hprim = true; }
        else if (sdata.startsWith("MSH")) { off = 3; hl7 = true; }
        else
        {
            if (sdata.length()>10) sdata = sdata.substring(0,10);
            throw new IllegalArgumentException("["+sdata+"] length="+sdata.length()+" : Unsupported format (supported HL7, HPRIM)!"); 
        }

        // For "MSH|^~\&|..." off is 3, which gives field "|", component "^", repetition "~",
        // escape "\" and subcomponent "&". separator holds the field, component and subcomponent
        // levels in that order. sepField becomes "^~\&" and healthDelimiters becomes "|^~\&". Text
        // shorter than off+5 characters makes substring throw.
        String separator[] = new String[3];

        separator[0] = sdata.substring(off, off+1);
        separator[1] = sdata.substring(off+1, off+2);

        String repetitor = sdata.substring(off+2, off+3);
        String escape = sdata.substring(off+3, off+4);

        separator[2] = sdata.substring(off+4, off+5);

        String sepField = sdata.substring(off+1, off+5);

        
        String healthDelimiters = sdata.substring(off, off+5);

        if (trace) System.err.println("HealthDelimiterParser special chars : "+
                                      "sep=["+separator[0]+"]["+separator[1]+"]["+separator[2]+"] "+
                                      "esc=["+escape+"] rep=["+repetitor+"] "+
                                      "sepField=["+sepField+"] "+
                                      "health-delimiters=["+healthDelimiters+"] "+"health-escape-parse=["+healthEscapeParse+"]\n"+
                                      "Properties: "+prop);

        
        mmd.put("delimiter", separator);
        mmd.put("escape", escape);
        mmd.put("repetitor", repetitor);
        if (hl7) mmd.put("hl7", "true");
        if (hprim) mmd.put("hprim", "true");
        if (hl7 || hprim) mmd.put("health-delimiters", healthDelimiters);
        // The caller's endOfRecord is saved here so it can be put back after the parse, which
        // always splits records on newlines.
        String endOfRecord = (String)mmd.get("endOfRecord");
        mmd.put("endOfRecord", "${nl}");

        // off == 1 -> HPRIM.
        if (off == 1)
        {
            // HPRIM continuation lines start with "A" plus the field separator. Their text after
            // those two characters is glued to the previous line with no newline, so "OBX|1|TX|ab"
            // followed by "A|cd" becomes "OBX|1|TX|abcd". Every other line after the first is
            // preceded by a newline, and one final newline closes the text.
            String ah = "A"+separator[0];
            BufferedReader in = new BufferedReader(new StringReader(sdata));
            StringBuffer sb = new StringBuffer();
            String line = null;
            boolean first = true;
            try
            {
                while ( (line = in.readLine()) != null )
                {
                    if (!line.startsWith(ah))
                    {
                        if (!first) sb.append('\n');
                        sb.append(line);
                    }
                    else
                    {
                        sb.append(line.substring(2));
                    }
                    first = false;
                }
            }
            catch (IOException x)
            {
                x.printStackTrace();
            }
            sb.append('\n');
            sdata = sb.toString();
        }

        boolean parsed = super.parse(sdata, record, prop);

        if (hprim || hl7)
        {
            DomIndexedRecordImpl xir;
            // Post-processing works on the indexed view, which a mapped record exposes through
            // getIndexedRecord.
            if (record instanceof DomMappedRecordImpl)
                xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
            else
                xir = (DomIndexedRecordImpl)record;
            // Element 0 is the header segment. When its elements 1 and 2 carry the same name, the
            // second is removed and the first receives the whole sepField, for example "^~\&".
            DomElement dec = (DomElement)xir.get(0);
            if (dec instanceof DomIndexedRecordImpl)
            {
                DomIndexedRecordImpl head = (DomIndexedRecordImpl)dec;
                DomElement sepData = (DomElement)head.get(1);
                String sepName = sepData.getElementName();
                if (sepName.equals(((DomElement)head.get(2)).getElementName())) 
                { 
                    head.remove(2); 
                    ((DomData)sepData).setValue(sepField); 
                }
            }

            // message-escaped flag
            if (!StringUtility.isEmpty(healthEscapeParse) && !"remove".equals(healthEscapeParse))
            {
                // This runs for any non-empty health-escape-parse value, since "remove" was
                // cleared above. A failure is swallowed and printed only under parse-trace, which
                // can leave values partly converted.
                try
                {
                    processHealthLineBreak(xir, escape);
                }
                catch (Exception e) { if (trace) e.printStackTrace(); }
            }
        }

        // Restores the caller's endOfRecord, or removes the key if there was none, so the forced
        // "${nl}" does not stay in the metadata.
        if (endOfRecord != null)
            mmd.put("endOfRecord", endOfRecord);
        else
            mmd.remove("endOfRecord");

        // Supprimer les segments qui n'ont pas été touchés
        if (prop.get("first-level")!=null)
        {
            HealthUtility.removeEmptySegments(xrec, trace);
        }
        if (trace) ProcessorBase.trace(record, "Extracted ");

        return parsed;
    }

    // Walks the record depth first and rewrites each non-null DomData string value. Nested indexed
    // records are handled by recursion.
    static private void processHealthLineBreak (DomIndexedRecord rec, String escape)
    {
        final int	sz = rec.size();
    
        for (int i = 0; i < sz; i++ ) {
            DomElement	item = (DomElement) rec.get(i);
    
            if (item instanceof DomIndexedRecord) {
            DomIndexedRecord	sub = (DomIndexedRecord) item;
    
            processHealthLineBreak(sub, escape);
            } else if (item instanceof DomData) {
                DomData dd = (DomData)item;
            String	v = (String)dd.getValue();
    
            if (v != null) {
                v = processHealthLineBreak(v, escape);
                dd.setValue(v);
            }
            }
        }
    }
    
    // Replaces escape+".br"+escape and escape+".sp"+escape with one CRLF, then
    // escape+".sp"+N+escape with N CRLFs. With escape "\", "a\.sp2\b" becomes "a\r\n\r\nb". A
    // ".sp" with no closing escape ends the scan and returns the text as it is. A non-numeric
    // count makes parseInt throw, and the text converted so far is returned. Only the first
    // character of escape is used to find the closing mark.
    static private String processHealthLineBreak (String s, String escape)
    {
        String ret = StringUtility.replace(s, escape+".br"+escape, "\r\n");
        ret = StringUtility.replace(ret, escape+".sp"+escape, "\r\n");
        int idx;
        char esc = escape.charAt(0);
        String search = escape+".sp";
        try
        {
            while ((idx=ret.indexOf(search)) != -1)
            {
                int end = ret.indexOf(esc, idx+search.length());
                if (end == -1) return ret;
                String n = ret.substring(idx+search.length(), end); 
                int nb = Integer.parseInt(n);
                StringBuilder sb = new StringBuilder(ret.substring(0, idx));
                for (int i=0; i<nb; i++) sb.append("\r\n");
                sb.append(ret.substring(end+1));
                ret = sb.toString();
            }
        }
        catch (Exception e) {}
        
        return ret;
    }
    
    // HL7 escape sequences written with a backslash as the escape character. removeEscaped deletes
    // any of them that it finds.
    static private String[] sequences = {
        "\\.br\\",
        "\\.sp\\",
        "\\E\\", // while E = escape character
        "\\F\\",
        "\\N\\",
        "\\R\\",
        "\\S\\",
        "\\T\\",
        "\\H\\",
        "\\X0A\\",
        "\\X0D\\",
    };
    
    // Deletes every listed escape sequence found after the header encoding characters, and leaves
    // no replacement text. The scan starts after the second '|', so the "\" inside "MSH|^~\&|"
    // survives. A backslash that starts no listed sequence is copied. For example "|ab\F\cd|"
    // becomes "|abcd|". With no backslash after that point the message is returned unchanged.
    static private String removeEscaped(String msg)
    {
        int idx = msg.indexOf('|')+1; // MSH
        idx = msg.indexOf('|', idx)+1; // MSH.01 delimiters
        idx = msg.indexOf('\\', idx);
        if (idx == -1) return msg;
        int len = msg.length();
        StringBuilder sb = new StringBuilder(msg.substring(0,idx));
        for (int i=idx; i<len; i++)
        {
            char c = msg.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            // del is the number of characters to drop starting at i. The for loop's own increment
            // supplies the last one, so i moves forward by del in total.
            int del = removeEscaped(msg, i);
            if (del==0) { sb.append(c); continue; }
            --del; // To keep '\' of the last sequence
            i+=del; // +1 will occur at the next loop
        }
        return sb.toString();
    }
    
    // Returns how many characters starting at idx form a chain of listed sequences, or 0 when none
    // starts there. Adjacent sequences share their middle backslash, so the method recurses from
    // the last character of a match and subtracts that shared character. For "\F\S\" it counts
    // "\F\" (3) plus "\S\" (3) minus 1, giving 5.
    static private int removeEscaped(String msg, int idx)
    {
        String found = null;
        for (String s : sequences) if (msg.indexOf(s, idx)==idx) { found = s; break; }
        if (found != null)
        {
            int del = found.length();
            int subDel = removeEscaped(msg, idx+del-1);
            del+=subDel;
            if (subDel>0) del--;  // To keep '\' of the last sequence
            return del;
        }
        return 0;
    }
}
