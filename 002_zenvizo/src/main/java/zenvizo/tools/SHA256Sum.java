/*
 * Computes SHA-256 digests of strings, byte arrays, files and input streams by handing the fixed
 * name "SHA-256" to static helpers inherited from DigestSum, which do the hashing and encoding.
 * Every method is a stateless one-line delegation, so the methods can be called in any order. When
 * no charset is given, text is hashed as UTF-8. The main method offers the same operations from
 * the command line.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import zenvizo.util.ClassVersion;

@ClassVersion (date = "21/08/2019", reason = "new")
public class SHA256Sum extends DigestSum {

    public static String sha256Sum(String text) {
        return sum(text, "UTF-8", "SHA-256");
    }

    // Encodes the text itself with String.getBytes and hashes the result. An unknown charset name
    // is rethrown as IllegalStateException with only the original message, so callers have no
    // checked exception to handle.
    public static String sha256Sum(String text, String charset) {
        try {
            return sum(text.getBytes(charset), "SHA-256");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static String sha256SumAsBase64(String text) {
        return sumAsBase64(text, "UTF-8", "SHA-256");
    }

    public static String sha256SumAsBase64(String text, String charset) {
        return sumAsBase64(text, charset, "SHA-256");
    }

    public static String sha256Sum(byte[] input) {
        return sum(input, "SHA-256");
    }

    public static String sha256SumAsBase64(byte[] input) {
        return sumAsBase64(input, "SHA-256");
    }
    
    public static String getFileSHA256Sum(File f) throws IOException {
        return getFileSum(f, "SHA-256");
    }

    public static String getFileSHA256SumAsBase64(File f) throws IOException {
        return getFileSumAsBase64(f, "SHA-256");
    }

    public static String getFileSHA256Sum(InputStream is) throws IOException {
        return getFileSum(is, "SHA-256");
    }

    public static byte[] getSHA256Sum(InputStream is) throws IOException {
        return getSum(is, "SHA-256");
    }
    
    // The first argument picks the mode only when a second argument follows. "text" and "base64"
    // hash args[1] as a string, and "fb64" gives the Base64 digest of a file. Anything else, even
    // a lone "text", treats args[0] as a file path. File results print as the digest, two spaces,
    // then the file name.
    public static void main(String[] args) throws Exception {
        if (args.length > 1 && "text".equals(args[0])) {
			System.out.println(sha256Sum(args[1]));
		} else if (args.length > 1 && "base64".equals(args[0])) {
			System.out.println(sha256SumAsBase64(args[1]));
		} else if (args.length > 1 && "fb64".equals(args[0])) {
			File file = new File(args[1]);
			System.out.println(getFileSHA256SumAsBase64(file) + "  " + file.getName());
		} else {
			File file = new File(args[0]);
			System.out.println(getFileSHA256Sum(file) + "  " + file.getName());
		}
    }
    
}
