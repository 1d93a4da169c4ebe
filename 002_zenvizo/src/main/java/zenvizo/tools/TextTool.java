/*
 * Reads the file named by the first argument in 4096-byte chunks and prints each chunk size and
 * every byte above 127, as a char, to standard error.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;

public class TextTool {

    public static void main(String args[]) throws Exception {
        findChar(args);
    }

    public static void findChar(String args[]) throws Exception {
        FileInputStream fis = new FileInputStream(new File(args[0]));
        byte buf[] = new byte[4096];
        int l;
        while ((l = fis.read(buf))>0) {
            System.err.println("read "+l+" bytes");
            for (int i = 0; i < l; i++) {
                // The mask maps signed bytes to 0-255, so -23 becomes 233 and passes the test.
                int c = buf[i] & 0xFF;
                if (c > 127) {
                    System.err.println("[" + (char) c + "]");
                }
 
            }

        }
    }
}
