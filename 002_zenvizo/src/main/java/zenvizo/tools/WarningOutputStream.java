/*
 * Filters an output stream by splitting each written chunk into lines. Ordinary lines are
 * forwarded with the platform line separator; lines starting with "[" are swallowed. From those
 * bracketed lines it collects written file names, kept only if the file exists and possibly spread
 * over two lines, and the first token of "[parsed " and "[parsing " lines. The warning flag and
 * pendingWroteFile carry state from one write call to the next.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Filtre un flux de sortie : les lignes entre crochets ne sont pas affichées,
 * les fichiers écrits et analysés qu'elles citent sont collectés
 * et accessibles via getWroteFiles() et getParsedFiles().
 */
public class WarningOutputStream extends FilterOutputStream {
    /**
     * Set after a bracketed line so that a following one-byte chunk, such as a lone newline, is
     * dropped rather than printed as an empty line.
     */
    boolean warning = false;
    ArrayList wroteFiles;
    ArrayList parsedFiles;
    boolean debug = false;
    /**
     * Every forwarded line ends with this separator, even if the chunk had none or used another
     * line ending.
     */
    static String lineSeparator = System.getProperty("line.separator"); 
    /**
     * Holds the start of a "[wrote" file name whose closing part is on the next line.
     */
    String pendingWroteFile = null; 

    public WarningOutputStream(OutputStream os) {
        super(os);
        wroteFiles = new ArrayList();
        parsedFiles = new ArrayList();
    }

    /**
     * Replaces the lists instead of clearing them, so lists obtained earlier keep their contents.
     */
    public void init() {
        wroteFiles = new ArrayList();
        parsedFiles = new ArrayList();
    }

    public ArrayList getWroteFiles() {
        return wroteFiles;
    }

    public ArrayList getParsedFiles() {
        return parsedFiles;
    }

    public void setDebug(boolean dbg) {
        this.debug = dbg;
    }


    public void write(byte[] b, int off, int len) throws IOException {
        // Bytes are decoded and later re-encoded with the platform default charset.
        String text = new String(b, off, len);
        if (debug) System.err.println("WOS : ***" + text + "***");

        LineNumberReader input = new LineNumberReader(new StringReader(text));
        String line = null;
        while ((line = input.readLine()) != null) {
            // While a continuation is pending, the next line goes to the file-name branch even if
            // it lacks "[".
            if (!line.startsWith("[") && pendingWroteFile == null) {
                if (!warning || len > 1) {
                    out.write(line.getBytes());
                    out.write(lineSeparator.getBytes());
                }
                warning = false;
            } else {
                warning = true;
                if (line.startsWith("[wrote ") || pendingWroteFile != null) {
                    if (line.startsWith("[wrote ")) {
                        // Drops the "[wrote " prefix and the closing bracket: "[wrote /tmp/a.dvi]"
                        // gives "/tmp/a.dvi". If no such file exists, the whole rest of the line
                        // is kept as the start of a longer name.
                        String s = line.substring(7, line.length()-1);
                        if ((new File(s)).exists()) {
                            wroteFiles.add(s);
                        } else {
                            // le nom du fichier continue sur la ligne suivante
                            pendingWroteFile = line.substring(7);
                        }
                    } else {
                        // Joins the pending start with this line minus its closing bracket:
                        // "[wrote /tmp/lo" then "ng.dvi]" gives "/tmp/long.dvi". Whether or not
                        // the file exists, the pending value is cleared.
                        String s = pendingWroteFile + line.substring(0, line.length()-1);
                        if ((new File(s)).exists()) {
                            wroteFiles.add(s);
                        }
                        pendingWroteFile = null;
                    }
                } else
                if (line.startsWith("[parsed ")) {
                    // Keeps only the first whitespace-delimited word after the prefix: "[parsed
                    // a.tex 3]" gives "a.tex".
                    StringTokenizer tk = new StringTokenizer(line.substring(8));
                    String s = tk.nextToken();
                    parsedFiles.add(s);
                    pendingWroteFile = null;
                } else
                if (line.startsWith("[parsing ")) {
                    // The offset 9 is the length of "[parsing ", so the text starts right after
                    // the prefix.
                    StringTokenizer tk = new StringTokenizer(line.substring(9));
                    String s = tk.nextToken();
                    parsedFiles.add(s);
                    pendingWroteFile = null;
                }
            } 
        }
    }
}
