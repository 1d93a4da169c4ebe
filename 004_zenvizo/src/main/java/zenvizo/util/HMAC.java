/*
 * Computes a keyed digest of a text with a named javax.crypto Mac algorithm and shows it as
 * lowercase hexadecimal or through Base64Coder. main reads the options and then prints both forms;
 * each form calls hmacDigest on its own, so the MAC is computed twice.
 */
package zenvizo.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {
	
    public static void main(String[] args) throws Exception {

		String msg = "Bonjour tout le monde";
        String key = "key";
        String algo = "HmacSHA1";

		// A value flag counts only when another argument follows it; otherwise it is ignored. -?
		// returns before any digest is computed.
		for (int i=0;i<args.length;i++) {
			if ("-m".equals(args[i]) && i < args.length-1) {
				msg = args[++i];
			} else if ("-k".equals(args[i]) && i < args.length-1) {
				key = args[++i];
			} else if ("-a".equals(args[i]) && i < args.length-1) {
				algo = args[++i];
			} else if ("-?".equals(args[i])) {
				System.err.println("usage : [-m message][-k key][-a algo]");
				return;
			}
		}
		System.out.println("Encoding msg=["+msg+"] with key=["+key+"] using alogo=["+algo+"] :");
		System.out.println("HEXA  : "+hmacDigestAsString(msg, key, algo));
		System.out.println("BASE64: "+hmacDigestAsBase64(msg, key, algo));
	}     

    public static byte[] hmacDigest(String msg, String keyString, String algo) {

    	byte[] bytes = null;

	    // If any of the three caught failures occurs (unknown algorithm, unusable key, or
	    // encoding), bytes stays null and null is returned.
	    try {
	        // The key and the message are both taken as UTF-8 bytes.
	        SecretKeySpec key = new SecretKeySpec((keyString).getBytes("UTF-8"), algo);
	        Mac mac = Mac.getInstance(algo);
	        mac.init(key);
	
	        bytes = mac.doFinal(msg.getBytes("UTF-8"));
	    }
	    catch (UnsupportedEncodingException e) {
	    }
	    catch (InvalidKeyException e) {
	    }
	    catch (NoSuchAlgorithmException e) {
	    }
		return bytes;
    }     

    public static String hmacDigestAsString(String msg, String keyString, String algo) {

    	byte[] bytes = hmacDigest(msg, keyString, algo);
        StringBuilder hash = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -5 gives 251, shown as
            // fb. Byte 10 gives a, which is padded to 0a so that each byte takes two characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hash.append('0');
            }
            hash.append(hex);
        }
		return hash.toString();
    }     
    public static String hmacDigestAsBase64(String msg, String keyString, String algo) {
    	
    	byte[] bytes = hmacDigest(msg, keyString, algo);
		return new String(Base64Coder.encode(bytes));
    }     
}
