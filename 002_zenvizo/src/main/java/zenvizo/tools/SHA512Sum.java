/*
 * Wraps the inherited DigestSum helpers for SHA-512. Every public method forwards its input
 * (string, byte array, File or InputStream) together with the literal "SHA-512" and returns the
 * helper's result unchanged. Strings default to UTF-8. The class holds no fields, so calls are
 * independent of one another.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import zenvizo.util.ClassVersion;

@ClassVersion (date = "21/08/2019", reason = "new")
public class SHA512Sum extends DigestSum {

    public static String sha512Sum(String text) {
        return sum(text, "UTF-8", "SHA-512");
    }

    // Performs the charset encoding locally and hashes the bytes. A charset the JVM does not know
    // becomes an IllegalStateException carrying the original exception's message.
    public static String sha512Sum(String text, String charset) {
        try {
            return sum(text.getBytes(charset), "SHA-512");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static String sha512SumAsBase64(String text) {
        return sumAsBase64(text, "UTF-8", "SHA-512");
    }

    public static String sha512SumAsBase64(String text, String charset) {
        return sumAsBase64(text, charset, "SHA-512");
    }

    public static String sha512Sum(byte[] input) {
        return sum(input, "SHA-512");
    }

    public static String sha512SumAsBase64(byte[] input) {
        return sumAsBase64(input, "SHA-512");
    }
    
    public static String getFileSHA512Sum(File f) throws IOException {
        return getFileSum(f, "SHA-512");
    }

    public static String getFileSHA512SumAsBase64(File f) throws IOException {
        return getFileSumAsBase64(f, "SHA-512");
    }

    public static String getFileSHA512Sum(InputStream is) throws IOException {
        return getFileSum(is, "SHA-512");
    }

    public static byte[] getSHA512Sum(InputStream is) throws IOException {
        return getSum(is, "SHA-512");
    }
    
    // Dispatches on args[0] only when args[1] is present. "text" hashes args[1] as a string,
    // "base64" hashes it with Base64 output, and "fb64" gives a file's Base64 digest. Any other
    // case hashes the file named by args[0]. File output is the digest, two spaces and the file
    // name.
    public static void main(String[] args) throws Exception {
		if (args.length > 1 && "text".equals(args[0])) {
			System.out.println(sha512Sum(args[1]));
		} else if (args.length > 1 && "base64".equals(args[0])) {
			System.out.println(sha512SumAsBase64(args[1]));
		} else if (args.length > 1 && "fb64".equals(args[0])) {
			File file = new File(args[1]);
			System.out.println(getFileSHA512SumAsBase64(file) + "  " + file.getName());
		} else {
			File file = new File(args[0]);
			System.out.println(getFileSHA512Sum(file) + "  " + file.getName());
		}
	}
    
}
