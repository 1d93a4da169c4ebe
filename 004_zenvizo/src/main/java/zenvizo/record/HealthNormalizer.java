/*
 * Rewrites the line ends of a message that contains carriage returns: each CR, with or without a
 * following LF, becomes CRLF. Control characters other than tab that are not part of a line end
 * are dropped.
 */
package zenvizo.record;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

@ClassVersion(date = { "02/09/2014", "14/10/2014", "21/01/2019" }
            , reason = { "normalizeHL7()"
                       , "normalizeHL7 removed (now done in parse)"
                       , "When a line ended, before ^M, with a char < ' ' like tab, it was removed as well as the ^M an ^J which followed at they are < ' '. Fixed now."
                       }
            )
public class HealthNormalizer
{
    static public String normalize (String msg)
    {
        // Text without any CR is returned unchanged, so LF-only messages keep their line ends.
        if (msg==null || msg.length()==0) return msg;
        if (msg.indexOf("\r")==-1) return msg;
        
        int len = msg.length();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<len; i++)
        {
            char c = msg.charAt(i); 
            if (c >= ' ') { sb.append(c); continue; }
            // After a line end every following control character is skipped, so blank lines and a
            // tab at the start of the next line vanish: "A\r\n\r\n\tB" becomes "A\r\nB". A CR that
            // is the last character still gets an LF.
            if (c == '\r')
            {
                if (i<len-1)
                {
                    sb.append(c);
                    if ( msg.charAt(i+1)=='\n' ) i++;
                    sb.append('\n');
                    boolean didit = false;
                    while (i<len && msg.charAt(i)<' ') { i++; didit = true; }  
                    if (didit) i--;
                }
                else
                {
                    sb.append(c);
                    sb.append('\n');
                    continue;
                }
            }
            else if ( c == '\t' ) { sb.append(c); continue; }
            else 
            {
                // A run of other control characters is skipped up to the next CR, which the loop
                // then handles. A lone LF is removed here, so "A\nB\r" becomes "AB\r\n".
                boolean didit = false;
                while (i<len && msg.charAt(i)<' ' && msg.charAt(i)!='\r') { i++; didit = true; }
                if (didit) i--;
            }
        }
        
        return sb.toString();
    }
    
    // Prints the normalized content of the file named by args[0], decoded with the platform
    // charset.
    public static void main (String args[]) throws Exception
    {
        String msg = new String(FileContent.getContent(args[0]));
        System.out.print(normalize(msg));
    }
}
