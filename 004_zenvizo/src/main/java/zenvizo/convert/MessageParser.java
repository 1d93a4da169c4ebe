package zenvizo.convert;

import java.util.ArrayList;

import zenvizo.util.StringParser;

/**
 * Splits a delimited message into its fields, as StringParser does (escape, quote, end of
 * record), and each field into its occurrences on the repetition character: next()
 * gives a String for a single occurrence and a String[] for several.
 */
public class MessageParser extends StringParser
{
    String repetitor;

    public MessageParser(String s, String delimiter)
    {
        super(s, delimiter);
    }

    /** The character that separates the occurrences of one field ("~" in HL7). */
    public void setRepetitor(String r)
    {
        repetitor = (r == null || r.length() == 0) ? null : r;
    }

    public boolean hasNext()
    {
        return hasMoreTokens();
    }

    /**
     * The next field: a String, a String[] of its occurrences, or null at the end of the record.
     */
    public Object next()
    {
        if (lnr != null || repetitor == null)
            return nextToken();
        int start = idx;
        String token = nextToken();
        if (token == null)
            return null;
        // the raw text of the field, without its ending delimiter or end of record
        int end = Math.min(start + lastParsedLength, len);
        if (hasMore)
            end -= delimiter.length();
        else if (eorLength > 0)
            end -= eorLength;
        if (end <= start)
            return token;
        String raw = toParse.substring(start, end);
        ArrayList parts = split(raw);
        if (parts.size() < 2)
            return token;
        String[] values = new String[parts.size()];
        for (int i = 0; i < values.length; i++)
        {
            // each occurrence is decoded the way the whole field would have been
            StringParser sp = new StringParser((String)parts.get(i), delimiter);
            sp.setEscape(escape);
            sp.setQuote(quote);
            sp.setProperties(properties);
            String v = sp.nextToken();
            values[i] = v == null ? "" : v;
        }
        return values;
    }

    /** Splits on the repetitor, except where an odd number of escapes precedes it. */
    ArrayList split(String raw)
    {
        ArrayList parts = new ArrayList();
        int from = 0;
        int i = raw.indexOf(repetitor);
        while (i >= 0)
        {
            int k = 0;
            for (int j = i - 1; escape != null && j >= from && raw.charAt(j) == escapeChar; j--)
                k++;
            if (k % 2 == 0)
            {
                parts.add(raw.substring(from, i));
                from = i + repetitor.length();
            }
            i = raw.indexOf(repetitor, i + repetitor.length());
        }
        parts.add(raw.substring(from));
        return parts;
    }
}
