/*
 * Produces SHA-384 digests for text, raw bytes, files and streams by passing "SHA-384" to the
 * inherited DigestSum helpers. No state is kept between calls. Text without an explicit charset is
 * encoded as UTF-8. The main method wraps these for command-line use.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import zenvizo.util.ClassVersion;

@ClassVersion (date = "21/08/2019", reason = "new")
public class SHA384Sum extends DigestSum {

    public static String sha384Sum(String text) {
        return sum(text, "UTF-8", "SHA-384");
    }

    // Converts the text to bytes here rather than in the helper. The checked
    // UnsupportedEncodingException for a bad charset name turns into an unchecked
    // IllegalStateException that keeps only the message.
    public static String sha384Sum(String text, String charset) {
        try {
            return sum(text.getBytes(charset), "SHA-384");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static String sha384SumAsBase64(String text) {
        return sumAsBase64(text, "UTF-8", "SHA-384");
    }

    public static String sha384SumAsBase64(String text, String charset) {
        return sumAsBase64(text, charset, "SHA-384");
    }

    public static String sha384Sum(byte[] input) {
        return sum(input, "SHA-384");
    }

    public static String sha384SumAsBase64(byte[] input) {
        return sumAsBase64(input, "SHA-384");
    }
    
    public static String getFileSHA384Sum(File f) throws IOException {
        return getFileSum(f, "SHA-384");
    }

    public static String getFileSHA384SumAsBase64(File f) throws IOException {
        return getFileSumAsBase64(f, "SHA-384");
    }

    public static String getFileSHA384Sum(InputStream is) throws IOException {
        return getFileSum(is, "SHA-384");
    }

    public static byte[] getSHA384Sum(InputStream is) throws IOException {
        return getSum(is, "SHA-384");
    }
    
    // Mode words count only when a second argument exists: "text" prints the digest of args[1],
    // "base64" prints it in Base64, and "fb64" hashes a file in Base64. Otherwise args[0] is read
    // as a path, so a single "base64" argument is taken as a file name. File lines end with two
    // spaces and the file name.
    public static void main(String[] args) throws Exception {
		if (args.length > 1 && "text".equals(args[0])) {
			System.out.println(sha384Sum(args[1]));
		} else if (args.length > 1 && "base64".equals(args[0])) {
			System.out.println(sha384SumAsBase64(args[1]));
		} else if (args.length > 1 && "fb64".equals(args[0])) {
			File file = new File(args[1]);
			System.out.println(getFileSHA384SumAsBase64(file) + "  " + file.getName());
		} else {
			File file = new File(args[0]);
			System.out.println(getFileSHA384Sum(file) + "  " + file.getName());
		}
	}
    
}
