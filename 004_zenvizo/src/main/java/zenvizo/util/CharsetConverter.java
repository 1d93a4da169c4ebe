/*
 * Re-encodes a text file line by line from one charset into another, ending every written line
 * with a chosen separator. main takes input path, input charset, output path and output charset
 * and always uses CRLF. The String overload passes both paths through
 * StringUtility.parseSystemProperty before handing File objects to the overload that does the
 * work.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CharsetConverter {
    public CharsetConverter() {
    }

    public static void main(String[] args) throws Exception {
        convert(args[0], args[1], args[2], args[3], "\r\n");
    }

    public static void convert(
            String input, String inputCharset,
            String output, String outputCharset,
            String nl) throws IOException {

        File in = new File(StringUtility.parseSystemProperty(input));
        File out = new File(StringUtility.parseSystemProperty(output));
        convert(in, inputCharset, out, outputCharset, nl);
    }

    public static void convert(
            File input, String inputCharset,
            File output, String outputCharset,
            String nl) throws IOException {

        // A null separator means the platform line separator.
        if (nl == null) {
            nl = System.getProperty("line.separator");
        }
        BufferedReader br = null;
        // The output is opened, and an existing file emptied, before the input, so a missing input
        // still leaves an empty output file behind.
        FileOutputStream fos = new FileOutputStream(output);
        OutputStreamWriter os = new OutputStreamWriter(fos, outputCharset);

        try {
            InputStream is = new FileInputStream(input);
            br = new BufferedReader(new InputStreamReader(is, inputCharset));

            // readLine drops whichever terminator each line had, so every written line, the last
            // one included, ends in nl.
            String line = br.readLine();
            while (line != null) {
                // The line makes a round trip through UTF-8 before being
                // encoded in outputCharset.
                byte[] data = line.getBytes("UTF-8");
                // a new String is build with UTF-8 encoding 
                os.write(new String(data, "UTF-8"));
                os.write(nl);
                line = br.readLine();
            }
        } finally {
            // The writer is flushed and closed before the reader; errors while closing are
            // printed, not thrown.
            try {
                os.flush();
                os.close();
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
